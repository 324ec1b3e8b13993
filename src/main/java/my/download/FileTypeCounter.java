/*
 * Sorts each entry offered by a directory listing into one of eight tallies in a caller-owned int
 * array, and returns true only for image files. ThumbnailLoader passes it to listChildren and then
 * builds a per-type count label from the array.
 */
package my.download;

import app.storage.FileFilter2;

class FileTypeCounter implements FileFilter2 {
    final ThumbnailLoader loader;

    final int[] counts;

    /**
     * Slot 0 counts images, slots 1 to 6 the other recognised types in the order tested, and slot
     * 7 every non-file entry and anything unmatched, so counts needs at least eight elements.
     */
    @Override
    public boolean accept(String name, boolean isDir, boolean isFile) {
        String ext = AppUtils.getExtension(name);
        if (isFile) {
            if (AppUtils.isImageExtension(ext)) {
                counts[0]++;
                return true;
            }
            if (AppUtils.isPlainTextExtension(ext)) {
                counts[1]++;
            } else if (AppUtils.isDocumentOrArchive(ext)) {
                counts[2]++;
            } else if ("pdf".equals(ext)) {
                counts[3]++;
            } else if ("epub".equals(ext)) {
                counts[4]++;
            } else if (AppUtils.isOfficeExtension(ext)) {
                counts[5]++;
            } else if (AppUtils.isAudioExtension(ext)) {
                counts[6]++;
            } else {
                counts[7]++;
            }
        } else {
            counts[7]++;
        }

        return false;
    }

    FileTypeCounter(ThumbnailLoader thumbnailLoader, int[] counts) {
        this.loader = thumbnailLoader;
        this.counts = counts;
    }
}
