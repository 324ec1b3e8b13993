package my.onedrive;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a drive item request with "$select=@microsoft.graph.downloadUrl": the item's
 * pre-authenticated download address.
 */
public class BaseDownloadUrl {
    @SerializedName("@microsoft.graph.downloadUrl")
    public String downloadUrl;
}
