package com.samsung.sra.ucsf.gamecore.util;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.RawRes;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

// Factory methods for ExoPlayer MediaSource objects
public class MediaSources {

    /**
     * Wraps a raw resource id in a URI the default data source can open, and builds an extractor
     * source over it.
     */
    public static ExtractorMediaSource createRawMediaSource(@NonNull Context context, @RawRes int resid) {
        return createMediaSource(context, RawResourceDataSource.buildRawResourceUri(resid));
    }

    private static ExtractorMediaSource createMediaSource(@NonNull Context context, Uri uri) {
        return new ExtractorMediaSource.Factory(MediaSources.createDataSourceFactory(context)).createMediaSource(uri);
    }

    private static DataSource.Factory createDataSourceFactory(@NonNull Context context) {
        // each data source comes from a default data source factory
        // with the "ucsf" user agent and a default bandwidth meter
        return () -> new DefaultDataSourceFactory(context, "ucsf", new DefaultBandwidthMeter()).createDataSource();
    }
}
