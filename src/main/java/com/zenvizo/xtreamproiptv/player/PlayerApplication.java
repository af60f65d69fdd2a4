/*
 * Runs once per process before any activity. onCreate builds the user agent and installs the
 * AppPrefs and UserSession singletons and the MessageUtils context, which their static use
 * elsewhere depends on. The data-source builders and the download tracker then serve the players.
 */
package com.zenvizo.xtreamproiptv.player;

import android.app.Application;
import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.reverse.streamplay.R;
import com.zenvizo.xtreamproiptv.utils.MessageUtils;

import app.data.AppPrefs;
import app.data.UserSession;

/** The application: the players' data sources and downloads, and the shared settings and session. */
public class PlayerApplication extends Application {
    private String userAgent;
    private DownloadTracker downloadTracker;

    public static PlayerApplication getInstance(Context context) {
        // The cast throws ClassCastException unless this class is the app's Application.
        return (PlayerApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        userAgent = Util.getUserAgent(this, getString(R.string.app_name));
        AppPrefs.instance = new AppPrefs(this);
        UserSession.instance = new UserSession(this);
        MessageUtils.INSTANCE.setContext(this);
    }

    /** Plays file, content and http URIs. */
    public DataSource.Factory buildDataSourceFactory() {
        // Each call makes a new factory. DefaultDataSourceFactory reads file and content URIs
        // itself and hands http and https to the factory below, which sends userAgent.
        return new DefaultDataSourceFactory(this, buildHttpDataSourceFactory());
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        return new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
    }

    public DownloadTracker getDownloadTracker() {
        if (downloadTracker == null) {
            // Built on first use and reused for the rest of the process.
            downloadTracker = new DownloadTracker(new DefaultDownloadIndex(new ExoDatabaseProvider(this)));
        }
        return downloadTracker;
    }
}
