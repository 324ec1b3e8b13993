/*
 * Presents another source's pages with every page taller than twice its width cut into parts no
 * higher than twice that width, each part counted as a page of its own. At construction,
 * splitPages walks the wrapped source's tile sizes and fills pageMap, mapping each split index to
 * its source page and part number. Split indexes are carried in PageLocation.major. loadTile keeps
 * the last decoded page in cachedTile, tied to lastPage, and crops the requested part from it.
 * getTileInfo reuses that cache when it matches. Most other queries pass straight through to the
 * wrapped source.
 */
package my.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.HashMap;
import my.dorvitra.ArchivePageSource;
import my.dorvitra.ExifUtils;

public class SplitPageSource implements PageSource {
    PageSource source;
    SplitPage lastPage;
    ImageItem cachedTile;
    HashMap pageMap = new HashMap();
    int pageCount;
    /**
     * -1 means the count has not yet been computed.
     */
    int cachedSplitCount = -1;
    ArchivePageSource loader;

    public SplitPageSource(BitmapUtils source) {
        this.source = source;
        // Called with store true, so pageMap is filled; the return value is the number of split
        // pages.
        pageCount = splitPages(source.size(), true);
    }

    public SplitPageSource(ArchivePageSource source) {
        loader = source;
        this.source = source;
        pageCount = splitPages(source.size(), true);
    }

    @Override
    public void close() {
        if (cachedTile != null && cachedTile.bitmap != null) {
            BitmapUtils.recycle(cachedTile.bitmap, cachedTile.rotation);
        }
        source.close();
    }

    @Override
    public int getBytesPerPixel() {
        return 2;
    }

    @Override
    public Context getContext() {
        return source.getContext();
    }

    @Override
    public long getDataSize() {
        return source.getDataSize();
    }

    @Override
    public int getWidth2() {
        return source.getWidth2();
    }

    @Override
    public int getHeight2() {
        return source.getHeight2();
    }

    @Override
    public String getSourcePath() {
        return source.getSourcePath();
    }

    @Override
    public String getName() {
        return source.getName();
    }

    @Override
    public int getOrientation() {
        return source.getOrientation();
    }

    @Override
    public int getPageIndex(PageLocation p) {
        // The split index is stored in major, so it is returned directly.
        return p.major;
    }

    @Override
    public PageLocation getPage(int pPageIndex) {
        PageLocation pp = new PageLocation();
        pp.major = pPageIndex;
        // index carries the total number of split pages rather than a position.
        pp.index = pageCount;
        return pp;
    }

    @Override
    public Uri getUri() {
        return source.getUri();
    }

    @Override
    public void preload(ImagePair sl, int width, int height, int orientation) {
    }

    @Override
    public void setRange(int topPage, int bottomPage) {
        source.setRange(topPage, bottomPage);
    }

    @Override
    public boolean isReady() {
        return source.isReady();
    }

    @Override
    public ImageItem loadPlaceholder(PageLocation p, int s) {
        return new ImageItem();
    }

    @Override
    public String getPageName(PageLocation p) {
        SplitPage sp = (SplitPage) pageMap.get(p.major);
        if (sp == null) {
            return null;
        }
        return source.getPageName(sp.page);
    }

    @Override
    public ImageItem loadTile(PageLocation loc, int reqWidth, int reqHeight, int splitRot) {
        // The cache is keyed by split index, so it is reused only when the same split page is
        // requested again.
        if (cachedTile == null || lastPage == null || lastPage.index != loc.major) {
            if (cachedTile != null) {
                BitmapUtils.recycle(cachedTile.bitmap, cachedTile.rotation);
                cachedTile = null;
            }
            SplitPage sp = (SplitPage) pageMap.get(loc.major);
            lastPage = sp;
            if (sp == null) {
                // For an unknown index, lastPage is left null and an empty item is returned.
                return new ImageItem();
            }
            cachedTile = (loader != null)
                    ? loader.loadRotatedPage(sp.page, reqWidth, reqHeight)
                    : ((BitmapUtils) source).loadTileBitmap(sp.page, reqWidth, reqHeight);
        }

        ImageItem tile = cachedTile;
        if (tile == null) {
            return new ImageItem();
        }
        // An item without a bitmap, such as an error result, is passed on uncropped.
        if (tile.bitmap == null) {
            return tile;
        }

        // Each part is at most twice as high as it is wide
        int cropWidth = tile.bitmap.getWidth();
        // Example: a page 800 wide and 3500 high gives part 2 topEdge = 2*800*2 = 3200 and
        // cropHeight = min(1600, 3500 - 3200) = 300.
        int topEdge = lastPage.part * cropWidth * 2;
        int cropHeight = Math.min(cropWidth * 2, tile.bitmap.getHeight() - topEdge);
        Bitmap output = null;
        Bitmap.Config format = cachedTile.bitmap.getConfig();
        // RGB_565 pages get a 2-byte output bitmap. Any other config is matched, and a null config
        // falls back to ARGB_8888.
        if (Bitmap.Config.RGB_565 == format) {
            output = BitmapUtils.obtainBitmap(cropWidth, cropHeight, 2);
        } else {
            if(format == null) {
                format = Bitmap.Config.ARGB_8888;
            }
            output = BitmapUtils.obtainBitmapWithConfig(cropWidth, cropHeight, format);
        }

        try {
            // When no output bitmap could be obtained, cropBitmap is left to produce the result
            // itself.
            if (output == null) {
                return new ImageItem(ExifUtils.cropBitmap(tile.bitmap, new TrimInfo(0, topEdge, cropWidth, cropHeight, cropWidth, cropHeight, 0, 0, 0, 0, 0)), tile.rotation, tile.name);
            } else {
                ExifUtils.cropInto(tile.bitmap, new TrimInfo(0, topEdge, cropWidth, cropHeight, cropWidth, cropHeight, 0, 0, 0, 0, 0), output);
                return new ImageItem(output, tile.rotation, tile.name);
            }
        } catch(Throwable e) {
            // cropping failed
        }
        // A failed crop yields an empty item, the same as a missing page.
        return new ImageItem();
    }

    @Override
    public PageSource unwrap() {
        return source;
    }

    @Override
    public HashMap getPageMap() {
        // Returns the wrapped source's map, not this class's split-index map.
        return source.getPageMap();
    }

    @Override
    public PageLocation getPageAt(int page) {
        if (lastPage != null && lastPage.index == page) {
            // Returns a copy of the underlying source page, so callers cannot alter the stored
            // location.
            return lastPage.page.clone();
        }
        SplitPage sp = (SplitPage) pageMap.get(page);
        if (sp == null) {
            return null;
        }
        return sp.page.clone();
    }

    @Override
    public ImageItem getTileInfo(PageLocation loc) {
        // If the cached bitmap belongs to this split page, its sizes are used without asking the
        // source.
        if (lastPage != null && lastPage.index == loc.major && cachedTile != null && cachedTile.bitmap != null) {
            int cropWidth = cachedTile.bitmap.getWidth();
            int topEdge = lastPage.part * cropWidth * 2;
            int cropHeight = Math.min(cropWidth * 2, cachedTile.bitmap.getHeight() - topEdge);
            return new ImageItem(cropWidth, cropHeight, cachedTile.name);
        }
        SplitPage sp = (SplitPage) pageMap.get(loc.major);
        if (sp == null) {
            return new ImageItem();
        }
        ImageItem tileI = source.getTileInfo(sp.page);
        // Here topEdge holds the part number, which the next line multiplies by the part height.
        // Example: width 800, height 3500, part 1 gives min(1600, 3500 - 1600) = 1600.
        int topEdge = sp.part;
        int cropHeight = Math.min(tileI.width * 2, tileI.height - topEdge * tileI.width * 2);
        ImageItem tile = new ImageItem(tileI.width, cropHeight, tileI.name);
        tile.errorCode = tileI.errorCode;
        return tile;
    }

    @Override
    public int getSplitCount() {
        if (cachedSplitCount >= 0) {
            return cachedSplitCount;
        }
        int baseCount = source.getSplitCount();
        // A zero base count is returned without caching, so a later call asks the source again.
        if (baseCount == 0) {
            return 0;
        }
        // Counts parts over the first baseCount source pages without changing pageMap.
        cachedSplitCount = splitPages(baseCount, false);
        return cachedSplitCount;
    }

    class SplitPage {
        PageLocation page;
        int part;
        int index;

        SplitPage(PageLocation pPage, int pPart, int pIndex) {
            page = pPage;
            part = pPart;
            index = pIndex;
        }

        @Override
        public String toString() {
            return page+","+part;
        }
    }

    @Override
    public int size() {
        return pageCount;
    }

    public Bitmap getCurrentBitmap() {
        if (cachedTile != null) {
            return cachedTile.bitmap;
        } else {
            return null;
        }
    }

    public int countSplits(PageLocation pp) {
        // Counts the parts of every page before pp, which equals the split index of pp's first
        // part.
        return splitPages(source.getPageIndex(pp), false);
    }

    public int splitPages(int pageCount, boolean store) {
        int splitI = 0;
        Context context = source.getContext();
        // Without an archive loader, the source must be a BitmapUtils, which is cast here to log
        // the analysis status.
        if (loader == null) {
            final BitmapUtils loader2 = (BitmapUtils) source;
            loader2.logStatus(context.getString(StringIds.first_level) + "(" + context.getString(StringIds.analyzing) + ")");
        }

        for (int i = 0; i < pageCount; i++) {
            PageLocation pp = source.getPage(i);
            ImageItem tile = source.getTileInfo(pp);
            if (tile.height > tile.width * 2) {
                // Rounds up: a height of 3500 with a width of 800 gives 3500 / 1600 = 2 plus a
                // remainder, so 3 parts. A height of exactly 1600 is not split, because the test
                // is strictly greater than.
                int partCount = tile.height / (tile.width * 2);
                if (tile.height % (tile.width * 2) > 0) {
                    partCount++;
                }
                for (int j = 0; j < partCount; j++) {
                    if (store) {
                        pageMap.put(splitI, new SplitPage(pp, j, splitI));
                    }
                    splitI++;
                }
            } else {
                if (store) {
                    pageMap.put(splitI, new SplitPage(pp, 0, splitI));
                }
                splitI++;
            }
        }
        return splitI;
    }
}
