/*
 * Caches strings in a two-level map, first by uuid and then by key, and fills misses through a
 * loader the caller supplies.
 */
package my.onedrive;

import java.io.IOException;
import java.util.HashMap;

public abstract class ResultCache {
   private static HashMap cache = new HashMap();

   public static void clearCache() {
      cache.clear();
   }

   /**
    * On a miss, the loader receives the uuid's inner map and the key, and its result is returned
    * as is; storing it is up to the loader. A loader IOException gives null.
    */
   public static String getOrLoad(String uuid, String key, Loader loader) {
      HashMap m = (HashMap)cache.get(uuid);
      String ret = null;
      if(m == null) {
         m = new HashMap();
         cache.put(uuid, m);
      } else {
         ret = (String)m.get(key);
      }

      if(ret != null) {
         return ret;
      } else {
         try {
            // lets the compiler accept catching an IOException the loader does not declare
            if(false) {
               throw (IOException)null;
            }
            return loader.load(m, key);
         } catch (IOException e) {
            return null;
         }
      }
   }

   /**
    * Stores a value, creating the uuid's inner map on first use.
    */
   public static void putCached(String uuid, String key, String value) {
      HashMap m = (HashMap)cache.get(uuid);
      if(m == null) {
         m = new HashMap();
         cache.put(uuid, m);
      }

      m.put(key, value);
   }

   interface Loader {
      String load(HashMap map, String key) throws IOException;
   }
}
