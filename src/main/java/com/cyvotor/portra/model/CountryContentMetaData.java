package com.cyvotor.portra.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One country's "v1/<country>" data: the filters it lists, keyed by uid, with the order, status,
 * platform, timestamp and name that country uses.
 */
public class CountryContentMetaData {
    public static class CountryContent {
        private String uid;
        private int order;
        private String status;
        private String platform;
        private long updateTimeStamp;
        private String name;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public int getOrder() {
            return order;
        }

        public String getStatus() {
            return status;
        }

        public String getPlatform() {
            return platform;
        }

        public long getUpdateTimeStamp() {
            return updateTimeStamp;
        }

        public String getName() {
            return name;
        }
    }

    private Map<String, CountryContent> filters = new HashMap<>();

    public Map<String, CountryContent> getFilters() {
        return filters;
    }
}
