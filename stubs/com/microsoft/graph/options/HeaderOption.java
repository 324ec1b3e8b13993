package com.microsoft.graph.options;

/* Stand-in for the msgraph-sdk-android 1.x HeaderOption (the SDK is not served any more): a request header name and value. */
public class HeaderOption {
    private final String name;
    private final String value;

    public HeaderOption(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
