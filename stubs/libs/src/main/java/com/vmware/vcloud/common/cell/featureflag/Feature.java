/* Stand-in for the outside library com.vmware.vcloud.common.cell.featureflag (maker's feature flags): Feature. */
package com.vmware.vcloud.common.cell.featureflag;

import com.vmware.vcloud.common.configuration.PropertiesConfigurationService;

/**
 * Feature flags. A flag is on when the setting {@code feature.<NAME>} is true (a system property
 * wins over the settings file, read on every call); default off.
 */
public enum Feature {
    CONSOLEPROXY2;

    private static final PropertiesConfigurationService SETTINGS = new PropertiesConfigurationService();

    public boolean isActive() {
        return SETTINGS.getBoolean("feature." + name(), false);
    }
}
