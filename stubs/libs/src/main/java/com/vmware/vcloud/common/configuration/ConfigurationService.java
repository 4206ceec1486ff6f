/* Stand-in for the outside library com.vmware.vcloud.common.configuration (maker's settings service): ConfigurationService. */
package com.vmware.vcloud.common.configuration;

/**
 * Read access to settings by key.
 */
public interface ConfigurationService {

    /** @return the value, or null if the key is not set */
    String getString(String key);

    /** @return the value, or defaultValue if the key is not set */
    String getString(String key, String defaultValue);

    /** @return the value, or defaultValue if the key is not set or not an int */
    int getInteger(String key, int defaultValue);

    /** @return the value, or defaultValue if the key is not set or neither true nor false */
    boolean getBoolean(String key, boolean defaultValue);
}
