/*
 * An entry in a division's belongings list; it adds nothing to ResourceModel.
 */
package com.brilator.bsmandroid.Models;

public class Belongings extends ResourceModel {
}
