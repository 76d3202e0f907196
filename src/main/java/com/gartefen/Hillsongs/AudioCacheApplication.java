/*
 * Stores the application context in a static field when the process starts, so helpers that are
 * handed no Context can still reach system services and the cache directory through getContext.
 */
package com.gartefen.Hillsongs;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application's context for the helpers that are given none (NetworkUtils,
 * AudioCacheMap).
 */
public class AudioCacheApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Returns null until onCreate has run, so callers such as the public AudioCacheMap constructor
     * need the application to be created first.
     */
    static Context getContext() {
        return context;
    }
}
