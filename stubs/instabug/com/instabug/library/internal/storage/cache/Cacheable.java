// Bug-reporting SDK stand-in: an object the SDK caches as JSON.
package com.instabug.library.internal.storage.cache;

import org.json.JSONException;

public interface Cacheable {
    String toJson() throws JSONException;

    void fromJson(String json) throws JSONException;
}
