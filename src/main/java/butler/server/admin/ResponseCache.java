package butler.server.admin;

import java.util.Hashtable;

/**
 * This class handles the caching of the server responses.
 */

public final class ResponseCache {
    /**
     * One table is shared by all callers, and Hashtable synchronizes each call. Keys are key + "."
     * + keyValue, so ("a.b","c") and ("a","b.c") map to the same entry. A null data value makes
     * put throw.
     */
    private static Hashtable entries = new Hashtable ();

    /**
     * This function returns the cache entry according to the specified key.
     * 
     * @param   key
     * @param   keyValue
     * @return  String[]  The respective cache entry.
     */
    public static String[] get(String key, String keyValue) {
        return (String[])entries.get(key+"."+keyValue);
    }

    /**
     * This function stores the information for a cache entry.
     * 
     * @param   key
     * @param   keyValue
     * @param   data
     * @return  void
     */
    public static void put(String key, String keyValue, String[] data) {
        entries.put(key + "." + keyValue, data);
    }

    /**
     * This function removes the respective cache entry.
     * 
     * @param   key
     * @param   keyValue
     * @return  void
     */
    public static void remove(String key, String keyValue) {
        entries.remove (key+"."+keyValue);
    }
}
