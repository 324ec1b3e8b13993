/*
 * Keeps one open PDF renderer per file, and renders its pages into bitmaps for a page viewer and
 * for thumbnails. Instances are cached in a static map under the absolute path, with a "\tthumb"
 * suffix for thumbnails. `load` opens a read-only descriptor and then `openDocument`, which wraps
 * whichever platform renderer the SDK offers behind two small handle interfaces. `size`,
 * `renderPage` and `renderPage`'s helper `renderBitmap` work on that shared state: the document,
 * the descriptor, the single `currentPage`, and a reused matrix and canvas. `releaseResources`
 * closes the page, then the document, then the descriptor.
 */
package my.dorvitra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.PdfRendererPreV;
import android.graphics.pdf.RenderParams;
import android.graphics.pdf.content.PdfPageLinkContent;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.ext.SdkExtensions;

import app.storage.SafFile2;
import app.storage.UsbStorage;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import my.download.CropImageActivity;
import my.download.MainActivity;
import my.download.PageLocation;
import my.download.PageSource;
import my.download.StringIds;
import my.download.BitmapUtils;
import my.download.ImageViewView;
import my.download.BitmapTile;
import my.download.BitmapPool2;
import my.download.SizeResult;

public class PdfDocumentCache implements PageSource {
	/**
	 * Thumbnail and viewer instances for the same file live side by side because their keys differ
	 * by the suffix. `openCached` and `closeAllExcept` also lock on the map itself, so each
	 * lookup-or-create and each clear-all runs as one step.
	 */
	static Map cache=Collections.synchronizedMap(new HashMap<String,PdfDocumentCache>());
	/**
	 * This code sets it to 17 after a successful open with a password, 2 after a
	 * SecurityException, and 6 after any other failure on a non-thumbnail open. It is exposed
	 * through `getWidth2`.
	 */
	private int status=0;
	private int width;
	private int height;
	private boolean isThumbnail;
	private File file;
	private Context context;
	/**
	 * -1 means not yet known; `size` then reopens the descriptor and the document before it reads
	 * the count.
	 */
	private int pageCount=-1;
	private String password;
	/**
	 * Reused by each cropped render to avoid allocating a new one; it is reset before each use.
	 */
	private Matrix matrix;
	private android.graphics.Canvas canvas=new android.graphics.Canvas();
	private HashMap pageSizeMap;
	private ParcelFileDescriptor fileDescriptor;
	private SafFile2 source;
	private PdfDocumentHandle document;
	/**
	 * Each render opens the requested page here and closes it in a finally block.
	 * `releaseResources` closes it if it is still set.
	 */
	private PdfPageHandle currentPage;
	private Uri uri;
	private String name;
	/**
	 * Once true, `releaseResources` returns at once, so resources are released only once.
	 */
	private boolean closed;
	
	/**
	 * External files are opened through their storage document instead of a File path. Returns
	 * null when `load` fails. An instance with status 6 is returned but not cached, so the next
	 * request for that file tries to open it again.
	 */
	private static PdfDocumentCache create(File input,Context context,boolean isThumbnail,boolean isExternal){
		SafFile2 source=isExternal ? UsbStorage.findDocument(input,true) : null;
		PdfDocumentCache item=new PdfDocumentCache(input,context);
		if(!item.load(isThumbnail,source))return null;
		else if(item.status!=6){
			cache.put(isThumbnail ? input.getAbsolutePath()+"\tthumb" : input.getAbsolutePath(),item);
		}
		return item;
	}
	
	/**
	 * Shared by every instance. `openDocument` sets it when the renderer throws SecurityException
	 * and clears it on any successful open. `size` and `renderPage` treat it as a failed open.
	 */
	public static boolean pdfSecurityBlocked;

	/**
	 * A cached entry is reused only if it was made for the same application context and `size()`
	 * does not throw IllegalStateException, for example because its renderer was closed. Otherwise
	 * a fresh instance is created and replaces the entry. A thumbnail entry with status 2
	 * (blocked) yields null.
	 */
	public static PdfDocumentCache openCached(File input,Context context,boolean isThumbnail,boolean isExternal){
		PdfDocumentCache cached;
		synchronized(cache){
			cached=(PdfDocumentCache)(isThumbnail ? cache.get(input.getAbsolutePath()+"\tthumb") : cache.get(input.getAbsolutePath()));
			if(cached!=null){
				if(isThumbnail && cached.status==2)return null;
				if(cached.getContext()!=context.getApplicationContext())return create(input,context,isThumbnail,isExternal);
				try {
					cached.size();
					return cached;
				} catch(IllegalStateException ex){
					return create(input,context,isThumbnail,isExternal);
				}
			}
			cached=create(input,context,isThumbnail,isExternal);
		}
		return cached;
	}

	/**
	 * The whole map is cleared afterwards. `active` therefore also leaves the cache, but its
	 * renderer and descriptor stay open for the caller.
	 */
	public static void closeAllExcept(PageSource active){
		synchronized(cache){
			for(PdfDocumentCache entry : (Collection<PdfDocumentCache>)cache.values()){
				if(active!=null && active==entry)continue;
				entry.releaseResources();
			}
			cache.clear();
		}
	}

	/**
	 * Renders page 0 at the requested size and labels it with the page count. It then evicts the
	 * thumbnail instance so thumbnail renderers are not kept open. Any Throwable, a null source or
	 * a blocked document yields an empty ImageItem.
	 */
	public static ImageItem loadThumbnail(File file,int desiredWidth,int desiredHeight,Context context,boolean isExternal){
		try {
			PdfDocumentCache source=openCached(file,context,true,isExternal);
			if(source==null || source.status==2)return new ImageItem();
			// `size()` returns -1 when the open failed and 0 for a blocked document, so both skip
			// rendering.
			if(source.size()>0){
				ImageItem first=source.renderPage(0,desiredWidth,desiredHeight,false,-1);
				first.label=context.getString(StringIds.pagecount)+":"+source.size();
				source.evictThumbnail();
				return first;
			}
			source.evictThumbnail();
			return new ImageItem();
		} catch(Throwable ex){ return new ImageItem(); }
	}

	/**
	 * Each step swallows its own failure, so a failing page or document close still lets the
	 * descriptor be closed.
	 */
	private void releaseResources(){
		if(closed)return;
		try {
			PdfPageHandle page=currentPage;
			if(page!=null){
				currentPage=null;
				try {
					page.close();
				} catch(Throwable ignored){}
			}
			PdfDocumentHandle doc=document;
			if(doc!=null){
				doc.close();
				document=null;
			}
		} catch(Throwable ignored){}
		try {
			ParcelFileDescriptor descriptor=fileDescriptor;
			if(descriptor!=null){
				descriptor.close();
				fileDescriptor=null;
			}
		} catch(Throwable ignored){}
		closed=true;
	}

	/**
	 * Only removes the thumbnail key; the viewer entry for the same file is left alone.
	 */
	public void evictThumbnail(){
		releaseResources();
		cache.remove(file.getAbsolutePath()+"\tthumb");
	}

	/**
	 * Keeps only the application context, which `openCached` compares against when it decides
	 * whether to reuse this instance.
	 */
	public PdfDocumentCache(File file,Context context){
		this.file=file;
		this.context=context.getApplicationContext();
	}
	
	@Override
	public void close(){
		releaseResources();
		cache.remove(file.getAbsolutePath());
	}
	@Override
	public Context getContext(){
		return context;
	}
	public File getFile(){
		return file;
	}
	public void setUri(Uri uri,String name){
		this.uri=uri;
		this.name=name;
	}
	@Override
	public long getDataSize(){
		if(source!=null)return source.size();
		return file.length();
	}
	@Override
	public int getWidth2(){
		return status;
	}
	@Override
	public int getHeight2(){
		return 2;
	}
	@Override
	public String getName(){
		if(name!=null)return name;
		return file.getName();
	}
	@Override
	public boolean isReady(){
		return false;
	}
	/**
	 * On the first call, or after `pageCount` is reset, closes any old descriptor and opens a new
	 * one before reopening the document. Errors while opening the descriptor are ignored here and
	 * left to `openDocument`. Returns -1 on a failed or blocked open.
	 */
	@Override
	public int size(){
		if(pageCount<0){
			try {
				ParcelFileDescriptor descriptor=fileDescriptor;
				if(descriptor!=null)descriptor.close();
				fileDescriptor=source!=null ? source.openDescriptor() : ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);
			} catch(Exception ignored){}
			if(!openDocument() || pdfSecurityBlocked)return -1;
			pageCount=document.getPageCount();
		}
		return pageCount;
	}
	@Override
	public PageLocation getPage(int index){
		PageLocation result=new PageLocation();
		result.major=index;
		result.minor=0;
		result.index=size();
		return result;
	}
	@Override
	public String getSourcePath(){
		return "0"+"/"+0;
	}
	@Override
	public PageLocation getPageAt(int position){
		return null;
	}
	@Override
	public int getPageIndex(PageLocation location){
		return location.major;
	}
	@Override
	public int getOrientation(){
		return 0;
	}
	@Override
	public void setRange(int start,int end){
	}
	@Override
	public int getSplitCount(){
		return 0;
	}
	@Override
	public Uri getUri(){
		return uri!=null ? uri : Uri.fromFile(file);
	}
	@Override
	public String getPageName(PageLocation location){
		int page=size();
		return page==0 ? null : location.major+1+" "+context.getString(StringIds.page);
	}
	@Override
	public ImageItem loadTile(PageLocation location,int width,int height,int flags){
		this.width=width;
		this.height=height;
		return renderPage(location.major,width,height,false,flags);
	}
	@Override
	public ImageItem loadPlaceholder(PageLocation location,int flags){
		return renderPage(location.major,this.width,this.height,false,-1);
	}
	/**
	 * View modes 0, 2 and 3 give each page half the width; any other mode doubles the height. For
	 * example, 1080x1920 in mode 0 becomes 540x1920. Negative flags from -1 to -6 pick a
	 * BitmapUtils turn helper and its boolean direction. An OutOfMemoryError is recorded as error
	 * code 5 on the pair's current tile.
	 */
	@Override
	public void preload(ImagePair pair,int width,int height,int flags){
		int rotation=MainActivity.viewMode;
		if(rotation==0 || rotation==3 || rotation==2){
			this.width=width/2;
			this.height=height;
		} else {
			this.width=width;
			this.height=height*2;
		}
		try {
			// A pair that is not yet loaded gets a single rotated placeholder; a loaded pair has
			// its pending and previous pages combined.
			if(pair.index==ImageViewView.noChangeCode){
				if(!pair.loaded){
					ImageItem current=loadPlaceholder(pair.pending,0);
					ImageItem rotated=BitmapUtils.rotateItem(current,2,flags);
					pair.update(rotated,pair.nextPage,pair.pending,pair.reusable);
				} else {
					BitmapUtils.combinePages(this,pair,loadPlaceholder(pair.pending,0),loadPlaceholder(pair.previous,0),pair.nextPage,pair.pending,pair.previous);
				}
			} else if(flags==-1)BitmapUtils.turnPage(this,pair,true);
			else if(flags==-3)BitmapUtils.turnSpread(this,pair,true);
			else if(flags==-2)BitmapUtils.turnPage(this,pair,false);
			else if(flags==-4)BitmapUtils.turnSpread(this,pair,false);
			else if(flags==-5)BitmapUtils.turnToEdge(this,pair,true);
			else if(flags==-6)BitmapUtils.turnToEdge(this,pair,false);
		} catch(OutOfMemoryError err){
			if(pair.currentTile==null)pair.currentTile=new ImageItem();
			pair.currentTile.errorCode=5;
		}
	}
	@Override
	public ImageItem getTileInfo(PageLocation location){
		return renderPage(location.major,this.width,this.height,true,-1);
	}
	@Override
	public PageSource unwrap(){
		return null;
	}
	/**
	 * Only page 0 is measured; the thumbnail path returns its size without drawing. That same
	 * ImageItem is stored for every index, so all pages report page 0's dimensions. `size()` in
	 * the loop condition is cheap after its first call.
	 */
	@Override
	public HashMap getPageMap(){
		if(pageSizeMap==null){
			pageSizeMap=new HashMap();
			ImageItem info=renderPage(0,0,0,true,0);
			for(int i=0;i<size();i++)pageSizeMap.put(i,info);
		}
		return pageSizeMap;
	}
	@Override
	public int getBytesPerPixel(){
		return 11;
	}
	/**
	 * On an IOException from the descriptor, everything is released and false is returned.
	 * Otherwise the result is whatever `openDocument` decides.
	 */
	public boolean load(boolean isThumbnail,SafFile2 source){
		this.isThumbnail=isThumbnail;
		this.source=source;
		try {
			fileDescriptor=source!=null ? source.openDescriptor() : ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);
		} catch(IOException ex){
			releaseResources();
			return false;
		}
		return openDocument();
	}
	/**
	 * The renderer takes the password only when it is created, so the document and the descriptor
	 * are closed and reopened. On success with a non-null password, `openDocument` sets status 17.
	 */
	public void setPassword2(String password){
		this.password=password;
		PdfDocumentHandle doc=document;
		if(doc!=null){
			try {
				doc.close();
			} catch(Exception ignored){}
			document=null;
		}
		ParcelFileDescriptor descriptor=fileDescriptor;
		if(descriptor!=null){
			try {
				descriptor.close();
				fileDescriptor=null;
			} catch(Exception ignored){}
		}
		try {
			fileDescriptor=source!=null ? source.openDescriptor() : ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);
			openDocument();
		} catch(IOException ex){
			releaseResources();
		}
	}
	
	/**
	 * Lets the rest of the class call one set of methods whichever platform renderer backs the
	 * document.
	 */
	interface PdfDocumentHandle {
		int getPageCount();
		PdfPageHandle openPage(int index);
		void close();
	}

	/**
	 * A wrapper for one open page. Each page handle must be closed before the document opens
	 * another page, which every render here does in a finally block.
	 */
	interface PdfPageHandle {
		int getPageIndex();
		int getWidth();
		int getHeight();
		void renderTo(Bitmap bitmap,Rect clip,Matrix matrix,int flags);
		List getLinkContents();
		void close();
	}

	/**
	 * SDK levels 30 to 34 use PdfRendererPreV only when the extension level is above 12. Level 35
	 * and up use PdfRenderer with LoadParams. Every other case uses the plain PdfRenderer, which
	 * ignores `password`. Return value: IOException releases everything and returns false.
	 * SecurityException, which the renderer raises for documents it cannot open with the given
	 * credentials, marks the document blocked with 0 pages and status 2 but still returns true.
	 * Any other exception returns false for thumbnails, and otherwise sets status 6 and returns
	 * true.
	 */
	private boolean openDocument(){
		try {
			int sdk=Build.VERSION.SDK_INT;
			// Before API 35 the password-capable renderer comes from the SDK extensions
			if(sdk>29 && sdk<35 && SdkExtensions.getExtensionVersion(31)>12){
				final PdfRendererPreV renderer=new PdfRendererPreV(fileDescriptor,new LoadParams.Builder().setPassword(password).build());
				document=new PdfDocumentHandle(){
					public int getPageCount(){
						return renderer.getPageCount();
					}
					public PdfPageHandle openPage(int index){
						final PdfRendererPreV.Page page=renderer.openPage(index);
						return new PdfPageHandle(){
							public int getPageIndex(){
								return page.getIndex();
							}
							public int getWidth(){
								return page.getWidth();
							}
							public int getHeight(){
								return page.getHeight();
							}
							public void renderTo(Bitmap bitmap,Rect clip,Matrix matrix,int flags){
								// The int flag is passed through as the render mode of a
								// RenderParams object, which this renderer variant expects.
								page.render(bitmap,clip,matrix,new RenderParams.Builder(flags).build());
							}
							public List getLinkContents(){
								return (List)page.getLinkContents();
							}
							public void close(){
								page.close();
							}
						};
					}
					public void close(){
						renderer.close();
					}
				};
			} else if(sdk>34){
				final PdfRenderer renderer=new PdfRenderer(fileDescriptor,new LoadParams.Builder().setPassword(password).build());
				document=new PdfDocumentHandle(){
					public int getPageCount(){
						return renderer.getPageCount();
					}
					public PdfPageHandle openPage(int index){
						final PdfRenderer.Page page=renderer.openPage(index);
						return new PdfPageHandle(){
							public int getPageIndex(){
								return page.getIndex();
							}
							public int getWidth(){
								return page.getWidth();
							}
							public int getHeight(){
								return page.getHeight();
							}
							public void renderTo(Bitmap bitmap,Rect clip,Matrix matrix,int flags){
								page.render(bitmap,clip,matrix,flags);
							}
							public List getLinkContents(){
								if(Build.VERSION.SDK_INT>34)return page.getLinkContents();
								return null;
							}
							public void close(){
								page.close();
							}
						};
					}
					public void close(){
						renderer.close();
					}
				};
			} else {
				final PdfRenderer renderer=new PdfRenderer(fileDescriptor);
				document=new PdfDocumentHandle(){
					public int getPageCount(){
						return renderer.getPageCount();
					}
					public PdfPageHandle openPage(int index){
						final PdfRenderer.Page page=renderer.openPage(index);
						return new PdfPageHandle(){
							public int getPageIndex(){
								return page.getIndex();
							}
							public int getWidth(){
								return page.getWidth();
							}
							public int getHeight(){
								return page.getHeight();
							}
							public void renderTo(Bitmap bitmap,Rect clip,Matrix matrix,int flags){
								page.render(bitmap,clip,matrix,flags);
							}
							public List getLinkContents(){
								if(Build.VERSION.SDK_INT>34)return page.getLinkContents();
								return null;
							}
							public void close(){
								page.close();
							}
						};
					}
					public void close(){
						renderer.close();
					}
				};
			}
			// Read right away so that `size()` skips reopening after a successful open.
			pageCount=document.getPageCount();
			pdfSecurityBlocked=false;
			if(password!=null)status=17;
			return true;
		} catch(IOException ex){
			releaseResources();
			return false;
		} catch(SecurityException ex){
			pdfSecurityBlocked=true;
			pageCount=0;
			status=2;
			return true;
		} catch(Exception ex){
			if(isThumbnail)return false;
			status=6;
			return true;
		}
	}

	/**
	 * Locks the instance so that only one page is open at a time. A released document is reopened
	 * first. With `isThumbnail`, only the page size and index are returned, with no bitmap. When
	 * `renderBitmap` returns no bitmap or runs out of memory, it retries once after a GC; view
	 * mode 2 is then passed as rotation 3. Links are attached only when the first attempt
	 * succeeds. A second OutOfMemoryError returns error code 5. The page is closed in every
	 * rendering outcome.
	 */
	private ImageItem renderPage(final int pageIndex,int width,int height,boolean isThumbnail,int flags){
		synchronized(this){
			if(document==null){
				try {
					ParcelFileDescriptor descriptor=fileDescriptor;
					if(descriptor!=null)descriptor.close();
					fileDescriptor=source!=null ? source.openDescriptor() : ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);
				} catch(Exception ignored){}
				if(!openDocument() || pdfSecurityBlocked)return new ImageItem();
			}
			try {
				currentPage=document.openPage(pageIndex);
			} catch(Exception err){
				return new ImageItem();
			}
			if(currentPage==null)return new ImageItem();
			ImageItem item;
			if(isThumbnail){
				item=new ImageItem(currentPage.getWidth(),currentPage.getHeight(),String.valueOf(pageIndex));
				currentPage.close();
				return item;
			}
			int mode=MainActivity.viewMode;
			int rotation=mode;
			if(mode==2)rotation=0;
			try {
				try {
					item=renderBitmap(width,height,rotation,flags);
					if(item.bitmap==null){
						System.gc();
						if(mode==2)rotation=3;
						item=renderBitmap(width,height,rotation,flags);
					}
					if(item.bitmap!=null)item.links=currentPage.getLinkContents();
					return item;
				} catch(OutOfMemoryError ex){
					System.gc();
					if(mode==2)rotation=3;
					try {
						item=renderBitmap(width,height,rotation,flags);
						return item;
					} catch(OutOfMemoryError endEx){
						item=new ImageItem();
						item.errorCode=5;
						return item;
					}
				}
			} finally {
				currentPage.close();
			}
		}
	}

	/**
	 * Scale uses the larger of the two ratios, so the bitmap covers both bounds. Example with
	 * rotation 1: a 500x1000 page and maxima 1000x1000 give max(2.0, 1.0) = 2.0, so 1000x2000.
	 * Rotations 0, 2 and 3 scale by 0.8, and -1 by 1.2. A limit of 1600 then clamps the longer
	 * side while keeping the ratio: 800x1600.
	 */
	private ImageItem renderBitmap(int maxWidth,int maxHeight,int rotation,int flags){
		Bitmap bitmap;
		int pageWidth=currentPage.getWidth();
		int pageHeight=currentPage.getHeight();
		ImageItem item=new ImageItem(pageWidth,pageHeight,String.valueOf(currentPage.getPageIndex()));
		// Whole page unless a crop applies; otherwise only the cropped area is drawn
		if(flags<=0 && ((MainActivity.keepRatio&32)!=0 || flags!=0 || CropImageActivity.leftPercent==0 && CropImageActivity.topPercent==0 && CropImageActivity.rightPercent==0 && CropImageActivity.bottomPercent==0)){
			float ratioWidth=pageWidth;
			float ratioHeight=pageHeight;
			float scale=Math.max(maxWidth/ratioWidth,maxHeight/ratioHeight);
			if(rotation==0 || rotation==3 || rotation==2)scale*=0.8f;
			else if(rotation==-1)scale*=1.2f;
			int targetWidth=(int)(ratioWidth*scale);
			int targetHeight=(int)(ratioHeight*scale);
			int limit=ImageViewView.getBitmapMax();
			if(targetWidth>limit || targetHeight>limit){
				if(targetWidth>targetHeight){
					targetHeight=targetHeight*limit/targetWidth;
					targetWidth=limit;
				} else if(targetHeight>targetWidth){
					targetWidth=targetWidth*limit/targetHeight;
					targetHeight=limit;
				} else targetHeight=targetWidth=limit;
			}
			bitmap=BitmapUtils.obtainBitmap(targetWidth,targetHeight);
			if(bitmap==null)bitmap=Bitmap.createBitmap(targetWidth,targetHeight,Bitmap.Config.ARGB_8888);
			// Cleared first, so areas the page leaves unpainted show white rather than earlier
			// bitmap contents.
			bitmap.eraseColor(Color.WHITE);
			// With a null matrix, the renderer stretches the page over the whole bitmap.
			currentPage.renderTo(bitmap,null,null,1);
			item.bitmap=bitmap;
		} else {
			SizeResult size=BitmapUtils.computeCropSize(currentPage.getWidth(),currentPage.getHeight(),flags,true);
			float ratioWidth=size.cropWidth*1.0f;
			float ratioHeight=size.cropHeight*1.0f;
			float scale=Math.max(maxWidth/ratioWidth,maxHeight/ratioHeight);
			if(rotation==0 || rotation==3 || rotation==2)scale*=0.8f;
			else if(rotation==-1)scale*=1.2f;
			int targetWidth=(int)(ratioWidth*scale);
			int targetHeight=(int)(ratioHeight*scale);
			int limit=ImageViewView.getBitmapMax();
			if(targetWidth>limit || targetHeight>limit){
				if(targetWidth>targetHeight){
					targetHeight=targetHeight*limit/targetWidth;
					targetWidth=limit;
				} else if(targetHeight>targetWidth){
					targetWidth=targetWidth*limit/targetHeight;
					targetHeight=limit;
				} else targetHeight=targetWidth=limit;
			}
			// Recomputed after clamping so the matrix maps the crop exactly onto the final bitmap
			// width.
			scale=targetWidth*1.0f/ratioWidth;
			bitmap=BitmapUtils.obtainBitmap(targetWidth,targetHeight);
			if(bitmap==null)bitmap=Bitmap.createBitmap(targetWidth,targetHeight,Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			Matrix matrix=this.matrix;
			if(matrix==null)matrix=this.matrix=new Matrix();
			else matrix.reset();
			// Translating by the negative offset puts the crop's top-left at the bitmap origin
			// before scaling.
			if(size.offsetX!=0 || size.offsetY!=0)matrix.setTranslate(size.offsetX*-1,size.offsetY*-1);
			matrix.postScale(scale,scale);
			currentPage.renderTo(bitmap,null,matrix,1);
			// The overlay strip is `maskWidth` page units scaled to bitmap pixels. It sits on the
			// right edge when `maskSide` is 2 and on the left edge for other positive values.
			if(size.maskWidth>0 && size.maskSide>0){
				canvas.setBitmap(bitmap);
				canvas.save();
				if(size.maskSide==2)canvas.drawRect(targetWidth-size.maskWidth*scale,0,targetWidth,targetHeight,ExifUtils.overlayPaint);
				else canvas.drawRect(0,0,size.maskWidth*scale,targetHeight,ExifUtils.overlayPaint);
				canvas.restore();
			}
			item.bitmap=bitmap;
		}
		item.status=2;
		return item;
	}
	
	/**
	 * Returns the URI of the first link whose bounds contain the touched point. Returns null when
	 * none matches or the view has no size. `links` is expected to hold PdfPageLinkContent entries
	 * as returned by `getLinkContents`.
	 */
	public Uri findLinkUri(List links,float touchX,float touchY,float viewWidth,float viewHeight,int mode,int pageWidth,int pageHeight){
		float[] point=computeLinkPoint(touchX,touchY,viewWidth,viewHeight,mode,pageWidth,pageHeight);
		if(point!=null){
			Iterator iterator=links.iterator();
			while(iterator.hasNext()){
				PdfPageLinkContent link=(PdfPageLinkContent)iterator.next();
				Iterator rects=link.getBounds().iterator();
				while(rects.hasNext()){
					RectF rect=(RectF)rects.next();
					if(rect.contains(point[0],point[1]))return link.getUri();
				}
			}
		}
		return null;
	}

	/**
	 * Scales view coordinates into crop coordinates and then adds the crop offset. For example, a
	 * 500x1000 crop without offset, a 250x500 view and a touch at (100,200) give (200,400).
	 * Negative offsets are not added.
	 */
	float[] computeLinkPoint(float touchX,float touchY,float viewWidth,float viewHeight,int mode,int pageWidth,int pageHeight){
		if(viewWidth<=0 || viewHeight<=0)return null;
		SizeResult size=BitmapUtils.computeCropSize(pageWidth,pageHeight,mode,true);
		float ratioX=size.cropWidth*touchX/viewWidth;
		float ratioY=size.cropHeight*touchY/viewHeight;
		if(size.offsetX>0)ratioX+=size.offsetX;
		if(size.offsetY>0)ratioY+=size.offsetY;
		return new float[]{ratioX,ratioY};
	}
	
	/**
	 * Unlike `renderPage`, this does not reopen a released document; it returns null instead, and
	 * also on OutOfMemoryError. The matrix removes the crop offset, scales the crop to `drawWidth`
	 * x `drawHeight` and shifts it by `left` and `top`.
	 */
	public BitmapTile renderRegion(int pageIndex,float left,float top,float drawWidth,float drawHeight,int viewWidth,int viewHeight,int mode){
		if(document==null){
			new ImageItem().errorCode=status;
			return null;
		}
		try {
			currentPage=document.openPage(pageIndex);
		} catch(Exception err){
			return null;
		}
		if(currentPage==null)return null;
		try {
			SizeResult size=BitmapUtils.computeCropSize(currentPage.getWidth(),currentPage.getHeight(),mode,true);
			Matrix matrix=this.matrix;
			if(matrix==null)matrix=this.matrix=new Matrix();
			else matrix.reset();
			if(size.offsetX!=0 || size.offsetY!=0)matrix.setTranslate(size.offsetX*-1,size.offsetY*-1);
			float scaleX=drawWidth/size.cropWidth;
			float scaleY=drawHeight/size.cropHeight;
			matrix.postScale(scaleX,scaleY);
			matrix.postTranslate(left,top);
			Bitmap bitmap;
			// Positive deltas mean the page is smaller than the view and gets centred
			int deltaX=(int)(viewWidth-drawWidth);
			int deltaY=(int)(viewHeight-drawHeight);
			// Page covers the view in both directions: the bitmap is exactly view-sized.
			if(deltaX<=0 && deltaY<=0){
				bitmap=BitmapPool2.obtain(viewWidth,viewHeight);
				if(bitmap==null)bitmap=Bitmap.createBitmap(viewWidth,viewHeight,Bitmap.Config.ARGB_8888);
			} else {
				// Otherwise the bitmap shrinks to the drawn size on each axis that falls short.
				// The drawing moves back by half the gap, and the tile records that half gap in
				// `col` and `row`. Example: view 1000x1000, drawn 800x1200. deltaX is 200, so the
				// bitmap is 800x1000 and the drawing shifts by -100, with `col` set to 100.
				int bitmapWidth=(int)Math.min(viewWidth,drawWidth);
				int bitmapHeight=(int)Math.min(viewHeight,drawHeight);
				bitmap=BitmapPool2.obtain(bitmapWidth,bitmapHeight);
				if(bitmap==null)bitmap=Bitmap.createBitmap(bitmapWidth,bitmapHeight,Bitmap.Config.ARGB_8888);
				if(deltaX>0 && deltaY>0)matrix.postTranslate(-deltaX/2,-deltaY/2);
				else if(deltaX>0)matrix.postTranslate(-deltaX/2,0);
				else if(deltaY>0)matrix.postTranslate(0,-deltaY/2);
			}
			bitmap.eraseColor(Color.WHITE);
			currentPage.renderTo(bitmap,null,matrix,1);
			if(size.maskWidth>0 && size.maskSide>0){
				// When the page is wider than the view, the strip's width is corrected by the
				// horizontal scroll offset. For a right strip, `deltaX` is also added. A strip
				// that ends up zero or negative is not drawn.
				float split=size.maskWidth*scaleX;
				if(deltaX<0){
					if(size.maskSide==2)split=split+deltaX-left;
					else split+=left;
				}
				int splitWidth=(int)split;
				if(splitWidth>0){
					canvas.setBitmap(bitmap);
					canvas.save();
					if(size.maskSide==2)canvas.drawRect(bitmap.getWidth()-splitWidth,0,bitmap.getWidth(),bitmap.getHeight(),ExifUtils.overlayPaint);
					else canvas.drawRect(0,0,splitWidth,bitmap.getHeight(),ExifUtils.overlayPaint);
					canvas.restore();
				}
			}
			BitmapTile frame=new BitmapTile(bitmap,left,top,drawWidth,drawHeight);
			if(deltaX>0)frame.col=deltaX/2;
			if(deltaY>0)frame.row=deltaY/2;
			return frame;
		} catch(OutOfMemoryError err){
			return null;
		} finally {
			currentPage.close();
		}
	}
}
