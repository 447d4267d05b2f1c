/*
 * Builds Selenium SafariOptions from a JSON configuration object. fromJson copies the Safari
 * settings into a map under the same key names, adds only the extensions that have both a filename
 * and contents, puts the map into a DesiredCapabilities as "safari.options", and lets
 * SafariOptions.fromCapabilities read it back.
 */
package com.obvelor.lisa.glass;

import com.obvelor.lisa.test.LisaException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.safari.SafariOptions;

public class LisaSafariOptions extends SafariOptions {

    /**
     * These keys are both read from the input JSON and used as keys in the capability map, so each
     * name has to match in both places.
     */
    private static class Option {
        private static final String DATA_DIR                   = "dataDir";
        private static final String PORT                       = "port";
        private static final String SKIP_EXTENSION_INSTALLATION = "skipExtensionInstallation";
        private static final String CLEAN_SESSION              = "cleanSession";
        private static final String CUSTOM_DRIVER_EXENSION     = "customDriverExtension";
        private static final String EXTENSIONS                 = "extensions";
    }

    /**
     * The key names of each extension entry in the input array, which are also used in the output
     * map.
     */
    private static class Extension {
        private static final String FILENAME = "filename";
        private static final String CONTENTS = "contents";
    }

    /**
     * @param jsonObj JSON object
     * @return SafariOptions instance
     * @throws LisaException exception
     */
    public static SafariOptions fromJson(JSONObject jsonObj) throws LisaException {
        HashMap<String, Object> caps = new HashMap<>();
        try {
            // org.json's getString, getInt, getBoolean and getJSONArray throw JSONException when a
            // key is missing or has the wrong type, so every option here is required in the input
            // even when its value is later left out.
            String path = jsonObj.getString(Option.DATA_DIR);
            // An empty data directory and a port of 0 mean "not set", and those keys are left out
            // of the map.
            if (!path.isEmpty()) {
                caps.put(Option.DATA_DIR, path);
            }
            Integer port = jsonObj.getInt(Option.PORT);
            if (port != 0) {
                caps.put(Option.PORT, port);
            }
            Boolean skipExtensionInstallation = jsonObj.getBoolean(Option.SKIP_EXTENSION_INSTALLATION);
            caps.put(Option.SKIP_EXTENSION_INSTALLATION, skipExtensionInstallation);
            Boolean useCleanSession = jsonObj.getBoolean(Option.CLEAN_SESSION);
            caps.put(Option.CLEAN_SESSION, useCleanSession);
            Boolean useCustomDriverExtension = jsonObj.getBoolean(Option.CUSTOM_DRIVER_EXENSION);
            caps.put(Option.CUSTOM_DRIVER_EXENSION, useCustomDriverExtension);
            
            JSONArray extensions = jsonObj.getJSONArray(Option.EXTENSIONS);
            List<Map<String, String>> extList = new ArrayList<>();
            for (int i = 0; i < extensions.length(); i++) {
                JSONObject extension = extensions.getJSONObject(i);
                String filename = extension.getString(Extension.FILENAME);
                String contents = extension.getString(Extension.CONTENTS);
                // An entry is dropped without any error when its filename or contents is empty, so
                // the list can end up shorter than the input array.
                if (!filename.isEmpty() && (!contents.isEmpty())) {
                    Map<String, String> extensionInfo = new HashMap<>();
                    extensionInfo.put(Extension.FILENAME, filename);
                    extensionInfo.put(Extension.CONTENTS, contents);
                    extList.add(extensionInfo);
                }
            }
            caps.put(Option.EXTENSIONS, extList);
        } catch (JSONException e) {
            // Any JSON problem becomes a LisaException whose message includes the whole input
            // object as text.
            throw new LisaException(GlassModule.resources.get("error.parse.conf.json.object", jsonObj.toString()), e);
        }

        DesiredCapabilities capabilities = new DesiredCapabilities();
        // The map is nested under "safari.options" so that fromCapabilities can find it there and
        // build the options.
        capabilities.setCapability("safari.options", caps);
        return SafariOptions.fromCapabilities(capabilities);
    }
    
}
