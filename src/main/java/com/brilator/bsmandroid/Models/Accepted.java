/*
 * An entry in a division's accepted list; it adds nothing to ResourceModel.
 */
package com.brilator.bsmandroid.Models;

public class Accepted extends ResourceModel {
}
