/*
 * Maps the configuration JSON: a top-level configuration object with a version and two divisions,
 * each holding one list of slide entries per trip state. There are no setters, so the fields are
 * filled from JSON by field name. Any list missing from the JSON stays null, so callers must test
 * for null before they use it.
 */
package com.brilator.bsmandroid.Models;

import java.util.List;

/**
 * configuration_schema.json: the slides of each trip state, per division.
 */
public class ConfigurationModel {

    private Configuration configuration;

    public Configuration getConfiguration() {
        return configuration;
    }

    public static class Configuration {
        private double version;
        private Division northDivision;
        private Division southDivision;

        public double getVersion() {
            return version;
        }

        public Division getNorthDivision() {
            return northDivision;
        }

        public Division getSouthDivision() {
            return southDivision;
        }
    }

    public static class Division {
        /**
         * Six lists, one per trip state, in the same order as the sets that Slideshow numbers 0 to
         * 5.
         */
        private List<Accepted> accepted;
        private List<OnSite> onSite;
        private List<LoadedShort> loadedShort;
        private List<LoadedMedium> loadedMedium;
        private List<LoadedLong> loadedLong;
        private List<Belongings> belongings;

        public List<Accepted> getAccepted() {
            return accepted;
        }

        public List<OnSite> getOnSite() {
            return onSite;
        }

        public List<LoadedShort> getLoadedShort() {
            return loadedShort;
        }

        public List<LoadedMedium> getLoadedMedium() {
            return loadedMedium;
        }

        public List<LoadedLong> getLoadedLong() {
            return loadedLong;
        }

        public List<Belongings> getBelongings() {
            return belongings;
        }
    }
}
