/* Stand-in for the outside library com.vmware.vcloud.common.cell.configuration (maker's cell settings service): ConfigurationService. */
package com.vmware.vcloud.common.cell.configuration;

/**
 * Read access to numeric cell settings by key.
 */
public interface ConfigurationService {

    /** @return the value, or defaultValue if the key is not set or not a long */
    long getLong(String key, long defaultValue);
}
