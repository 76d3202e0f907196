/*
 * Runs an Android service that keeps an in-memory registry of audio items keyed by their source
 * URI. It starts other services to download items, delete their files, and save or load the
 * registry to a named file. Clients reach it through the binder returned by onBind or through
 * action intents handled in onStartCommand, and both routes end in the same methods. Results come
 * back as broadcasts to three inner receivers, registered in onCreate, which update the registry
 * and re-broadcast AudioCache.broadcast.* actions. The save and load flags serialize file work: a
 * load requested while a save runs is parked and started once the saver replies saved, cancelled
 * or error.
 */
package com.gartefen.Hillsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheStore method is delegated to cacheMap. When cacheMap is null, as it is after
 * onDestroy, the method returns a neutral value instead: an empty item, false, NONE or "".
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Optional extra receiver of status changes, called after the STATUS_CHANGE broadcast is sent;
     * it may stay null.
     */
    private CacheStore.CacheListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * True from the start of a save until the saver replies for saveFileName. While it is true,
     * loadCache parks its request instead of starting a load.
     */
    private boolean isSaving;
    private boolean isLoading;
    /**
     * File name of the save in progress, or "" when idle. Saver replies are acted on only when
     * their FILENAME equals this value.
     */
    private String saveFileName;
    /**
     * File name of the load in progress, or "" when idle. Loader replies for any other name are
     * ignored.
     */
    private String loadFileName;

    /**
     * Name of the last file that loaded successfully. onDestroy saves the registry back to it;
     * while it is still "", that save is skipped because saveCache rejects empty names.
     */
    String loadedFileName = "";
    /**
     * Holds only one parked load request, so a later request made during the same save replaces an
     * earlier one.
     */
    String pendingLoadFileName = "";

    /**
     * The registry itself. A finished load replaces this object, and onDestroy sets it to null.
     */
    CacheStore cacheMap = new AudioCacheMap();
    private final Handler mainHandler = new Handler();

    @Override
    public final void setListener(
            CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the file is already on disk, after an ALREADY_IN_CACHE broadcast, or when
     * the download service has been started. It returns false for a null or empty URI, a null
     * registry, or no network. For example, with overwrite false and a cached entry whose file
     * still exists, no network is needed. With a cached entry whose file is missing, the code
     * falls through to a fresh download.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
        if (null != cacheMap) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    // We already have this item in cache. Let's check where it is on disk:
                    String existingItemPath = cacheMap.getItemPath(fromUri);
                    File existingFile = new File(existingItemPath);
                    if (existingFile.exists()) {
                        // The entry is marked READY whatever state it was in before, because the
                        // file was found on disk.
                        this.cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.gartefen.Hillsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.gartefen.Hillsongs.extra.FROM_URI", fromUri);
                        intent.putExtra("com.gartefen.Hillsongs.extra.TO_PATH", existingItemPath);
                        intent.putExtra("com.gartefen.Hillsongs.extra.AUTOPLAY", autoplay);
                        sendBroadcast(intent);
                        return true;
                    }
                }
                // Without a network, nothing is changed: no status, no path, no broadcast, and the
                // caller gets false.
                if (NetworkUtils.isNetworkAvailable()) {
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                    String cachePath = cacheMap.getCacheDirPath();
                    File cacheDirFile = new File(cachePath);
                    // The cache directory is created if it is absent; the result of mkdirs is not
                    // checked.
                    cacheDirFile.mkdirs();

                    // Get a full path for our file:
                    String cachedSong = cacheMap.createItemPath(fromUri);
                    cacheMap.setItemPath(fromUri, cachedSong);

                    // Initiate download of item
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.gartefen.Hillsongs.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.gartefen.Hillsongs.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                    downloadIntent.putExtra("com.gartefen.Hillsongs.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.gartefen.Hillsongs.extra.AUTOPLAY", autoplay);
                    downloadIntent.putExtra("com.gartefen.Hillsongs.extra.OVERWRITE", overwrite);
                    ArrayList<String> illegalMimeTypes = new ArrayList<String>();
                    illegalMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.gartefen.Hillsongs.extra.UNACCEPTABLE_MIME_TYPES", illegalMimeTypes);
                    this.startService(downloadIntent);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Ignores null or empty names and a name equal to the save already in progress, so repeated
     * requests for the same file start only one save. A different name starts a second save and
     * takes over saveFileName, so replies for the earlier name no longer match.
     */
    final void saveCache(final String fileName){
        if (null != fileName && fileName.length() > 0 && null != cacheMap){
            if (!fileName.equals(saveFileName)) {
                Intent saveCache = new Intent(this, AudioCacheSaver.class);
                // The registry travels as an intent extra, which needs cacheMap to be an
                // AudioCacheMap for this cast to succeed.
                saveCache.putExtra("com.gartefen.Hillsongs.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
                saveCache.putExtra("com.gartefen.Hillsongs.extra.FILENAME", fileName);
                isSaving = true;
                saveFileName = fileName;
                this.startService(saveCache);
            }
        }
    }

    /**
     * A name equal to the load in progress is dropped. Otherwise the load is started, or parked if
     * a save is running.
     */
    final void loadCache(final String fileName){
        if (null != fileName && fileName.length() > 0 && null != cacheMap){
            if (!fileName.equals(loadFileName)) {
                // A load asked for during a save waits for that save to end.
                if (isSaving) {
                    pendingLoadFileName = fileName;
                    return;
                }
                Intent loadCache = new Intent(this, AudioCacheLoader.class);
                loadCache.putExtra("com.gartefen.Hillsongs.extra.FILENAME", fileName);
                isLoading = true;
                loadFileName = fileName;
                this.startService(loadCache);
                // When this call comes from the saver receiver's pending-load path, the parked
                // request is cleared here because it has now started.
                if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
            }
        }
    }

    /**
     * Shared by the saver and loader receivers to report a cancelled file operation under the
     * service's own action.
     */
    final void sendCancelledBroadcast(String fileName){
        Intent intentCancelled = new Intent();
        intentCancelled.setAction("com.gartefen.Hillsongs.AudioCache.broadcast.CANCELLED");
        intentCancelled.addCategory(Intent.CATEGORY_DEFAULT);
        intentCancelled.putExtra("com.gartefen.Hillsongs.extra.FILENAME", fileName);
        sendBroadcast(intentCancelled);
    }


    /**
     * Generic error with an empty FILE extra and no message. It is used for save and load
     * failures, and for download errors that carry no message.
     */
    final void sendErrorBroadcast(){
        Intent intentError = new Intent();
        intentError.setAction("com.gartefen.Hillsongs.AudioCache.broadcast.ERROR");
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra("com.gartefen.Hillsongs.extra.FILE", "");
        sendBroadcast(intentError);
    }

    /**
     * The status is sent as its enum name, the same form the SET_ITEM action turns back into a
     * status with valueOf.
     */
    final void sendStatusChangeBroadcast(String fileName, CacheItem.CacheItemStatus status){
        Intent statusBroadcast = new Intent();
        statusBroadcast.setAction("com.gartefen.Hillsongs.AudioCache.broadcast.STATUS_CHANGE");
        statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        statusBroadcast.putExtra("com.gartefen.Hillsongs.extra.STATUS", status.name());
        statusBroadcast.putExtra("com.gartefen.Hillsongs.extra.FILE", fileName);
        sendBroadcast(statusBroadcast);
    }

    //--------------------------------------------------------------------------------
    // CacheStore Interface
    //--------------------------------------------------------------------------------

    @Override
    public final CacheItem getItem(String fileName) {
        return null != cacheMap ? cacheMap.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fileName) {
        return null != cacheMap ? cacheMap.hasItem(fileName) : false;
    }

    @Override
    public final boolean isCached(String fileName) {
        return null != cacheMap ? cacheMap.isCached(fileName) : false;
    }

    @Override
    public final CacheItem.CacheItemStatus getItemStatus(String fileName) {
        return (null != cacheMap ? cacheMap.getItemStatus(fileName) : CacheItem.CacheItemStatus.NONE);
    }

    @Override
    public final void setItemStatus(String fileName, CacheItem.CacheItemStatus status) {
        if (null != cacheMap) cacheMap.setItemStatus(fileName, status);
    }

    @Override
    public final String getItemPath(String fileName) {
        return null != cacheMap? cacheMap.getItemPath(fileName) : "";
    }

    @Override
    public final void setItemStatusAt(String fileName, int index, CacheItem.CacheItemStatus status){
        if (null != cacheMap) cacheMap.setItemStatusAt(fileName, index,  status);
    }

    @Override
    public final void setItemProgress(String fileName, int bytesRead){
        if (null != cacheMap) cacheMap.setItemProgress(fileName, bytesRead);
    }

    @Override
    public final void setItemPath(String fileName, String path){
        if (null != cacheMap) cacheMap.setItemPath(fileName, path);
    }

    @Override
    public final void setItemDownloaded(String fileName, boolean success) {
        if (null != cacheMap) cacheMap.setItemDownloaded(fileName, success);
    }

    @Override
    public final String getItemTempPath(String fileName) {
        return null != cacheMap ? cacheMap.getItemTempPath(fileName) : "";
    }

    @Override
    public final String getCacheDirPath() {
        return null != cacheMap ? cacheMap.getCacheDirPath() : "";
    }

    @Override
    public final String createItemPath(String fileName) {
        return null != cacheMap ? cacheMap.createItemPath(fileName) : "";
    }

    /**
     * Returns true whenever the URI is cached, even if its stored path is empty or the
     * asynchronous delete fails later; otherwise it returns false. The registry entry itself is
     * kept: it is only marked not downloaded and READY.
     */
    public final boolean deleteItem(final String fromUri) {
        if (null != cacheMap){
            if (fromUri != null && fromUri.length() > 0) {
                if (cacheMap.isCached(fromUri)) {
                    // Kept final so the delete callback can use it in its DELETED or ERROR
                    // broadcast.
                    final String toPath = cacheMap.getItemPath(fromUri);
                    if (toPath != null && toPath.length() > 0) {
                        File file = new File(toPath);
                        if (file.exists()) {
                            DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteListener() {
                                @Override
                                public final void onDeleteFinished(boolean success) {
                                    // On success, the entry is updated before DELETED is sent, so
                                    // receivers of the broadcast see the new state.
                                    if (success) {
                                        cacheMap.setItemDownloaded(fromUri, false);
                                        cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.READY);

                                        Intent deletedIntent = new Intent();
                                        deletedIntent.setAction("com.gartefen.Hillsongs.AudioCache.broadcast.DELETED");
                                        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        deletedIntent.putExtra("com.gartefen.Hillsongs.extra.FROM_URI", fromUri);
                                        deletedIntent.putExtra("com.gartefen.Hillsongs.extra.TO_PATH", toPath);
                                        sendBroadcast(deletedIntent);
                                    } else {
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction("com.gartefen.Hillsongs.AudioCache.broadcast.ERROR");
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The message is built from the localized string resource
                                        // with the file path filled in.
                                        String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                                        broadcastIntent.putExtra("com.gartefen.Hillsongs.extra.ERROR_MESSAGE", errorMessage);
                                        broadcastIntent.putExtra("com.gartefen.Hillsongs.extra.FILE", fromUri);
                                        sendBroadcast(broadcastIntent);
                                    }
                                }
                            });
                            // The delete runs asynchronously, so deleteItem returns before the
                            // file is gone and before any broadcast.
                            deleteTask.execute(toPath);
                        }
                        else {
                            // If somehow the downloaded file got deleted let's update our
                            // registry.
                            cacheMap.setItemDownloaded(fromUri, false);
                            cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this service instance through the binder and call its methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again after all clients
        // have unbound.
        return true;
    }

    @Override
    public void onCreate(){
        // The field initializer already creates a map. This check replaces a null map or the
        // EMPTY_CACHE sentinel with a fresh one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_CACHE){
            cacheMap = new AudioCacheMap();
        }
        // Bridges registry status changes to a STATUS_CHANGE broadcast and then to the optional
        // listener. The loader receiver installs the same bridge on each map it loads.
        cacheMap.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheItem.CacheItemStatus status) {
                sendStatusChangeBroadcast(fileName, status);
                if (null != listener) {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });


        // Each receiver is registered only if its field is still null. onDestroy unregisters it
        // and resets the field.
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.gartefen.Hillsongs.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.gartefen.Hillsongs.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.gartefen.Hillsongs.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.gartefen.Hillsongs.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver)
                registerAppReceiver(downloaderReceiver, downloadFilter);
        }
        if (saverReceiver == null){
            IntentFilter saverFilter = new IntentFilter("com.gartefen.Hillsongs.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.gartefen.Hillsongs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.gartefen.Hillsongs.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                registerAppReceiver(saverReceiver, saverFilter);
                // Save state starts idle together with the receiver that will clear it.
                isSaving = false;
                saveFileName = "";
            }
        }
        if (loaderReceiver == null){
            IntentFilter loaderFilter = new IntentFilter("com.gartefen.Hillsongs.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.gartefen.Hillsongs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.gartefen.Hillsongs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                // Load state starts idle together with the receiver that will clear it.
                isLoading = false;
                loadFileName = "";
            }
        }
    }

    /**
     * From API 33, receivers are registered with RECEIVER_NOT_EXPORTED so broadcasts from other
     * apps are not delivered. Earlier versions use the plain two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.gartefen.Hillsongs.AudioCache.action.START")){

        }
        else if (action.equals("com.gartefen.Hillsongs.AudioCache.action.SAVE_CACHE")){
            String filename = intent.getStringExtra("com.gartefen.Hillsongs.extra.FILENAME");
            if (null == filename || filename.length() == 0){
                // With no file name given, saves and loads use this fixed default file name.
                filename = "com.gartefen.Hillsongs_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.gartefen.Hillsongs.AudioCache.action.LOAD_CACHE")){
            String filename = intent.getStringExtra("com.gartefen.Hillsongs.extra.FILENAME");
            if (null == filename || filename.length() == 0){
                filename = "com.gartefen.Hillsongs_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals("com.gartefen.Hillsongs.AudioCache.action.SET_ITEM")){
            final String url = intent.getStringExtra("com.gartefen.Hillsongs.extra.FROM_URI");
            if (null != url && url.length() > 0) {
                final String path = intent.getStringExtra("com.gartefen.Hillsongs.extra.TO_PATH");
                // The path and status are each changed only when their extra is present. The
                // status string must exactly match an enum constant name, or valueOf throws
                // IllegalArgumentException.
                if (null != path) setItemPath(url, path);
                final String status = intent.getStringExtra("com.gartefen.Hillsongs.extra.STATUS");
                if (null != status) setItemStatus(url, CacheItem.CacheItemStatus.valueOf(status));
            }
        }
        else if (action.equals("com.gartefen.Hillsongs.AudioCache.action.DOWNLOAD")){
            final String url = intent.getStringExtra("com.gartefen.Hillsongs.extra.FROM_URI");

            final boolean overwrite = intent.getBooleanExtra("com.gartefen.Hillsongs.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.gartefen.Hillsongs.extra.AUTOPLAY", false);

            // The boolean result is dropped, so a download that cannot start is not reported to
            // the sender of the intent.
            startDownload(url, overwrite, autoplay);
        }
        else if (action.equals("com.gartefen.Hillsongs.AudioCache.action.DELETE")){
            final String url = intent.getStringExtra("com.gartefen.Hillsongs.extra.FROM_URI");
            deleteItem(url);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy(){
        if (null != downloaderReceiver){
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver){
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            saveFileName = "";
        }
        if (null != loaderReceiver){
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadFileName = "";
        }
        saveCache(loadedFileName);
        if (null != cacheMap){
            // The bridge listener is detached so the old map no longer calls into this destroyed
            // service.
            cacheMap.setListener(null);
        }
        cacheMap = null;
    }


    /**
     * Turns downloader broadcasts into registry updates and AudioCache broadcasts. Only URIs the
     * registry already holds are handled; others are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        // Handle actions from FileDownloader
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.gartefen.Hillsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.gartefen.Hillsongs.extra.FROM_URI");
                if (null != fileName && fileName.length() > 0) {
                    if (cacheMap.hasItem(fileName)) {
                        String savePath = intent.getStringExtra("com.gartefen.Hillsongs.extra.TO_PATH");
                        // The registry is set to DOWNLOADING before the AudioCache DOWNLOADING
                        // broadcast is sent, and the broadcast carries the target path from the
                        // downloader.
                        cacheMap.setItemStatus(fileName, CacheItem.CacheItemStatus.DOWNLOADING);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.gartefen.Hillsongs.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.gartefen.Hillsongs.extra.FROM_URI", fileName);
                        downloadingIntent.putExtra("com.gartefen.Hillsongs.extra.TO_PATH", savePath);
                        sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.gartefen.Hillsongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.gartefen.Hillsongs.extra.FROM_URI");
                if (null != fileName && fileName.length() > 0) {
                    if (cacheMap.hasItem(fileName)) {
                        String savePath = intent.getStringExtra("com.gartefen.Hillsongs.extra.TO_PATH");
                        // The downloaded flag is set first and then the status. The AUTOPLAY value
                        // sent with the download request is passed on, so a receiver can decide
                        // whether to play.
                        cacheMap.setItemDownloaded(fileName, true);
                        cacheMap.setItemStatus(fileName, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.gartefen.Hillsongs.extra.AUTOPLAY", false);
                        Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.gartefen.Hillsongs.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.gartefen.Hillsongs.extra.FROM_URI", fileName);
                        downloadedIntent.putExtra("com.gartefen.Hillsongs.extra.TO_PATH", savePath);
                        downloadedIntent.putExtra("com.gartefen.Hillsongs.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(downloadedIntent);
                    }
                }
            }
            else if ("com.gartefen.Hillsongs.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.gartefen.Hillsongs.extra.FROM_URI");
                if (null != fileName && fileName.length() > 0) {
                    if (cacheMap.hasItem(fileName)) {
                        // A cancel only changes the status; any notice goes out through the
                        // registry's status bridge.
                        cacheMap.setItemStatus(fileName, CacheItem.CacheItemStatus.CANCELLED);
                    }
                }
            }
            else if ("com.gartefen.Hillsongs.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.gartefen.Hillsongs.extra.FROM_URI");
                if (null != fileName && fileName.length() > 0) {
                    if (cacheMap.hasItem(fileName)) {
                        cacheMap.setItemStatus(fileName, CacheItem.CacheItemStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.gartefen.Hillsongs.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is forwarded together with the URI;
                        // otherwise the generic, message-less error is sent.
                        if (null != errorMessage && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.gartefen.Hillsongs.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.gartefen.Hillsongs.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.gartefen.Hillsongs.extra.FILE", fileName);
                            sendBroadcast(broadcastIntent);
                        } else {
                            sendErrorBroadcast();
                        }
                    }
                }
            }
        }
    }

    /**
     * All three saver outcomes end the same way: a reply is handled only when its FILENAME equals
     * saveFileName, the save state is cleared, and any parked load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        // Handle actions from AudioCacheSaver
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.gartefen.Hillsongs.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.gartefen.Hillsongs.extra.FILENAME");
                if (null != fileName && fileName.equals(saveFileName)) {
                    final Intent savedCache = new Intent();
                    savedCache.setAction("com.gartefen.Hillsongs.AudioCache.broadcast.SAVED");
                    savedCache.addCategory(Intent.CATEGORY_DEFAULT);
                    savedCache.putExtra("com.gartefen.Hillsongs.extra.FILENAME", fileName);
                    sendBroadcast(savedCache);
                    // isSaving must be false before the parked load below runs, or loadCache would
                    // park it again.
                    isSaving = false;
                    saveFileName = "";

                    // Check if there is a pending file load started:
                    if (null != pendingLoadFileName && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        // Clears the slot even when loadCache skipped the request because that
                        // file was already loading.
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.gartefen.Hillsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.gartefen.Hillsongs.extra.FILENAME");
                if (null != fileName && fileName.equals(saveFileName)) {
                    sendCancelledBroadcast(fileName);
                    isSaving = false;
                    saveFileName = "";

                    // Check if there is a pending file load started:
                    if (null != pendingLoadFileName && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.gartefen.Hillsongs.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.gartefen.Hillsongs.extra.FILENAME");
                if (null != fileName && fileName.equals(saveFileName)) {
                    sendErrorBroadcast();
                    isSaving = false;
                    saveFileName = "";

                    // Check if there is a pending file load started:
                    if (null != pendingLoadFileName && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * On LOADED, the registry is replaced by the map carried in the reply and the file name is
     * remembered for the save in onDestroy. Cancel and error only clear the load state and report.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        // Handle actions from AudioCacheLoader
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.gartefen.Hillsongs.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.gartefen.Hillsongs.extra.FILENAME");
                if (null != fileName && fileName.equals(loadFileName)){
                    loadedFileName = fileName;
                    // The whole registry is swapped for the loaded copy, so changes made to the
                    // old map while the load ran are not carried over.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.gartefen.Hillsongs.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingLoadFileName)){
                        pendingLoadFileName = "";
                    }
                    // The status bridge is attached to the new object so its changes still reach
                    // broadcasts and the listener.
                    cacheMap.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String fileName, CacheItem.CacheItemStatus status) {
                            sendStatusChangeBroadcast(fileName, status);
                            if (null != listener) {
                                listener.onStatusChanged(fileName, status);
                            }
                        }
                    });

                    final Intent loadedCache = new Intent();
                    loadedCache.setAction("com.gartefen.Hillsongs.AudioCache.broadcast.LOADED");
                    loadedCache.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedCache.putExtra("com.gartefen.Hillsongs.extra.FILENAME", fileName);
                    sendBroadcast(loadedCache);
                    isLoading = false;
                    loadFileName = "";
                }
            }
            else if ("com.gartefen.Hillsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.gartefen.Hillsongs.extra.FILENAME");
                if (null != fileName && fileName.equals(loadFileName)) {
                    sendCancelledBroadcast(fileName);
                    isLoading = false;
                    loadFileName = "";
                }
            }
            else if ("com.gartefen.Hillsongs.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.gartefen.Hillsongs.extra.FILENAME");
                if (null != fileName && fileName.equals(loadFileName)) {
                    sendErrorBroadcast();
                    isLoading = false;
                    loadFileName = "";
                }
            }
        }
    }
}
