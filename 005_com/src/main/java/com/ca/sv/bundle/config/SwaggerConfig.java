/*
 * Models a Swagger endpoint's settings: a display URL, request and response MIME types, and named
 * operations each flagged enabled or disabled. fromJson reads a JSON document with a required
 * "enabled" section and an optional "disabled" section, and toJson writes the same two-section
 * shape back. Each MimeTypes instance knows its own property names: one selected type in the
 * enabled section and a list of the other types in the disabled section. Parsing adds to the
 * current state rather than clearing it, so calling fromJson twice merges the two documents.
 */
package com.ca.sv.bundle.config;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A configuration of a SWAGGER service endpoint.
 */
public class SwaggerConfig {
    private static final Logger log = LoggerFactory.getLogger(SwaggerConfig.class);

    public static final String TYPE = "swagger";

    private static final String DISPLAY_URL = "displayURL";
    private static final String DISABLED = "disabled";
    private static final String ENABLED = "enabled";
    private static final String REQUEST_MIME_TYPES = "requestMimeTypes";
    private static final String RESPONSE_MIME_TYPES = "responseMimeTypes";
    private static final String REQUEST_MIME_TYPE = "requestMimeType";
    private static final String RESPONSE_MIME_TYPE = "responseMimeType";
    private static final String OPERATIONS = "operations";

    private String displayUrl;
    /**
     * Request and response MIME types share one class and differ only in the property names they
     * read and write.
     */
    private final MimeTypes requestMimeTypes = new MimeTypes(REQUEST_MIME_TYPE, REQUEST_MIME_TYPES);
    private final MimeTypes responseMimeTypes = new MimeTypes(RESPONSE_MIME_TYPE, RESPONSE_MIME_TYPES);
    /**
     * Keyed by operation name in insertion order, so adding a name again replaces its item and
     * flag without moving its position.
     */
    private final Map<String, EnableableItem<String>> operations = new LinkedHashMap<>();

    /**
     * Creates the configuration of a SWAGGER endpoint from its JSON form as a string.
     *
     * @param json  a string representing a JSON-formatted configuration of SWAGGER endpoint details.
     */
    public SwaggerConfig(String json) {
        // Throws IllegalArgumentException for any input fromJson rejects.
        fromJson(json);
    }

    public SwaggerConfig() {
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public void setDisplayUrl(String displayUrl) {
        this.displayUrl = displayUrl;
    }

    public MimeTypes getRequestMimeTypes() {
        return requestMimeTypes;
    }

    public MimeTypes getResponseMimeTypes() {
        return responseMimeTypes;
    }

    public EnableableItem<String> addOperation(String name, boolean enabled) {
        final EnableableItem<String> item = new EnableableItem<>(name, enabled);
        operations.put(name, item);
        return item;
    }

    public Collection<EnableableItem<String>> getOperations() {
        // Live view of the map values: enabling or disabling an item through it changes what
        // toJson writes.
        return operations.values();
    }

    public EnableableItem<String> getOperation(String name) {
        return operations.get(name);
    }

    /**
     * Reads the configuration of a SWAGGER endpoint from its JSON form.
     *
     * @param info  the configuration, represented as a JSON document describing the supported request and response
     *              MIME types, enabled and disabled operations, and URL.
     * @throws IllegalArgumentException if info is null or not a JSON object, or if the enabled section or its
     *                                  operation list is missing.
     */
    public void fromJson(String info) {
        if (info == null) {
            final String msg = "setInfo agrument info is null";
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        final JSONObject infoJson;
        try {
            infoJson = new JSONObject(info);
        } catch (JSONException ex) {
            final String msg = "setInfo agrument info can't be parsed into a JSON object";
            log.error(msg, ex);
            throw new IllegalArgumentException(msg, ex);
        }
        // An absent displayURL keeps the current value instead of clearing it.
        displayUrl = infoJson.optString(DISPLAY_URL, displayUrl);
        final JSONObject enabledJson = infoJson.optJSONObject(ENABLED);

        if (enabledJson == null) {
            final String msg = "JSON object doesn't have the property: '" + ENABLED + "'";
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        // In the enabled section each MimeTypes reads its single selected type, which is added to
        // its set and marked as selected.
        requestMimeTypes.fromJson(enabledJson, true);
        responseMimeTypes.fromJson(enabledJson, true);

        final JSONArray operationsArray = enabledJson.optJSONArray(OPERATIONS);
        if (operationsArray == null) {
            final String msg = "JSON object doesn't have the property: '" + OPERATIONS + "'";
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        // getString throws JSONException for a non-string entry, and it is not caught here.
        for (int i = 0; i < operationsArray.length(); i++) {
            final String displayName = operationsArray.getString(i);
            addOperation(displayName, true);
        }

        // Read after the enabled section, so a name listed in both ends up disabled, its item
        // replaced by the later put; e.g. "getPet" in both lists yields one disabled operation.
        final JSONObject disabledJson = infoJson.optJSONObject(DISABLED);
        if (disabledJson != null) {
            requestMimeTypes.fromJson(disabledJson, false);
            responseMimeTypes.fromJson(disabledJson, false);

            final JSONArray disabledOperationsArray = disabledJson.optJSONArray(OPERATIONS);
            if (disabledOperationsArray != null) {
                for (int i = 0; i < disabledOperationsArray.length(); i++) {
                    final String displayName = disabledOperationsArray.getString(i);
                    addOperation(displayName, false);
                }
            }
        }
    }

    /**
     * Gets the configuration of the SWAGGER endpoint in JSON form, with separate sections for the enabled and
     * disabled MIME types and operations.
     *
     * @return  the JSON configuration string.
     */
    public String toJson() {
        final JSONObject sourceInfo = new JSONObject();

        // A null displayUrl leaves the key out, since JSONObject.put removes the key for a null
        // value.
        sourceInfo.put(DISPLAY_URL, displayUrl);
        sourceInfo.put(DISABLED, createJsonSection(false));
        sourceInfo.put(ENABLED, createJsonSection(true));

        return sourceInfo.toString();
    }

    /**
     * Builds one section: the MIME type properties for that side plus the operations whose flag
     * equals enabled, in map order.
     */
    private JSONObject createJsonSection(boolean enabled) {
        final JSONObject sectionJson = new JSONObject();
        requestMimeTypes.toJson(sectionJson, enabled);
        responseMimeTypes.toJson(sectionJson, enabled);
        final JSONArray array = new JSONArray();
        operations.values().stream()
            .filter((item) -> enabled == item.isEnabled())
            .forEach((item) -> array.put(item.getItem()));
        sectionJson.put(OPERATIONS, array);
        return sectionJson;
    }

    /**
     * A setting of supported MIME types for either requests or responses.
     */
    public static class MimeTypes {
        /**
         * Selected MIME type, or null if none; when read from JSON it is also added to the set,
         * but setEnabled alone does not add it.
         */
        private String enabled;
        private final Set<String> set = new LinkedHashSet<>();
        private final String selectedProp;
        private final String listProp;

        private MimeTypes(String selectedProp, String listProp) {
            this.selectedProp = selectedProp;
            this.listProp = listProp;
        }

        public String getEnabled() {
            return enabled;
        }

        public void add(String mimeType) {
            set.add(mimeType);
        }

        public void setEnabled(String mimeType) {
            this.enabled = mimeType;
        }

        public Collection<String> getAll() {
            return set;
        }

        /**
         * With enabled true it reads the single selected property; with false it reads the list
         * property and only adds types to the set, leaving the selection alone.
         */
        private void fromJson(JSONObject json, boolean enabled) {
            if (enabled) {
                final String enabledMimeType = json.optString(selectedProp, null);
                if (enabledMimeType != null) {
                    add(enabledMimeType);
                    setEnabled(enabledMimeType);
                }
            } else {
                final JSONArray mimeTypes = json.optJSONArray(listProp);
                if (mimeTypes != null) {
                    for (int i = 0; i < mimeTypes.length(); i++) {
                        add(mimeTypes.getString(i));
                    }
                }
            }
        }

        private void toJson(JSONObject object, boolean enabled) {
            if (enabled) {
                if (getEnabled() != null) {
                    object.put(selectedProp, getEnabled());
                }
            } else {
                // The disabled list is every known type except the selected one; e.g. set
                // [application/json, application/xml] with application/json selected writes
                // [application/xml], so a round trip does not duplicate the selection.
                final JSONArray array = new JSONArray();
                set.stream()
                    .filter((mimeType) -> !mimeType.equals(getEnabled()))
                    .forEach(array::put);
                object.put(listProp, array);
            }
        }
    }
}
