/*
 * An entry in a division's loadedMedium list; it adds nothing to ResourceModel.
 */
package com.brilator.bsmandroid.Models;

public class LoadedMedium extends ResourceModel {
}
