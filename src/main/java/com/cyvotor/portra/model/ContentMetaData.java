package com.cyvotor.portra.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The shared "contents" data: every filter keyed by its uid.
 */
public class ContentMetaData {
    private Map<String, ContentBase> filters = new HashMap<>();

    public Map<String, ContentBase> getFilters() {
        return filters;
    }
}
