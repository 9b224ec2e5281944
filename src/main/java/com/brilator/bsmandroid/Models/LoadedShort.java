/*
 * An entry in a division's loadedShort list; it adds nothing to ResourceModel.
 */
package com.brilator.bsmandroid.Models;

public class LoadedShort extends ResourceModel {
}
