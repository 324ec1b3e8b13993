/*
 * Exposes OneDrive items as StorageFile objects whose URI holds the drive kind in its scheme, a
 * second field, an account id and a slash path, all joined by StorageUris.RECORD_SEPARATOR. Each
 * operation first calls authenticate to get a GraphHttpClient, then picks a personal,
 * shared-with-me, shared-link or group route from the flags that parseFlags derives from the
 * scheme. Shared and group items are addressed by id, so the listing methods store path-to-id
 * pairs through ResultCache, and sharedIdLookup and groupIdLookup resolve uncached ids by listing
 * parent folders. Calls made on the main looper run on a worker thread that is awaited for at most
 * StorageUris.DELAY_LONG milliseconds. Outcomes are recorded in the status field, which getSize2
 * reads back.
 */
package my.onedrive;

import android.content.Context;
import android.os.Looper;

import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.User;
import com.microsoft.graph.generated.BaseDriveItemCollectionResponse;
import com.microsoft.graph.generated.BaseDriveSharedWithMeCollectionResponse;
import com.microsoft.graph.generated.BaseRemoteItem;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import my.dorvitra.BrowserUtils;
import my.download.ArchiveLoader;
import my.download.ProgressDialogs;
import content.ContentSource;
import app.storage.FileFilter2;
import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.FileFilter2;
import app.storage.StorageFile;
import app.storage.StorageUris;

/**
 * File on Microsoft OneDrive, reached through the Microsoft Graph API. The URI prefix
 * selects the personal drive (mso://), items shared with the user (ms2://), a shared
 * link (ms3://), a business account (ms5://) or a group drive (ms6://).
 */
public class OneDriveFile implements StorageFile {
    /**
     * Query suffix that createSource appends to the content request; ranged reads through
     * openRange pass an empty suffix instead.
     */
    static final String formatQuery;

    static {
        char[] chars = new char[]{'?', 'f', 'o', 'r', 'm', 'a', 't', '=', 'p', 'd', 'f'};
        formatQuery = new String(chars);
    }

    private String uri;
    /**
     * Boxed, but both constructors set it, so isDirectory2 can unbox it.
     */
    private Boolean directory;
    /**
     * The three-argument constructor leaves size and lastModified null, so the first size() or
     * getModified() call triggers a metadata fetch.
     */
    private Long size;
    /**
     * Milliseconds, truncated to whole seconds wherever it is filled from the server.
     */
    private Long lastModified;
    private Context context;
    /**
     * The failure paths of fetchMetadata and the root listings of listSharedWithMe and listShare
     * reset this to false, so a later call fetches again.
     */
    private boolean loaded;
    /**
     * Bits from parseFlags, fixed for the object's life and returned by type().
     */
    private int flags;
    /**
     * Created lazily by authenticate and reused afterwards; most request code runs inside
     * synchronized (driveApi) blocks.
     */
    private GraphHttpClient driveApi;
    /**
     * Status word read by getSize2. The three-argument constructor leaves it at FLAG_1073741824
     * and the full constructor sets 0. Operations set FLAG_MIN_VALUE on start and add FLAG_2 for a
     * 404 or FLAG_64 for other failures. A negative request code sets FLAG_32, and a sign-in that
     * needs the user sets FLAG_256.
     */
    private int status = StorageUris.FLAG_1073741824;

    /**
     * Used by the listing methods, which already know kind, size and date, so loaded is true and
     * no fetch follows.
     */
    public OneDriveFile(String uri, boolean directory, long size, long lastModified,
                        Context context) {
        this.uri = uri;
        this.directory = directory;
        this.lastModified = lastModified;
        this.size = size;
        this.loaded = true;
        this.status = 0;
        this.context = context;
        this.flags = parseFlags();
    }

    /**
     * Size and date stay unknown until ensureLoaded fetches them.
     */
    public OneDriveFile(String uri, boolean directory, Context context) {
        this.uri = uri;
        this.context = context;
        this.directory = directory;
        this.flags = parseFlags();
    }

    /**
     * Fetches metadata at most once while loaded is false and reports whether it is now loaded.
     */
    private boolean ensureLoaded() {
        if (!this.loaded) {
            // On the main looper the fetch runs on a new thread that is awaited at most
            // StorageUris.DELAY_LONG milliseconds. After a timeout, loaded is returned as it
            // stands, and the worker may still fill the fields later.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            fetchMetadata();
                        }
                    };
                    Thread th = new Thread(runnable);
                    th.start();
                    th.join(StorageUris.DELAY_LONG);
                } catch (Exception e) {
                }
            } else {
                fetchMetadata();
            }
        }
        return this.loaded;
    }

    // Resolves "groupId\t/path" to the item id of a file in a group drive.
    final ResultCache.Loader groupIdLookup = new ResultCache.Loader() {
        // Gets the shared cache map and the key, and puts a match into the map so later lookups of
        // that key need no request.
        @Override
        public String load(HashMap cache, String key) {
            if (driveApi == null) {
                return null;
            }
            try {
                // arr[0] is the group id and arr[1] is the path starting with "/"; a key without a
                // tab throws and ends in null below.
                String[] arr = key.split("\t");
                // Writes the outer object's status, the same field the calling operation reports
                // through getSize2.
                status = StorageUris.FLAG_MIN_VALUE;
                GraphRequest req;
                String wantedName;
                // Building and sending under the client's lock keeps this request from
                // interleaving with the other synchronized requests on that client.
                synchronized (driveApi) {
                    // For "/a/b/c.txt" the index is 4, so the folder "a/b" is listed
                    // and the wanted name is "c.txt". An index of 0 lists the drive root instead.
                    int lastIndex = arr[1].lastIndexOf('/');
                    if (lastIndex == 0) {
                        req = new GraphRequest(
                                "/groups/" + arr[0] + "/drive/root/children",
                                BaseDriveItemCollectionResponse.class);
                    } else {
                        req = new GraphRequest("/groups/" + arr[0] + "/drive/root:/" +
                                GraphRequest.urlEncode(arr[1].substring(1, lastIndex)) +
                                ":/children", BaseDriveItemCollectionResponse.class);
                    }
                    wantedName = arr[1].substring(lastIndex + 1);
                    // nextLink is not followed here, so only the items in this response are
                    // searched.
                    driveApi.getTop(req);
                }
                if (req.getResult() == null) {
                    return null;
                }
                for (DriveItem value : ((BaseDriveItemCollectionResponse) req.getResult()).value) {
                    // Only files match and a folder with the wanted name is skipped, so ids of
                    // group folders come only from listGroup's caching.
                    if (value.file != null && wantedName.equals(value.name)) {
                        cache.put(key, value.id);
                        return value.id;
                    }
                }
            } catch (Exception ex0) {
            }
            // Any exception also ends here with null, and nothing is cached.
            return null;
        }
    };
    // Resolves a shared path to "driveId\titemId", walking up to the shared root as needed.
    final ResultCache.Loader sharedIdLookup = new ResultCache.Loader() {
        // Resolves recursively. For "/Docs/Q1/a.txt", the parent "/Docs/Q1" is taken from the map
        // or loaded, which in turn needs the top-level entry "/Docs". Each level lists its
        // parent's children by drive and item id and stores "driveId\titemId" under its own path.
        @Override
        public String load(HashMap cache, String key) {
            String id;
            if (driveApi == null) {
                return null;
            }
            // An index of 0 means a top-level entry such as
            // "/name". A negative index means the key has no slash at all, and such a key is
            // rejected below.
            int lastIndex = key.lastIndexOf('/');
            if (lastIndex != 0) {
                if (lastIndex <= 0 || ((flags & StorageUris.FLAG_F536870912) == 0 && (flags & StorageUris.FLAG_G1073741824) == 0)) {
                    return null;
                }
                String parentPath = key.substring(0, lastIndex);
                // A parent id stored earlier by listSharedWithMe, listShare or a previous lookup
                // saves the request for that level.
                String parentIds = (String) cache.get(parentPath);
                if (parentIds == null) {
                    parentIds = load(cache, parentPath);
                    if (parentIds == null) {
                        return null;
                    }
                }
                String[] arr = parentIds.split("\t");
                // Unlike the listing methods, this request is not sent inside synchronized
                // (driveApi).
                GraphRequest req = new GraphRequest("/drives/" + arr[0] + "/items/" + arr[1] + "/children", BaseDriveSharedWithMeCollectionResponse.class);
                int code = driveApi.getTop(req);
                // Any code outside 200 to 299 counts as not found.
                if (code / 100 != 2) {
                    return null;
                }
                String name = key.substring(lastIndex + 1);
                Iterator it = ((BaseDriveSharedWithMeCollectionResponse) req.getResult()).value.iterator();
                while (true) {
                    if (it.hasNext()) {
                        DriveItem item = (DriveItem) it.next();
                        // Names are compared case-sensitively, the first match wins, and nextLink
                        // is not followed.
                        if (item.name.equals(name)) {
                            // Children inside a shared folder carry their own parentReference, so
                            // the drive id comes from the item itself.
                            cache.put(key, item.parentReference.driveId + "\t" + item.id);
                            id = item.parentReference.driveId + "\t" + item.id;
                            break;
                        }
                    } else {
                        return null;
                    }
                }
            } else {
                if ((flags & StorageUris.FLAG_F536870912) != 0) {
                    GraphRequest req2 = new GraphRequest("/drive/microsoft.graph.sharedwithme", BaseDriveSharedWithMeCollectionResponse.class);
                    int code2 = driveApi.getTop(req2);
                    if (code2 / 100 != 2) {
                        return null;
                    }
                    // Drops the leading "/" to get the entry name.
                    String name2 = key.substring(1);
                    Iterator it2 = ((BaseDriveSharedWithMeCollectionResponse) req2.getResult()).value.iterator();
                    while (true) {
                        if (it2.hasNext()) {
                            DriveItem item2 = (DriveItem) it2.next();
                            if (item2.name.equals(name2)) {
                                cache.put(key, item2.remoteItem.parentReference.driveId + "\t" + item2.remoteItem.id);
                                id = item2.remoteItem.parentReference.driveId + "\t" + item2.remoteItem.id;
                                break;
                            }
                        } else {
                            return null;
                        }
                    }
                } else if ((flags & StorageUris.FLAG_G1073741824) == 0) {
                    return null;
                } else {
                    String shareId = uri.split(StorageUris.RECORD_SEPARATOR)[0].substring(6);
                    GraphRequest req3 = new GraphRequest("/shares/u!" + shareId + "/driveitem", DriveItem.class);
                    int code3 = driveApi.get(req3);
                    if (code3 / 100 != 2) {
                        return null;
                    }
                    if (((DriveItem) req3.result).name.equals(key.substring(1))) {
                        cache.put(key, ((DriveItem) req3.result).parentReference.driveId + "\t" + ((DriveItem) req3.result).id);
                        id = ((DriveItem) req3.result).parentReference.driveId + "\t" + ((DriveItem) req3.result).id;
                    } else {
                        return null;
                    }
                }
            }
            return id;
        }
    };

    /**
     * Lists the personal drive root, or the folder at parts[3]. It adds one entry per file or
     * folder and leaves out "." and "..", as well as items that are neither.
     */
    private void listMyDrive(String[] parts, ArrayList children, FileFilter2 filter) {
        GraphRequest req;
        // Without a client nothing is listed; authenticate has already set the status.
        if (!authenticate()) {
            return;
        }

        int code = 0;
        try {
            // Success leaves this value; each failure below adds a reason bit.
            this.status = StorageUris.FLAG_MIN_VALUE;
            synchronized (driveApi) {
                // The leading "/" is dropped and the rest URL-encoded into the root-relative path
                // form, so "/Docs" lists "root:/Docs:/children".
                if (parts.length < 4) {
                    req = new GraphRequest("/me/drive/root/children", BaseDriveItemCollectionResponse.class);
                } else {
                    req = new GraphRequest("/me/drive/root:/" + GraphRequest.urlEncode(parts[3].substring(1)) + ":/children", BaseDriveItemCollectionResponse.class);
                }
                code = driveApi.getTop(req);
            }
            // A missing result is classified by code: a negative code gives FLAG_32, 404 gives
            // FLAG_2 and anything else FLAG_64.
            if (req.getResult() == null) {
                if (code < 0) {
                    this.status = StorageUris.FLAG_32;
                } else {
                    this.status = StorageUris.FLAG_MIN_VALUE | (code == 404 ? StorageUris.FLAG_2 : StorageUris.FLAG_64);
                }
                return;
            }
            for (DriveItem dataItem : ((BaseDriveItemCollectionResponse) req.getResult()).value) {
                if (!".".equals(dataItem.name) && !"..".equals(dataItem.name)) {
                    boolean hasChildren = dataItem.folder != null;
                    boolean hasFile = dataItem.file != null;
                    // The filter always gets true as its second argument and the file flag as its
                    // third.
                    if (filter == null || (filter.accept(dataItem.name, true, hasFile))) {
                        // Child paths are joined onto parts[3], so "/Docs" plus "a.txt" gives
                        // "/Docs/a.txt"; at the root the result is "/a.txt".
                        String newPath = parts.length < 4 ? "/" + dataItem.name : parts[3] + "/" + dataItem.name;
                        if (hasFile) {
                            // Child URIs keep parts[0] and parts[2] but put "-" in the second
                            // field.
                            String filePath = parts[0] + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + parts[2] + StorageUris.RECORD_SEPARATOR + newPath;
                            long len = dataItem.size;
                            // Dividing and multiplying by 1000 drops the milliseconds, so
                            // 1700000000789 becomes 1700000000000.
                            long lm = (dataItem.lastModifiedDateTime.getTime().getTime() / 1000) * 1000;
                            children.add(new OneDriveFile(filePath, false, len, lm, context));
                        } else if (hasChildren) {
                            String dirPath = parts[0] + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + parts[2] + StorageUris.RECORD_SEPARATOR + newPath;
                            children.add(new OneDriveFile(dirPath, true, 0L, 0L, context));
                        }
                    }
                }
            }
            // Further pages are appended to the same list by listPage.
            String nextPage = ((BaseDriveItemCollectionResponse) req.getResult()).nextLink;
            if (nextPage != null) {
                listPage(parts, nextPage, children, filter);
            }
        } catch (Exception ex) {
            // An exception raised after a 404 reply still reports FLAG_2.
            this.status = (code == 404 ? StorageUris.FLAG_2 : StorageUris.FLAG_64) | StorageUris.FLAG_MIN_VALUE;
        }
    }

    /**
     * At the root this lists the shared-with-me references. A deeper path is first resolved to
     * drive and item ids and then listed by id.
     */
    private void listSharedWithMe(String[] parts, ArrayList children, FileFilter2 filter) {
        GraphRequest req;
        if (!authenticate()) {
            return;
        }
        int code = 0;
        try {
            this.status = StorageUris.FLAG_MIN_VALUE;
            if (parts.length < 4) {
                req = new GraphRequest("/drive/microsoft.graph.sharedwithme", BaseDriveSharedWithMeCollectionResponse.class);
                synchronized (driveApi) {
                    code = driveApi.getTop(req);
                }
                if (req.getResult() == null) {
                    if (code < 0) {
                        this.status = StorageUris.FLAG_32;
                    } else {
                        this.status = StorageUris.FLAG_MIN_VALUE | (code == 404 ? StorageUris.FLAG_2 : StorageUris.FLAG_64);
                    }
                    // Only failures at the root reset loaded; the deeper-path failures below leave
                    // it unchanged.
                    this.loaded = false;
                    return;
                }
                for (DriveItem dataItem : ((BaseDriveSharedWithMeCollectionResponse) req.getResult()).value) {
                    if (!".".equals(dataItem.name) && !"..".equals(dataItem.name)) {
                        // Entries without remoteItem are skipped entirely, and facets, size and
                        // date come from the remote item.
                        BaseRemoteItem remoteItem = dataItem.remoteItem;
                        if (remoteItem != null) {
                            boolean hasChildren = remoteItem.folder != null;
                            boolean hasFile = remoteItem.file != null;
                            if (filter == null || (filter.accept(dataItem.name, true, hasFile))) {
                                String newPath = "/" + dataItem.name;
                                if (hasFile) {
                                    String filePath = parts[0] + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + parts[2] + StorageUris.RECORD_SEPARATOR + newPath;
                                    long len = remoteItem.size;
                                    long lm = (remoteItem.lastModifiedDateTime.getTime().getTime() / 1000) * 1000;
                                    children.add(new OneDriveFile(filePath, false, len, lm, context));
                                } else if (hasChildren) {
                                    String dirPath = parts[0] + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + parts[2] + StorageUris.RECORD_SEPARATOR + newPath;
                                    children.add(new OneDriveFile(dirPath, true, 0L, 0L, context));
                                }
                                // Caching each top-level path's drive and item ids lets
                                // sharedIdLookup resolve paths below it without another
                                // shared-with-me request. Entries the filter rejects are not
                                // cached.
                                ResultCache.putCached(parts[0] + "\t" + parts[2], newPath, remoteItem.parentReference.driveId + "\t" + remoteItem.id);
                            }
                        }
                    }
                }
                // listPage fills later pages but caches nothing, so those entries are resolved
                // through sharedIdLookup when next used.
                String nextPage = ((BaseDriveSharedWithMeCollectionResponse) req.getResult()).nextLink;
                if (nextPage != null) {
                    listPage(parts, nextPage, children, filter);
                }
                return;
            }
            // The cache bucket is parts[0], a tab and parts[2]; openContent, deleteRemote,
            // fetchMetadata and getMimeType use the same bucket.
            String driveInfo = ResultCache.getOrLoad(parts[0] + "\t" + parts[2], parts[3], sharedIdLookup);
            if (driveInfo == null) {
                // A path that cannot be resolved reports FLAG_64 without FLAG_MIN_VALUE.
                this.status = StorageUris.FLAG_64;
                return;
            }
            String[] driveParts = driveInfo.split("\t");
            GraphRequest req2 = new GraphRequest("/drives/" + driveParts[0] + "/items/" + driveParts[1] + "/children", BaseDriveSharedWithMeCollectionResponse.class);
            synchronized (driveApi) {
                code = driveApi.getTop(req2);
            }
            if (req2.getResult() == null) {
                if (code < 0) {
                    this.status = StorageUris.FLAG_32;
                } else {
                    this.status = StorageUris.FLAG_MIN_VALUE | (code == 404 ? StorageUris.FLAG_2 : StorageUris.FLAG_64);
                }
                return;
            }
            for (DriveItem dataItem2 : ((BaseDriveSharedWithMeCollectionResponse) req2.getResult()).value) {
                if (!".".equals(dataItem2.name) && !"..".equals(dataItem2.name)) {
                    boolean hasChildren2 = dataItem2.folder != null;
                    boolean hasFile2 = dataItem2.file != null;
                    if (filter == null || (filter.accept(dataItem2.name, true, hasFile2))) {
                        String newPath2 = parts[3] + "/" + dataItem2.name;
                        if (hasFile2) {
                            String filePath2 = parts[0] + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + parts[2] + StorageUris.RECORD_SEPARATOR + newPath2;
                            long len2 = dataItem2.size;
                            long lm2 = (dataItem2.lastModifiedDateTime.getTime().getTime() / 1000) * 1000;
                            children.add(new OneDriveFile(filePath2, false, len2, lm2, context));
                        } else if (hasChildren2) {
                            String dirPath2 = parts[0] + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + parts[2] + StorageUris.RECORD_SEPARATOR + newPath2;
                            children.add(new OneDriveFile(dirPath2, true, 0L, 0L, context));
                        }
                        // Like sharedIdLookup, this takes the drive id from each child's own
                        // parentReference.
                        ResultCache.putCached(parts[0] + "\t" + parts[2], newPath2, dataItem2.parentReference.driveId + "\t" + dataItem2.id);
                    }
                }
            }
            String nextPage2 = ((BaseDriveSharedWithMeCollectionResponse) req2.getResult()).nextLink;
            if (nextPage2 != null) {
                listPage(parts, nextPage2, children, filter);
            }
        } catch (Exception ex) {
            this.status = (code == 404 ? StorageUris.FLAG_2 : StorageUris.FLAG_64) | StorageUris.FLAG_MIN_VALUE;
        }
    }

    /**
     * A shared link has one root item, so the listing holds that item or, if the filter rejects
     * it, nothing.
     */
    private void listShare(String[] parts, ArrayList children, FileFilter2 filter) {
        GraphRequest req;
        int code = 0;
        if (!authenticate()) {
            return;
        }

        try {
            this.status = StorageUris.FLAG_MIN_VALUE;
            // Removes the six-character scheme prefix, as sharedIdLookup does.
            String shareId = parts[0].substring(6);
            req = new GraphRequest("/shares/u!" + shareId + "/driveitem", DriveItem.class);
            synchronized (driveApi) {
                code = driveApi.get(req);
            }
            DriveItem root = (DriveItem) req.result;
            if (root == null) {
                if (code < 0) {
                    this.status = StorageUris.FLAG_32;
                } else {
                    this.status = StorageUris.FLAG_MIN_VALUE | (code == 404 ? StorageUris.FLAG_2 : StorageUris.FLAG_64);
                }
                this.loaded = false;
                return;
            }
            boolean hasChildren = root.folder != null;
            boolean hasFile = root.file != null;
            if (filter != null && !filter.accept(root.name, true, hasFile)) {
                return;
            }
            String featurePath = "/" + root.name;
            if (hasFile) {
                String filePath = parts[0] + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + parts[2] + StorageUris.RECORD_SEPARATOR + featurePath;
                long len = root.size;
                long lm = (root.lastModifiedDateTime.getTime().getTime() / 1000) * 1000;
                children.add(new OneDriveFile(filePath, false, len, lm, context));
            } else if (hasChildren) {
                String dirPath = parts[0] + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + parts[2] + StorageUris.RECORD_SEPARATOR + featurePath;
                children.add(new OneDriveFile(dirPath, true, 0L, 0L, context));
            }
            // Cached whether the root is a file, a folder or neither, so a later open of "/name"
            // needs no lookup request.
            ResultCache.putCached(parts[0] + "\t" + parts[2], featurePath, root.parentReference.driveId + "\t" + root.id);
        } catch (Exception ex) {
            this.status = (code == 404 ? StorageUris.FLAG_2 : StorageUris.FLAG_64) | StorageUris.FLAG_MIN_VALUE;
        }
    }

    /**
     * Lists a group drive, whose group id is the second UNIT_SEPARATOR field of parts[0].
     */
    private void listGroup(String[] parts, ArrayList children, FileFilter2 filter) {
        GraphRequest req;
        if (!authenticate()) {
            return;
        }

        int code = 0;
        try {
            this.status = StorageUris.FLAG_MIN_VALUE;
            String[] groupParts = parts[0].split(StorageUris.UNIT_SEPARATOR);
            synchronized (driveApi) {
                if (parts.length < 4) {
                    req = new GraphRequest("/groups/" + groupParts[1] + "/drive/root/children", BaseDriveItemCollectionResponse.class);
                } else {
                    req = new GraphRequest("/groups/" + groupParts[1] + "/drive/root:/" + GraphRequest.urlEncode(parts[3].substring(1)) + ":/children", BaseDriveItemCollectionResponse.class);
                }
                code = driveApi.getTop(req);
            }
            if (req.getResult() == null) {
                if (code < 0) {
                    this.status = StorageUris.FLAG_32;
                } else {
                    this.status = (code == 404 ? StorageUris.FLAG_2 : StorageUris.FLAG_64) | StorageUris.FLAG_MIN_VALUE;
                }
                return;
            }
            for (DriveItem item : ((BaseDriveItemCollectionResponse) req.getResult()).value) {
                if (!".".equals(item.name) && !"..".equals(item.name)) {
                    boolean hasChildren = item.folder != null;
                    boolean hasFile = item.file != null;
                    if (filter == null || (filter.accept(item.name, true, hasFile))) {
                        String itemPath = parts.length < 4 ? "/" + item.name : parts[3] + "/" + item.name;
                        if (hasFile) {
                            String filePath = parts[0] + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + parts[2] + StorageUris.RECORD_SEPARATOR + itemPath;
                            long len = item.size;
                            long lm = (item.lastModifiedDateTime.getTime().getTime() / 1000) * 1000;
                            children.add(new OneDriveFile(filePath, false, len, lm, context));
                        } else if (hasChildren) {
                            String dirPath = parts[0] + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + parts[2] + StorageUris.RECORD_SEPARATOR + itemPath;
                            children.add(new OneDriveFile(dirPath, true, 0L, 0L, context));
                        }
                        // Stored under "groupId\tpath", the key form groupIdLookup uses, so
                        // openContent and fetchMetadata find listed items without a request.
                        ResultCache.putCached(parts[0] + "\t" + parts[2], groupParts[1] + "\t" + itemPath, item.id);
                    }
                }
            }
            String nextPage = ((BaseDriveItemCollectionResponse) req.getResult()).nextLink;
            if (nextPage != null) {
                listPage(parts, nextPage, children, filter);
            }
        } catch (Exception ex) {
            this.status = (code == 404 ? StorageUris.FLAG_2 : StorageUris.FLAG_64) | StorageUris.FLAG_MIN_VALUE;
        }
    }

    /**
     * Fetches one nextLink page and recurses while more pages follow, so each page adds a stack
     * frame and a progress update.
     */
    private void listPage(String[] parts, String url, ArrayList children, FileFilter2 filter) {
        GraphRequest req;
        if (!authenticate()) {
            return;
        }

        int code = 0;
        try {
            // Shows the running count with a "+" while pages load; the last page shows the final
            // count with true.
            ProgressDialogs.showStatus(children.size() + "+", false);
            this.status = StorageUris.FLAG_MIN_VALUE;
            synchronized (driveApi) {
                // The whole next-page URL is the request, and every page is parsed as
                // BaseDriveItemCollectionResponse, shared-with-me pages included.
                req = new GraphRequest(url, BaseDriveItemCollectionResponse.class);
                code = driveApi.getWithOptions(req, null);
            }
            if (req.getResult() == null) {
                if (code < 0) {
                    this.status = StorageUris.FLAG_32;
                } else {
                    this.status = StorageUris.FLAG_MIN_VALUE | (code == 404 ? StorageUris.FLAG_2 : StorageUris.FLAG_64);
                }
                return;
            }
            for (DriveItem item : ((BaseDriveItemCollectionResponse) req.getResult()).value) {
                if (!".".equals(item.name) && !"..".equals(item.name)) {
                    // Top-level shared-with-me entries are references whose facets are in remoteItem.
                    BaseRemoteItem ref = parts.length < 4 && (flags & StorageUris.FLAG_F536870912) != 0 ? item.remoteItem : null;
                    // When ref is null, including a shared entry without remoteItem, the item's
                    // own facets, size and date are used.
                    boolean hasChildren = ref != null ? ref.folder != null : item.folder != null;
                    boolean hasFile = ref != null ? ref.file != null : item.file != null;
                    if (filter == null || (filter.accept(item.name, true, hasFile))) {
                        // Unlike the first-page methods, nothing is cached here.
                        String itemPath = parts.length < 4 ? "/" + item.name : parts[3] + "/" + item.name;
                        if (hasFile) {
                            String filePath = parts[0] + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + parts[2] + StorageUris.RECORD_SEPARATOR + itemPath;
                            long len = ref != null ? ref.size : item.size;
                            long lm = ((ref != null ? ref.lastModifiedDateTime : item.lastModifiedDateTime).getTime().getTime() / 1000) * 1000;
                            children.add(new OneDriveFile(filePath, false, len, lm, context));
                        } else if (hasChildren) {
                            String dirPath = parts[0] + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + parts[2] + StorageUris.RECORD_SEPARATOR + itemPath;
                            children.add(new OneDriveFile(dirPath, true, 0L, 0L, context));
                        }
                    }
                }
            }
            String nextPage = ((BaseDriveItemCollectionResponse) req.getResult()).nextLink;
            if (nextPage != null) {
                listPage(parts, nextPage, children, filter);
            } else {
                ProgressDialogs.showStatus(String.valueOf(children.size()), true);
            }
        } catch (Exception ex) {
            this.status = (code == 404 ? StorageUris.FLAG_2 : StorageUris.FLAG_64) | StorageUris.FLAG_MIN_VALUE;
        }
    }

    /**
     * Opens the item's bytes, or a byte range of them, and returns null on any failure. A non-null
     * sizeOut is handed to getStream on the shared and personal routes only.
     */
    private InputStream openContent(long offset, long length, String formatSuffix, long[] sizeOut) {
        String driveInfo;
        if (!authenticate()) {
            return null;
        }

        this.status = StorageUris.FLAG_MIN_VALUE;
        try {
            String[] parts = this.uri.split(StorageUris.RECORD_SEPARATOR);
            GraphRequest req;
            // The lock is held until the stream is obtained, so other synchronized requests on the
            // same client wait.
            synchronized (driveApi) {
                // Shared items are opened by drive and item id, group items through a download
                // URL, and personal items by path.
                if ((flags & StorageUris.FLAG_F536870912) != 0 || (flags & StorageUris.FLAG_G1073741824) != 0) {
                    driveInfo = ResultCache.getOrLoad(parts[0] + "\t" + parts[2], parts[3], sharedIdLookup);
                    if (driveInfo == null) {
                        this.status = StorageUris.FLAG_64;
                        return null;
                    }
                    String[] driveParts = driveInfo.split("\t");
                    req = new GraphRequest("/drives/" + driveParts[0] + "/items/" + driveParts[1] + "/content" + formatSuffix, null);
                } else if ((flags & StorageUris.FLAG_E268435456) != 0) {
                    String[] groupParts = parts[0].split(StorageUris.UNIT_SEPARATOR);
                    String driveInfo2 = ResultCache.getOrLoad(parts[0] + "\t" + parts[2], groupParts[1] + "\t" + parts[3], groupIdLookup);
                    if (driveInfo2 == null) {
                        return null;
                    }
                    // Group drives are read through the item's pre-authenticated download URL.
                    GraphRequest downloadUrlRequest = new GraphRequest("/groups/" + groupParts[1] + "/drive/items/" + driveInfo2 + formatSuffix, BaseDownloadUrl.class);
                    // Only the download URL property is requested; any code other than 200 returns
                    // null without a failure status.
                    int code = driveApi.getWithQuery(downloadUrlRequest, "$select=@microsoft.graph.downloadUrl");
                    if (code == 200) {
                        URL url = new URL(((BaseDownloadUrl) downloadUrlRequest.result).downloadUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // Offset 100 with length 50 asks for "bytes=100-149", whose end is
                        // inclusive. A negative offset, or a length of zero or less, reads the
                        // whole file.
                        if (offset >= 0 && length > 0) {
                            conn.setRequestProperty("Range", "bytes=" + offset + "-" + ((offset + length) - 1));
                        }
                        conn.setUseCaches(false);
                        conn.setDoInput(true);
                        // A 206 partial reply counts as success; otherwise the connection is
                        // closed and null returned.
                        if (conn.getResponseCode() / 100 == 2) {
                            return conn.getInputStream();
                        }
                        conn.disconnect();
                    }
                    return null;
                } else {
                    req = new GraphRequest("/me/drive/root:/" + GraphRequest.urlEncode(parts[3].substring(1)) + ":/content" + formatSuffix, null);
                }
                // Same range rule as the group route.
                if (offset >= 0 && length > 0) {
                    req.addHeader("Range", "bytes=" + offset + "-" + ((offset + length) - 1));
                }
                return driveApi.getStream(req, sizeOut);
            }

        } catch (Exception ex) {
            // Exceptions, including a malformed download URL, report FLAG_MIN_VALUE with FLAG_64.
            this.status = StorageUris.FLAG_MIN_VALUE | StorageUris.FLAG_64;
            return null;
        }
    }

    /**
     * Deletes the item on the server; the drive root, with fewer than four parts, is refused with
     * false.
     */
    private boolean deleteRemote() {
        String driveInfo;
        if (!authenticate()) {
            return false;
        }

        this.status = StorageUris.FLAG_MIN_VALUE;
        try {
            String[] parts = this.uri.split(StorageUris.RECORD_SEPARATOR);
            if (parts.length < 4) {
                return false;
            }
            GraphRequest request;
            // Same routes as openContent, except that group items are deleted by path rather than
            // by a looked-up id.
            if ((flags & StorageUris.FLAG_F536870912) != 0 || (flags & StorageUris.FLAG_G1073741824) != 0) {
                driveInfo = ResultCache.getOrLoad(parts[0] + "\t" + parts[2], parts[3], sharedIdLookup);
                if (driveInfo == null) {
                    this.status = StorageUris.FLAG_64;
                    return false;
                }
                String[] driveParts = driveInfo.split("\t");
                request = new GraphRequest("/drives/" + driveParts[0] + "/items/" + driveParts[1], null);
            } else if ((flags & StorageUris.FLAG_E268435456) != 0) {
                String[] groupParts = parts[0].split(StorageUris.UNIT_SEPARATOR);
                request = new GraphRequest("/groups/" + groupParts[1] + "/drive/root:/" + GraphRequest.urlEncode(parts[3].substring(1)), DriveItem.class);
            } else {
                request = new GraphRequest("/me/drive/root:/" + GraphRequest.urlEncode(parts[3].substring(1)), DriveItem.class);
            }
            // Unlike most requests here, the delete is sent outside the driveApi lock.
            return driveApi.delete(request);
        } catch (Exception ex) {
            this.status = StorageUris.FLAG_MIN_VALUE | StorageUris.FLAG_64;
            return false;
        }
    }

    /**
     * Loads size and date for this URI and checks its kind. The drive root is taken as an empty
     * directory without a request.
     */
    private void fetchMetadata() {
        String driveInfo;
        String[] parts = this.uri.split(StorageUris.RECORD_SEPARATOR);
        if (!authenticate()) {
            return;
        }

        try {
            GraphRequest req;
            if (parts.length < 4) {
                this.directory = Boolean.TRUE;
                this.lastModified = 0L;
                this.size = 0L;
                this.loaded = true;
            } else {
                int code = 0;
                synchronized (driveApi) {
                    if ((flags & StorageUris.FLAG_F536870912) != 0 || (flags & StorageUris.FLAG_G1073741824) != 0) {
                        driveInfo = ResultCache.getOrLoad(parts[0] + "\t" + parts[2], parts[3], sharedIdLookup);
                        if (driveInfo == null) {
                            this.status = StorageUris.FLAG_64;
                            this.loaded = false;
                            return;
                        }
                        String[] driveParts = driveInfo.split("\t");
                        req = new GraphRequest("/drives/" + driveParts[0] + "/items/" + driveParts[1], DriveItem.class);
                    } else if ((flags & StorageUris.FLAG_E268435456) != 0) {
                        String[] groupParts = parts[0].split(StorageUris.UNIT_SEPARATOR);
                        String driveInfo2 = ResultCache.getOrLoad(parts[0] + "\t" + parts[2], groupParts[1] + "\t" + parts[3], groupIdLookup);
                        if (driveInfo2 == null) {
                            // A group path with no cached or found file id returns here with
                            // loaded and status unchanged.
                            return;
                        }
                        req = new GraphRequest("/groups/" + groupParts[1] + "/drive/items/" + driveInfo2, DriveItem.class);
                    } else {
                        // The trailing ":" closes the path segment, so the item itself is fetched
                        // rather than its content or children.
                        req = new GraphRequest("/me/drive/root:/" + GraphRequest.urlEncode(parts[3].substring(1)) + ":", DriveItem.class);
                    }
                    code = driveApi.get(req);
                }
                DriveItem item = (DriveItem) req.result;
                if (item == null) {
                    if (code < 0) {
                        this.status = StorageUris.FLAG_32;
                    } else {
                        this.status = StorageUris.FLAG_MIN_VALUE | (code == 404 ? StorageUris.FLAG_2 : StorageUris.FLAG_64);
                    }
                    this.loaded = false;
                    return;
                }
                // The kind stored at construction is kept; a mismatch only sets a status and
                // zeroes size and date. An expected folder that is not one gets FLAG_2 alone, and
                // an expected file that is not one gets FLAG_MIN_VALUE with FLAG_2.
                if (this.directory.booleanValue()) {
                    if (item.folder != null) {
                        this.lastModified = 0L;
                        this.size = 0L;
                    } else {
                        this.status = StorageUris.FLAG_2;
                        this.lastModified = 0L;
                        this.size = 0L;
                    }
                } else if (item.file != null) {
                    this.lastModified = (item.lastModifiedDateTime.getTimeInMillis() / 1000) * 1000;
                    this.size = item.size;
                } else {
                    this.status = StorageUris.FLAG_MIN_VALUE | StorageUris.FLAG_2;
                    this.lastModified = 0L;
                    this.size = 0L;
                }
                // Also set after a kind mismatch, so such an item is not fetched again.
                this.loaded = true;
            }
        } catch (Exception ex) {
            // After an exception size and date read as 0, and loaded false lets a later call try
            // again.
            this.lastModified = 0L;
            this.size = 0L;
            this.status = StorageUris.FLAG_MIN_VALUE | StorageUris.FLAG_64;
            this.loaded = false;
        }
    }

    // The URI scheme decides which kind of drive the path belongs to.
    private int parseFlags() {
        if (this.uri.startsWith("mso://")) {
            return StorageUris.FLAG_C32768;
        }
        if (this.uri.startsWith("ms2://")) {
            return StorageUris.FLAG_C32768 | StorageUris.FLAG_F536870912;
        }
        if (this.uri.startsWith("ms3://")) {
            return StorageUris.FLAG_C32768 | StorageUris.FLAG_G1073741824;
        }
        if (this.uri.startsWith("ms5://")) {
            return StorageUris.FLAG_C32768 | StorageUris.FLAG_D134217728;
        }
        if (this.uri.startsWith("ms6://")) {
            return StorageUris.FLAG_C32768 | StorageUris.FLAG_E268435456;
        }
        return StorageUris.FLAG_C32768;
    }

    @Override
    public void close() {
    }

    /**
     * Only mode 1 is served. The stream is opened right away, before the caller reads from the
     * returned source, and is null if opening failed.
     */
    public ContentSource createSource(int mode) {
        if (mode != 1) {
            return null;
        }
        // Filled, if at all, by openContent's getStream call; it stays 0 on the group route and on
        // failure.
        final long[] sizeHolder = new long[1];
        final InputStream stream = openContent(-1, -1, formatQuery, sizeHolder);
        return new ContentSource() {
            @Override
            public InputStream getInputStream() {
                return stream;
            }

            @Override
            public long getSize() {
                return sizeHolder[0];
            }
        };
    }

    @Override
    public boolean delete() {
        // A one-element array lets the worker thread hand back its result.
        final boolean[] result = new boolean[1];
        // Same off-main-thread pattern as ensureLoaded. On a timeout false is returned, even if
        // the worker goes on and the deletion succeeds.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        result[0] = deleteRemote();
                    }
                };
                Thread th = new Thread(runnable);
                th.start();
                th.join(StorageUris.DELAY_LONG);
            } catch (Exception e) {
            }
        } else {
            result[0] = deleteRemote();
        }
        return result[0];
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode compare the full URI, so objects that differ only in the second
        // field are not equal.
        if (o == null || !(o instanceof OneDriveFile)) {
            return false;
        }
        return this.uri.equals(((OneDriveFile) o).uri);
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public File getCacheFile(Context context_) {
        // The second field is set to "-", the form every child URI uses, before the cache file is
        // located.
        String[] parts = this.uri.split(StorageUris.RECORD_SEPARATOR);
        parts[1] = "-";
        return ArchiveLoader.getCacheFile(context_, parts);
    }

    @Override
    public String getAbsolutePath() {
        return this.uri;
    }

    @Override
    public int getSize2() {
        // Returns the status word of the last operation on this object, not a size.
        return this.status;
    }

    @Override
    public int hashCode() {
        return this.uri.hashCode();
    }

    @Override
    public boolean write(InputStream inputStream) {
        return true;
    }

    /**
     * Returns whatever children were collected. On the main looper the listing runs on a worker
     * thread and is awaited for at most StorageUris.DELAY_LONG milliseconds. After a timeout an
     * empty list is returned and the worker's results are not used.
     */
    @Override
    public List listChildren(final FileFilter2 filter) {
        final ArrayList results = new ArrayList();
        final String[] parts = this.uri.split(StorageUris.RECORD_SEPARATOR);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (parts.length < 4 && (flags & StorageUris.FLAG_G1073741824) != 0) {
                            listShare(parts, results, filter);
                        } else if ((flags & StorageUris.FLAG_F536870912) != 0 || (flags & StorageUris.FLAG_G1073741824) != 0) {
                            listSharedWithMe(parts, results, filter);
                        } else if ((flags & StorageUris.FLAG_E268435456) != 0) {
                            listGroup(parts, results, filter);
                        } else {
                            listMyDrive(parts, results, filter);
                        }
                    }
                };
                Thread th = new Thread(runnable);
                th.start();
                th.join(StorageUris.DELAY_LONG);
                if (th.isAlive()) {
                    return new ArrayList();
                }
            } catch (InterruptedException e) {
            }
        } else if (parts.length < 4 && (this.flags & StorageUris.FLAG_G1073741824) != 0) {
            // Off the main looper the same dispatch runs on the calling thread, without a time
            // limit here.
            listShare(parts, results, filter);
        } else if ((this.flags & StorageUris.FLAG_F536870912) != 0 || (this.flags & StorageUris.FLAG_G1073741824) != 0) {
            listSharedWithMe(parts, results, filter);
        } else if ((this.flags & StorageUris.FLAG_E268435456) != 0) {
            listGroup(parts, results, filter);
        } else {
            listMyDrive(parts, results, filter);
        }
        return results;
    }

    @Override
    public StorageFile getParent2() {
        String[] parts = this.uri.split(StorageUris.RECORD_SEPARATOR);
        // The root is its own parent.
        if (parts.length < 4) {
            return this;
        }
        int lastSep = parts[3].lastIndexOf('/');
        // A top-level path such as "/a" has the account root as parent, rebuilt with the original
        // second field. "/a/b" gives "/a" with "-" in that field.
        if (lastSep == 0) {
            return new OneDriveFile(parts[0] + StorageUris.RECORD_SEPARATOR + parts[1] + StorageUris.RECORD_SEPARATOR + parts[2], true, this.context);
        }
        return new OneDriveFile(parts[0] + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + parts[2] + StorageUris.RECORD_SEPARATOR + parts[3].substring(0, lastSep), true, this.context);
    }

    @Override
    public void setModified(long modified) {
        // Only the local value changes; nothing is sent to the server.
        this.lastModified = Long.valueOf(modified);
    }

    @Override
    public void setSize(long size) {
        this.size = Long.valueOf(size);
    }

    @Override
    public String name() {
        String[] parts = this.uri.split(StorageUris.RECORD_SEPARATOR);
        if (parts.length < 4) {
            // The drive root has an empty name.
            return "";
        }
        return BrowserUtils.getFileName(parts[3]);
    }

    @Override
    public long size() {
        // A known size is returned without a request. Otherwise ensureLoaded fetches it, and 0 is
        // returned if it is still unknown, for example after a timeout on the main looper.
        if (this.size != null) {
            return this.size.longValue();
        }
        ensureLoaded();
        return this.size != null ? this.size.longValue() : 0L;
    }

    @Override
    public int type() {
        return this.flags;
    }

    @Override
    public long getModified() {
        // Same lazy rule as size().
        if (this.lastModified != null) {
            return this.lastModified.longValue();
        }
        ensureLoaded();
        return this.lastModified != null ? this.lastModified.longValue() : 0L;
    }

    @Override
    public InputStream openRange(long offset, long length) {
        // Fetches the raw content with no query suffix and no size output.
        return openContent(offset, length, "", null);
    }

    @Override
    public String getMimeType() {
        // Returns a display string, not a MIME type. Shared items give the owner's display name;
        // everything else gives "Name(principal)", or "(principal)" when the account has no
        // display name.
        String[] parts = this.uri.split(StorageUris.RECORD_SEPARATOR);
        if (!authenticate()) {
            return null;
        }

        // Compares the whole flags value, so this matches only when no other bit is set.
        if (this.flags == StorageUris.FLAG_B16384) {
            return this.driveApi.auth.accountName;
        }
        // Shared roots, with fewer than four parts, skip this branch and fall through to the
        // account lookup.
        if (parts.length >= 4 && ((flags & StorageUris.FLAG_F536870912) != 0 || (flags & StorageUris.FLAG_G1073741824) != 0)) {
            String driveInfo = ResultCache.getOrLoad(parts[0] + "\t" + parts[2], parts[3], sharedIdLookup);
            if (driveInfo == null) {
                this.status = StorageUris.FLAG_64;
                return null;
            }
            String[] driveParts = driveInfo.split("\t");
            try {
                GraphRequest req = new GraphRequest("/drives/" + driveParts[0] + "/items/" + driveParts[1], DriveItem.class);
                driveApi.get(req);
                // If shared, owner or user is missing, the exception is turned into null.
                return ((DriveItem) req.result).shared.owner.user.displayName;
            } catch (Exception e) {
                return null;
            }
        }

        // The account is looked up by parts[2] after OneDriveAuth.normalizeId.
        GraphRequest req = new GraphRequest("/users/" + OneDriveAuth.normalizeId(parts[2]), User.class);
        driveApi.get(req);
        if (req.result == null) {
            return null;
        }
        if (((User) req.result).displayName != null) {
            return ((User) req.result).displayName + "(" + ((User) req.result).userPrincipalName + ")";
        }
        return "(" + ((User) req.result).userPrincipalName + ")";
    }

    @Override
    public boolean isDirectory2() {
        // Unboxes the value that both constructors set.
        return this.directory;
    }

    // Gets a Graph client for the account, first silently with a result code, then once more without.
    boolean authenticate() {
        // An existing client returns true at once. Otherwise a silent attempt that reports a
        // result code runs, and a FLAG_256 result stops with false. If no client came back, a
        // second attempt without a code is made; even when it yields a client this call returns
        // false, and the stored client is reused by the next call.
        String[] parts = this.uri.split(StorageUris.RECORD_SEPARATOR);
        boolean alreadyDriving = this.driveApi != null;
        boolean isBusiness = (this.flags & StorageUris.FLAG_D134217728) != 0 || (this.flags & StorageUris.FLAG_E268435456) != 0;
        try {
            try {
                if (alreadyDriving) {
                    this.status = StorageUris.FLAG_MIN_VALUE;
                    return true;
                }
                int[] authResultCode = new int[1];
                this.driveApi = OneDriveAuth.acquireSilentToken(parts[2], isBusiness, this.context, authResultCode);
                if (authResultCode[0] == StorageUris.FLAG_256) {
                    this.status = StorageUris.FLAG_256;
                    return false;
                }
                if (this.driveApi != null) {
                    alreadyDriving = true;
                }
                if (alreadyDriving) {
                    this.status = StorageUris.FLAG_MIN_VALUE;
                    return alreadyDriving;
                }
                this.driveApi = OneDriveAuth.acquireSilentToken(parts[2], isBusiness, this.context, null);
                this.status = this.driveApi != null ? StorageUris.FLAG_MIN_VALUE : StorageUris.FLAG_32;
                return false;
            } catch (MsalUiRequiredException e) {
                // Exceptions can come only from the two acquire calls, which run while
                // alreadyDriving is still false, so every catch returns false.
                this.status = StorageUris.FLAG_256;
                return alreadyDriving;
            } catch (MsalClientException ce) {
                // An MSAL client error with this code is reported as FLAG_256, like a UI-required
                // error; other client errors give FLAG_32.
                if ("no_account_found".equals(ce.getErrorCode())) {
                    this.status = StorageUris.FLAG_256;
                } else {
                    this.status = StorageUris.FLAG_32;
                }
                return alreadyDriving;
            }
        } catch (Exception ex2) {
            this.status = StorageUris.FLAG_32;
            return alreadyDriving;
        }
    }
}
