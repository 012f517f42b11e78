/*
 * Trims the WebView disk cache in the background each time the service is started. The started
 * thread looks in the app's cache directory for a subdirectory named "webviewCache". If the files
 * directly inside it total more than 2 MB, it deletes the oldest files until enough bytes are
 * freed. The service then stops itself.
 */
package com.garraren.core.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class CacheMonitorService extends Service {
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        // Each start launches its own thread, so the file scan never runs on the main thread.
        final Thread cacheMonitor = new Thread(new CacheMonitor(this));
        cacheMonitor.start();
    }
    
    class CacheMonitor implements Runnable {
        private static final String WEBVIEW_CACHE_NAME = "webviewCache";
        /**
         * 2 * 1024 * 1024 = 2,097,152 bytes.
         */
        private static final long HIGH_WATERMARK = 2 * 1024 * 1024;  // 2 MB
        
        private final Context mContext;
        private final File mCacheDir;
        
        private CacheMonitor(Context context) {
            mContext = context;
            mCacheDir = mContext.getCacheDir();
        }
        
        /**
         * Sums only the direct children; File.length is unspecified for a subdirectory, so nested
         * contents are not counted.
         */
        private void processWebviewCache(File webviewCacheDir) {
            File[] cacheFiles = webviewCacheDir.listFiles();
            
            long currentSize = 0;
            for (int i=0; cacheFiles != null && i<cacheFiles.length; i++) {
                File cf = cacheFiles[i];
                currentSize += cf.length();
            }
            
            if (currentSize > HIGH_WATERMARK) {
                // clear cache starting with the oldest files
                Arrays.sort(cacheFiles, ascendingOrderByDate());
                
                // With 3 MB present, 1 MB must go; oldest files are deleted until the freed bytes
                // reach 1 MB. A file that fails to delete is not counted, and the next one is
                // tried.
                long sizeToDelete = currentSize - HIGH_WATERMARK;
                for (int i=0; sizeToDelete>0 && i<cacheFiles.length; i++) {
                    File cf = cacheFiles[i];
                    long fileSize = cf.length();
                    if (cf.delete()) {
                        sizeToDelete -= fileSize;
                    }
                }
            }
        }
        
        /**
         * sort files such that oldest ones are at the top and newest ones are at the bottom
         */
        private final Comparator<File> ascendingOrderByDate() {
            return new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    // Compares modification times in milliseconds; Arrays.sort on objects is
                    // stable, so files with equal times keep their listing order.
                    Long ts1 = file1.lastModified();
                    Long ts2 = file2.lastModified();
                    return ts1.compareTo(ts2);  // oldest first
                }
            };
        }
        
        @Override
        public void run() {
            if (mCacheDir.exists() && mCacheDir.isDirectory()) {
                File[] files = mCacheDir.listFiles();
                for (int i=0; files != null && i<files.length; i++) {
                    File f = files[i];
                    final String name = f.getName();
                    if (f.isDirectory() && WEBVIEW_CACHE_NAME.equals(name)) {
                        processWebviewCache(f);
                    }
                }
            }
            // Called after the scan whether or not any cache was found.
            stopSelf();
        }
    }

}
