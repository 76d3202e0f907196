/*
 * Runs on the IntentService worker thread. It flattens the AUDIO_CACHE map into a Parcel with
 * writeToParcel and writes the marshalled bytes to the named private file. It then broadcasts
 * SAVED, ERROR, or CANCELLED when the service was destroyed in the meantime, always with FILENAME.
 * AudioCacheLoader reads this file back.
 */
package com.gartefen.Hillsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes AUDIO_CACHE to the app's private file FILENAME through the map's own writeToParcel.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Written in onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.gartefen.Hillsongs.extra.FILENAME");
        // A missing extra leaves this null; writeToParcel below then throws NullPointerException,
        // which is caught as ERROR.
        AudioCacheMap cacheMap = intent.getParcelableExtra("com.gartefen.Hillsongs.extra.AUDIO_CACHE");
        String action = "com.gartefen.Hillsongs.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        // MODE_PRIVATE replaces any existing file. A name containing a path separator makes
        // openFileOutput throw IllegalArgumentException, which also ends as ERROR.
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cacheMap.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            action = "com.gartefen.Hillsongs.AudioCacheSaver.broadcast.ERROR";
        } finally {
            parcel.recycle();
        }
        // Stopped before the work was done: CANCELLED instead of the result.
        if (stopped) action = "com.gartefen.Hillsongs.AudioCacheSaver.broadcast.CANCELLED";
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.gartefen.Hillsongs.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
