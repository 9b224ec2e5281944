/*
 * An entry in a division's loadedLong list; it adds nothing to ResourceModel.
 */
package com.brilator.bsmandroid.Models;

public class LoadedLong extends ResourceModel {
}
