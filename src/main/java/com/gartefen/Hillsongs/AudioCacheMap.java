/*
 * Holds one CacheItem per URI in a HashMap, together with the folder that downloaded files go
 * into, and serves as the CacheStore that the rest of the cache works through. Setters create an
 * entry on first use, while getters never add one. setItemStatus tells the single listener only of
 * real changes. The map travels between services and to its file as a Parcel, so writeToParcel and
 * CREATOR must write and read the same fields in the same order.
 */
package com.gartefen.Hillsongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries keyed by URI, and the folder their files go to.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * An empty map with no cache folder.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap("");

    /**
     * Reads in exactly the order writeToParcel wrote: the cache folder, the entry count, then for
     * each entry the URI, path, status name, downloaded as 0 or 1, progress and index. For one
     * entry that is a string, the int 1, then six values. An unknown status name makes valueOf
     * throw IllegalArgumentException.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // The private constructor keeps the saved folder instead of asking the application
            // context for one.
            AudioCacheMap map = new AudioCacheMap(in.readString());
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.obtainItem(in.readString());
                item.path = in.readString();
                item.status = CacheItem.CacheItemStatus.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
                item.index = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private final String cacheDir;
    /**
     * Only one listener is kept: setting another replaces it, and null silences notifications. It
     * is never written to the Parcel.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        // Resolves to an "audio" folder inside the app's cache directory. This needs
        // AudioCacheApplication.onCreate to have run first.
        this(new File(AudioCacheApplication.getContext().getCacheDir(), "audio").getPath());
    }

    private AudioCacheMap(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    // Setters create the entry of a URI they don't know yet.
    private CacheItem obtainItem(String fileName) {
        CacheItem item = items.get(fileName);
        if (null == item) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        // An unknown URI gets a fresh CacheItem.empty() that is not stored. Writing to it changes
        // nothing in the map, and hasItem stays false.
        return null != item ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public boolean isCached(String fileName) {
        return getItem(fileName).downloaded;
    }

    @Override
    public CacheItem.CacheItemStatus getItemStatus(String fileName) {
        return getItem(fileName).status;
    }

    /**
     * The listener hears of the change only when the status differs from the old one.
     */
    @Override
    public void setItemStatus(String fileName, CacheItem.CacheItemStatus status) {
        CacheItem item = obtainItem(fileName);
        CacheItem.CacheItemStatus oldStatus = item.status;
        item.status = status;
        // Comparing by reference is enough for enum constants, so setting QUEUED twice notifies
        // the listener once.
        if (oldStatus != status && null != listener) {
            listener.onStatusChanged(fileName, status);
        }
    }

    @Override
    public String getItemPath(String fileName) {
        return getItem(fileName).path;
    }

    @Override
    public void setItemStatusAt(String fileName, int index, CacheItem.CacheItemStatus status) {
        // The index is stored before the status, so a listener that reads the item during
        // onStatusChanged already sees the new index.
        obtainItem(fileName).index = index;
        setItemStatus(fileName, status);
    }

    @Override
    public void setItemProgress(String fileName, int bytesRead) {
        obtainItem(fileName).progress = bytesRead;
    }

    @Override
    public void setItemPath(String fileName, String path) {
        obtainItem(fileName).path = path;
    }

    @Override
    public void setItemDownloaded(String fileName, boolean success) {
        obtainItem(fileName).downloaded = success;
    }

    /**
     * Where FileDownloader writes until the download is whole; "" for an item with no path.
     */
    @Override
    public String getItemTempPath(String fileName) {
        String path = getItemPath(fileName);
        // For example, path /c/audio/ab gives /c/audio/ab.tmp, the name FileDownloader writes to
        // when TO_PATH is the item path. An empty path stays empty rather than becoming ".tmp".
        return path.length() > 0 ? path + ".tmp" : "";
    }

    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }

    /**
     * A path under the cache folder named by the URI's SHA-256, so each URI has its own.
     */
    @Override
    public String createItemPath(String fileName) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(fileName.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 reads the 32 digest bytes as a positive number, and
            // toString(16) drops leading zeros. A digest that begins with a zero byte therefore
            // gives a name shorter than 64 hex digits. Different digests still give different
            // names, and the same URI always gives the same path.
            return new File(cacheDir, new BigInteger(1, digest).toString(16)).getPath();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the cache folder and every entry; the listener stays behind.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cacheDir);
        // The count comes before the entries so CREATOR knows how many to read. HashMap iteration
        // order is arbitrary, and CREATOR does not depend on it.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
            out.writeInt(item.index);
        }
    }
}
