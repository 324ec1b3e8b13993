package my.download;

import java.io.File;

/**
 * Position records of the image viewers' reading history (MainActivity's history upgrade).
 */
abstract class PageCache {
    /**
     * The v3 position field for an image record whose v2 field is entry: the v2 page fields
     * followed by the three v3 view fields, left unset ("/0/0/-") until the viewer opens file and
     * writes its own record (ImageViewView).
     */
    static String computeEntryHash(File file, String entry) {
        return entry + "/0/0/-";
    }
}
