package com.microsoft.graph.generated;

import com.microsoft.graph.extensions.File;
import com.microsoft.graph.extensions.Folder;
import com.microsoft.graph.extensions.ItemReference;

import java.util.Calendar;

/* Stand-in for the msgraph-sdk-android 1.x model class of the same name (the SDK is not served any more): a Gson shape with the members the app reads. */
public class BaseRemoteItem {
    public String id;
    public String name;
    public Long size;
    public Calendar lastModifiedDateTime;
    public File file;
    public Folder folder;
    public ItemReference parentReference;
}
