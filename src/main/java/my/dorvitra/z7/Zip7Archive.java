/*
 * Opens a 7z archive from a path or a SAF descriptor, lists its entries and extracts them into
 * cache files or caller-given paths. Two back ends share the fields: the native list7z/extractAll2
 * pair, which addresses entries by index, and a Commons Compress SevenZFile opened by init, which
 * finds entries by name. Each extract method uses SevenZFile whenever sevenZFile is set and falls
 * back to the native calls otherwise. The descriptor and the SevenZFile stay open until close is
 * called. Entries whose cached copy already has the expected length are skipped.
 */
package my.dorvitra.z7;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import app.storage.SafFile2;
import app.storage.SafFileChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import my.download.AppUtils;
import my.download.ArchiveLoader;
import my.dorvitra.BrowserUtils;
import my.download.FileHandle;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.utils.IOUtils;

public class Zip7Archive implements FileHandle{

	static boolean nativeLoaded;
	static {
		// The native list and extract methods need this library loaded before first use.
		// Without it, the SevenZFile reader of init lists and extracts every archive.
		try {
			System.loadLibrary("dorvitra_mod2");
			nativeLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			nativeLoaded = false;
		}
	}
	
	private final String _file;
	private final boolean _isMain;
	
	/**
	 * Set when the listing marks an encrypted header, or when a password-less init fails without
	 * the native library; a successful init clears it.
	 */
	private boolean _headerEncrypted;
	/**
	 * Entries shown to callers: the native listing, or, after a successful init, the SevenZFile
	 * entries rebuilt by toEntries.
	 */
	private List<ArchiveEntry> _list=new ArrayList<>();
	
	/**
	 * Descriptor length; it stays 0 for plain files but still becomes part of the cache directory
	 * name used by extractAll2 and getFile2.
	 */
	private long		size;
	/**
	 * Native calls get its raw fd, or 0 when the archive is read by path.
	 */
	ParcelFileDescriptor fd;
	private SevenZFile 	sevenZFile ;

	
	public Zip7Archive(File file, SafFile2 tFile,boolean main){
		_file = file.getAbsolutePath();
		_isMain = main;
		Zip7Entry[] ret = null;
		
		// Only a plain path is checked up front.
		if(tFile==null && !file.canRead()){
			throw new RuntimeException();
		}
		if(tFile!=null){
			try{
				// Any failure in this block, including openDescriptor, is swallowed and leaves ret
				// null.
				fd = tFile.openDescriptor();
				size = tFile.size();
				ret = nativeLoaded ? list7z(_file,fd.getFd()) : null;
			}catch(Exception eee){
			}

		}else{
			ret = nativeLoaded ? list7z(_file,0) : null;
		}
		// Without the native library, an archive that SevenZFile cannot open without a password
		// has an encrypted header.
		if(!nativeLoaded && !init(null)) _headerEncrypted = true;
		
		if(ret!=null){
			_list = Arrays.asList(ret);
			// Only the first listed entry is checked for the encrypted-header marker.
			if(Zip7Entry.headerEncrypted(_list.get(0))) {
				_headerEncrypted =true;
			}else if("BZip2".equals(getAlg()) ){
				init(null);
			}
		}
	}	
	
	
	/**
	 * Linear search by exact name, done once per requested entry, so extracting n of m entries
	 * costs up to n*m comparisons; null when nothing matches.
	 */
	private SevenZArchiveEntry getEntry(Iterable<SevenZArchiveEntry> list,String s) {
		for(ArchiveEntry ae : list) {
			if(s.equals(ae.getName())) {
				return (SevenZArchiveEntry)ae;
			}
		}
		return null;
	}
	@Override
	public void close() {
		// Each handle is closed and nulled separately, so a failing close still releases the
		// other, and a second close does nothing.
		if(fd!=null){
			try {
				fd.close();
			}catch(Exception ee){}
			fd = null;
		}
		if(sevenZFile!=null) {
			try {
				sevenZFile.close();
			}catch(Exception ee) {}
			sevenZFile = null;
		}
	}

	private native void extractAll2(String file,long fd,String[] path,int[] indx,Zip7Callback callback);
	public  void extractAll2(Context ctx,List<ArchiveEntry> list, Zip7Callback callback) {
		// The directory is the base name followed by size, so a 1024-byte descriptor gets the base
		// name plus "1024"; getFile2 builds the same directory.
		File dir = BrowserUtils.getCacheFile(ArchiveLoader.getBaseName(new File(_file)) + size,true,ctx);
		if(!dir.exists()) dir.mkdirs();
		_extractAll(list,dir,callback);
	}

	public  void extractAll(Context ctx,List<ArchiveEntry> list, Zip7Callback callback) {
		// Keyed by full path and _isMain, the same directory getFile resolves.
		File dir = BrowserUtils.getCacheFile(_file,_isMain,ctx);
		if(!dir.exists()) dir.mkdirs();
		_extractAll(list,dir,callback);
	}

	/**
	 * Keeps only entries whose cached copy is missing or has a different length, packing their
	 * indices and destinations into the first b slots. Example: of 3 entries where the second is
	 * cached, b ends at 2 and both arrays are trimmed to 2. When all are cached it returns without
	 * any callback.
	 */
	private void _extractAll(String dir,List<ArchiveEntry> list,Zip7Callback callback) {
		int c = list.size();
		int[] indx = new int[c];
		String[] toFile = new String[c];
		int b=0;

		for(int a=0;a<c;a++){
			ArchiveEntry entry = list.get(a);

			String name = AppUtils.sanitizeFileName(entry.getName());
			File cached = new File(dir,name);
			if(cached.canRead() && cached.length() == entry.getSize()) continue;
			indx[b] = ((Zip7Entry)entry).getIndex();
			toFile[b++] = cached.getAbsolutePath();
		}

		if(b<=0) return ;
		if(fd!=null){
			extractAll2(_file,fd.getFd(),Arrays.copyOf(toFile,b),Arrays.copyOf(indx,b),callback);
		}else {
			extractAll2(_file,0, Arrays.copyOf(toFile,b),Arrays.copyOf(indx,b),callback);
		}

	}
		
	private void _extractAll(List<ArchiveEntry> list,File dir,Zip7Callback callback) {
		if (sevenZFile!=null) {
            Iterable<SevenZArchiveEntry> ss = sevenZFile.getEntries();
			int i = list.size();
			if(callback!=null) callback.onStart();
			
			for(int a=0;a<i;a++) {
				String name = list.get(a).getName();
				SevenZArchiveEntry entry = getEntry(ss,name);
				// A missing name aborts with error 15 if there is a callback; without one the
				// entry is skipped.
				if(entry==null){
					if(callback==null) continue;
					callback.onError(15, "'"+name+"' not found");
					return;
				}
				// A non-null canExtract result stops the whole run with error 12 and the entry's
				// algorithm name.
				if(((Zip7Entry) list.get(a)).canExtract()!=null){
					if(callback!=null) callback.onError(12, ((Zip7Entry) list.get(a)).getAlg());
					return ;
				}
				
				File cached = new File(dir,AppUtils.sanitizeFileName(entry.getName()));
				
				if(cached.canRead() && cached.length() == entry.getSize()) continue;
				
				try{
					try(InputStream in = sevenZFile.getInputStream(entry);
						FileOutputStream fos = new FileOutputStream(cached)){
						IOUtils.copy(in, fos);
					}
					if(callback!=null) callback.onProgress(entry.getName(),entry.getSize());
				}catch(Exception eee){
					if(callback!=null) {
						callback.onError(11, "'"+entry.getName()+"' getInputStream");
						return ;
					}
				}

				
			}
					
			if(callback!=null) callback.onSucceed(); 	
		}else if(list.size()>0) {
			// Only the first entry's encrypted flag is consulted; error 2 is reported and native
			// extraction is not attempted.
			if(((Zip7Entry) list.get(0)).isEncrypted()){
				if(callback!=null) callback.onError(2,"");
			}else{
				_extractAll(dir.getAbsolutePath(),list,callback);
			}
		}		
	}
	
	public  File getFile(ArchiveEntry entry,Context ctx) {
		return getFile(entry.getName(),ctx);
	}
	/**
	 * Resolves into the same directory extractAll writes to.
	 */
	public  File getFile(String name,Context ctx) {
		return new File(BrowserUtils.getCacheFile(_file, _isMain,ctx),AppUtils.sanitizeFileName(name));
	}

	public  File getFile2(String name,Context ctx) {
		return new File(BrowserUtils.getCacheFile(ArchiveLoader.getBaseName(new File(_file)) + size,true,ctx),AppUtils.sanitizeFileName(name));
	}

	@Override
	public String getFile() {
		return _file;
	}
	
	private native Zip7Entry[] list7z(String file,long fd);
	
	/**
	 * Unlike _extractAll, it passes every index without skipping cached files; file[a] is the
	 * destination of list entry a.
	 */
	private void _extract(String[] file,List<ArchiveEntry> list,Zip7Callback callback) {
		int c = list.size();
		int[] indx = new int[c];

		for(int a=0;a<c;a++){
		    indx[a] = ((Zip7Entry)list.get(a)).getIndex();
		}

		if(fd!=null){
			extractAll2(_file,fd.getFd(),file,indx,callback);
		}else {
			extractAll2(_file,0, file,indx,callback);
		}
	}
	/**
	 * file and list are parallel: the loop runs over file.length and reads list at the same
	 * position, so list must be at least that long. A missing entry reports error 15 and the loop
	 * continues; there is no canExtract check here.
	 */
	public void extract(String[] file,List<ArchiveEntry> list,Zip7Callback callback) {
		if (sevenZFile!=null) {
            Iterable<SevenZArchiveEntry> ss = sevenZFile.getEntries();
			int i = file.length;
			if(callback!=null) callback.onStart();
			
			for(int a=0;a<i;a++) {
				String name = list.get(a).getName();
				SevenZArchiveEntry entry = getEntry(ss,name);
				if(entry==null){
					if(callback!=null) callback.onError(15, "'"+name+"' not found");
					continue;
				}
				
				
				File cached = new File(file[a]);
				
				if(cached.canRead() && cached.length() == entry.getSize()) continue;
				
				try{
					try(InputStream in = sevenZFile.getInputStream(entry);
						FileOutputStream fos = new FileOutputStream(cached)){
						IOUtils.copy(in, fos);
					}
					if(callback!=null) callback.onProgress(entry.getName(),entry.getSize());
				}catch(Exception eee){
					if(callback!=null) {
						callback.onError(11, "'"+entry.getName()+"' getInputStream");
						return;
					}
				}

				
			}
					
			if(callback!=null) callback.onSucceed(); 	
		}else if(list.size()>0) {
			if(((Zip7Entry) list.get(0)).isEncrypted()){
				if(callback!=null) callback.onError(2,"");
			}else {
				_extract(file,list,callback);
			}
		}		
	}
	
	/**
	 * The first non-directory entry with a positive size stands for the archive; null when there
	 * is none.
	 */
	private String getAlg(){
		if(_list==null) return null;
		
		for(ArchiveEntry a : _list){
			if(a.isDirectory()) continue;
			if(a.getSize()<=0) continue;
			
			return ((Zip7Entry) a).getAlg();
			
		}
		
		return null;
	}



	/**
	 * The codes set by toEntries map back here, e.g. 0x40202 equals 262658 and gives "BZip2".
	 * Unlisted codes give "?".
	 */
	public static String getAlgName(int alg){
		if (10 == alg) {return "ARM64";
		}else if (11 == alg) {return "RISCV";
		} else if (33 == alg) {return "LZMA2";
		} else if (131842 == alg) {return "SWAP2";
		} else if (131844 == alg) {return "SWAP4";
		} else if (196865 == alg) {return "LZMA";
		} else if (197633 == alg) {return "PPMD";
		} else if (262408 == alg) {return "Deflate";
		} else if (262409 == alg) {return "Deflate64";
		} else if (262658 == alg) {return "BZip2";
		} else if (50528515 == alg) {return "BCJ";
		} else if (50528539 == alg) {return "BCJ2";
		} else if (50528773 == alg) {return "PPC";
		} else if (50529281 == alg) {return "IA64";
		} else if (50529537 == alg) {return "ARM";
		} else if (50530049 == alg) {return "ARMT";
		} else if (50530309 == alg) {return "SPARC";
		} else if (116459265 == alg) {return "AES";
		} else {
			return "?";}
	}

	
	
	@Override
	public boolean init(String password) {
		// Any exception, such as one from a wrong password, returns false and leaves
		// _headerEncrypted as it was.
		try {
			if(fd!=null) {
				sevenZFile = new SevenZFile(new SafFileChannel(fd,size),_file, password!=null ? password.toCharArray() : null);
			}else {
				sevenZFile = new SevenZFile(new File(_file), password!=null ? password.toCharArray() : null);
			}
			
			// The SevenZFile listing replaces the native one, with indices renumbered by
			// toEntries.
			_list = toEntries(sevenZFile.getEntries());
			_headerEncrypted=false;

			return true;
		}catch(Exception e) {
			return false;
		}
	}

	/**
	 * The SevenZFile entries as Zip7Entry, with the method code of their first coder and the
	 * encrypted flag set when AES is among the coders.
	 */
	private static List<ArchiveEntry> toEntries(Iterable<SevenZArchiveEntry> entries) {
		List<ArchiveEntry> list = new ArrayList<>();
		// Every entry, directories included, takes the next index in getEntries order.
		int index = 0;
		for (SevenZArchiveEntry e : entries) {
			int enc = 0, alg = 0;
			// Entries without a stream keep enc and alg at 0. The alg == 0 guards keep the
			// earliest recognised compressor, and methods not listed leave alg untouched.
			if (e.hasStream() && e.getContentMethods() != null) {
				for (SevenZMethodConfiguration m : e.getContentMethods()) {
					switch (m.getMethod()) {
					case AES256SHA256: enc = 1; break;
					case LZMA2: if (alg == 0) alg = 0x21; break;
					case LZMA: if (alg == 0) alg = 0x30101; break;
					case BZIP2: if (alg == 0) alg = 0x40202; break;
					case DEFLATE: if (alg == 0) alg = 0x40108; break;
					case DEFLATE64: if (alg == 0) alg = 0x40109; break;
					default: break;
					}
				}
			}
			// A missing modification date becomes 0.
			list.add(new Zip7Entry(e.getName(), index++, e.getSize(), e.getHasLastModifiedDate() ? e.getLastModifiedDate().getTime() : 0, enc, alg));
		}
		return list;
	}

	@Override
	public int getType() {
		return 3;
	}
	
	public boolean isHeaderEncrypted() {
		return _headerEncrypted;
	}
	
	public List<ArchiveEntry> getList(){
		return _list;
	}


	public static native byte[] extractPPMD(byte[] prop, InputStream in,long inSize,long size);

}
