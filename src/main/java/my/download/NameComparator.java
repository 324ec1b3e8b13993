/*
 * Orders StorageFile items by AppUtils.compareNames on their names; ThumbnailLoader sorts children
 * with it and takes the first.
 */
package my.download;

import app.storage.StorageFile;

import java.util.Comparator;

class NameComparator implements Comparator<StorageFile> {
    final ThumbnailLoader loader;

    @Override
    public int compare(StorageFile sf1, StorageFile sf2) {
        return AppUtils.compareNames(sf1.name(), sf2.name());
    }

    NameComparator(ThumbnailLoader thumbnailLoader) {
        this.loader = thumbnailLoader;
    }
}
