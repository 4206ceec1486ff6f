/* Stand-in for the outside library com.vmware.ssdc.util (maker's utilities): StringUtil. */
package com.vmware.ssdc.util;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** Joins the items with the separator between them (separator first, as the callers pass it). */
    public static String Join(String separator, Collection<String> items) {
        return StringUtils.join(items, separator);
    }
}
