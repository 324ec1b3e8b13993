package my.onedrive;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import app.storage.FileFilter2;
import app.storage.StorageFile;
import app.storage.StorageUris;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import my.dorvitra.BrowserUtils;
import my.download.ArchiveLoader;
import my.download.StringIds;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;

@SuppressWarnings({"rawtypes", "unchecked"})
public class FtpRemoteFile implements StorageFile {
   // Wall-clock milliseconds of the last successful login or metadata load, which ensureMetadata
   // compares against now; a failed connectClient leaves 0 here.
   private long lastChecked;
   private String url;
   // Null until known; isDirectory2 falls back to ensureMetadata when it is null.
   private Boolean isDirectory;
   // Modification time in milliseconds, cut to whole seconds when taken from a listing; null until
   // known.
   private Long knownTime;
   // Size in bytes as the listing reports it; null until known.
   private Long knownSize;
   // True once a listing found this exact entry or a constructor supplied the values;
   // ensureMetadata treats it as fresh for a limited time.
   private boolean metadataLoaded;
   // Current connection. After releaseClient it also sits in the pool, so another instance can
   // take it while this one still holds the reference.
   private FTPClient client;
   // Reply text captured right after connecting, appended by getSystemType.
   private String systemInfo;
   // Read from the server's feature list; it picks MLSD over LIST for every directory read in this
   // class.
   private boolean mlsdSupported;
   // Outcome code of the last connect, listing, lookup or delete, built from StorageUris flags.
   private int status;
   // Idle logged-in clients, guarded by locking this list. acquireClient takes from it, and
   // releaseClient adds to it while keeping at most four.
   private static ArrayList idleClients = new ArrayList();
   // Maps each client with an open download to its stream. acquireClient skips such a client, and
   // close and disconnectUnpooled leave it alone.
   private static Map activeStreams = Collections.synchronizedMap(new HashMap());

   @Override
   public void setModified(long modified) {
      this.knownTime = modified;
   }

   @Override
   public int getSize2() {
      // Returns the status code, the same value getStatus gives.
      return status;
   }

   // The status of the last connect or listing, read by the Add screen's test.
   int getStatus() {
      return status;
   }

   @Override
   public File getCacheFile(Context context) {
      // Blanking the password field makes the parts handed to ArchiveLoader the same whether or
      // not a stored password has been filled in.
      String[] parts = url.split(StorageUris.RECORD_SEPARATOR);
      parts[2] = "-";
      return ArchiveLoader.getCacheFile(context, parts);
   }

   private void setStatus(int status) {
      this.status = status;
   }

   @Override
   public void setSize(long len) {
      knownSize = len;
   }

   // Builds a child from a listing entry, so its metadata counts as freshly loaded. The timestamp
   // drops its milliseconds, e.g. 1700000000789 becomes 1700000000000.
   private FtpRemoteFile(String url, FTPFile ftpFile) {
      status = StorageUris.FLAG_1073741824;
      this.url = url;
      isDirectory = ftpFile.isDirectory();
      knownTime = (ftpFile.getTimestamp().getTimeInMillis() / 1000) * 1000;
      knownSize = ftpFile.getSize();
      metadataLoaded = true;
      lastChecked = System.currentTimeMillis();
      status = 0;
   }

   // Only the directory flag is known; size and time are fetched on first use.
   public FtpRemoteFile(String url, boolean directory) {
      status = StorageUris.FLAG_1073741824;
      this.url = url;
      isDirectory = directory;
   }

   // For a plain file whose size and time are supplied; it counts as fresh from construction.
   public FtpRemoteFile(String url, long len, long modified) {
      status = StorageUris.FLAG_1073741824;
      this.url = url;
      knownSize = len;
      knownTime = modified;
      lastChecked = System.currentTimeMillis();
      isDirectory = false;
      metadataLoaded = true;
      status = 0;
   }

   // Takes back a stream that openRange returned: the client registered for it is removed from
   // activeStreams and disconnected, which ends the transfer. Any other stream, or null, changes
   // nothing, and the result is true in every case.
   @Override
   public boolean write(InputStream from) {
      if(from != null) {
         // Iterating a synchronized map needs an explicit lock on it, because its own per-call
         // locking does not cover iteration.
         synchronized(activeStreams) {
            Iterator iterator = activeStreams.entrySet().iterator();

            while(iterator.hasNext()) {
               Map.Entry entry = (Map.Entry)iterator.next();
               if(from == entry.getValue()) {
                  iterator.remove();

                  try {
                     ((FTPClient)entry.getKey()).disconnect();
                  } catch (Exception ignored) {
                     ;
                  }
                  break;
               }
            }

            return true;
         }
      } else {
         return true;
      }
   }

   // Returns a connected idle client that is not streaming and removes it from the pool, dropping
   // disconnected ones it meets on the way. When none is left it returns a new, unconnected client
   // for connectSession to log in.
   private static FTPClient acquireClient() {
      synchronized(idleClients) {
         Iterator iterator = idleClients.iterator();

         while(iterator.hasNext()) {
            FTPClient c = (FTPClient)iterator.next();
            if(c.isConnected()) {
               // a client still streaming a download is not reusable
               if(!activeStreams.containsKey(c)) {
                  iterator.remove();
                  return c;
               }
            } else {
               iterator.remove();
            }
         }

         return new FTPClient();
      }
   }

   // Goes through the pool, fills in stored credentials, and performs the full setup of binary
   // mode and MLSD detection.
   private boolean ensureConnected() {
      return this.connectSession(null, null, false);
   }

   @Override
   public long size() {
      if(knownSize != null) {
         return knownSize.longValue();
      } else {
         ensureMetadata();
         if(knownSize != null) {
            return knownSize.longValue();
         } else {
            return 0L;
         }
      }
   }

   // On the main thread the network work runs on a helper thread, since Android forbids it there.
   // The wait is capped at DELAY_LONG, and if the cap is hit an empty list is returned and the
   // helper's results are not used.
   @Override
   public List listChildren(final FileFilter2 filter) {
      // The helper thread fills this same list, so its entries are visible once join returns in
      // time.
      final ArrayList l = new ArrayList();
      if(Looper.myLooper() == Looper.getMainLooper()) {
         try {
            Thread t = new Thread(new Runnable() {
               public void run() {
                  // After a failed listing, the client is dropped and the listing is retried once
                  // on a fresh short-lived connection.
                  if(FtpRemoteFile.this.ensureConnected()) {
                     if(FtpRemoteFile.this.listChildren(l, filter)) {
                        return;
                     }

                     FtpRemoteFile.this.disconnectUnpooled();
                     l.clear();
                     if(!FtpRemoteFile.this.connectSession(null, null, true)) {
                        return;
                     }

                     FtpRemoteFile.this.listChildren(l, filter);
                  }

                  // Reached after the retry or after a failed connect; a second release is
                  // harmless because releaseClient skips a client that is already pooled.
                  FtpRemoteFile.this.releaseClient();
               }
            });
            t.start();
            t.join(StorageUris.DELAY_LONG);
            if(t.isAlive()) {
               return new ArrayList();
            }
         } catch (InterruptedException ignored) {
            ;
         }
      } else {
         // The same connect, list, reconnect and retry sequence as on the helper thread, run
         // directly.
         if(this.ensureConnected()) {
            if(this.listChildren(l, filter)) {
               return l;
            }

            this.disconnectUnpooled();
            l.clear();
            if(!this.connectSession(null, null, true)) {
               return l;
            }

            this.listChildren(l, filter);
         }

         this.releaseClient();
      }

      return l;
   }

   // Lists this path's directory unfiltered on a client the caller has already connected. It
   // returns null with FLAG_2 if the directory can't be entered, and sets FLAG_4 when the listing
   // reply is not a positive completion.
   FTPFile[] listRawFiles() throws IOException {
      String[] p = this.url.split(StorageUris.RECORD_SEPARATOR);
      if(!this.client.changeWorkingDirectory(p[5])) {
         this.setStatus(StorageUris.FLAG_2);
         return null;
      } else {
         FTPFile[] result;
         synchronized(this.client) {
            result = this.mlsdSupported?this.client.mlistDir((String)null):this.client.listFiles((String)null);
            if(!FTPReply.isPositiveCompletion(this.client.getReplyCode())) {
               this.setStatus(StorageUris.FLAG_4);
            }
         }

         return result;
      }
   }

   // Returns false only when an exception occurred, which tells the caller to reconnect and try
   // again. A directory that can't be entered even after a fresh login still returns true, with
   // FLAG_2 and an empty list.
   private boolean listChildren(ArrayList l, final FileFilter2 filter) {
      String[] url = this.url.split(StorageUris.RECORD_SEPARATOR);

      try {
         this.setStatus(StorageUris.FLAG_MIN_VALUE);
         FTPFile[] files = null;
         synchronized(this.client) {
            // A pooled client may have lost its session, so a failed directory change gets one
            // fresh login before giving up.
            if(!this.client.changeWorkingDirectory(url[5])) {
               this.disconnectUnpooled();
               boolean logined = this.connectSession(null, null, true);
               if(logined && !this.client.changeWorkingDirectory(url[5])) {
                  this.setStatus(StorageUris.FLAG_2);
                  this.releaseClient();
                  return true;
               }

               // A successful retry resets the status before the listing runs.
               this.setStatus(StorageUris.FLAG_MIN_VALUE);
            }

            // The filter gets true as its second argument and whether the entry is a plain file; a
            // null filter accepts everything.
            if(this.mlsdSupported) {
               files = this.client.mlistDir((String)null, new FTPFileFilter() {
                  @Override
                  public boolean accept(FTPFile file) {
                     return filter == null?true:filter.accept(file.getName(), true, file.isFile());
                  }
               });
            } else {
               files = this.client.listFiles((String)null, new FTPFileFilter() {
                  @Override
                  public boolean accept(FTPFile file) {
                     return filter == null?true:filter.accept(file.getName(), true, file.isFile());
                  }
               });
            }
         }

         if(files != null && files.length > 0) {
            for(int i = 0; i < files.length; ++i) {
               String name = files[i].getName();
               // Servers can list the self and parent entries, and these are skipped.
               if(!name.equals(".") && !name.equals("..")) {
                  // Example: path "/pub" with entry "a.txt" gives "/pub/a.txt", while "/" gives
                  // "/a.txt".
                  String path = url[5].endsWith("/")?url[5] + name:url[5] + "/" + name;
                  // children carry "-" in place of the password
                  l.add(new FtpRemoteFile(url[0] + StorageUris.RECORD_SEPARATOR + url[1] + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + url[3] + StorageUris.RECORD_SEPARATOR + url[4] + StorageUris.RECORD_SEPARATOR + path, files[i]));
               }
            }
         } else if(!FTPReply.isPositiveCompletion(this.client.getReplyCode())) {
            // An empty result with a non-positive reply marks the listing as failed; an empty
            // directory with a positive reply leaves the status unchanged.
            this.setStatus(StorageUris.FLAG_4);
         }

         this.releaseClient();
         return true;
      } catch (Exception e) {
         // Any exception sets FLAG_64, and close returns the client to the pool if it is still
         // connected.
         this.setStatus(StorageUris.FLAG_MIN_VALUE | StorageUris.FLAG_64);
         this.close();
         return false;
      }
   }

   // Pools the current client only if it is still connected and not already pooled. When the pool
   // holds four, the oldest is disconnected first, so the pool never exceeds four.
   private void releaseClient() {
      if(this.client != null && this.client.isConnected()) {
         synchronized(idleClients) {
            if(!idleClients.contains(this.client)) {
               // keep the pool small: drop the oldest connection
               if(idleClients.size() > 3) {
                  try {
                     ((FTPClient)idleClients.remove(0)).disconnect();
                  } catch (Exception ignored) {
                     ;
                  }
               }

               idleClients.add(this.client);
            }
         }

      }
   }

   @Override
   public int type() {
      return StorageUris.FLAG_W512;
   }

   // Compares the whole address string, password field included, so a child carrying "-" differs
   // from the same address holding a password.
   @Override
   public boolean equals(Object o) {
      if(o == null) {
         return false;
      } else if(!(o instanceof FtpRemoteFile)) {
         return false;
      } else {
         FtpRemoteFile m = (FtpRemoteFile)o;
         return this.url.equals(m.url);
      }
   }

   @Override
   public void close() {
      if(!activeStreams.containsKey(this.client)) {
         synchronized(idleClients) {
            Iterator iterator = idleClients.iterator();

            while(iterator.hasNext()) {
               FTPClient svc = (FTPClient)iterator.next();
               if(svc == null || !svc.isConnected()) {
                  iterator.remove();
               }
            }
         }

         this.releaseClient();
      }
   }

   @Override
   public int hashCode() {
      return this.url.hashCode();
   }

   @Override
   public InputStream openRange(long start, long end) {
      String[] url = this.url.split(StorageUris.RECORD_SEPARATOR);
      if(!this.ensureConnected()) {
         return null;
      } else {
         try {
            if(this.client.isConnected()) {
               try {
                  // Example: start 100 with end 0 reads from 0, and start 100 with end 200 reads
                  // from byte 100.
                  if(start <= 0L || end <= 0L) {
                     start = 0L;
                  }

                  return retrieveStream(this.client, url, start);
               } catch (Exception e) {
                  // A failed retrieve drops the client and retries once on a fresh login in binary
                  // mode.
                  this.disconnectUnpooled();
                  boolean reconnected = this.connectSession(null, null, true);
                  if(reconnected) {
                     this.client.setFileType(FTP.BINARY_FILE_TYPE);
                     return retrieveStream(this.client, url, start > 0L && end > 0L?start:0L);
                  }

                  return null;
               }
            }

            // This runs when ensureConnected succeeded but the client is not connected: the same
            // client is connected directly, with the stored password filled into field 2.
            int[] status = new int[1];
            long[] time = new long[1];
            String[] sysInfo = new String[1];
            url[2] = ArchiveLoader.withCredentials(this.url).split(StorageUris.RECORD_SEPARATOR)[2];
            if(connectClient(this.client, url, status, time, sysInfo)) {
               this.lastChecked = time[0];
               this.setStatus(status[0]);
               this.systemInfo = sysInfo[0];
               this.client.setFileType(FTP.BINARY_FILE_TYPE);
               return retrieveStream(this.client, url, start > 0L && end > 0L?start:0L);
            }

            this.lastChecked = time[0];
            this.setStatus(status[0]);
         } catch (Exception ignored) {
            ;
         }

         return null;
      }
   }

   // Joins the server's system type with the trimmed greeting, one per line. Without a client, or
   // on error, only the greeting is returned.
   String getSystemType() {
      if(this.client == null) {
         return this.systemInfo;
      } else {
         try {
            String t = this.client.getSystemType();
            if(t != null) {
               return this.systemInfo == null?t:t + "\n" + this.systemInfo.trim();
            } else {
               return this.systemInfo;
            }
         } catch (Exception e) {
            return this.systemInfo;
         }
      }
   }

   // Disconnects the current client and drops it from the pool unless it is streaming a download,
   // so the next connectSession starts clean.
   void disconnectUnpooled() {
      if(!activeStreams.containsKey(this.client)) {
         try {
            this.client.disconnect();
         } catch (Exception ignored) {
            ;
         }

         synchronized(idleClients) {
            idleClients.remove(this.client);
         }
      }

   }

   // Sets this.client and logs it in. A pooled client that is still connected returns at once.
   // With shortlive, a new client gets one login attempt and no binary or MLSD setup. Otherwise a
   // failed login is retried once, and then binary mode and MLSD support are set.
   boolean connectSession(final TextView progress, final Activity activity, boolean shortlive) {
      this.client = shortlive?new FTPClient():acquireClient();
      boolean logined = this.client.isConnected();
      String url = this.url;
      // Without a progress view, the address is completed by ArchiveLoader.withCredentials, and a
      // null result fails the connect; with a view, the stored address is used as is.
      if(progress == null) {
         url = ArchiveLoader.withCredentials(this.url);
         if(url == null) {
            return false;
         }
      }

      String[] p = url.split(StorageUris.RECORD_SEPARATOR);
      int[] status = new int[1];
      long[] time = new long[1];
      String[] sysInfo = new String[1];
      if(logined) {
         this.setStatus(StorageUris.FLAG_MIN_VALUE);
         return true;
      } else {
         logined = connectClient(this.client, p, status, time, sysInfo);
         this.setStatus(status[0]);
         this.lastChecked = time[0];
         this.systemInfo = sysInfo[0];
         if(shortlive) {
            return logined;
         } else {
            if(!logined) {
               if(progress != null && activity != null) {
                  // The progress text is set on the UI thread because this method runs on a
                  // worker.
                  activity.runOnUiThread(new Runnable() {
                     public void run() {
                        progress.setText(StringIds.connecting2);
                     }
                  });
               }

               // one retry after a failed login
               logined = connectClient(this.client, p, status, time, sysInfo);
               this.setStatus(status[0]);
               this.lastChecked = time[0];
               this.systemInfo = sysInfo[0];

               try {
                  this.client.setFileType(FTP.BINARY_FILE_TYPE);
               } catch (Exception e) {
                  // If binary mode can't be set, MLSD detection is skipped and the login result
                  // stands.
                  return logined;
               }

               try {
                  this.mlsdSupported = this.client.hasFeature("MLSD");
               } catch (Exception ignored) {
                  ;
               }
            } else {
               try {
                  this.client.setFileType(FTP.BINARY_FILE_TYPE);
                  this.mlsdSupported = this.client.hasFeature("MLSD");
               } catch (Exception e) {
                  // A stale pooled session can fail the setup, so the client logs in once more and
                  // repeats it.
                  logined = connectClient(this.client, p, status, time, sysInfo);
                  this.setStatus(status[0]);
                  this.lastChecked = time[0];
                  this.systemInfo = sysInfo[0];

                  try {
                     this.client.setFileType(FTP.BINARY_FILE_TYPE);
                     this.mlsdSupported = this.client.hasFeature("MLSD");
                  } catch (Exception ignored) {
                     ;
                  }
               }
            }

            return logined;
         }
      }
   }

   private static void disconnectQuietly(FTPClient client) {
      try {
         client.disconnect();
      } catch (Exception ignored) {
         ;
      }
   }

   // Connects and logs in one client with the address fields, reporting through one-slot arrays:
   // the status (FLAG_16 for a refused login, FLAG_32 for an exception, FLAG_MIN_VALUE for
   // success), the login time and the greeting. Any failure leaves the client disconnected.
   private static boolean connectClient(FTPClient client, String[] url, int[] status, long[] checked, String[] systemInfo) {
      String u = url[0];
      // host[:port] follows the "ftp://" prefix
      int p = u.indexOf('/', 7);
      String[] hostnameAndPort = u.substring(6, p).split(":");
      int port = 21;
      if(hostnameAndPort.length > 1) {
         port = Integer.parseInt(hostnameAndPort[1]);
      }

      status[0] = StorageUris.FLAG_1073741824;
      synchronized(client) {
         try {
            String cs = client.getControlEncoding();
            String encoding = url[4];
            // Switching the control encoding turns off UTF-8 autodetection, so the chosen charset
            // is kept for file names.
            if(!encoding.equals(cs)) {
               client.setControlEncoding(encoding);
               client.setAutodetectUTF8(false);
            }

            client.setConnectTimeout(StorageUris.TIMEOUT_SHORT);
            client.connect(hostnameAndPort[0], port);
            systemInfo[0] = client.getReplyString();
            client.setSoTimeout(StorageUris.TIMEOUT_LONG);
            client.setControlKeepAliveTimeout(StorageUris.DELAY_SHORT);
            client.setDataTimeout(StorageUris.TIMEOUT_LONG);
            // Timeouts for reads and data are set after connecting; the transfer buffer is 256
            // KiB.
            client.setBufferSize(262144);
            if("true".equals(url[3])) {
               client.enterLocalPassiveMode();
            }

            boolean logined;
            // Anonymous login is used when both the user and password fields are "-", with a
            // generated mail-style password that contains the current time.
            if("-".equals(url[1]) && "-".equals(url[2])) {
               logined = client.login("anonymous", "id" + System.currentTimeMillis() + "@google.com");
               if(!logined) {
                  disconnectQuietly(client);
                  status[0] = StorageUris.FLAG_16;
                  return false;
               }
            } else {
               logined = client.login(url[1], url[2]);
               if(!logined) {
                  disconnectQuietly(client);
                  status[0] = StorageUris.FLAG_16;
                  return false;
               }
            }

            checked[0] = System.currentTimeMillis();
            status[0] = StorageUris.FLAG_MIN_VALUE;
            return true;
         } catch (Exception e) {
            try {
               client.disconnect();
            } catch (Exception ignored) {
               ;
            }

            status[0] = StorageUris.FLAG_32;
            return false;
         }
      }
   }

   // Deletes a file with its path, or removes a directory after moving to "/". The finally block
   // pools the client on every path after connecting, including the early file return.
   private boolean deleteInternal() {
      if(!this.ensureConnected()) {
         return false;
      } else {
         boolean removed;
         try {
            this.setStatus(StorageUris.FLAG_MIN_VALUE);
            synchronized(this.client) {
               if(!this.isDirectory.booleanValue()) {
                  return this.client.deleteFile(this.url.split(StorageUris.RECORD_SEPARATOR)[5]);
               }

               // the listing left the working directory inside the folder, which a server won't remove
               this.client.changeWorkingDirectory("/");
               removed = this.client.removeDirectory(this.url.split(StorageUris.RECORD_SEPARATOR)[5]);
            }
         } catch (Exception e) {
            this.setStatus(StorageUris.FLAG_MIN_VALUE | StorageUris.FLAG_DELETE_FAILED);
            return false;
         } finally {
            this.releaseClient();
         }

         return removed;
      }
   }

   @Override
   public boolean delete() {
      final boolean[] deleted = new boolean[1];
      if(Looper.myLooper() == Looper.getMainLooper()) {
         try {
            Thread t = new Thread(new Runnable() {
               public void run() {
                  deleted[0] = FtpRemoteFile.this.deleteInternal();
               }
            });
            t.start();
            t.join(StorageUris.DELAY_LONG);
         } catch (Exception ignored) {
            ;
         }
      } else {
         deleted[0] = this.deleteInternal();
      }

      return deleted[0];
   }

   @Override
   public String name() {
      String[] info = this.url.split(StorageUris.RECORD_SEPARATOR);
      return info[5].equals("/")?"":BrowserUtils.getFileName(info[5]);
   }

   @Override
   public StorageFile getParent2() {
      String[] info = this.url.split(StorageUris.RECORD_SEPARATOR);
      if(info[5].equals("/")) {
         return this;
      } else {
         int s = info[5].lastIndexOf('/', info[5].length() - 2);
         String dir = s != 0?info[5].substring(0, s):"/";
         return new FtpRemoteFile(info[0] + StorageUris.RECORD_SEPARATOR + info[1] + StorageUris.RECORD_SEPARATOR + info[2] + StorageUris.RECORD_SEPARATOR + info[3] + StorageUris.RECORD_SEPARATOR + info[4] + StorageUris.RECORD_SEPARATOR + dir, true);
      }
   }

   // Starts the download of path field 5 at the given offset, e.g. start 1024 asks the server to
   // resume at byte 1024. Setting the offset on both branches makes it depend only on this call.
   private static InputStream retrieveStream(FTPClient client, String[] url, long start) throws IOException {
      if(start > 0L) {
         client.setRestartOffset(start);
      } else {
         client.setRestartOffset(0L);
      }

      InputStream dataIn = client.retrieveFileStream(url[5]);
      if(dataIn != null) {
         // Registering the client keeps it out of reuse while the caller reads. A null stream
         // registers nothing, and the client is dropped, since the caller gets nothing to close.
         activeStreams.put(client, dataIn);
      } else {
         disconnectQuietly(client);
      }

      return dataIn;
   }

   // Needs a connected client and fills size, time and the loaded flag by listing the parent
   // directory for one entry of the same name and kind; the root needs no network. close then
   // returns the client to the pool, while an exception sets FLAG_64 and skips that.
   private void loadMetadata() {
      String[] url = this.url.split(StorageUris.RECORD_SEPARATOR);

      try {
         if(url[5].equals("/")) {
            this.isDirectory = Boolean.valueOf(true);
            this.knownTime = Long.valueOf(0L);
            this.knownSize = Long.valueOf(0L);
            this.metadataLoaded = true;
         } else {
            synchronized(this.client) {
               // Example: "/pub/a.txt" gives dir "/pub" and name "a.txt"; "/pub/" loses its slash
               // and gives dir "/" and name "pub"; "/a.txt" has x 0 and so dir "/".
               String path = url[5];
               if(path.charAt(path.length() - 1) == '/') {
                  path = path.substring(0, path.length() - 1);
               }

               int x = path.lastIndexOf('/');
               final String name = path.substring(x + 1);
               String dir = x > 0?path.substring(0, x):"/";
               if(!this.client.changeWorkingDirectory(dir)) {
                  this.setStatus(StorageUris.FLAG_MIN_VALUE | StorageUris.FLAG_2);
                  this.knownTime = Long.valueOf(0L);
                  this.knownSize = Long.valueOf(0L);
                  this.metadataLoaded = false;
               } else {
                  FTPFile[] files = null;
                  if(this.mlsdSupported) {
                     files = this.client.mlistDir((String)null, new FTPFileFilter() {
                        @Override
                        public boolean accept(FTPFile file) {
                           return FtpRemoteFile.this.isDirectory.booleanValue() == file.isDirectory() && file.getName().equals(name);
                        }
                     });
                  } else {
                     files = this.client.listFiles((String)null, new FTPFileFilter() {
                        @Override
                        public boolean accept(FTPFile file) {
                           return FtpRemoteFile.this.isDirectory.booleanValue() == file.isDirectory() && file.getName().equals(name);
                        }
                     });
                  }

                  // Exactly one match is required. Zero or several leave the metadata unloaded
                  // with size and time 0, with FLAG_MIN_VALUE|FLAG_2 after a positive reply and
                  // FLAG_4 otherwise.
                  if(files != null && files.length == 1) {
                     this.knownTime = Long.valueOf(files[0].getTimestamp().getTimeInMillis() / 1000L * 1000L);
                     this.knownSize = Long.valueOf(files[0].getSize());
                     this.metadataLoaded = true;
                  } else {
                     if(!FTPReply.isPositiveCompletion(this.client.getReplyCode())) {
                        this.setStatus(StorageUris.FLAG_4);
                     } else {
                        this.setStatus(StorageUris.FLAG_MIN_VALUE | StorageUris.FLAG_2);
                     }

                     this.knownTime = Long.valueOf(0L);
                     this.knownSize = Long.valueOf(0L);
                     this.metadataLoaded = false;
                  }
               }
            }
         }

         this.close();
      } catch (Exception e) {
         this.setStatus(StorageUris.FLAG_MIN_VALUE | StorageUris.FLAG_64);
         this.metadataLoaded = false;
      }

   }

   // Returns whether metadata is loaded, fetching it when absent or stale. A failed first load is
   // retried once on a fresh short-lived connection. The extra releaseClient after loadMetadata's
   // own close is harmless.
   boolean ensureMetadata() {
      // cached metadata is trusted for ten minutes
      if(this.metadataLoaded && System.currentTimeMillis() - this.lastChecked <= 600000L) {
         return this.metadataLoaded;
      } else if(Looper.myLooper() == Looper.getMainLooper()) {
         try {
            Thread t = new Thread(new Runnable() {
               public void run() {
                  if(!FtpRemoteFile.this.ensureConnected()) {
                     return;
                  }

                  FtpRemoteFile.this.loadMetadata();
                  if(!FtpRemoteFile.this.metadataLoaded) {
                     FtpRemoteFile.this.disconnectUnpooled();
                     if(FtpRemoteFile.this.connectSession(null, null, true)) {
                        FtpRemoteFile.this.loadMetadata();
                        FtpRemoteFile.this.releaseClient();
                     }
                  } else {
                     FtpRemoteFile.this.releaseClient();
                  }

               }
            });
            t.start();
            t.join(StorageUris.DELAY_LONG);
         } catch (Exception ignored) {
            ;
         }

         return this.metadataLoaded;
      } else if(!this.ensureConnected()) {
         return false;
      } else {
         this.loadMetadata();
         if(!this.metadataLoaded) {
            this.disconnectUnpooled();
            if(this.connectSession(null, null, true)) {
               this.loadMetadata();
               this.releaseClient();
            }
         } else {
            this.releaseClient();
         }

         return this.metadataLoaded;
      }
   }

   @Override
   public boolean isDirectory2() {
      if(this.isDirectory != null) {
         return this.isDirectory.booleanValue();
      } else {
         this.ensureMetadata();
         return this.status == StorageUris.FLAG_2?false:this.isDirectory.booleanValue();
      }
   }

   // Disconnects every streaming and pooled client and empties both collections. Instances keep
   // their references to these now-disconnected clients.
   public static void disconnectAll() {
      Iterator iterator;
      synchronized(activeStreams) {
         iterator = activeStreams.keySet().iterator();

         while(iterator.hasNext()) {
            FTPClient client = (FTPClient)iterator.next();

            try {
               client.disconnect();
            } catch (Exception ignored) {
               ;
            }
         }

         activeStreams.clear();
      }

      synchronized(idleClients) {
         iterator = idleClients.iterator();

         while(iterator.hasNext()) {
            FTPClient client = (FTPClient)iterator.next();

            try {
               client.disconnect();
            } catch (Exception ignored) {
               ;
            }
         }

         idleClients.clear();
      }
   }

   @Override
   public long getModified() {
      if(this.knownTime != null) {
         return this.knownTime.longValue();
      } else {
         this.ensureMetadata();
         if(this.knownTime != null) {
            return this.knownTime.longValue();
         } else {
            return 0L;
         }
      }
   }

   @Override
   public String getAbsolutePath() {
      return this.url;
   }

   @Override
   public boolean exists() {
      return true;
   }

   @Override
   public String getMimeType() {
      return null;
   }

}
