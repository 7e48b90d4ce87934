/*
 * Runs a local HTTP server that hands a video player an HLS playlist and MPEG-TS segments for a
 * DVR-style live stream. serve answers the playlist path from PlaylistManager, which slides a
 * four-segment window along the stream by wall-clock time and refreshes stream limits from a JSON
 * endpoint. It answers .ts paths from DownloadManager, which fetches segments over HTTPS into an
 * in-memory cache, prefetches the next key and measures throughput. Failed or slow downloads post
 * a report to a server-change service whose reply can switch the streaming host. initServer must
 * run before serve can succeed, and reset and stop cancel downloads and the pause-time refresh
 * thread.
 */
package com.calritec.uyaniktvlib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The listener handed to the constructor must also be an Activity, because preferences, system
 * services and string resources are all reached by casting it.
 */
public class HLSProxyServer extends NanoHTTPD {

    private static final String TAG = "ProxyServer";
    private static final int PORT = 52891;
    private static final String VIDEO_CONTENT_TYPE = "video/mp2t";
    private static final String PLAYLIST_CONTENT_TYPE = "application/x-mpegURL";
    private static final String PLAYLIST_URI = "/playlist.m3u8";

    public static final String DEFAULT_PROXY_URL = "http://127.0.0.1:"+ Integer.toString(PORT) + PLAYLIST_URI;

    /**
     * Used for the blocking playlist refresh and server-change calls, not for segments; accepts
     * modern and compatible TLS as well as plain HTTP, and the call timeout covers the whole
     * exchange.
     */
    public final OkHttpClient mHttpClient = new OkHttpClient.Builder()
            .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS,
                                        ConnectionSpec.COMPATIBLE_TLS,
                                        ConnectionSpec.CLEARTEXT))
            .callTimeout(Constants.HTTPS_TIMEOUT, TimeUnit.SECONDS)
            .build();

    /**
     * Segment downloads get 30 s; getVideoFile waits up to 33 s for one.
     */
    public final OkHttpClient mHttpDownloadClient = new OkHttpClient.Builder()
            .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS,
                    ConnectionSpec.COMPATIBLE_TLS,
                    ConnectionSpec.CLEARTEXT))
            .callTimeout(Constants.HTTPS_DOWNLOAD_TIMEOUT, TimeUnit.SECONDS)
            .build();

    /**
     * Replaced with a fresh instance on every initServer and set to null by reset, so callers must
     * check for null between those calls.
     */
    DownloadManager mDownloadManager;
    /**
     * Appended as the sid query value to every segment URI and copied into the server-change
     * report.
     */
    public String mSID;

    /**
     * Set once a fifth consecutive playlist refresh fails; serve then answers 500 to everything
     * until initServer clears it.
     */
    public boolean mPlayerStopped = false;
    /**
     * Expected to carry a query string already, since the refresh appends "&liveoffset=" to it.
     */
    String mPlaylistURL = null;
    String mStreamingServer = null;
    /**
     * Written only when a server-change reply names a new index.
     */
    public int mPreferredServerIndex = -1;
    /**
     * While true, generatePlaylist keeps the window where it is, serve skips its own refresh, and
     * the background thread refreshes the playlist instead.
     */
    boolean mPaused = false;
    /**
     * The pause thread keeps looping only while this field is non-null, so clearing it together
     * with an interrupt ends the thread.
     */
    Thread mAutoUpdateThread = null;
    /**
     * Consecutive failed playlist refreshes seen by serve; any success sets it back to 0.
     */
    int mServeErrorCount = 0;

    PlaylistManager mPlaylistManager;

    public interface ProxyListener {
        public void onProxyError(int httpErrorCode);
    }

    ProxyListener mProxyListener;
    /**
     * Name of the SharedPreferences file read for the optimisation flag, report identity fields
     * and the "lsip" value.
     */
    String mSharedFile;

    /**
     * When true, seek starts downloading the first segment at once and playlist entries are
     * relative paths, so the player fetches segments through this proxy; when false, entries are
     * absolute https URLs and the player goes to the streaming host directly.
     */
    boolean mServerOptimisation;
    /**
     * Holds the identity fields, the history and the reportAfterTime gate that suppresses
     * server-change requests until it has passed.
     */
    RequestServerChangeReport mRSCReport;
    /*
        if download speed is slower than this value a server change is requested.
     */
    int mMinSpeedLimit;
    /**
     * Upper bound for the segment cache in MB; DownloadManager multiplies it by 1024.
     */
    int mMaxAppCache;

    /**
     * The listener and preference-file name are stored before RequestServerChangeReport is built,
     * because that constructor reads both; a listener that is not an Activity fails at the cast.
     */
    public HLSProxyServer(ProxyListener listener, int minSpeedLimit, int maxAppCache, String sharedFile) throws IOException {
        super(PORT, new File("."));

        mProxyListener = listener;
        mSharedFile = sharedFile;

        SharedPreferences sp = ((Activity) mProxyListener).getSharedPreferences(sharedFile, Context.MODE_PRIVATE);
        // Missing preference means the optimisation is on.
        mServerOptimisation = sp.getBoolean("serveroptimizationv2", true);
        mRSCReport = new RequestServerChangeReport();
        mMinSpeedLimit = minSpeedLimit;
        mMaxAppCache = maxAppCache;
    }

    /**
     * reset runs first so that any earlier session's downloads and pause thread are gone before
     * the new state is set.
     */
    public void initServer(String url, String streamingServerInfo, int SI, String SID, PlaylistResponse originalPlaylist, int playlistPos, int quality) {
        Log.d(TAG, "init");

        reset();
        mPlaylistURL = url;
        mStreamingServer = streamingServerInfo;
        // mSI and mQuality are set before the managers are built, because report items built later
        // copy them.
        mSI = SI;
        mQuality = quality;
        mSID = SID;
        mRSCReport.sid = SID;
        // DownloadManager must exist before PlaylistManager, because the PlaylistManager
        // constructor calls seek, which can start a download through mDownloadManager.
        mDownloadManager = new DownloadManager();
        mPlaylistManager = new PlaylistManager(originalPlaylist, playlistPos);
        mServeErrorCount = 0;
        mPlayerStopped = false;
    }

    /**
     * Tears down the session, empties the report history, then shuts the HTTP server down.
     */
    @Override
    public void stop() {
        Log.d(TAG, "stop");
        reset();
        mRSCReport.cleanup();
        super.stop();
    }

    /**
     * Cancels every download, drops the playlist so serve answers 500, and ends the pause thread;
     * mPaused keeps its value.
     */
    public void reset() {
        Log.d(TAG,"reset");
        if(mDownloadManager != null) {
            mDownloadManager.cleanup();
            mDownloadManager = null;
        }
        mPlaylistManager = null;
        if(mAutoUpdateThread != null) {
            mAutoUpdateThread.interrupt();
            mAutoUpdateThread = null;
        }
    }

    /**
     * Seconds relative to the live edge, negative when behind it; 0 when no session is loaded.
     */
    public int getCurrentPos() {

        if(mPlaylistManager != null && mPlaylistManager.mPlaylistResponse != null)
            return mPlaylistManager.currentPos();
        else
            return 0;
    }

    /**
     * Calling it with the current state does nothing. Pausing starts a thread that refreshes the
     * playlist every td seconds so the stream limits stay current; resuming restarts the window
     * clock so playback continues from the frozen index instead of jumping ahead by the paused
     * time.
     */
    public void setPause(boolean paused) {
        if (mPaused == paused)
            return;

        mPaused = paused;

        if (mPaused) {
            Runnable autoUpdateRunnable = new Runnable() {
                public void run() {
                    int errorCounter = 0;
                    // Ends when the pause is lifted, the thread reference is cleared, or the
                    // thread is interrupted outside a sleep.
                    while (mPaused && mAutoUpdateThread != null && !Thread.interrupted()) {
                        try {
                            // After five refreshes in a row without a 2xx or 3xx code, including
                            // -1 for an I/O failure, the thread exits and stops refreshing while
                            // still paused.
                            if(errorCounter < 5)
                                Thread.sleep(mPlaylistManager.mPlaylistResponse.td * 1000);
                            else
                                break;

                            Log.d(TAG, "Auto update playlist during pause state.");
                            int code = updatePlaylistInfoFromServer();
                            if (code >= 200 && code < 400)
                                errorCounter = 0;
                            else
                                errorCounter++;
                        } catch (Exception e) {
                            // An interrupt during sleep lands here and clears the thread's
                            // interrupt flag, so the loop then ends through mPaused or
                            // mAutoUpdateThread, which the interrupting paths also change.
                            Log.e(TAG, "autoUpdateThread exception occurred!", e);
                        }
                    }
                }
            };

            mAutoUpdateThread = new Thread(autoUpdateRunnable);
            mAutoUpdateThread.start();
        }
        else {

            // Example: frozen at index 100, so mStartIndex becomes 100 and the next
            // generatePlaylist computes 100 plus the whole td periods elapsed since this moment.
            mPlaylistManager.mStartTime = UtilsManager.currentTimeMillis();
            mPlaylistManager.mStartIndex = mPlaylistManager.mPlaylistIndex;

            if(mAutoUpdateThread != null) {
                mAutoUpdateThread.interrupt();
                mAutoUpdateThread = null;
            }

        }
    }

    /**
     * Total duration from the latest playlist response, or 0 when no session is loaded.
     */
    public int getDuration() {
        if(mPlaylistManager != null && mPlaylistManager.mPlaylistResponse != null)
            return mPlaylistManager.mPlaylistResponse.totalDuration;
        else
            return 0;
    }

    /**
     * Example: a position of -60 counts as live, while -90 or lower does not.
     */
    public boolean isPlayingLive() {
        int currentPos = getCurrentPos();
        Log.d(TAG, "isPlayingLive currentPos: " + currentPos);

        // if current position is -30 based on our definition of live is no delay
        // so if currentpos is -120 sec then delay is 90 sec, so playing live = false
        if(currentPos > -90)
            return true;
        else
            return false;
    }

    /**
     * Clearing mPaused lets a running pause thread leave its loop on its next check. The download
     * manager's reset cancels the in-flight download and forgets the last requested key, then seek
     * recomputes the window and may start the first download. initServer must have run first.
     */
    public void seekToPos(int pos) {
        mPaused = false;
        mDownloadManager.reset();
        mPlaylistManager.seek(pos);
    }

    /**
     * Answers the playlist from PlaylistManager after an optional refresh, answers .ts paths from
     * the segment cache, and turns every other path or exception into a 500.
     */
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        Log.i(TAG, "serve " + uri);
        Response response;
        try {
            if(!mPlayerStopped && mPlaylistManager != null) {
                if(uri.equals(PLAYLIST_URI)) {
                    // Refreshes at most once per quarter of the segment duration; with td = 6 a
                    // request arriving more than 1500 ms after the last update triggers a refresh,
                    // while one arriving sooner reuses the stored response.
                    if(!mPaused && UtilsManager.currentTimeMillis() - mPlaylistManager.mPlaylistUpdateTime > (mPlaylistManager.mPlaylistResponse.td * 1000/4)) {

                        int httpCode = updatePlaylistInfoFromServer();

                        if(httpCode >= 200 && httpCode < 400) {
                            mServeErrorCount = 0;
                        }
                        else {
                            Log.w(TAG, "Http error code received: " + httpCode + " Server error count: " + mServeErrorCount);
                            // The fifth consecutive failure stops the player; this request still
                            // gets its answer below.
                            if (++mServeErrorCount > 4) {
                                mPlayerStopped = true;
                            }

                            // -1 means no HTTP answer at all; then the player still receives the
                            // old playlist, and the listener is told only once failures have
                            // stopped the player. For a real HTTP error the listener hears from
                            // the second failure in a row onward and the player gets a matching
                            // status.
                            if(httpCode != -1) {
                                if(mServeErrorCount > 1)
                                    mProxyListener.onProxyError(httpCode);

                                // 400, 404 and 503 are passed through as is; every other failing
                                // code becomes 500.
                                if(httpCode == 400)
                                    response = new Response("400 Bad Request", "text/html", "");
                                else if(httpCode == 404)
                                    response = new Response("404 Not Found", "text/html", "");
                                else if(httpCode == 503)
                                    response = new Response("503 Service Unavailable", "text/html", "");
                                else
                                    response = new Response("500 Internal Server Error", "text/html", "");

                                return response;
                            }
                            else {
                                if(mPlayerStopped) {
                                    mProxyListener.onProxyError(-1);
                                }
                            }
                        }
                    }
                    String content = mPlaylistManager.generatePlaylist();
                    Log.i(TAG, content);
                    response = new Response("200 OK", PLAYLIST_CONTENT_TYPE, content);
                }
                else if(uri.endsWith(".ts")) {
                    // Rebuilds the query string from the parsed parameters, for example sid=abc
                    // turns "/dvr/x/105.ts" into "/dvr/x/105.ts?sid=abc"; the key parsing in
                    // getVideoFile reads only the file name, so parameter order does not matter
                    // there.
                    String params = "";
                    if(!parms.isEmpty()) {
                        Enumeration e = parms.propertyNames();

                        while (e.hasMoreElements()) {
                            String key = (String) e.nextElement();
                            params += params.length() == 0 ? "?" : "&";
                            params += key+"="+parms.getProperty(key);
                        }
                    }
                    // Blocks for up to 33 seconds while the segment downloads; null means it was
                    // out of the window, failed or was still downloading, and the player gets 404.
                    InputStream videoItemFile = mDownloadManager.getVideoFile(uri + params);
                    if(videoItemFile != null)
                        response = new Response("200 OK", VIDEO_CONTENT_TYPE, videoItemFile);
                    else
                        response = new Response("404 Not Found", "text/html", "");
                }
                else {
                    // Thrown only to reach the catch below, which answers 500.
                    throw new Exception("URI not found! " + uri);
                }
            }
            else {
                Log.e(TAG, "Player stopped or Playlist Manage is null. uri: " + uri);
                response = new Response("500 Internal Server Error", "text/html", "");
            }

        }
        catch (Exception ex) {
            Log.e(TAG, "Exception in serve. URI: " + uri, ex);
            response = new Response("500 Internal Server Error", "text/html", "");
        }

        return response;
    }

    /**
     * Returns the HTTP status, or -1 when the request threw an IOException. A successful non-empty
     * body replaces the stored playlist response; an empty one keeps the old response but still
     * returns the success code. liveoffset sends the current position in seconds behind live.
     */
    int updatePlaylistInfoFromServer() {

        String playlistURL = mPlaylistURL+"&liveoffset="+mPlaylistManager.currentPos();
        Log.i(TAG,"PlaylistURL: " + playlistURL);
        Request request = new Request.Builder().url(playlistURL).build();
        int httpCode = -1;
        try {
            okhttp3.Response httpResponse = mHttpClient.newCall(request).execute();
            httpCode = httpResponse.code();
            if(httpResponse.isSuccessful()) {
                String aJsonResponse = httpResponse.body().string();
                Log.i(TAG,"PlaylistResponse: " + aJsonResponse);
                if(aJsonResponse != null && aJsonResponse.length() > 0)
                {
                    Gson gson = new Gson();
                    PlaylistResponse response = gson.fromJson(aJsonResponse, PlaylistResponse.class);
                    // updatePlaylist also raises the window index if the new start has moved past
                    // it.
                    mPlaylistManager.updatePlaylist(response);
                }
                else {
                    Log.w(TAG, "Invalid http response. Unable to update playlist. Ignore it.");
                }
            }
            else {
                Log.w(TAG, "Http error code received: " + httpCode);
                // Closed here because the body is not read on this path; on success string()
                // consumes and closes it.
                httpResponse.close();
            }
        }
        catch (IOException ioe) {
            Log.d(TAG, "updatePlaylistInfoFromServer failed!", ioe);
        }

        return httpCode;
    }

    /**
     * Kilobits per second over the last minute of downloads, or 0 with no session.
     */
    public int getSpeed() {
        if(mDownloadManager != null)
            return mDownloadManager.calculateSpeed();

        return 0;
    }

    /**
     * Filled by Gson from the playlist JSON by field name. td is the segment duration in seconds,
     * used both as EXT-X-TARGETDURATION and, times 1000, as a millisecond period; start and end
     * are the lowest and highest segment keys, which bound prefetching and the window clamps;
     * stream is the path part used in segment URIs.
     */
    public class PlaylistResponse
    {
        String stream;
        int td;
        int time;
        int start;
        int end;
        int totalDuration;
    }

    /**
     * Gson-parsed reply to a server-change report: an si of 0 or more switches downloads to host
     * sip, and a positive sleeptime postpones further reports.
     */
    public class RequestServerChangeResponse {
        String sip = null;
        int si = -1;
        int sleeptime = 0;
    }

    /**
     * Keeps downloaded segments in memory keyed by segment number and allows one download at a
     * time: a new download cancels the running one, and each finished download starts the next
     * missing key. Total cache size in KB is held under mMaxCacheSizeInKB by evicting the end of
     * the key range farthest from playback.
     */
    public class DownloadManager {
        static private final String TAG = "DownloadManager";

        /**
         * One finished or timed-out transfer: end time in ms, size in KB and duration in ms from
         * start to end.
         */
        class SpeedSample {
            long mTime;
            int mSizeInKB;
            int mDuration;

            public SpeedSample(long time, int size, int duration) {
                mTime = time;
                mSizeInKB = size;
                mDuration = duration;
            }
        }

        /**
         * An item enters the cache as DOWNLOADING when download creates it and becomes DOWNLOADED
         * once its bytes are stored; failed or cancelled items are removed rather than given
         * another state. httpCall stays set while the transfer runs and is cleared on success, and
         * removeDownloadItemFromCache uses it to tell which transfer owns the entry.
         */
        class DownloadItem {
            public static final int UNKNOWN = 0;
            public static final int DOWNLOADING = 1;
            public static final int DOWNLOADED = 2;

            public DownloadItem(String uri, int key) {
                this.uri = uri;
                this.state = UNKNOWN;
                this.data = null;
                this.key = key;
                this.sizeInKB = 0;
                this.startTime = 0;
                this.httpCall = null;
            }

            String uri;
            int state;
            byte[] data;
            int key;
            int sizeInKB;
            long startTime;
            Call httpCall;
        }

        /**
         * Samples older than 60,000 ms are dropped before each speed calculation.
         */
        final long SPEED_SAMPLE_TIME_WINDOW = 60*1000;

        /**
         * SparseArray keeps keys sorted, so keyAt(0) is the lowest cached key and keyAt(size - 1)
         * the highest, which both eviction routines rely on.
         */
        SparseArray<DownloadItem> mCache = new SparseArray<>();
        List<SpeedSample> mSpeedSampleList = new ArrayList<>();
        /**
         * The manager itself: its synchronized methods and the blocks on this lock guard the cache,
         * the speed samples and the cache size, which download callbacks, player requests and
         * speed queries use from different threads. getVideoFile waits on it.
         */
        final Object mSyncLock = this;
        /**
         * Set by seek for its first download and cleared by the next getVideoFile; it only decides
         * what that call logs.
         */
        boolean mFirstDownload = false;
        int mFirstDownloadKey;
        /**
         * Sum of sizeInKB over stored segments, increased when a body is saved and decreased when
         * a stored item is evicted.
         */
        int mCacheSizeInKB = 0;
        int mMaxCacheSizeInKB;
        /**
         * Key the player asked for most recently, or -1 after reset; notifyWaiters wakes
         * getVideoFile only for this key or when it is -1.
         */
        int mLastRequestedVideoKey = -1;
        /**
         * Set by cleanup and never cleared, which stops the prefetch chain for this instance;
         * initServer builds a new instance.
         */
        boolean mShuttingDown = false;
        /**
         * Returned by calculateSpeed when no samples remain in the window; reset sets it to 0.
         */
        int mLastCalculatedSpeed = 0;

        /**
         * Sizes the cache from the app's memory class minus the app's own usage, clamped between
         * the minimum and mMaxAppCache. Example: 100 MB available with mMaxAppCache = 64 gives 64
         * × 1024 = 65536 KB; available memory between the two bounds is used as is.
         */
        public DownloadManager() {
            ActivityManager activityManager = (ActivityManager)((Activity)mProxyListener).getSystemService(Context.ACTIVITY_SERVICE);
            int memoryClass = activityManager.getMemoryClass();
            int memoryAvailable = memoryClass - Constants.APP_RAM_USAGE_MB;
            // cache size is capped by the app limit, with a 20 MB minimum
            if(memoryAvailable > mMaxAppCache) {
                mMaxCacheSizeInKB = mMaxAppCache * 1024;
            }
            else if(memoryAvailable < Constants.APP_CACHE_MIN_MB) {
                mMaxCacheSizeInKB = Constants.APP_CACHE_MIN_MB * 1024;
            }
            else {
                mMaxCacheSizeInKB = memoryAvailable * 1024;
            }

            Log.d(TAG, "Memory Class: " + memoryClass + "MB Memory Available: " + memoryAvailable + "MB MaxCacheSize: " + mMaxCacheSizeInKB + "KB");
        }

        /**
         * Serves only keys inside the window the last playlist listed; a stored segment is
         * returned at once, otherwise a download is started or joined and the thread waits for it.
         * A file name that is not a number throws NumberFormatException, which serve turns into
         * 500.
         */
        public synchronized InputStream getVideoFile(String uri) {
            DownloadItem item = null;
            // The key is the text between the last '/' and the last ".ts", so
            // "/dvr/abc/105.ts?sid=x" yields 105.
            String keyStr = uri.substring(uri.lastIndexOf('/') + 1, uri.lastIndexOf(".ts"));
            int videoKey = Integer.parseInt(keyStr);

            Log.d(TAG,"getVideoFile uri: " + uri);
            // With mPlaylistIndex = 100 and PLAYLIST_SIZE = 4, keys 100 to 103 are accepted and
            // anything else returns null.
            if (videoKey >= mPlaylistManager.mPlaylistIndex && videoKey < mPlaylistManager.mPlaylistIndex + PlaylistManager.PLAYLIST_SIZE) {
                mLastRequestedVideoKey = videoKey;
                if (mFirstDownload) {
                    Log.d(TAG, "This is an initial download. key: " + videoKey);
                    if (videoKey == mFirstDownloadKey)
                        Log.d(TAG, "Congrats! we started downloading from the right index. key:" + videoKey);
                    else
                        Log.w(TAG, "Opps! We missed the first item. First download key: " + mFirstDownloadKey + " First request key: " + videoKey);

                    mFirstDownload = false;
                }

                item = mCache.get(videoKey);
                if (item != null) {
                    if (item.state == DownloadItem.DOWNLOADED) {
                        Log.d(TAG, "getVideoFile Item is in cache and already downloaded. Return item: " + videoKey + " length: " + item.data.length);
                        // A cache hit also keeps prefetching going from the following key.
                        downloadNextItemIfYouCan(videoKey + 1);
                        return new ByteArrayInputStream(item.data);
                    } else if (item.state == DownloadItem.DOWNLOADING) {
                        // wait below for the running download to finish
                    } else {
                        Log.e(TAG, "getVideoFile Item is in unknown state. Don't know what to do: " + videoKey);
                        return null;
                    }
                } else {
                    Log.d(TAG, "getVideoFile Item is not in cache. Start a new download: " + videoKey);
                    // The player's own path and query are passed on, and download prefixes them
                    // with https and the current streaming host.
                    download(uri, videoKey);
                }

                // The lock is held from the lookup above until the wait starts, so a download that
                // ends meanwhile notifies only once this thread waits. The 33 s wait can end early
                // on any notifyAll from notifyWaiters, so the item's state is checked once
                // afterwards. If it is still downloading, null is returned and the player gets a
                // 404.
                synchronized (mSyncLock) {
                    try {
                        // all down load timeouts are 30 sec, give a bit extra time for dispatcher.
                        mSyncLock.wait(33 * 1000);
                    } catch (InterruptedException ie) {
                        Log.e(TAG, "getVideoFile mSyncLock.wait Exception occured!", ie);
                    }
                }
                Log.d(TAG,"getVideoFile mSyncLock.wait finished. Let's check the item's state: " + videoKey);

                // After the wait the item may be stored, still downloading, or removed by a
                // failure path, which also leads to null.
                item = mCache.get(videoKey);
                if(item != null) {
                    if(item.state == DownloadItem.DOWNLOADED) {
                        Log.d(TAG,"getVideoFile Item has finished downloading, return it: " + videoKey);
                        return new ByteArrayInputStream(item.data);
                    } else {
                        Log.w(TAG,"getVideoFile Item is still being downloaded. Don't know what to do: " + videoKey);
                        return null;
                    }
                }
                else {
                    Log.e(TAG, "getVideoFile was wating for " + videoKey + " however item not found in mCache");
                    return null;
                }
            }
            else {
                Log.w(TAG, "getVideoFile key is out of range. Ignoring the request. key: " + videoKey);
            }

            return null;
        }

        /**
         * Runs under the manager's lock. A stored segment only triggers prefetching of the next
         * key; in every other case any running transfer is cancelled, even one for this same key,
         * and a new DOWNLOADING entry replaces whatever was cached for the key. The transfer runs
         * asynchronously and its callbacks run on OkHttp's threads.
         */
        public synchronized void download(String uri, int key) {
            DownloadItem item = null;
            Log.d(TAG,"download uri:" + uri + " key: " + key);
            item = mCache.get(key);

            if (item != null) {
                if (item.state == DownloadItem.DOWNLOADED) {
                    Log.d(TAG, "download video already in cache: " + key);
                    downloadNextItemIfYouCan(key + 1);
                    return;
                }
            }

            // before starting a new download, make sure there's only one download active.
            DownloadItem activeDownloadItem = getActiveDownloadItem();
            if (activeDownloadItem != null && activeDownloadItem.httpCall != null) {
                Log.d(TAG, "download Ops we got an active download. Cancel it first before starting a new one: " + activeDownloadItem.key);
                activeDownloadItem.httpCall.cancel();
                // Passing the old call removes the entry only while that call still owns it.
                removeDownloadItemFromCache(activeDownloadItem.key, activeDownloadItem.httpCall);
                activeDownloadItem.httpCall = null;
            }

            item = new DownloadItem(uri, key);
            item.state = DownloadItem.DOWNLOADING;
            item.startTime = UtilsManager.currentTimeMillis();
            mCache.put(key, item);

            // The uri must be a path starting with '/', because it is appended directly after the
            // host.
            String videoURL = "https://" + mStreamingServer + uri;

            Log.d(TAG,"download New download starting: "+ key + " url: " + videoURL);
            // Build request without the Range Header
            Request request = new Request.Builder().url(videoURL).build();

            item.httpCall = mHttpDownloadClient.newCall(request);

            item.httpCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // The key is parsed back from the request URL with the same rule as
                    // getVideoFile, since the callback carries no other reference to its item.
                    String url = call.request().url().toString();
                    String keyStr = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf(".ts"));
                    int itemKey = Integer.parseInt(keyStr);

                    Log.e(TAG,"download onFailure item: " + itemKey + " URL: " + url + " Exception: " + e);
                    // Removing before notifying makes a waiting getVideoFile find no item and
                    // return null at once. A cancelled call was replaced on purpose, so only real
                    // failures report speed 0 to the server-change service.
                    removeDownloadItemFromCache(itemKey, call);
                    notifyWaiters(itemKey);
                    if(!call.isCanceled()) {
                        Log.w(TAG,"download onFailure Request is not cancelled. Calling requestServerChange() for key  " + itemKey);
                        try {
                            requestServerChange(0);
                        }
                        catch (Exception ex) {
                            Log.e(TAG, "download onFailure exception for requestServerChange", ex);
                        }
                    }
                }

                @Override
                public void onResponse(Call call, okhttp3.Response aResponse) throws IOException {
                    String url = call.request().url().toString();
                    String keyStr = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf(".ts"));
                    int itemKey = Integer.parseInt(keyStr);
                    Log.d(TAG, "download Got response for item: "+ itemKey + " URL: " + url);

                    // A transfer cancelled before this callback has its response closed and its
                    // entry removed, and wakes no one; the download that replaced it will notify.
                    if (call.isCanceled()) {
                        Log.d(TAG, "onResponse Request is cancelled. Key:  " + itemKey);
                        aResponse.close();
                        removeDownloadItemFromCache(itemKey, call);
                        return;
                    }

                    if(aResponse.isSuccessful()) {
                        byte[] buff = null;
                        int chunkSize = 128*1024;
                        // The read buffer is at most 128 KB and shrinks to the advertised length
                        // for smaller segments. An unknown length (-1, a chunked answer) or an
                        // empty body keeps 128 KB.
                        int contentLength = (int) aResponse.body().contentLength();
                        if(contentLength > 0 && chunkSize > contentLength)
                            chunkSize = contentLength;

                        ByteArrayOutputStream bos = null;
                        DownloadItem itemToSave;
                        try {
                            buff = new byte[chunkSize];
                            bos = new ByteArrayOutputStream();
                            Log.d(TAG, "download onResponse key: " + itemKey + " contentLength: " + contentLength);
                            InputStream is = aResponse.body().byteStream();
                            int readLength = 0;
                            while ((readLength = is.read(buff)) > -1)
                                bos.write(buff, 0, readLength);

                            is.close();
                            // Also logged for every answer of unknown length, because
                            // contentLength is -1 then; the received bytes are kept either way.
                            if (bos.size() != contentLength) {
                                Log.w(TAG, "onResponse unable to get all the data. contentLength: " + contentLength + " received length: " + bos.size());
                            }

                            // A cancel that arrives during the read discards the bytes; the
                            // finally block below still closes the response.
                            if (call.isCanceled()) {
                                Log.w(TAG, "onResponse Request is cancelled. URL:  " + call.request().url());
                                removeDownloadItemFromCache(itemKey, call);
                                return;
                            }

                            // The entry is looked up again under the lock because cleanup or a
                            // later download may have removed it while the body was read.
                            synchronized (mSyncLock) {
                                itemToSave = mCache.get(itemKey);
                                if (itemToSave == null) {
                                    Log.e(TAG, "onResponse unable to find key in cache: " + itemKey);
                                    return;
                                }

                                itemToSave.data = bos.toByteArray();
                                // The size is recorded as whole KB by integer division of the
                                // advertised length, not of the bytes received; without an
                                // advertised length, of the bytes received. For example, 1,500,000
                                // bytes counts as 1464 KB toward mCacheSizeInKB and toward the
                                // speed sample.
                                itemToSave.sizeInKB = (contentLength < 0 ? itemToSave.data.length : contentLength)/1024;
                                mCacheSizeInKB += itemToSave.sizeInKB;
                            }
                        }
                        catch (InterruptedIOException timeout) {
                            Log.e(TAG, "download onResponse timeout exception for key: " + itemKey, timeout);
                            synchronized (mSyncLock) {
                                DownloadItem item = mCache.get(itemKey);
                                if(item == null){
                                    Log.e(TAG, "download onResponse timeout exception unable to find key in cache: " + itemKey);
                                    return;
                                }

                                long endTime = UtilsManager.currentTimeMillis();
                                int duration = (int) (endTime - item.startTime);
                                int size = 0;
                                if (bos != null) {
                                    size = bos.size() / 1024;
                                }

                                SpeedSample sample = new SpeedSample(endTime, size, duration);
                                mSpeedSampleList.add(sample);
                            }
                            requestServerChange(0);

                            removeDownloadItemFromCache(itemKey, call);
                            notifyWaiters(itemKey);
                            return;
                        }
                        catch (OutOfMemoryError ofme) {
                            Log.e(TAG, "download onResponse OutOfMemoryError exception key: " + itemKey, ofme);
                            mMaxCacheSizeInKB = mCacheSizeInKB - 4*1024; // take 4 MB away from allowed cache size
                            if(mMaxCacheSizeInKB < Constants.APP_CACHE_MIN_MB*1024)
                                mMaxCacheSizeInKB = Constants.APP_CACHE_MIN_MB*1024;
                            Log.d(TAG,"New mMaxCacheSizeInKB: " + mMaxCacheSizeInKB);
                            removeDownloadItemFromCache(itemKey, call);
                            cleanupCache(itemKey);
                            notifyWaiters(itemKey);
                            return;
                        } catch (Exception e)
                        {
                            Log.e(TAG, "download onResponse exception for URL: " + call.request().url(), e);
                            Log.d(TAG, "Call isCancelled: " + call.isCanceled());
                            removeDownloadItemFromCache(itemKey, call);
                            notifyWaiters(itemKey);
                            return;
                        }
                        finally {
                            aResponse.close();
                        }

                        // Duration is measured from when download created the item, so time spent
                        // queued in the dispatcher counts against the speed.
                        long endTime = UtilsManager.currentTimeMillis();
                        int duration = (int) (endTime - itemToSave.startTime);
                        SpeedSample sample = new SpeedSample(endTime, itemToSave.sizeInKB, duration);
                        synchronized (mSyncLock) {
                            mSpeedSampleList.add(sample);
                        }
                        Log.d(TAG,"downoad time for key " + itemKey + " duration " + duration + " size " + contentLength);
                        Log.d(TAG, "download onResponse download finished key: " + itemKey + " contentLength: " + contentLength);
                        // The server-change call runs on this thread before the item is marked
                        // downloaded, so a waiting player request stays blocked until that call
                        // returns.
                        try {
                            int calculatedSpeed_kbps = calculateSpeed();
                            if( calculatedSpeed_kbps < mMinSpeedLimit)
                                requestServerChange(calculatedSpeed_kbps);
                        }
                        catch (Exception ex) {
                            Log.e(TAG, "download onResponse exception for requestServerChange", ex);
                        }

                        // Clearing httpCall means later removeDownloadItemFromCache calls carrying
                        // this call no longer match, so the stored segment stays until evicted.
                        synchronized (mSyncLock) {
                            itemToSave.state = DownloadItem.DOWNLOADED;
                            itemToSave.httpCall = null;
                        }
                        notifyWaiters(itemKey);
                        try {
                            downloadNextItemIfYouCan(itemKey + 1);
                        }
                        catch (Exception ex) {
                            Log.e(TAG, "download onResponse exception for downloadNextItemIfYouCan", ex);
                        }
                    }
                    else {
                        Log.e(TAG, "download onResponse: aResponse.isSuccessful failed! httpCode: " + aResponse.code());
                        aResponse.close();
                        removeDownloadItemFromCache(itemKey, call);
                        notifyWaiters(itemKey);
                        requestServerChange(0);
                    }
                }
            });

        }

        /**
         * Completions of prefetched keys are skipped, so the waiting player thread is woken only
         * by the key it asked for, or by any completion before its first request since reset;
         * notifyAll wakes every thread waiting on this manager.
         */
        void notifyWaiters(int key) {
            if(mLastRequestedVideoKey == key || mLastRequestedVideoKey == -1) {
                Log.d(TAG,"download onResponse notify waiter for key: " + key);
                synchronized (mSyncLock) {
                    mSyncLock.notifyAll();
                }
            }
            else {
                Log.d(TAG,"download onResponse no need to notify. key: " + key + " lastRequestedKey: " + mLastRequestedVideoKey);
            }
        }

        /**
         * Evicts from whichever end of the key range lies farther from nextKey until usage is
         * under the limit or one item remains. Example: keys 90 to 110 and nextKey 105 compare
         * |110 - 105| = 5 with |90 - 105| = 15, so key 90 goes; on a tie the lowest key goes.
         */
        synchronized void cleanupCache(int nextKey) {
            while(mCacheSizeInKB >= mMaxCacheSizeInKB && mCache.size() > 1) {
                int firstKey = mCache.keyAt(0);
                int lastKey = mCache.keyAt(mCache.size()-1);
                int itemIndexToDelete = 0;
                if(Math.abs(lastKey - nextKey) > Math.abs(firstKey - nextKey))
                    itemIndexToDelete = mCache.size() - 1;

                DownloadItem item = mCache.valueAt(itemIndexToDelete);
                if(item != null) {
                    Log.d(TAG, "cleanupCache Item index to delete: " + itemIndexToDelete + " key: " + item.key);
                    item.data = null;
                    mCacheSizeInKB -= item.sizeInKB;
                    if(mCacheSizeInKB < 0) {
                        Log.w(TAG, "cleanupCache cache size is negative: " + mCacheSizeInKB);
                    }
                }
                else{
                    Log.w(TAG,"cleanupCache Item is already null. No need to delete. itemIndexToDelete: " +  itemIndexToDelete);
                }

                mCache.removeAt(itemIndexToDelete);
            }
        }

        /**
         * Scans from the highest key down and returns the first DOWNLOADING item; download keeps
         * at most one such item.
         */
        synchronized DownloadItem getActiveDownloadItem() {
            int i = mCache.size();
            while(--i >= 0) {
                DownloadItem item = mCache.valueAt(i);
                if(item != null && item.state == DownloadItem.DOWNLOADING)
                    return item;
            }

            return null;
        }

        /**
         * Removes the entry only when its httpCall is the given call, so a late callback from a
         * cancelled transfer cannot remove a newer transfer's entry for the same key.
         * mCacheSizeInKB is left unchanged here.
         */
        synchronized void removeDownloadItemFromCache(int key, Call call) {

            DownloadItem item = mCache.get(key);
            if(item != null) {
                Log.d(TAG,"removeDownloadItemFromCache removing key: " + key);
                if(item.httpCall == call) {
                    item.data = null;
                    mCache.remove(key);
                }
                else {
                    Log.d(TAG,"removeDownloadItemFromCache Ignored key: " + key);
                }
            }
            else{
                Log.d(TAG,"removeDownloadItemFromCache key is not found in cache: " + key);
            }
        }

        /**
         * Finds the first key from nextKey on that is not cached and downloads it, unless a
         * transfer is already running, the key is outside start to end, or the cache is full and
         * no cached item is farther from playback than the new key.
         */
        private synchronized void downloadNextItemIfYouCan(int nextKey) {

            int i = nextKey;
            int itemIndexToDelete;
            DownloadItem item;

            Log.d(TAG,"downloadNextItemIfYouCan cacheSize: " + mCacheSizeInKB + "KB  #items in Cache: " + mCache.size() + " nextKey: " + nextKey);

            if(mShuttingDown)
                return;

            // skip the keys already in cache and return if one of them is being downloaded.
            // there should be only one item being downloaded at a time
            while((item = mCache.get(i)) != null) {
                if(item.state == DownloadItem.DOWNLOADING) {
                    Log.d(TAG, "downloadNextItemIfYouCan item is being downloaded key: " + i + ". No need to download another item.");
                    return;
                }
                i++;
            }

            if(i > mPlaylistManager.mPlaylistResponse.end || i < mPlaylistManager.mPlaylistResponse.start) {
                Log.i(TAG,"downloadNextItemIfYouCan Key is not in range: " + i);
                return;
            }

            if(mCacheSizeInKB < mMaxCacheSizeInKB) {
                Log.i(TAG,"downloadNextItemIfYouCan We have free space for: " + i);
            }
            else {
                // Playback position is the last key the player requested, or the seek's first key
                // before any request.
                int currentKey = mLastRequestedVideoKey;
                if(currentKey == -1) {
                    currentKey = mFirstDownloadKey;
                }
                // Check whether it's a good idea to replace one of the item in the cache.
                int firstKey = mCache.keyAt(0);
                int lastKey = mCache.keyAt(mCache.size()-1);

                // do we have something in cache which is far away from current key
                int differenceFromHead = i - currentKey;
                int differenceFromTailKey = Math.abs(lastKey - currentKey);
                int differenceFromFirstKey = Math.abs(firstKey - currentKey);

                itemIndexToDelete = 0;

                // Example: position 100, next key 104, cached keys 95 to 103. The head distance is
                // 4, the tail distance |103 - 100| = 3 and the first-key distance |95 - 100| = 5;
                // since 5 exceeds 4 an eviction happens, and because 3 is not above 5 the item at
                // index 0, key 95, is dropped before key 104 is fetched.
                if(differenceFromTailKey > differenceFromHead || differenceFromFirstKey > differenceFromHead) {
                    if(differenceFromTailKey > differenceFromFirstKey)
                        itemIndexToDelete = mCache.size() - 1;
                }
                else {
                    Log.d(TAG,"downloadNextItemIfYouCan No need to download this item for now. key: " + i);
                    return;
                }

                item = mCache.valueAt(itemIndexToDelete);
                if(item != null) {
                    Log.d(TAG,"Item index to delete: " + itemIndexToDelete + " key: " + item.key);
                    item.data = null;
                    mCache.remove(item.key);
                    mCacheSizeInKB -= item.sizeInKB;
                    if(mCacheSizeInKB < 0) {
                        Log.w(TAG, "downloadNextItemIfYouCan cache size is negative: " + mCacheSizeInKB);
                    }
                }
                else{
                    Log.d(TAG,"downloadNextItemIfYouCan Item is already null. No need to delete. itemIndexToDelete: " +  itemIndexToDelete);
                }
            }

            String uri = mPlaylistManager.getUriForKey(i);
            download(uri, i);

        }

        /**
         * Cancels only the running transfer and forgets the speed memory and last requested key;
         * stored segments and speed samples stay.
         */
        public synchronized void reset() {
            Log.d(TAG, "reset");
            mLastCalculatedSpeed = 0;
            mLastRequestedVideoKey = -1;
            DownloadItem item = getActiveDownloadItem();
            if(item != null && item.httpCall != null) {
                item.httpCall.cancel();
                removeDownloadItemFromCache(item.key, item.httpCall);
                item.httpCall = null;
            }
        }

        /**
         * Cancels every transfer and empties the cache, the size count and the samples; callbacks
         * arriving afterwards find no entries, and mShuttingDown blocks further prefetching.
         */
        public synchronized void cleanup() {
            Log.d(TAG,"cleanup");
            mShuttingDown = true;
            for(int i = 0; i < mCache.size(); i++) {
                DownloadItem item = mCache.valueAt(i);
                if(item != null) {
                    if(item.httpCall != null) {
                        item.httpCall.cancel();
                        item.httpCall = null;
                    }
                    if(item.data != null) {
                        Log.d(TAG,"cleanup " + i + " " + item.key);
                        item.data =  null;
                    }
                }
            }
            mCache.clear();
            mCacheSizeInKB = 0;
            mSpeedSampleList.clear();
        }

        /**
         * Drops samples from the front of the list while the first one ended more than 60 s ago,
         * then divides the total size by the total duration of what remains.
         */
        synchronized int calculateSpeed() {

            long sampleStartTime = UtilsManager.currentTimeMillis() - SPEED_SAMPLE_TIME_WINDOW;

            while (mSpeedSampleList.size() > 0 && mSpeedSampleList.get(0).mTime < sampleStartTime)
                mSpeedSampleList.remove(0);

            int totalSizeInKB = 0;
            int totalDuration = 0;
            for(int i=0; i < mSpeedSampleList.size(); ++i) {
                SpeedSample s = mSpeedSampleList.get(i);
                totalSizeInKB += s.mSizeInKB;
                totalDuration += s.mDuration;
            }

            int calculatedSpeed_kbps = 0;

            if(totalDuration > 0) {
                // KB × 8 × 1000 / ms gives kilobits per second. For example, 512 KB over 2000 ms
                // gives 512 × 8 × 1000 / 2000 = 2048. mMinSpeedLimit is compared against this same
                // value.
                calculatedSpeed_kbps = totalSizeInKB * 8 * 1000 / totalDuration; // kilobits per sec
                mLastCalculatedSpeed = calculatedSpeed_kbps;
            }
            else
                calculatedSpeed_kbps = mLastCalculatedSpeed;

            Log.d(TAG, "calculateSpeed: sampleCount: " + mSpeedSampleList.size() + " totalSize: " + totalSizeInKB + " totalDuration: " + totalDuration + " speed:" + calculatedSpeed_kbps);

            return calculatedSpeed_kbps;
        }

        /**
         * Does nothing while reportAfterTime is in the future. Otherwise it posts the whole
         * report, including up to ten earlier items, to the URL from the request_sc_url resource
         * formatted with the stored "lsip" value, and blocks the calling thread until the reply
         * arrives. The new item joins the history whether or not a reply came.
         */
        void requestServerChange(int calculatedSpeed_kbps) {
            Log.d(TAG,"requestServerChange speed: " + calculatedSpeed_kbps);
            long now = UtilsManager.currentTime();

            if(mRSCReport.reportAfterTime > now) {
                Log.i(TAG, "requestServerChange We're still sleeping. Ignore request!");
                return;
            }

            RequestServerChangeReportItem requestItem = new RequestServerChangeReportItem(calculatedSpeed_kbps);
            // Set so the current item is serialised under request; addReport clears it again after
            // the exchange.
            mRSCReport.request = requestItem;

            SharedPreferences sharedPreferences = ((Activity) mProxyListener).getSharedPreferences(mSharedFile, Context.MODE_PRIVATE);
            String lsip  = sharedPreferences.getString("lsip","");
            String changeServerUrl = String.format(((Activity)mProxyListener).getString(R.string.request_sc_url), lsip);
            Gson gson = new Gson();
            RequestBody body = RequestBody.create(gson.toJson(mRSCReport), MediaType.get("application/json; charset=utf-8"));
            Request request = new Request.Builder().url(changeServerUrl).post(body).build();

            try {
                okhttp3.Response httpResponse = mHttpClient.newCall(request).execute();
                Log.d(TAG, "requestServerChange response received: httpCode:" + httpResponse.code());

                if (httpResponse.isSuccessful()) {
                    String aJsonResponse = httpResponse.body().string();
                    Log.d(TAG, "requestServerChange response data:" + aJsonResponse);
                    RequestServerChangeResponse changeResponse = gson.fromJson(aJsonResponse, RequestServerChangeResponse.class);

                    if (changeResponse != null) {
                        if (changeResponse.si >= 0) {
                            Log.d(TAG,"requestServerChange changing server to: " + changeResponse.si);
                            mSI = changeResponse.si;
                            // Later downloads go to the new host, and speed samples from the old
                            // host are discarded so they cannot trigger another change right away.
                            mStreamingServer = changeResponse.sip;
                            mPreferredServerIndex = mSI;
                            synchronized (mSyncLock) {
                                mSpeedSampleList.clear();
                            }
                        }
                        if (changeResponse.sleeptime > 0) {
                            // sleeptime is added to UtilsManager.currentTime(), the same clock the
                            // gate at the top compares against.
                            mRSCReport.reportAfterTime = UtilsManager.currentTime() + changeResponse.sleeptime;
                        }
                        requestItem.gotResponse = true;
                        requestItem.newSI = changeResponse.si;
                    }
                }
                else
                    httpResponse.close();
            }
            catch (Exception ex)
            {
                Log.e(TAG, "requestServerChange exception occured!", ex);
            }

            mRSCReport.addReport(requestItem);
        }
    }

    /**
     * Tracks the playlist window: mPlaylistIndex is its first key, and while playing it advances
     * by one key per td seconds counted from mStartTime and mStartIndex, kept inside the limits of
     * the latest response.
     */
    public class PlaylistManager {
        private static final String TAG = "PlaylistManager";

        /**
         * Number of segment entries in every generated playlist.
         */
        public static final int PLAYLIST_SIZE = 4;

        /**
         * The window's first key is never allowed below start plus this many keys.
         */
        public static final int PLAYLIST_MARGIN = 2;

        PlaylistResponse mPlaylistResponse = null;
        /**
         * Millisecond time of the last response, compared by serve against a quarter of td.
         */
        long mPlaylistUpdateTime = 0;
        int mPlaylistIndex = -1;
        int mStartIndex = -1;
        long mStartTime = 0;

        public PlaylistManager(PlaylistResponse response, int startPos) {
            mPlaylistResponse = response;
            mPlaylistUpdateTime = UtilsManager.currentTimeMillis();
            seek(startPos);
        }

        /**
         * Example: stream "abc", key 105 and sid "s" give "/dvr/abc/105.ts?sid=s"; without server
         * optimisation the same path is prefixed with https and the streaming host.
         */
        public String getUriForKey(int key) {
            String streamItemUri = "/dvr/" + mPlaylistResponse.stream + "/" + Integer.toString(key) + ".ts?sid=" + mSID;
            if(!mServerOptimisation)
                streamItemUri = "https://" + mStreamingServer + streamItemUri;

            return streamItemUri;
        }

        /**
         * Only raises the index, never lowers it; with start = 50 an index below 52 becomes 52.
         */
        public void updatePlaylist(PlaylistResponse response) {
            mPlaylistUpdateTime = UtilsManager.currentTimeMillis();
            mPlaylistResponse = response;
            if(mPlaylistIndex < mPlaylistResponse.start+PLAYLIST_MARGIN)
                mPlaylistIndex = mPlaylistResponse.start+PLAYLIST_MARGIN;
        }

        /**
         * Example: td = 6, mStartIndex = 100 and 20 s elapsed gives floor(20000 / 6000) = 3, so
         * index 103. The index can move at most three keys past the current window start per call,
         * and is then clamped so the window ends at end and starts no lower than start; while
         * paused it stays put.
         */
        public String generatePlaylist() {
            // Create playlist file
            if (!mPaused) {
                double num = (UtilsManager.currentTimeMillis() - mStartTime) * 1.0 / (mPlaylistResponse.td * 1000);
                num = Math.floor(num);

                int index = (int) num + mStartIndex;
                if (index >= mPlaylistIndex + PLAYLIST_SIZE)
                    index = mPlaylistIndex + PLAYLIST_SIZE - 1;

                if (index > mPlaylistResponse.end - PLAYLIST_SIZE + 1)
                    index = mPlaylistResponse.end - PLAYLIST_SIZE + 1;
                else if (index < mPlaylistResponse.start)
                    index = mPlaylistResponse.start;

                mPlaylistIndex = index;
            }

            // EXT-X-MEDIA-SEQUENCE is the window's first key, which is how the player matches
            // entries across reloads; there is no end tag, so the player treats the list as live
            // and reloads it.
            String duration = Integer.toString(mPlaylistResponse.td);
            String strPlaylist =
                    "#EXTM3U" +
                            "\n#EXT-X-VERSION:3" +
                            "\n#EXT-X-ALLOW-CACHE:NO" +
                            "\n#EXT-X-TARGETDURATION:" + duration;
            for (int i = 0; i < PLAYLIST_SIZE; ++i) {
                if (i == 0) {
                    strPlaylist += "\n#EXT-X-MEDIA-SEQUENCE:" + Integer.toString(mPlaylistIndex);
                }
                strPlaylist += "\n#EXTINF:" + duration + ",";
                String url = getUriForKey(mPlaylistIndex + i);
                strPlaylist += "\n" + url;
            }

            return strPlaylist;
        }

        /**
         * timeSec is seconds behind live and should be negative; 0 or more is treated as live. The
         * offset is converted to keys back from end by integer division by td, for example a
         * filePos of -90 with td = 6 lands 15 keys before end. A live seek, where filePos is 0,
         * starts PLAYLIST_SIZE + 1 keys before end.
         */
        public void seek(int timeSec) {
            int filePos = 0;
            Log.d(TAG,"Seeking playlist to position: " + timeSec + " Current mPlaylistIndex: " + mPlaylistIndex +  " mPlaylistResponse.end: " +  mPlaylistResponse.end);
            if(timeSec < 0)
                filePos = timeSec + Constants.DVRToLiveMargin;
            else {
                Log.w(TAG, "Seek playlist position is invalid: " + timeSec + ". Setting it to 0.");
            }

            mPlaylistIndex = mPlaylistResponse.end + filePos / mPlaylistResponse.td ;

            if(filePos == 0)
                mPlaylistIndex -= (PLAYLIST_SIZE + 1);

            if(mPlaylistIndex < mPlaylistResponse.start + PLAYLIST_MARGIN)
                mPlaylistIndex = mPlaylistResponse.start + PLAYLIST_MARGIN;

            // Restarts the window clock at the new index so generatePlaylist advances from here.
            mStartTime = UtilsManager.currentTimeMillis();
            mStartIndex = mPlaylistIndex;
            Log.i(TAG,"seek mPlaylistIndex: " +  mPlaylistIndex);

            // mDownloadManager must exist here; initServer builds it before the PlaylistManager.
            if(mServerOptimisation) {
                String uri = getUriForKey(mPlaylistIndex);
                Log.d(TAG,"Starting to download first video. key: " + mPlaylistIndex);
                mDownloadManager.mFirstDownload = true;
                mDownloadManager.mFirstDownloadKey = mPlaylistIndex;
                mDownloadManager.download(uri, mPlaylistIndex);
            }
        }

        /**
         * Inverse of seek: with end = 1000, index 985 and td = 6 this gives -90 seconds minus
         * DVRToLiveMargin.
         */
        public int currentPos() {

            // -30 means no delay (playing live) based on our definition

            int filePos = (mPlaylistResponse.end - mPlaylistIndex) * -1 * mPlaylistResponse.td - Constants.DVRToLiveMargin;
            Log.d(TAG, "currentPos: " + filePos);
            return filePos;
        }
    }

    /**
     * Index of the streaming server in use, copied into every report item and replaced when a
     * server-change reply names a new one.
     */
    int mSI;
    /**
     * Quality level from initServer; report items map 2 and above to premium, 1 to high, anything
     * else to normal.
     */
    int mQuality;

    /**
     * Sent whole as the JSON body of each server-change request. Identity fields come from
     * SharedPreferences once at construction; sid is filled in by initServer; previousReqList
     * holds the newest item first.
     */
    class RequestServerChangeReport {

        private static final int MAX_REPORT_NUM = 10;

        String sid;
        String uid;
        String version;
        String appType;
        int subscriber;
        RequestServerChangeReportItem request;
        List<RequestServerChangeReportItem> previousReqList;
        long reportAfterTime;

        public RequestServerChangeReport() {
            SharedPreferences sharedPreferences = ((Activity) mProxyListener).getSharedPreferences(mSharedFile, Context.MODE_PRIVATE);
            uid = sharedPreferences.getString("uniquedeviceid", "");
            subscriber = sharedPreferences.getBoolean("subscriber", false) ? 1 : 0;
            request = null;
            previousReqList = new ArrayList<>();
            reportAfterTime = 0;
            version = sharedPreferences.getString("appversion", "");
            appType = sharedPreferences.getString("apptype", "");
            sid = null;
        }

        public void cleanup() {
            previousReqList.clear();
        }

        /**
         * Inserts at the front and drops the oldest entry once more than ten are held, so the list
         * never exceeds MAX_REPORT_NUM.
         */
        public void addReport(RequestServerChangeReportItem item) {
            previousReqList.add(0, item);
            request = null;
            int size = previousReqList.size();
            if(size > MAX_REPORT_NUM) {
                previousReqList.remove(size-1);
            }
        }
    }

    /**
     * One server-change request, recorded with the speed that triggered it and, if the service
     * replied, the index it chose.
     */
    class RequestServerChangeReportItem {
        String channel;
        int si;
        int newSI;
        long time;
        int speed;
        String quality;
        boolean gotResponse;

        public RequestServerChangeReportItem(int speed) {
            channel = mPlaylistManager.mPlaylistResponse.stream;
            // Strips a three-character suffix that starts with '_', so "news_hd" becomes "news".
            if(channel.charAt(channel.length()-3) == '_')
                channel = channel.substring(0, channel.length()-3);
            this.si = mSI;
            newSI = -1;
            // Uses the same clock as reportAfterTime.
            time = UtilsManager.currentTime();
            this.speed = speed;
            quality = mQuality > 1 ? "premium" : mQuality > 0 ? "high" : "normal";
            gotResponse = false;
        }

    }
}
