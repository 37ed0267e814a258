/*
 * Collects what a request sends: form values, multipart files, headers and an optional raw body.
 * LinkedHashMaps keep insertion order, so HttpRequest.open sets headers in the order they were
 * added. A repeated value or header name replaces the earlier entry, while one file field name can
 * hold several paths.
 */
package com.pelronor.hybird.md.engine.http;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What a request sends: form values, files (multipart upload), headers and a raw body.
 */
public class RequestParams {

    public final Map<String, String> values = new LinkedHashMap<String, String>();
    /** Field name → file paths. */
    public final Map<String, Set<String>> files = new LinkedHashMap<String, Set<String>>();
    public final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Stays null until setBody is called.
     */
    private String body;

    public void addValue(String name, String value) {
        values.put(name, value);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addFile(String name, String path) {
        // The set for a field name is created on first use.
        if (!files.containsKey(name)) {
            files.put(name, new LinkedHashSet<String>());
        }
        // The set drops a path already present, so adding "a.png" twice under one name keeps one
        // entry.
        files.get(name).add(path);
    }

    /**
     * Merges into the existing files instead of replacing them, skipping paths already present
     * under the same name.
     */
    public void addFiles(Map<String, Set<String>> fileMap) {
        for (Map.Entry<String, Set<String>> entry : fileMap.entrySet()) {
            for (String path : entry.getValue()) {
                addFile(entry.getKey(), path);
            }
        }
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
