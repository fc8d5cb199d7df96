/*
 * Reads the tag off the main thread. execute is given an AssetFileDescriptor, doInBackground opens
 * its stream and passes it to TrackInfoTask.readTag, and onPostExecute hands the result to the
 * callbacks given at construction. Every failure path yields an empty result rather than an
 * exception.
 */
package com.ixlerel.dev5820.app713352;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tag of a track bundled in the assets, through the descriptor that
 * AssetManager.openFd gives for it. The descriptor's stream starts at the asset's own offset in the
 * package. The descriptor is closed once read. The result goes to the callbacks on the main thread,
 * and not at all once the task is cancelled; a track without a readable tag gives
 * TrackInfoResult.empty().
 */
public class AssetDescriptorTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfoResult>
        implements Cancelable {

    private final TrackInfoTask.TrackInfoCallbacks callbacks;

    public AssetDescriptorTask(final TrackInfoTask.TrackInfoCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Reads the first descriptor given.
     */
    @Override
    protected TrackInfoResult doInBackground(final AssetFileDescriptor... descriptors) {
        if (descriptors == null || descriptors.length == 0 || descriptors[0] == null) {
            return TrackInfoResult.empty();
        }
        final AssetFileDescriptor descriptor = descriptors[0];
        try {
            final InputStream in = descriptor.createInputStream();
            // The inner finally closes the stream even when readTag throws, before the outer
            // finally closes the descriptor.
            try {
                return TrackInfoTask.readTag(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // An unreadable descriptor or a failing read becomes an empty result, so the callbacks
            // still hear back.
            return TrackInfoResult.empty();
        } finally {
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already closed with its stream
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfoResult result) {
        if (callbacks != null) {
            callbacks.onTrackInfoAvailable(result != null ? result : TrackInfoResult.empty());
        }
    }
}
