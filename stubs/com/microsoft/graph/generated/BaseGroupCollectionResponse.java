package com.microsoft.graph.generated;

import com.google.gson.annotations.SerializedName;
import com.microsoft.graph.extensions.Group;

import java.util.List;

/* Stand-in for the msgraph-sdk-android 1.x model class of the same name (the SDK is not served any more): a Gson shape with the members the app reads. */
public class BaseGroupCollectionResponse {
    public List<Group> value;
    @SerializedName("@odata.nextLink")
    public String nextLink;
}
