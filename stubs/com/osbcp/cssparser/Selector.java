// Stand-in for the OSBCP CSS parser's Selector (com.osbcp:cssparser): its text.
package com.osbcp.cssparser;

public class Selector {
    private final String selector;

    public Selector(String selector) {
        this.selector = selector;
    }

    @Override
    public String toString() {
        return selector;
    }
}
