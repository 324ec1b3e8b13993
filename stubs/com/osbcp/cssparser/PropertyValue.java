// Stand-in for the OSBCP CSS parser's PropertyValue (com.osbcp:cssparser): one declaration.
package com.osbcp.cssparser;

public class PropertyValue {
    private final String property;
    private final String value;

    public PropertyValue(String property, String value) {
        this.property = property;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getValue() {
        return value;
    }
}
