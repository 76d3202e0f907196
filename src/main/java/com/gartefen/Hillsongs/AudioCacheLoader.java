/*
 * Runs on the IntentService worker thread. It opens the named private file, unmarshalls its bytes
 * into a Parcel and rebuilds an AudioCacheMap with AudioCacheMap.CREATOR. It then broadcasts
 * LOADED with the map, ERROR, or CANCELLED if the service was destroyed in the meantime. Every
 * reply echoes FILENAME so the receiver can tell which load finished.
 */
package com.gartefen.Hillsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME back into an AudioCacheMap through AudioCacheMap.CREATOR.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.gartefen.Hillsongs.extra.FILENAME");
        AudioCacheMap cacheMap = null;
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(fileName)) {
            byte[] data = in.readAllBytes();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so it must be rewound before
            // CREATOR reads from the start.
            parcel.setDataPosition(0);
            cacheMap = AudioCacheMap.CREATOR.createFromParcel(parcel);
        } catch (IOException | RuntimeException e) {
            // A missing or unreadable file leaves cacheMap null: ERROR below.
        } finally {
            // Recycled on every path, failures included.
            parcel.recycle();
        }
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.gartefen.Hillsongs.extra.FILENAME", fileName);
        // stopped is checked only after the read, so a destroyed load still reads the whole file
        // but reports CANCELLED and drops the map.
        if (stopped) {
            reply.setAction("com.gartefen.Hillsongs.AudioCacheLoader.broadcast.CANCELLED");
        } else if (null != cacheMap) {
            reply.setAction("com.gartefen.Hillsongs.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.gartefen.Hillsongs.extra.AUDIO_CACHE", cacheMap);
        } else {
            reply.setAction("com.gartefen.Hillsongs.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
