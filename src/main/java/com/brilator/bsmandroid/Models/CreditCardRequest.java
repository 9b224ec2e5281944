/*
 * Mutable bean for one card payment: the cab, the reader's swipe data and the amounts, each set
 * one by one before the request is sent. Nothing here derives subTotal or total from the other
 * amounts. Each field holds exactly what the caller set, and any amount never set stays 0.0.
 */
package com.brilator.bsmandroid.Models;

/**
 * The payment request that PaymentFragment sends.
 */
public class CreditCardRequest {

    private String cabNumber;
    /**
     * Kept as the text it was given, with no check here; Helper has checks for the reader's hex
     * frame form, but neither runs in this class.
     */
    private String swipeData;
    private double fare;
    private double tip;
    private double subTotal;
    private double total;
    private double discount;
    private double extras;
    private double tax;

    public String getCabNumber() {
        return cabNumber;
    }

    public void setCabNumber(String cabNumber) {
        this.cabNumber = cabNumber;
    }

    public String getSwipeData() {
        return swipeData;
    }

    public void setSwipeData(String swipeData) {
        this.swipeData = swipeData;
    }

    public double getFare() {
        return fare;
    }

    public void setFare(double fare) {
        this.fare = fare;
    }

    public double getTip() {
        return tip;
    }

    public void setTip(double tip) {
        this.tip = tip;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getExtras() {
        return extras;
    }

    public void setExtras(double extras) {
        this.extras = extras;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }
}
