/*
 * Plain holder for one resource entry, filled from JSON by field name and read through getters.
 * The six trip-state classes extend it without adding fields, so one type describes both
 * downloadable files and slide entries.
 */
package com.brilator.bsmandroid.Models;

/**
 * A file to download, or a slide entry of the configuration (the JSON keys are the field names).
 */
public class ResourceModel {

    private String resourceName;
    private String resourceExtension;
    private String resourceType;
    /**
     * Text rather than a number, and it has no setter, so only JSON parsing sets it.
     */
    private String length;
    /**
     * Stays 0 when the JSON gives no version.
     */
    private double version;

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceExtension() {
        return resourceExtension;
    }

    public void setResourceExtension(String resourceExtension) {
        this.resourceExtension = resourceExtension;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getLength() {
        return length;
    }

    public double getVersion() {
        return version;
    }

    public void setVersion(double version) {
        this.version = version;
    }
}
