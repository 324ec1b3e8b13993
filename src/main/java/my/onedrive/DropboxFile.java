/*
 * Represents one Dropbox entry, addressed by a record-separated path string, as a StorageFile
 * built on the Dropbox v2 SDK. The scheme prefix of the path selects one of three modes, kept in
 * flags: plain account paths (dbx), entries inside shares the account belongs to (db2), and
 * entries reached through a shared link (db3). Metadata loading, listing, deletion, ranged
 * download and owner lookup each split the path, get a DbxClientV2 through ensureSession, and
 * record their outcome in status, which getSize2 returns. When called on the Android main thread,
 * the network work runs on a separate thread that is joined for at most DELAY_LONG. In db2 mode a
 * share name is turned into an id through ResultCache, with linkResolver as the loader, and
 * listing the db2 root fills that cache ahead of time.
 */
package my.onedrive;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SharedLink;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.DeleteResult;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.common.PathRoot;

import my.dorvitra.BrowserUtils;
import my.download.ArchiveLoader;
import my.download.ProgressDialogs;

import com.dropbox.core.v2.sharing.SharedFileMetadata;
import com.dropbox.core.v2.sharing.SharedFolderMetadata;
import com.dropbox.core.v2.sharing.SharedLinkError;
import com.dropbox.core.v2.sharing.SharedLinkErrorException;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.dropbox.core.v2.sharing.FileLinkMetadata;
import com.dropbox.core.v2.sharing.GetSharedLinkFileBuilder;
import com.dropbox.core.v2.sharing.AccessLevel;
import com.dropbox.core.v2.sharing.UserFileMembershipInfo;
import com.dropbox.core.v2.sharing.UserMembershipInfo;

import app.storage.DropboxHelper;
import app.storage.FileFilter2;
import app.storage.StorageFile;
import app.storage.StorageUris;

import com.dropbox.core.InvalidAccessTokenException;

public class DropboxFile implements StorageFile {
    /**
     * Starts at the FLAG_1073741824 constant and is overwritten by nearly every remote operation.
     * It holds an ERROR_* combination, or 0 for instances built with known metadata.
     */
    int status = StorageUris.FLAG_1073741824;
    /**
     * Split on RECORD_SEPARATOR. Fields 0 and 2 joined by a tab form the ResultCache key prefix.
     * Field 3, when present, is the slash path. Fewer than four fields means the mode's root.
     */
    String path;
    /**
     * Both constructors set this, so it is non-null when isDirectory2 and deleteRemote unbox it.
     * loadMetadata forces it to true for the root.
     */
    Boolean folder;
    /**
     * Null means not known yet. getModified and size treat null as the signal to call
     * ensureLoaded.
     */
    Long lastModified;
    Long size;
    /**
     * Computed once by typeFromPrefix and returned unchanged by type(). Every remote method
     * branches on its F536870912 (db2) and G1073741824 (db3) bits.
     */
    int flags;

    /**
     * Created lazily by ensureSession and set back to null by clearSession after successful loads
     * and after listings. The next remote call therefore restores a client again. Several methods
     * also synchronize on this object.
     */
    DbxClientV2 session;
    boolean loaded;

    /**
     * Only drops the reference. The next ensureSession builds a new client from the saved record.
     */
    private void clearSession(){
        if( session!=null){
            session =null;
        }
    }
    
    /**
     * Succeeds only when the remote entry's kind matches this object: an FolderMetadata for a folder, an FileMetadata
     * otherwise. Roots and db3 paths are always false.
     */
    private boolean deleteRemote() {
        // When no client can be obtained, the method returns false and keeps whatever status
        // ensureSession set.
        if (!ensureSession())
            return false;

        status = StorageUris.ERROR_UNSPECIFIED;
        String[] path1 = this.path.split(StorageUris.RECORD_SEPARATOR);
        // A path with fewer than four fields is the root, and the root is never deleted.
        if (path1.length < 4)
            return false;

        if((flags& StorageUris.FLAG_G1073741824)!=0)
            return false;
        
        try{
            final DeleteResult rv;
            // db2: "/Share/sub/f" gives sep_idx 6, so "/Share" is resolved to a namespace id and
            // "/sub/f" is deleted under that namespace. A bare "/Share" gives -1, and the method
            // returns false.
            if( (flags& StorageUris.FLAG_F536870912)!=0 ){
                int sep_idx=path1[3].indexOf('/',1);
                if( sep_idx<=0 )
                    return false;
                String local_share=path1[3].substring(sep_idx);
                // This uses the same cache key as listSharedLinks, so a name seen in an earlier
                // root listing needs no remote lookup here.
                String id=ResultCache.getOrLoad(path1[0]+"\t"+path1[2], path1[3].substring(0,sep_idx), linkResolver);
                if( id==null ){
                    status=StorageUris.ERROR_BAD_FORMAT;
                    return false;
                }
                rv=session.withPathRoot(PathRoot.namespaceId(id)).files().deleteV2(local_share);
            }else {
                // Plain mode passes field 3 through nullIfDot, so "." reaches the SDK as null.
                rv = session.files().deleteV2(nullIfDot(path1[3]));
            }
            if (rv == null)
                return false;
            // The kind of the deleted entry must match the folder flag. A file deleted through a
            // folder instance, for example, still returns false.
            if (folder && (rv.getMetadata() instanceof FolderMetadata))
                return true;
            if (!folder && (rv.getMetadata() instanceof FileMetadata))
                return true;
        }catch (Exception e){
            // Any SDK or runtime failure ends here and returns false with BAD_FORMAT set.
            status=StorageUris.ERROR_UNSPECIFIED|StorageUris.ERROR_BAD_FORMAT;
        }
        return false;
    }
    /**
     * Returns the last status code rather than a byte count. Callers read the outcome of the last
     * remote operation here.
     */
    @Override
    public int getSize2(){
        return status;
    }
    /**
     * Fills size, lastModified and status. The root gets zeros. On failure both values are zeroed
     * and loaded stays false. An exception of type GetMetadataErrorException records NOT_FOUND and any other exception
     * records BAD_FORMAT.
     */
    private void loadMetadata(){
        // Changed only by the catch blocks. It selects which error bit goes into status on
        // failure.
        int errid=StorageUris.ERROR_UNSPECIFIED;
        String[] path1 = this.path.split(StorageUris.RECORD_SEPARATOR);
        // Returning here leaves loaded unchanged, so ensureLoaded reports false and the size
        // fields stay null.
        if (!ensureSession()) {
            return;
        }
        try{
            if( path1.length<4 ) {
                folder = true;
                size=lastModified=0L;
            }else{
                // Calls through one client are serialized. This matters because ensureLoaded may
                // run this method on a worker thread.
                synchronized (session){
                    final String path=nullIfDot(path1[3]);
                    if( (flags& StorageUris.FLAG_G1073741824)!=0 ){
                        // In db3 mode, field 0 is unescaped and decoded into the shared-link URL
                        // that the SDK builders take.
                        final String share_link= BrowserUtils.decodeLink(ArchiveLoader.unescapeName(path1[0]));
                        int sep_idx = path1[3].indexOf('/',1);
                        // For "/Link/a/b", sep_idx is 5 and withPath("/a/b") asks for the entry
                        // inside the link. Without an inner slash, the link target itself is
                        // queried.
                        final SharedLinkMetadata meta = (sep_idx>0 ? session.sharing().getSharedLinkMetadataBuilder(share_link).withPath(path1[3].substring(sep_idx)) : session.sharing().getSharedLinkMetadataBuilder(share_link)).start();
                        if( meta instanceof FileLinkMetadata){
                            // Truncates to whole seconds: 12345 ms becomes 12 * 1000 = 12000 ms.
                            // Listings round the same way, so values from either source compare
                            // equal.
                            lastModified =((FileLinkMetadata) meta).getServerModified().getTime()/1000 * 1000;
                            size=((FileLinkMetadata) meta).getSize();
                        }else{
                            // Folder links have no size or date, so both are zero and the load
                            // still counts as done.
                            size=lastModified=0L;
                        }
                    }else{
                        final Metadata entry;
                        if((flags & StorageUris.FLAG_F536870912)!=0){
                            int sep_idx = path1[3].indexOf('/',1);
                            if( sep_idx<=0 ){
                                // a top-level shared link resolves through its link metadata
                                String id=ResultCache.getOrLoad(path1[0]+"\t"+path1[2], path1[3], linkResolver);
                                if( id==null ){
                                    status=StorageUris.ERROR_BAD_FORMAT;
                                    loaded=false;
                                    return;
                                }
                                // Whatever the cache holds for this name is passed to the SDK as a
                                // shared-link URL. These returns skip clearSession, so the session
                                // stays set.
                                final SharedLinkMetadata meta = session.sharing().getSharedLinkMetadataBuilder(id).start();
                                if( meta instanceof FileLinkMetadata){
                                    lastModified =((FileLinkMetadata) meta).getServerModified().getTime()/1000 * 1000;
                                    size=((FileLinkMetadata) meta).getSize();
                                    loaded=true;
                                }else{
                                    status=StorageUris.ERROR_BAD_FORMAT;
                                    loaded=false;
                                }
                                return;
                            }
                            String local_share=path1[3].substring(sep_idx);
                            String id=ResultCache.getOrLoad(path1[0]+"\t"+path1[2], path1[3].substring(0,sep_idx), linkResolver);
                            if( id==null ){
                                status=StorageUris.ERROR_BAD_FORMAT;
                                loaded=false;
                                return;
                            }
                            // Nested db2 entries are looked up relative to the share's namespace
                            // root, using the part after the share name.
                            entry=session.withPathRoot(PathRoot.namespaceId(id)).files().getMetadata(local_share);
                        }else {
                            entry=session.files().getMetadata(path);
                        }
                        // The result is cast according to the folder flag. A mismatching entry
                        // type throws ClassCastException, which ends up in the BAD_FORMAT catch.
                        if(folder){
                            final FolderMetadata dir = (FolderMetadata) entry;
                            if( dir==null ){
                                status=StorageUris.ERROR_NOT_FOUND;
                            }
                            lastModified=size=0L;
                        }else{
                            final FileMetadata meta = (FileMetadata) entry;
                            if( meta == null ){
                                status=StorageUris.ERROR_UNSPECIFIED|StorageUris.ERROR_NOT_FOUND;
                                size=lastModified=0L;
                            }else{
                                lastModified =meta.getServerModified().getTime()/1000 * 1000;
                                size =meta.getSize();
                            }
                        }
                    }
                }
            }
            // Marked loaded even when status recorded NOT_FOUND for a null entry, so such an entry
            // is not queried again.
            loaded=true;
            clearSession();
            return;
        }catch (GetMetadataErrorException e){
            errid=StorageUris.ERROR_NOT_FOUND;
        }catch (Exception e){
            errid=StorageUris.ERROR_BAD_FORMAT;
        }
        size=lastModified=0L;
        status=StorageUris.ERROR_UNSPECIFIED|errid;
        loaded =false;
    }

    /**
     * Only the single-dot string becomes null. Every other value, including an empty string,
     * passes through unchanged.
     */
    private String nullIfDot(String s1) {
        if(".".equals(s1))
            return null;
        return s1;
    }

    /**
     * Returns true without contacting Dropbox.
     */
    @Override
    public boolean exists(){
        return true;
    }

    @Override
    public void close(){
        // Releases the client reference. The object stays usable, because later calls restore a
        // session on demand.
        clearSession();
    }

    private int typeFromPrefix(){
        if( path.startsWith("dbx://"))
            return StorageUris.FLAG_X1024;
        if( path.startsWith("db2://"))
            return StorageUris.FLAG_X1024|StorageUris.FLAG_F536870912;
        if( path.startsWith("db3://"))
            return StorageUris.FLAG_X1024|StorageUris.FLAG_G1073741824;
        return StorageUris.FLAG_X1024;
    }
    private boolean ensureLoaded() {
        if( !loaded ){
            // Blocking network work is moved off the main thread. The join waits at most
            // DELAY_LONG, and an interrupt is swallowed.
            if( Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadMetadata();
                        }
                    });
                    t.start();
                    t.join(StorageUris.DELAY_LONG);
                }catch (Exception ignored){}
            }else{
                loadMetadata();
            }
        }
        // After a timeout this returns false while the worker keeps running and may still fill the
        // fields later.
        return loaded;
    }

    /**
     * Metadata is left for lazy loading. status keeps its initial value until a remote call
     * replaces it.
     */
    public DropboxFile(String path, boolean folder) {
        super();
        this.path=path;
        this.folder =folder;
        this.flags =typeFromPrefix();
    }
    /**
     * Used for listing results. Preset size and date, loaded=true and status 0 mean getters never
     * go back to the network.
     */
    public DropboxFile(String path, boolean folder, long size, long modified) {
        super();
        this.path=path;
        this.folder =folder;
        this.lastModified=modified;
        this.size=size;
        loaded=true;
        status=0;
        this.flags =typeFromPrefix();
    }

    /**
     * Lists a plain Dropbox folder into rv. Children get "-" in field 1. Results arrive in pages:
     * x.getHasMore() says more follow and x.getCursor() continues from there.
     */
    private void listFolder(String[] path1,ArrayList rv,FileFilter2 resultFilter) {
        try{
            ListFolderResult x;
            synchronized (session){
             // The SDK's root listing takes an empty string. Below the root, "." is mapped to null
             // first.
             if( path1.length < 4 )
                 x = session.files().listFolder("");
             else
                 x = session.files().listFolder(nullIfDot(path1[3]));
            }
            List entries = x.getEntries();
            // An empty page is followed by a metadata probe to tell an empty folder from a missing
            // one. A missing path usually throws, which sets BAD_FORMAT in the catch.
            if( entries==null||entries.size()==0 ){
                if( path1.length >= 4 ) {
                    final Metadata f = session.files().getMetadata(path1[3]);
                    if (f == null)
                        status = StorageUris.ERROR_NOT_FOUND;
                }
            }else{
                // Set after the first continuation, so the final total is shown only when the
                // listing spanned more than one page.
                boolean hasCount=false;

                for(;;) {
                    for (Metadata entry : (List<Metadata>) entries) {
                        final String entry_name=entry.getName();
                        if (".".equals(entry_name) || "..".equals(entry_name))
                            continue;
                        boolean isfolder = (entry instanceof FolderMetadata);
                        // The filter receives the name, true, and whether the entry is a file.
                        // Rejected entries are not added to rv.
                        if (resultFilter != null)
                            if (!resultFilter.accept(entry_name, true, !isfolder))
                                continue;

                        final String p;
                        // Root children become "/name". Deeper ones append to field 3: "/a" plus
                        // "b" gives "/a/b".
                        if( path1.length <4 )
                            p="/"+entry.getName();
                        else
                            p = path1[3]+"/"+entry.getName();

                        if (isfolder) {
                            // Child paths copy fields 0 and 2 and put "-" in field 1, matching the
                            // form getParent2 and getCacheFile use.
                            DropboxFile child = new DropboxFile(path1[0]+StorageUris.RECORD_SEPARATOR+"-"+StorageUris.RECORD_SEPARATOR+path1[2]+StorageUris.RECORD_SEPARATOR
                                    + p, isfolder, 0L, 0L);
                            rv.add(child);
                        } else {
                            FileMetadata fm = (FileMetadata) entry;

                            DropboxFile child = new DropboxFile(path1[0]+StorageUris.RECORD_SEPARATOR+"-"+StorageUris.RECORD_SEPARATOR+path1[2]+StorageUris.RECORD_SEPARATOR
                                    + p, isfolder, fm.getSize(), 1000 * (fm.getServerModified().getTime() / 1000));

                            rv.add(child);
                        }
                    }
                    if (x.getHasMore()) {

                        // Pages keep appending to the same rv until getHasMore is false. Each
                        // continuation uses only the cursor from the previous page.
                        x = session.files().listFolderContinue(x.getCursor());
                        entries = x.getEntries();

                        // Shows a running count such as "250+" after each page. The final call
                        // with true shows the exact total.
                        ProgressDialogs.showStatus(rv.size()+"+", false);
                        hasCount=true;
                        continue;
                    }
                    break;
                }
                if( hasCount ){
                    ProgressDialogs.showStatus(String.valueOf(rv.size()),true);
                }
            }
        }catch (Exception e){
            String m=e.getMessage();
            // An expired token is reported as ERROR_REQUIRED only for a InvalidAccessTokenException whose message holds
            // "expired_access_token" after its first character. Every other failure is BAD_FORMAT.
            if( m!=null && m.indexOf("expired_access_token")>0 && e instanceof InvalidAccessTokenException){
                status=StorageUris.ERROR_UNSPECIFIED|StorageUris.ERROR_REQUIRED;
            }else {
                status = StorageUris.ERROR_UNSPECIFIED | StorageUris.ERROR_BAD_FORMAT;
            }
        }
        // Runs after success and after any caught failure, so the next call restores a fresh
        // client.
        clearSession();
    }
    private void listSharedLinks(String[] path,ArrayList rv,FileFilter2 resultFilter) {
        try{
            synchronized (session) {
                // At the db2 root, the listing combines the account's shared folders and its
                // received files, each shown as a top-level "/Name" child.
                if (path.length < 4) {
                    for (SharedFolderMetadata m : session.sharing().listFolders().getEntries()) {
                        if (resultFilter != null)
                            if (!resultFilter.accept(m.getName(), true, false))
                                continue;
                        DropboxFile child = new DropboxFile(path[0]+StorageUris.RECORD_SEPARATOR+"-"+StorageUris.RECORD_SEPARATOR+path[2]+StorageUris.RECORD_SEPARATOR
                                +"/"+ m.getName(), true, 0L, 0L);
                        rv.add(child);
                        // Fills the cache that getOrLoad reads, mapping "/Name" to the shared
                        // folder id. Later opens of this name need no extra listing.
                        ResultCache.putCached(path[0]+"\t"+path[2],"/"+m.getName(),m.getSharedFolderId());
                    }
                    for (SharedFileMetadata m : session.sharing().listReceivedFiles().getEntries()) {
                        // Entries that do not resolve to an FileLinkMetadata are skipped.
                        final FileLinkMetadata m1 = (FileLinkMetadata) session.sharing().getSharedLinkMetadata(m.getPreviewUrl());
                        if (m1 == null )
                            continue;
                        if (resultFilter != null)
                            if (!resultFilter.accept(m1.getName(), true, true))
                                continue;

                        DropboxFile child = new DropboxFile(path[0]+StorageUris.RECORD_SEPARATOR+"-"+StorageUris.RECORD_SEPARATOR+path[2]+StorageUris.RECORD_SEPARATOR
                                +"/"+m1.getName(), false, m1.getSize(), m1.getServerModified().getTime() / 1000 * 1000);
                        rv.add(child);
                        // Received files are cached by name against their preview URL, which
                        // openRange and getMetadata later use as a shared-link URL.
                        ResultCache.putCached(path[0]+"\t"+path[2],"/"+m.getName(),m.getPreviewUrl());
                    }
                } else if (path.length == 4) {
                    // "/Share/sub" gives view_pos 6, rest_path "/sub" and the cache key "/Share".
                    // A bare "/Share" lists "", which is the namespace root. Paths with more than
                    // four fields add nothing.
                    int view_pos=path[3].indexOf('/',1);
                    String rest_path="";
                    String p;
                    if( view_pos>0 ){
                        rest_path=path[3].substring(view_pos);
                        p=ResultCache.getOrLoad(path[0]+"\t"+path[2], path[3].substring(0, view_pos), linkResolver);
                    }else{
                        p=ResultCache.getOrLoad(path[0]+"\t"+path[2], path[3], linkResolver);
                    }
                    if( p==null ){
                        status=StorageUris.ERROR_BAD_FORMAT;
                        // An unresolvable share name ends the listing here. This return skips
                        // clearSession, so the session stays set.
                        return;
                    }
                    // The namespace-bound request object is reused for continuations, so every
                    // page comes from the same share root.
                    final DbxUserFilesRequests files = session.withPathRoot(PathRoot.namespaceId(p)).files();
                    ListFolderResult x = files.listFolder(rest_path);
                    for (; ; ) {
                        for (Metadata entry : x.getEntries()) {
                            boolean
                                    isfile = (entry instanceof FileMetadata);
                            if (resultFilter != null)
                                if (!resultFilter.accept(entry.getName(), true, isfile))
                                    continue;

                            if (!isfile) {
                                DropboxFile child = new DropboxFile(path[0]+StorageUris.RECORD_SEPARATOR+"-"+StorageUris.RECORD_SEPARATOR+path[2]+StorageUris.RECORD_SEPARATOR
                                        +path[3]+"/"+entry.getName(), true, 0L, 0L);
                                rv.add(child);
                                continue;
                            }
                            FileMetadata fm = (FileMetadata) entry;

                            DropboxFile child = new DropboxFile(path[0]+StorageUris.RECORD_SEPARATOR+"-"+StorageUris.RECORD_SEPARATOR+path[2]+StorageUris.RECORD_SEPARATOR
                                    +path[3]+"/"+entry.getName(), false, fm.getSize(), fm.getServerModified().getTime() / 1000 * 1000);
                            rv.add(child);
                        }
                        if (x.getHasMore()) {
                            x = files.listFolderContinue(x.getCursor());
                        } else {
                            break;
                        }
                    }
                }
            }
        }catch (SharedLinkErrorException e){
            // SHARED_LINK_ACCESS_DENIED maps to NOT_FOUND; other SharedLinkErrorException errors map to BAD_FORMAT.
            if( e.errorValue== SharedLinkError.SHARED_LINK_ACCESS_DENIED) {
                status = StorageUris.ERROR_UNSPECIFIED | StorageUris.ERROR_NOT_FOUND;
            }else{
                status = StorageUris.ERROR_UNSPECIFIED | StorageUris.ERROR_BAD_FORMAT;
            }
        }catch (Exception e){
            String m =e.getMessage();
            if( m!=null && m.indexOf("expired_access_token")>0 && e instanceof InvalidAccessTokenException ){
                status = StorageUris.ERROR_UNSPECIFIED |StorageUris.ERROR_REQUIRED;
            }else
                status = StorageUris.ERROR_UNSPECIFIED | StorageUris.ERROR_BAD_FORMAT;
        }
        clearSession();
    }
    private void listSharedFolder(String[] path1,ArrayList rv,FileFilter2 resultFilter) {
        try{
            synchronized (session){
                String sharedId= BrowserUtils.decodeLink(path1[0].substring(6));
                // At the root, the link target itself is the single child, shown as a file or a
                // folder depending on the kind of metadata returned.
                if( path1.length<4 ) {
                    SharedLinkMetadata sm=session.sharing().getSharedLinkMetadata(sharedId);
                    if( sm instanceof FileLinkMetadata ){
                        FileLinkMetadata fm=(FileLinkMetadata)sm;
                        DropboxFile child = new DropboxFile(path1[0]+ StorageUris.RECORD_SEPARATOR+ "-"+ StorageUris.RECORD_SEPARATOR+ path1[2]+ StorageUris.RECORD_SEPARATOR+ "/"+ sm.getName(), false, fm.getSize(), fm.getServerModified().getTime() / 1000 * 1000);
                        rv.add(child);
                    }else {
                        DropboxFile child = new DropboxFile(path1[0]+ StorageUris.RECORD_SEPARATOR+ "-"+ StorageUris.RECORD_SEPARATOR+ path1[2]+ StorageUris.RECORD_SEPARATOR+ "/"+ sm.getName(), true, 0L, 0L);
                        rv.add(child);
                    }
                }else if(path1.length==4){
                    // "/Name/a" lists "/a" inside the link. A bare "/Name" lists the link's top
                    // level through an empty path.
                    int pos = path1[3].indexOf('/',1);
                    final String path;
                    if( pos>0 )
                        path=path1[3].substring(pos);
                    else
                        path="";

                    // The shared link is attached to the listing request so paths resolve inside
                    // the link rather than in the account.
                    ListFolderResult x = session.files().listFolderBuilder(path).withSharedLink(new SharedLink(sharedId)).start();
                    for (;;) {
                        for(Metadata entry :x.getEntries()) {
                            final boolean isfile=(entry instanceof FileMetadata);
                            if (resultFilter != null)
                                if (!resultFilter.accept(entry.getName(), true,isfile))
                                    continue;

                            if (!isfile) {
                                DropboxFile child = new DropboxFile(path1[0]+StorageUris.RECORD_SEPARATOR+"-"+StorageUris.RECORD_SEPARATOR+path1[2]+StorageUris.RECORD_SEPARATOR
                                        +path1[3]+"/"+entry.getName(), true, 0L, 0L);
                                rv.add(child);
                                continue;
                            }
                            FileMetadata fm=(FileMetadata)entry;
                            DropboxFile child = new DropboxFile(path1[0]+StorageUris.RECORD_SEPARATOR+"-"+StorageUris.RECORD_SEPARATOR+path1[2]+StorageUris.RECORD_SEPARATOR
                                    +path1[3]+"/"+entry.getName(), false, fm.getSize(), fm.getServerModified().getTime() / 1000 * 1000);
                            rv.add(child);
                        }
                        if (x.getHasMore()) {
                            x = session.files().listFolderContinue(x.getCursor());
                        } else {
                            break;
                        }
                    }
                }
            }
        }catch (SharedLinkErrorException e){
            if( e.errorValue== SharedLinkError.SHARED_LINK_ACCESS_DENIED) {
                status = StorageUris.ERROR_UNSPECIFIED | StorageUris.ERROR_NOT_FOUND;
            }else{
                status = StorageUris.ERROR_UNSPECIFIED | StorageUris.ERROR_BAD_FORMAT;
            }
        }catch (Exception e){
            String m =e.getMessage();
            if( m!=null && m.indexOf("expired_access_token")>0 && e instanceof InvalidAccessTokenException ){
                status = StorageUris.ERROR_UNSPECIFIED |StorageUris.ERROR_REQUIRED;
            }else
                status = StorageUris.ERROR_UNSPECIFIED | StorageUris.ERROR_BAD_FORMAT;
        }
        clearSession();
    }

    /**
     * Dispatches on flags; db2 wins if both link bits were set. From the main thread the work runs
     * on a worker bounded by DELAY_LONG, and an empty list is returned if it has not finished by then.
     * On an interrupt or a session failure it is returned empty or partial.
     */
    @Override
    public List listChildren( final FileFilter2 resultFilter ) {
        // rv is shared with the worker thread. If the join times out, a separate empty list is
        // returned while the worker may keep filling rv.
        final ArrayList rv=new ArrayList<>();
        final String[] path1 = this.path.split(StorageUris.RECORD_SEPARATOR);
        if( Looper.myLooper() == Looper.getMainLooper() ) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ensureSession()) {
                            return;
                        }

                        // Resets status before dispatch, so a successful listing leaves
                        // ERROR_UNSPECIFIED rather than an older error.
                        status = StorageUris.ERROR_UNSPECIFIED;
                        if ((flags & StorageUris.FLAG_F536870912) != 0) { 
                            listSharedLinks(path1, rv, resultFilter);
                        } else if ((flags & StorageUris.FLAG_G1073741824) != 0) {
                            listSharedFolder(path1, rv, resultFilter);
                        }else{
                            listFolder(path1, rv, resultFilter);
                        }
                    }
                });
                t.start();
                t.join(StorageUris.DELAY_LONG);
                if (t.isAlive()) {
                    return new ArrayList();
                }
            }catch (InterruptedException e){
            }
        }else {
            // Off the main thread, the same dispatch runs directly, and a missing session returns
            // the empty list.
            if (!ensureSession()) {
                return rv;
            }

            status = StorageUris.ERROR_UNSPECIFIED;
            if ((flags & StorageUris.FLAG_F536870912) != 0) { 
                listSharedLinks(path1, rv, resultFilter);
            } else if ((flags & StorageUris.FLAG_G1073741824) != 0) {
                listSharedFolder(path1, rv, resultFilter);
            }else{
                listFolder(path1, rv, resultFilter);
            }
        }
        return rv;
    }


    /**
     * The root is its own parent. A top-level item (p <= 0, such as "/a" or ".") returns the three-field
     * root and keeps field 1. Deeper items cut the last component, "/a/b" giving "/a", with "-" in
     * field 1.
     */
    @Override
    public StorageFile getParent2(){
        final String[] path1 = this.path.split(StorageUris.RECORD_SEPARATOR);
        if( path1.length<4)
            return this;
        int p=path1[3].lastIndexOf('/');
        if( p<=0 ){
            return new DropboxFile(path1[0]+StorageUris.RECORD_SEPARATOR+path1[1]+StorageUris.RECORD_SEPARATOR+ path1[2], true);
        }
        // Parents are built with the two-argument constructor, so their metadata is not preset and
        // loads on first use.
        return new DropboxFile(path1[0]+StorageUris.RECORD_SEPARATOR+"-"+StorageUris.RECORD_SEPARATOR+ path1[2]+
                StorageUris.RECORD_SEPARATOR+ path1[3].substring(0,p), true);
    }
    @Override
    public String name(){
        // The root has no name. Otherwise BrowserUtils.getFileName is applied to the slash path in
        // field 3.
        String[] sp =  path.split(StorageUris.RECORD_SEPARATOR);
        if(sp.length<4)
            return "";
        else {
            final String path1=sp[3];
            return BrowserUtils.getFileName(path1);
        }
    }
    @Override
    public void setSize(long size){
        // Caching a value here means size() no longer calls ensureLoaded. The loaded flag is not
        // changed.
        this.size=size;
    }
    @Override
    public void setModified(long modified){
        lastModified=modified;
    }

    @Override
    public long getModified(){
        if( lastModified!=null)
            return lastModified;

        // On the main thread this can block for up to DELAY_LONG and may still leave the field
        // null.
        ensureLoaded();

        if( lastModified!=null)
            return lastModified;

        // Zero is returned when the date is still unknown after a load attempt.
        return 0L;
    }
    /**
     * Returns deleteRemote's result. From the main thread this is false if the check does not
     * finish within DELAY_LONG.
     */
    @Override
    public boolean delete(){
        // The one-element array lets the worker pass its result back. After a timeout ok[0] is
        // still false, even though the worker may go on to delete the entry.
        final boolean[] ok=new boolean[1];
        if( Looper.myLooper() == Looper.getMainLooper() ) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ok[0]=deleteRemote();
                    }
                });
                t.start();
                t.join(StorageUris.DELAY_LONG);
            }catch (Exception ignored){}
        }else {
            ok[0]=deleteRemote();
        }

        return ok[0];
    }
    @Override
    public boolean isDirectory2() {
        return folder;
    }
    boolean ensureSession(){
        // An existing client is reused, and status is reset to ERROR_UNSPECIFIED.
        if( session!=null){
            status=StorageUris.ERROR_UNSPECIFIED;
            return true;
        }
        // The saved account record is found from the split path fields. Without one, the method
        // returns false and status is ERROR_UNSPECIFIED.
        final String[] saved = DropboxHelper.findSavedRecord(path.split(StorageUris.RECORD_SEPARATOR));
        if( saved ==null){
            status= StorageUris.ERROR_UNSPECIFIED;
        }else{
            String token= saved[1];
            // saved[1] must pass isValidPath. Otherwise status becomes ERROR_REQUIRED and no
            // client is built.
            if( !DropboxHelper.isValidPath(token)){
                status= StorageUris.ERROR_REQUIRED;
            }else {
                boolean ok=false;
                final DbxClientV2 session = (this.session = DropboxHelper.restoreSession(saved));
                if (session != null) {
                    ok = true;
                }
                if (!ok) {
                    // A second restore is tried only when the first returned null. Two nulls set
                    // ERROR_IO_EXCEPTION and return false.
                    this.session = DropboxHelper.restoreSession(saved);
                    if (this.session != null) {
                        ok = true;
                    }
                    if (ok) {
                        status = StorageUris.ERROR_UNSPECIFIED;
                    } else
                        status = StorageUris.ERROR_IO_EXCEPTION;
                } else
                    status = StorageUris.ERROR_UNSPECIFIED;

                return ok;
            }
        }

        return false;
    }
    @Override
    public long size(){
        if( size!=null ){
            return size;
        }

        // Same lazy path as getModified: a cached value, otherwise a blocking load, otherwise 0.
        ensureLoaded();
        if( size!=null )
            return size;

        return 0L;
    }
    @Override
    public boolean write(InputStream inputStream) {
        // Reports success without reading anything from inputStream or sending anything to
        // Dropbox.
        return true;
    }
    @Override
    public boolean equals(Object obj){
        if (obj == null)
            return false;
        if(!(obj instanceof DropboxFile))
            return false;
        // Equality and hashCode depend only on path, so two instances with different folder flags
        // or cached metadata are equal.
        return path.equals(((DropboxFile) obj).path);
    }
    @Override
    public String getAbsolutePath(){
        return path;
    }
    @Override
    public int hashCode(){
        return path.hashCode();
    }
    @Override
    public int type(){
        return flags;
    }
    @Override
    public InputStream openRange(long off,long msize){
        // Every getOrLoad call in this class follows a successful ensureSession, so linkResolver
        // always finds a session to query.
        if (!ensureSession()) {
            return null;
        }
        if( session==null)
            return null;

        status = StorageUris.ERROR_UNSPECIFIED;
        String[] path1 = this.path.split(StorageUris.RECORD_SEPARATOR);
        try{
            // For each mode, a ranged request is made only when off >= 0 and msize > 0. For
            // example, off 100 and msize 50 requests 50 bytes from offset 100, while msize 0
            // downloads the whole file.
            if( (flags & StorageUris.FLAG_F536870912)!=0 ){
                int sepidx=path1[3].indexOf('/',1);
                String id;
                if(sepidx>0 ){
                    id=ResultCache.getOrLoad(path1[0]+"\t"+path1[2],path1[3].substring(0,sepidx), linkResolver);
                    if( id==null ){
                        status=StorageUris.ERROR_BAD_FORMAT;
                        return null;
                    }
                    if( off >=0 && msize>0 ){
                        return session.withPathRoot(PathRoot.namespaceId(id)).files().downloadBuilder(path1[3].substring(sepidx)).range(off,msize).start().getInputStream();
                    }else{
                        return session.withPathRoot(PathRoot.namespaceId(id)).files().download(path1[3].substring(sepidx)).getInputStream();
                    }
                }else{
                    // A bare db2 name refers to a received file, so the cached preview URL is
                    // fetched as a shared-link file.
                    id=ResultCache.getOrLoad(path1[0]+"\t"+path1[2],path1[3],linkResolver);
                    if( id==null ){
                        status=StorageUris.ERROR_BAD_FORMAT;
                        return null;
                    }
                    GetSharedLinkFileBuilder b = session.sharing().getSharedLinkFileBuilder(id);
                    if( off >=0 && msize>0 ){
                        return b.range(off,msize).start().getInputStream();
                    }else{
                        return b.start().getInputStream();
                    }
                }
            }else if( (flags&StorageUris.FLAG_G1073741824)!=0 ){
                // In db3 mode the link is decoded as in loadMetadata. The part after the link name
                // is passed to withPath.
                final String share_link= BrowserUtils.decodeLink(ArchiveLoader.unescapeName(path1[0]));
                int sep_idx = path1[3].indexOf('/',1);
                GetSharedLinkFileBuilder c;
                if(sep_idx>0) {
                    c=session.sharing().getSharedLinkFileBuilder(share_link).withPath(path1[3].substring(sep_idx));
                }else{
                    c=session.sharing().getSharedLinkFileBuilder(share_link);
                }
                if( off >=0 && msize>0 ){
                    return c.range(off,msize).start().getInputStream();
                }else{
                    return c.start().getInputStream();
                }
            }else{
                if( off >=0 && msize>0 ){
                    return session.files().downloadBuilder(nullIfDot(path1[3])).range(off,msize).start().getInputStream();
                }else{
                    return session.files().download(nullIfDot(path1[3])).getInputStream();
                }
            }
        }catch (Exception e){
            // Failures return null with BAD_FORMAT set. Success leaves status at
            // ERROR_UNSPECIFIED.
            status = StorageUris.ERROR_UNSPECIFIED | StorageUris.ERROR_BAD_FORMAT;
        }
        return null;
    }
    @Override
    public File getCacheFile(Context context){
        String[] path1 = this.path.split(StorageUris.RECORD_SEPARATOR);
        // Field 1 is forced to "-" so an entry maps to the same cache file whether it came from a
        // listing or from a path with another field 1.
        path1[1]="-";
        return ArchiveLoader.getCacheFile(context,path1);
    }
    /**
     * The loader called by ResultCache.getOrLoad on a cache miss. The key "/Name" is stripped of
     * its slash and matched against shared folder names, then received file names. The first match
     * is cached and returned. Any other mode, no match or an exception returns null.
     */
    final ResultCache.Loader linkResolver=new ResultCache.Loader(){

        @Override
        public String load(HashMap cache,String key) {
            if( (flags& StorageUris.FLAG_F536870912)!=0 ){
                String linkName=key.substring(1);
                try {
                     for (SharedFolderMetadata m : session.sharing().listFolders().getEntries()) {
                        String n = m.getName();
                        if (n.equals(linkName)) {
                            cache.put(key,m.getSharedFolderId());
                            return m.getSharedFolderId();
                        }
                    }
                    for (SharedFileMetadata m : session.sharing().listReceivedFiles().getEntries()) {
                        String n = m.getName();
                        if (n.equals(linkName)) {
                            cache.put(key,m.getPreviewUrl());
                            return m.getPreviewUrl();
                        }
                    }
                } catch (Exception e) {
                }
            }
            return null;
        }
    };
    @Override
    public String getMimeType(){
        String[] path1 = this.path.split(StorageUris.RECORD_SEPARATOR);
        // When flags is exactly FLAG_X1024 (dbx or an unrecognised prefix), field 2 is returned
        // without any network call.
        if( this.flags ==StorageUris.FLAG_X1024)
            return path1[2];
        if( !ensureSession() ){
            return null;
        }
        int sep_idx;
        // Only db2 entries look up owners. db3 entries fall to the final else and return null.
        if( (flags & StorageUris.FLAG_F536870912)!=0 ){
            sep_idx=path1[3].indexOf('/',1);
            String id;
            if( sep_idx>0 ){
                id=ResultCache.getOrLoad(path1[0]+"\t"+path1[2],path1[3].substring(0,sep_idx),linkResolver);
            }else{
                id=ResultCache.getOrLoad(path1[0]+"\t"+path1[2],path1[3],linkResolver);
            }
            if( id==null ) {
                status = StorageUris.ERROR_BAD_FORMAT;
                return null;
            }
            try {
                // Folders and nested entries use the share's folder members. A top-level received
                // file uses its link metadata id for the file-member lookup.
                if (folder||sep_idx>0){
                    final List<UserMembershipInfo> list = session.sharing().listFolderMembers(id).getUsers();
                    StringBuilder rv=new StringBuilder();
                    for( UserMembershipInfo m:list){
                        if( m.getAccessType()== AccessLevel.OWNER){
                            rv.append('\n').append(m.getUser().getDisplayName()).append('(').append(m.getUser().getEmail()).append(')');
                        }
                    }
                    if(rv.length()>0){
                        // Each owner is appended as a newline plus "DisplayName(email)".
                        // substring(1) drops the leading newline, so two owners give two lines
                        // joined by one newline.
                        return rv.substring(1);
                    }
                }else{
                    final SharedLinkMetadata m = session.sharing().getSharedLinkMetadata(id);
                    if( m!=null ){
                        final List<UserFileMembershipInfo> list = session.sharing().listFileMembers(m.getId()).getUsers();
                        StringBuilder rv=new StringBuilder();
                        for( UserFileMembershipInfo m1:list){
                            if( m1.getAccessType()==AccessLevel.OWNER){
                                rv.append('\n').append(m1.getUser().getDisplayName()).append('(').append(m1.getUser().getEmail()).append(')');
                            }
                        }
                        if(rv.length()>0){
                            return rv.substring(1);
                        }
                    }
                }
            }catch (Exception ignored){
            }
        }else {
            return null;
        }

        // Reached when no owner was found or the SDK call failed, since those exceptions are
        // swallowed above.
        return null;
    }

}
