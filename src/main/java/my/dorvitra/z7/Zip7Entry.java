/*
 * Holds the metadata of one archive entry for the Commons Compress ArchiveEntry interface: name,
 * index, size, time, a flag word (enc) and a coder id (alg). In enc, bit 0x01 marks an encrypted
 * entry and bit 0x02 marks a directory. getAlg turns the coder id into a display name, and
 * canExtract uses that name to report coders outside its supported set. equals and hashCode look
 * only at the name, so two entries with the same name count as equal whatever their other fields
 * hold.
 */
package my.dorvitra.z7;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.compress.archivers.ArchiveEntry;

public class Zip7Entry implements ArchiveEntry {
	private String name;
	private long size;
	private long time;
	private int enc;
	private int alg;
	private int index;
	
	/**
	 * Casts without a check, so any other ArchiveEntry type throws ClassCastException. It is true
	 * only for an encrypted entry that carries no name.
	 */
	public static boolean headerEncrypted(ArchiveEntry entry) {
		return ((Zip7Entry) entry).isEncrypted() && entry.getName() == null;
	}
	
	public Zip7Entry(String name, int index, long size, long time, int enc, int alg) {
		this.name = name;
		this.index = index;
		this.size = size;
		this.time = time;
		this.enc = enc;
		this.alg = alg;
	}
	
	/**
	 * Returns null for the Stored, LZMA2, LZMA, PPMD, BZip2 and AES ids; otherwise it returns
	 * getAlg's name. For example, alg 0x40108 with size 10 gives "Deflate". getAlg returns null
	 * for size 0, so an empty entry also yields null here whatever its coder.
	 */
	public String canExtract() {
		if (alg == 0 || alg == 0x21 || alg == 0x30101 || alg == 0x30401 || alg == 0x40202 || alg == 0x6f10701) {
			return null;
		}
		return getAlg();
	}
	
	
	
	/**
	 * Compares names only, and two null names are equal, which matches hashCode hashing the name
	 * alone.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Zip7Entry other = (Zip7Entry) obj;
		String name = getName();
		String name2 = other.getName();
		if (name == null) {
			if (name2 != null) return false;
		} else if (!name.equals(name2)) return false;
		return true;
	}
	
	public String getAlg() {
		// A zero-size entry reports no coder at all, before alg is looked at; ids not listed below
		// give "(unknown)".
		if (this.size == 0) return null;
		switch (this.alg) {
		case 0:
			return "Stored";
		case 0x21:
			return "LZMA2";
		case 0x30101:
			return "LZMA";
		case 0x30401:
			return "PPMD";
		case 0x40108:
			return "Deflate";
		case 0x40109:
			return "Deflate64";
		case 0x40202:
			return "BZip2";
		case 0x03:
			return "Delta";
		case 0x20302:
			return "SWAP2";
		case 0x20304:
			return "SWAP4";
		case 0x3030103:
			return "BCJ";
		case 0x303011b:
			return "BCJ2";
		case 0x3030501:
			return "ARM";
		case 0x3030701:
			return "ARMT";
		case 0x3030401:
			return "IA64";
		case 0x3030805:
			return "SPARC";
		case 0x6f10701:
			return "AES";
		default:
			return "(unknown)";
		}
	}
	
	public int getIndex() {
		return index;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public long getSize() {
		return size;
	}

	@Override
	public Date getLastModifiedDate() {
		// Builds a new Date from the stored epoch milliseconds on each call, so callers cannot
		// change the entry through it.
		return new Date(getTime());
	}

	public long getTime() {
		return time;
	}
	
	public int getType() {
		return 4;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(name);
	}
	
	/* (non-Javadoc)
	 * @see org.apache.commons.compress.archivers.ArchiveEntry#isDirectory()
	 */
	@Override
	public boolean isDirectory() {
		// Bit 0x02 of enc; for example enc 3 makes the entry both a directory and encrypted.
		return (enc & 0x02) != 0;
	}
	public boolean isEncrypted() {
		return (enc & 0x01) != 0;
	}
	@Override
	public String toString() {
		// A new formatter is made on each call; the time is shown down to the minute, and enc is
		// printed as its raw integer.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/HH/mm");
		return name + "[" + size + "," + sdf.format(new Date(time)) + "," + enc  + "]";
	}
	
}
