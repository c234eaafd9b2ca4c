// Stands in for the maker's Lottusse content library and service, which are not available.
package com.draderen.library.lottusse;

import org.json.JSONObject;

/**
 * One loaded content: a JSON tree, or null when the bundle has no such content. Structured
 * contents are read as section/key pairs.
 */
public class LottusseContent {
    private final JSONObject content;

    LottusseContent(JSONObject content) {
        this.content = content;
    }

    public JSONObject getContent() {
        return content;
    }

    /** 0 when the section or key is absent. */
    public int getInt(String section, String key) {
        JSONObject s = content != null ? content.optJSONObject(section) : null;
        return s != null ? s.optInt(key, 0) : 0;
    }

    /** null when the section or key is absent. */
    public String getString(String section, String key) {
        JSONObject s = content != null ? content.optJSONObject(section) : null;
        return s != null ? s.optString(key, null) : null;
    }
}
