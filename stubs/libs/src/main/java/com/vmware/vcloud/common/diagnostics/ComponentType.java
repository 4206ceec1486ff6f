/* Stand-in for the outside library com.vmware.vcloud.common.diagnostics (maker's diagnostics): ComponentType. */
package com.vmware.vcloud.common.diagnostics;

/**
 * Component a diagnostics logger belongs to.
 */
public enum ComponentType {
    CONSOLE_PROXY
}
