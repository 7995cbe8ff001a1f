// A plain stand-in for the QuickSDK host, which no registry serves: only what the adapter calls.
package com.quicksdk.utility;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's configuration values (app_key, channel_id), supplied by the host before init.
 */
public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    private final Map<String, String> values = new HashMap<String, String>();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public String getConfigValue(String key) {
        return values.get(key);
    }

    public void setConfigValue(String key, String value) {
        values.put(key, value);
    }
}
