/* Stand-in for the outside library com.vmware.vcloud.common.configuration (maker's settings service): implementation of both ConfigurationService interfaces over a properties file. */
package com.vmware.vcloud.common.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Settings from the properties file named by the system property {@code consoleproxy.config},
 * else the class path resource {@code /consoleproxy.properties} (none: no settings). A system
 * property of the same key always wins and is read on every call; the file is read once per
 * source name. Values that do not parse give the default.
 */
public class PropertiesConfigurationService implements ConfigurationService,
        com.vmware.vcloud.common.cell.configuration.ConfigurationService {

    public static final String CONFIG_FILE_PROPERTY = "consoleproxy.config";

    private static final String CLASSPATH_RESOURCE = "/consoleproxy.properties";

    private static final Object LOCK = new Object();
    private static String s_loadedFrom;
    private static Properties s_properties;

    public PropertiesConfigurationService() {
    }

    @Override
    public String getString(String key) {
        String value = System.getProperty(key);
        if (value == null) {
            value = getFileProperties().getProperty(key);
        }
        return value;
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public int getInteger(String key, int defaultValue) {
        String value = getString(key);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // bad number: the default
            }
        }
        return defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        String value = getString(key);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // bad number: the default
            }
        }
        return defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        if (value != null) {
            value = value.trim();
            if ("true".equalsIgnoreCase(value)) {
                return true;
            }
            if ("false".equalsIgnoreCase(value)) {
                return false;
            }
        }
        return defaultValue;
    }

    private static Properties getFileProperties() {
        String file = System.getProperty(CONFIG_FILE_PROPERTY);
        String source = file == null ? "classpath:" + CLASSPATH_RESOURCE : file;
        synchronized (LOCK) {
            if (s_properties == null || !source.equals(s_loadedFrom)) {
                s_properties = load(file);
                s_loadedFrom = source;
            }
            return s_properties;
        }
    }

    private static Properties load(String file) {
        Properties properties = new Properties();
        try {
            InputStream in = file != null ? new FileInputStream(file)
                    : PropertiesConfigurationService.class.getResourceAsStream(CLASSPATH_RESOURCE);
            if (in != null) {
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read settings from " + file, e);
        }
        return properties;
    }
}
