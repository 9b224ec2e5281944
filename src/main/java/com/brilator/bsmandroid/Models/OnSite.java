/*
 * An entry in a division's onSite list; it adds nothing to ResourceModel.
 */
package com.brilator.bsmandroid.Models;

public class OnSite extends ResourceModel {
}
