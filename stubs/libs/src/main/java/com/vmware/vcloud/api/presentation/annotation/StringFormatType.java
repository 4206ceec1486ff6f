/* Stand-in for the outside library com.vmware.vcloud.api.presentation.annotation (maker's API format annotations): StringFormatType. */
package com.vmware.vcloud.api.presentation.annotation;

/**
 * Text formats with the regular expression a whole value must match.
 */
public enum StringFormatType {
    /** IPv6 address literal (RFC 4291 text forms, incl. "::" and a trailing dotted IPv4), no brackets or zone. */
    IPV6_ADDRESS(ipv6());

    private final String _regEx;

    StringFormatType(String regEx) {
        _regEx = regEx;
    }

    /** @return the expression, anchored so it matches whole values only */
    public String getRegEx() {
        return _regEx;
    }

    private static String ipv6() {
        String h16 = "[0-9A-Fa-f]{1,4}";
        String octet = "(?:25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])";
        String ipv4 = "(?:" + octet + "\\.){3}" + octet;
        String ls32 = "(?:" + h16 + ":" + h16 + "|" + ipv4 + ")";
        String[] forms = {
            "(?:" + h16 + ":){6}" + ls32,
            "::(?:" + h16 + ":){5}" + ls32,
            "(?:" + h16 + ")?::(?:" + h16 + ":){4}" + ls32,
            "(?:(?:" + h16 + ":){0,1}" + h16 + ")?::(?:" + h16 + ":){3}" + ls32,
            "(?:(?:" + h16 + ":){0,2}" + h16 + ")?::(?:" + h16 + ":){2}" + ls32,
            "(?:(?:" + h16 + ":){0,3}" + h16 + ")?::" + h16 + ":" + ls32,
            "(?:(?:" + h16 + ":){0,4}" + h16 + ")?::" + ls32,
            "(?:(?:" + h16 + ":){0,5}" + h16 + ")?::" + h16,
            "(?:(?:" + h16 + ":){0,6}" + h16 + ")?::",
        };
        return "^(?:" + String.join("|", forms) + ")$";
    }
}
