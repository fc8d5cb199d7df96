/*
 * Answers whether a download into the cache can start. canDownload joins two checks.
 * isNetworkAvailable asks ConnectivityManager about the active network. canUseLocalFiles checks
 * the directory that AudioCacheMap.getDirectory names, creating it when needed. Each call looks
 * everything up again, so a change in network or storage state shows on the next call.
 */
package com.ixlerel.dev5820.app713352;

import android.app.AppGlobals;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Network and storage checks for the download cache. They take no Context; the application is
 * reached through AppGlobals. Network state needs the ACCESS_NETWORK_STATE permission.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the active network is connected. False when the application or the
     * connectivity service is not reachable.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable() {
        final Application application = AppGlobals.getInitialApplication();
        if (application == null) {
            return false;
        }
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network; a network that is only
        // connecting also counts as unavailable here.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the cache directory can hold files. A directory on external storage also needs
     * that storage mounted; the default directory is in the app's internal cache directory.
     */
    public static boolean canUseLocalFiles() {
        final File directory = new File(AudioCacheMap.getDirectory());
        final File external = Environment.getExternalStorageDirectory();
        // The separator is appended so that only paths inside external storage match: with
        // /storage/emulated/0, the directory /storage/emulated/0/cache matches but
        // /storage/emulated/01 does not.
        if (external != null
                && directory.getAbsolutePath().startsWith(external.getAbsolutePath() + File.separator)
                && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        // mkdirs also creates missing parents; a path that exists as a plain file, or that cannot
        // be created, gives false.
        return directory.isDirectory() || directory.mkdirs();
    }

    /**
     * True when a download can be started: a connected network and usable local files.
     */
    public static boolean canDownload() {
        // The network is checked first, so when it is down the directory is never touched or
        // created.
        return isNetworkAvailable() && canUseLocalFiles();
    }
}
