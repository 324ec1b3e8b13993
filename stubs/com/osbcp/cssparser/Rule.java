// Stand-in for the OSBCP CSS parser's Rule (com.osbcp:cssparser): selectors and property values.
package com.osbcp.cssparser;

import java.util.ArrayList;
import java.util.List;

public class Rule {
    private final List<Selector> selectors = new ArrayList<>();
    private final List<PropertyValue> propertyValues = new ArrayList<>();

    public List<Selector> getSelectors() {
        return selectors;
    }

    public List<PropertyValue> getPropertyValues() {
        return propertyValues;
    }
}
