/*
 * Holds one ALZ archive entry as parsed by AlzArchive: public fields filled during listing, read
 * through the ArchiveEntry getters and a few status helpers. Equality and hashing use only the
 * entry name, so two entries with the same name are equal whatever their sizes or offsets.
 */
package app.archive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.compress.archivers.ArchiveEntry;

public class AlzEntry implements ArchiveEntry {
    public int compressionType;
    public long packedSize;
    public long size;
    public long dataOffset;    // Entry data block offset
    public long time;
    public boolean encrypted;
    public boolean directory;
    public String entryName;
    public String method;    // compression method name, not archive format
    public String format;    // archive format name, e.g. ALZ

    public String getFormat() {
        return format;
    }

    /**
     * Returns "E" for an encrypted entry, the method name when it is none of the four accepted
     * names, and null when the entry can be extracted; e.g. method "(unknown)" returns
     * "(unknown)".
     */
    public String canExtract() {
        return isEncrypted() ? "E" : !"Stored".equals(method) && !"Deflated".equals(method) && !"BZip2".equals(method) && !"LZMA".equals(method) ? method : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlzEntry entry = (AlzEntry) o;
        String name = this.getName();
        String name2 = entry.getName();
        if (name == null) {
            if (name2 != null)
                return false;
        } else if (!name.equals(name2))
            return false;
        return true;
    }

    /**
     * Null for entries of size 0, which includes every directory.
     */
    public String getAlg() {
        return size > 0 ? this.method : null;
    }

    @Override
    public String getName() {
        return entryName;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public Date getLastModifiedDate() {
        return new Date(getTime());
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return 5;
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal entries share a hash, and a null name
        // hashes to 0.
        return Objects.hashCode(entryName);
    }

    @Override
    public boolean isDirectory() {
        return this.directory;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/HH/mm");
        return entryName + ", c:" + packedSize + ", d:" + size + ",t=" + sdf.format(new Date(time)) + ", m=" + compressionType + ", d=" + this.directory;
    }
}
