/*
 * Keeps images by key in an access-ordered LinkedHashMap alongside a running total of sizeOf over
 * its entries. put first adjusts the total for any value it replaces, then evicts from the least
 * recently used end until the total fits maxSize; remove only subtracts. All public methods lock
 * on the instance, so the map and the total change together.
 */
package net.calrora.client.utils.image;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.calrora.client.connector.utils.resources.ImageResource;

/**
 * Least-recently-used cache of images by key. The total of sizeOf over all entries stays within
 * maxSize; the eldest entries are dropped first.
 */
public class ImageCacheHashMap {
    /**
     * The third argument true orders entries by access: get and put move a key to the end,
     * containsKey does not, so iteration starts at the least recently used entry.
     */
    private final LinkedHashMap<String, ImageResource> map = new LinkedHashMap<>(16, 0.75f, true);
    private final int maxSize;
    private int size = 0;

    public ImageCacheHashMap(int maxSize) {
        this.maxSize = maxSize;
    }

    // the size of one entry in the units of maxSize; 1 by default, i.e. maxSize counts entries
    protected int sizeOf(String key, ImageResource image) {
        return 1;
    }

    public synchronized boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public synchronized ImageResource get(String key) {
        return map.get(key);
    }

    public synchronized void put(String key, ImageResource image) {
        if (key == null || image == null) return;
        ImageResource previous = map.put(key, image);
        if (previous != null) size -= sizeOf(key, previous);
        size += sizeOf(key, image);
        trimToSize();
    }

    public synchronized void remove(String key) {
        ImageResource previous = map.remove(key);
        if (previous != null) size -= sizeOf(key, previous);
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, ImageResource>> iterator = map.entrySet().iterator();
        // An entry whose own size exceeds maxSize is evicted as well, because the loop runs until
        // the total fits or the map is empty.
        while (size > maxSize && iterator.hasNext()) {
            Map.Entry<String, ImageResource> eldest = iterator.next();
            size -= sizeOf(eldest.getKey(), eldest.getValue());
            iterator.remove();
        }
    }
}
