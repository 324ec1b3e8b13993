/*
 * Reads a text file line by line from either a plain File or a SafFile2 source. select picks the
 * charset: an explicit name, or, given null, a scan of the leading bytes for a byte order mark
 * that sets charset, readState and the offset to skip. init then opens a fresh stream, skips that
 * offset and either reads it directly or first rewrites it into the temp file, whose lines carry a
 * source line number before a tab. readLine returns lines, tracks lineNumber for getProgress and
 * closes at end of input. select must run before init, since charset starts out null; several
 * other interface methods return fixed values.
 */
package my.download;

import android.content.Context;
import android.net.Uri;

import app.storage.SafFile2;
import app.storage.UsbStorage;

import codec.DecodingInputStream;
import codec.DecodingKey;

import encoding.ByteOrderMark;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class TextDocument implements BookSource {		        	
		private SafFile2 source;
		private File file, tempFile;
		private BufferedReader reader;
		/**
		 * startOffset is the BOM length to skip; readState reports how the charset was chosen: 0
		 * from a BOM, -1 locale fallback, 1 set through select.
		 */
		private int startOffset=0, readState;
		private String charset;
		private long sourceSize;
		
		int lineNumber;
		InputStream stream;
		/**
		 * Bytes gathered during encoding detection, handed out by readBytes.
		 */
		byte[] contentBytes;
		boolean tempEnabled;
		
	    /**
	     * Closes the stream in every case. Reads 4 bytes first, then up to ten more 128-byte
	     * chunks, at most 1,284 bytes in all, stopping once the mark reports completion.
	     */
	    public static ByteOrderMark detectEncoding(InputStream is) throws IOException {
			
	    	byte buffer[] = new byte[4];
	    	try {
		    	int len=is.read(buffer);
		    	ByteOrderMark bom=new ByteOrderMark(null);
		    	bom.append(buffer,0,len);
		    	if(bom.isComplete()) {
		    		return bom;
		    	}

		    	byte[] temp = new byte[128];
		    	for(int n=0; !bom.isComplete() && n<10; n++) {
		    		if((len = is.read(temp)) <= 0) break;
		    		bom.append(temp,0,len);
		    	}
		    	bom.finish();

		    	return bom;
	    	}finally {
	    		is.close();
	    	}	    	
	    }

	    
	    static File cacheFileFor(Context context,String canonicalPath,long size) {
	    	int m0=MainActivity.textFlags;
	    	int c=0;
	    	// Bits 0x400 and 0x800 of textFlags and the size are folded into the key, e.g. path
	    	// /a.txt with both bits and size 500 keys on "/a.txt3072-500", so a change to either
	    	// gives a different cache file.
	    	if((m0&0x400)!=0) c=0x400;
	    	if((m0&0x800)!=0) c|=0x800;
	    	return new File(context.getCacheDir(), ArchiveLoader.cacheDirName(canonicalPath+c+"-"+size, "a-"));
		}	
		
	    private void loadMetadata() {
			ByteOrderMark bom;
			try {
				if(source!=null) {
					bom=detectEncoding(source.openRange(0L, -1L));
					// The SAF source is closed after detection; init reopens it.
					source.close();
				}
				else {
					bom=detectEncoding(openStream(file));
				}
				if((charset = bom.getCharsetName())!=null&&TextViewView.charsets.contains(charset)) {
					readState=0;
					// The BOM is skipped only for a recognised charset; otherwise startOffset
					// keeps its earlier value.
					startOffset = bom.getLength();
				}else {
					readState=-1;
					charset=AppUtils.getCharsetForLocale();
				}
				contentBytes=bom.getContent();
			} catch (IOException e) {
				// On a read failure contentBytes keeps its earlier value.
				readState=-1;
				charset=AppUtils.getCharsetForLocale();				
			}
	    }
		
		@Override
		public List getEntries() {						
			return null;
		}

		@Override
		public int getLineCount() {
			return 2;
		}

		

		@Override
		public byte[] readBytes() {
			return contentBytes;
		}
		
		@Override
		public Uri getUri() {						
			// A SAF source reports its cache file rather than the document itself.
			return Uri.fromFile(source!=null?source.getCacheFile(null):file);
		}

		@Override
		public int getIndex() {					
			return readState;
		}

		@Override
		public float scale(float data) {					
			return data;
		}

		@Override
		public List getFiles() {					
			return Collections.singletonList(getName());
		}

		@Override
		public String getTitle() {					
			return null;
		}
		InputStream openStream(File f) throws FileNotFoundException {
			String name = f.getName();
			// The extension is everything after the last dot, lower-cased; a name with no dot
			// yields the whole name.
			String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			// Files ending in .met are wrapped in a decoding stream keyed from
			// NativeStrings.nativeOffsets.
			if(ext.equals("met")) return new DecodingInputStream(new FileInputStream(f),new DecodingKey(NativeStrings.nativeOffsets));
			
			return new FileInputStream(f);
		}
		
		@Override
		public boolean hasEntry(String name) {
			return false;
		}
		@Override
		public boolean exists(String name) {					
			return true;
		}

		@Override
		public boolean previous() {					
			return false;
		}
		@Override
		public boolean next() {					
			return false;
		}
		@Override
		public int getProgress() {					
			// lineNumber counts lines already returned, so this is the zero-based index of the
			// last one.
			return lineNumber-1;
		}

		@Override
		public void init() throws IOException {
			// Closing first lets init be called again to restart from the top.
			close();
			lineNumber=0;
			stream = (source!=null?source.openRange(0L, -1L):(openStream(file)));
			// Skips the BOM so it never reaches the reader.
			if(startOffset>0) stream.skip(startOffset);
			if(tempFile!=null) {
				BufferedReader fis = new BufferedReader(new InputStreamReader(stream,charset));
				// The whole source is converted into tempFile before any line is read, then read
				// back as UTF-8.
				CharSets.writeWrappedText(fis,tempFile);
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile), StandardCharsets.UTF_8));
			}
			else {
				reader = new BufferedReader(new InputStreamReader(stream, charset));				
			}
		}

		@Override
		public void select(String id) {
			if(id!=null) {
				charset=id;
				// Caller-chosen charset; startOffset is left as it was.
				readState=1;
			}
			else loadMetadata();
		}
		
		@Override
		public int getPosition() {					
			return 2;
		}

		@Override
		public String readLine() {
			try {
				String line=reader.readLine();
				if(line==null) {
					// End of input releases the reader and the source.
					close();
					return null;
				}
				if(tempFile!=null) {
					// temp file lines are prefixed with the source line number and a tab
					int p=line.indexOf('\t');
					if(p>0) {
						try {
							int nn = Integer.parseInt(line.substring(0,p));
							// A number lower than the current one returns the whole line, prefix
							// included, and leaves lineNumber unchanged.
							if(nn<lineNumber) return line;
							lineNumber=nn;
							// E.g. "12<tab>hello" sets lineNumber to 12 and returns "hello"; a
							// trailing tab yields an empty string.
							return p==line.length()-1?"":line.substring(p+1);
						} catch (Exception e) {
							return line;
						}
					}
					return line;
				}
				else {
					lineNumber++;
					return line;
				}
			} catch (IOException e) {					
				// The IOException reaches the caller unchecked, since readLine declares no
				// exceptions; the throw keyword only satisfies the compiler.
				throw sneakyThrow(e);
			}
		}

		// rethrows a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}

		@Override
		public PageSource.ImageItem getFontStyle() {
			return null;
		}
		
		public boolean hasTempFile() {
			return tempFile!=null;
		}
		public boolean isTempEnabled() {
			return tempEnabled;
		}
		@Override
		public long size2() {
			return sourceSize;
		}
		public TextDocument(File f) {this(f, null);}
		public TextDocument(SafFile2 target) {
			this(target,null);
		}
		public TextDocument(File f, File tempFile) {
			file=f;
			// The size is captured once at construction; tempEnabled stays false for File sources.
			sourceSize=f.length();
			this.tempFile=tempFile;			
		}
		public TextDocument(SafFile2 target, File tempFile) {
			source=target;
			sourceSize=target.size();
			// For SAF sources tempEnabled follows UsbStorage.isNotFat.
			tempEnabled=UsbStorage.isNotFat();
			this.tempFile=tempFile;			
		}
		
		@Override
		public String getName() {				
			if(source!=null) return source.name();
			return file.getName();

		}
		@Override
		public String getCharset() {				
			return charset;
		}
		@Override
		public void close() {
			if(reader!=null) {
				try {
					reader.close();
				} catch (IOException e) {}
				reader=null;
				// stream is cleared only when a reader was open.
				stream=null;
			}
			if(source!=null) {
				// The SAF source is closed on every call, even when no reader was open.
				source.close();
			}
		}		    
}
