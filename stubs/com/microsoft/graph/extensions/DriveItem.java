package com.microsoft.graph.extensions;

import com.microsoft.graph.generated.BaseRemoteItem;

import java.util.Calendar;

/* Stand-in for the msgraph-sdk-android 1.x model class of the same name (the SDK is not served any more): a Gson shape with the members the app reads. */
public class DriveItem {
    public String id;
    public String name;
    public Long size;
    public Calendar lastModifiedDateTime;
    public File file;
    public Folder folder;
    public ItemReference parentReference;
    public BaseRemoteItem remoteItem;
    public Shared shared;
}
