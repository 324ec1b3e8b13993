package com.microsoft.graph.extensions;

/* Stand-in for the msgraph-sdk-android 1.x model class of the same name (the SDK is not served any more): a Gson shape with the members the app reads. */
public class User {
    public String id;
    public String displayName;
    public String userPrincipalName;
}
