/*
 * The app's Application. It sets the shared application context before any activity, service or
 * receiver runs (a push or a restart may start the process in any of them), and sets up Universal
 * Image Loader with a downloader that sends the headers the TMS server needs.
 */
package com.tms.android;

import android.app.Application;
import android.content.Context;

import com.github.kevinsawicki.http.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.io.TmsHttpRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class TmsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ContextWrapper.CONTEXT = getApplicationContext();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new TmsImageDownloader(this))
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Adds to each image request for the TMS server the headers TmsHttpRequest.setDefaultHeaders
     * sets (device token, company, user agent), then the headers a caller passes as the
     * downloader extra (a Map).
     */
    static class TmsImageDownloader extends BaseImageDownloader {

        TmsImageDownloader(Context context) {
            super(context);
        }

        @Override
        protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
            HttpURLConnection connection = super.createConnection(url, extra);
            // Read at request time, so the token and company are those of the user signed in now.
            Context context = ContextWrapper.CONTEXT;
            if (url.startsWith(TmsHttpRequest.getBaseUrl(context))) {
                // The headers TmsHttpRequest sets on its own requests, less gzip, which the loader can't read.
                HttpRequest defaults = TmsHttpRequest.setDefaultHeaders(context, new HttpRequest(url, HttpRequest.METHOD_GET));
                for (Map.Entry<String, List<String>> header : defaults.getConnection().getRequestProperties().entrySet()) {
                    if (header.getKey() != null && !"Accept-Encoding".equalsIgnoreCase(header.getKey())) {
                        connection.setRequestProperty(header.getKey(), header.getValue().get(0));
                    }
                }
                // A connection does not list its Authorization header, so the token is set here.
                if (!Util.isEmptyString(Util.getDeviceId(context))) {
                    connection.setRequestProperty("Authorization", "Token " + Util.getDeviceId(context));
                }
            }
            if (extra instanceof Map) {
                for (Map.Entry<?, ?> header : ((Map<?, ?>) extra).entrySet()) {
                    connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
                }
            }
            return connection;
        }
    }
}
