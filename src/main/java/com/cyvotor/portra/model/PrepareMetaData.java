/*
 * Gson-style holder for preparation metadata: one content-level timestamp, plus a map from key to
 * per-country timestamp and status. The inner classes are non-static, so creating one directly
 * needs an enclosing PrepareMetaData instance.
 */
package com.cyvotor.portra.model;

import java.util.HashMap;
import java.util.Map;

public class PrepareMetaData {
    public class ContentPrepareMetaData {
        /**
         * Stays 0 when built with the no-argument constructor.
         */
        private long updateTimeStamp = 0;

        public ContentPrepareMetaData() {

        }

        public ContentPrepareMetaData(long updateTimeStamp) {
            this.updateTimeStamp = updateTimeStamp;
        }

        public long getUpdateTimeStamp() {
            return updateTimeStamp;
        }

        public void setUpdateTimeStamp(long updateTimeStamp) {
            this.updateTimeStamp = updateTimeStamp;
        }
    }

    public class CountryPrepareMetaData {
        private long updateTimeStamp = 0;
        /**
         * The only constructor overwrites this, so "draft" never survives construction.
         */
        private String status = "draft";

        public CountryPrepareMetaData(long filterUpdateTimeStamp, String status) {
            this.updateTimeStamp = filterUpdateTimeStamp;
            this.status = status;
        }

        public long getUpdateTimeStamp() {
            return updateTimeStamp;
        }

        public void setUpdateTimeStamp(long updateTimeStamp) {
            this.updateTimeStamp = updateTimeStamp;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Both start non-null, content timestamp 0 and an empty map, so getters never return null
     * unless a setter stores null.
     */
    private ContentPrepareMetaData contents = new ContentPrepareMetaData();
    private Map<String, CountryPrepareMetaData> countries = new HashMap<>();

    public ContentPrepareMetaData getContents() {
        return contents;
    }

    public void setContents(ContentPrepareMetaData contents) {
        this.contents = contents;
    }

    public Map<String, CountryPrepareMetaData> getCountries() {
        return countries;
    }

    public void setCountries(Map<String, CountryPrepareMetaData> countries) {
        this.countries = countries;
    }
}
