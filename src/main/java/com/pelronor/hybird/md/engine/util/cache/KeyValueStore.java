package com.pelronor.hybird.md.engine.util.cache;

import java.util.Map;

/**
 * A persistent store of String values by key.
 */
public interface KeyValueStore {
    boolean put(String name, String value);

    String get(String name);

    boolean remove(String name);

    boolean clear();

    /**
     * Returns every stored key with its value.
     */
    Map<String, String> getAll();
}
