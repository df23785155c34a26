package com.tms.android.lib.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.R;
import com.tms.android.lib.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This implementation provides TMS specific implementations for HttpRequest objects.
 *
 */
public class TmsHttpRequest {
    /**
     * Files are written under the device's external storage directory, not under the app's private
     * storage.
     */
    public static final String FILEPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tms.android/files";

    /**
     * Create a new GET TMS request with the provided url and query params. The
     * base url is prepended to the url. If a request body is provided, it is
     * sent as XML.
     *
     * @param mContext
     * @param url
     * @param params
     * @param requestBody
     * @return a new HttpRequest
     */
    public static HttpRequest get(Context mContext, String url, Map<String, String> params, String requestBody) {
        HttpRequest request;
        if( params == null ) {
            request = new HttpRequest(HttpRequest.append(getBaseUrl(mContext) + url), "GET");
        } else {
            request = new HttpRequest(HttpRequest.append(getBaseUrl(mContext) + url, encodeValues(params)), "GET");
        }

        // The full URL, including query params, is written to the debug log.
        Log.d(Util.getTag(mContext), "URL: " + request.url());

        setDefaultHeaders(mContext, request);
        if ( !Util.isEmptyString(requestBody) ) {
            Log.d(Util.getTag(mContext), requestBody);
            request.contentType("application/xml");
            request.send(requestBody);
        }
        return request;
    }

    /**
     * Create a new GET HttpRequest with the provided url and query params. This
     * invocation is the same as calling {@link #get(Context, String, Map, String)}
     * without a request body.
     * @param mContext
     * @param path
     * @param params
     * @return
     */
    public static HttpRequest get(Context mContext, String path, Map<String, String> params) {
        return get(mContext, path, params, null);
    }

    /**
     * <p>Calls 'get' to retrieve data, and returns results of a GET on success. If there is
     * no network connection or the request fails to connect, the cached data is returned.</p>
     * <p>If the server answers with an error, null is returned; on 401 the cache is cleared.</p>
     * @param mContext
     * @param handler
     * @param path
     * @param params
     * @param requestBody
     * @return
     */
    public static String getWithCaching(final Context mContext, Handler handler, String path, Map<String, String> params, String requestBody) {
        Cache responseCache = DiskBasedCache.getInstance(mContext);
        // Each path, query params and body has its own entry; with neither, the key is the path.
        String cacheKey = HttpRequest.append(path, encodeValues(params)) + (Util.isEmptyString(requestBody) ? "" : requestBody);
        String loadResponse;

        // Load data from TMS, only when a network connection is available.
        if ( Util.isNetworkConnected(mContext) ) {
            try {
                HttpRequest request = TmsHttpRequest.get(mContext, path, params, requestBody);
                // The headers were already applied inside get(). Applying them again overwrites
                // them with the same values, so the request is unchanged; once get() has sent a
                // body the request is connected and takes no more headers.
                if ( Util.isEmptyString(requestBody) ) {
                    setDefaultHeaders(mContext, request);
                }

                int responseCode = request.code();
                // Only a non-empty body with a status below 400 counts as success and is cached.
                // An empty 2xx/3xx body, or any error status, returns null without touching the
                // cache. That null is distinct from the message strings returned when the network
                // is down.
                if ( !request.isBodyEmpty() && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    loadResponse = request.body();

                    // Update cache with successful request.
                    Cache.Entry entry = DiskBasedCache.createCacheEntry(loadResponse);
                    responseCache.put(cacheKey, entry);
                    return loadResponse;
                }

                // If authentication is required (401), reset the cache
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    responseCache.clear();
                }
                return null;
            } catch (HttpRequest.HttpRequestException e) {
                // If we could not get data from TMS, use what is in cache.
                Log.d(Util.getTag(mContext), "Unable to get data. Attempting to use cache. " + e.getMessage());
            }
        }

        // If we could not get results from TMS, use cached data.
        Cache.Entry entry = responseCache.get(cacheKey);
        if ( entry != null ) {
            try {
                String cacheWarning = "Network or server unavailable, using cached data";
                displayCacheWarning(mContext, handler, cacheWarning);

                // Cached bytes are decoded as UTF-8.
                loadResponse = new String(entry.data, "UTF8");
            } catch (UnsupportedEncodingException e) {
                loadResponse = "Unable to decode cached data.";
                Log.e(Util.getTag(), loadResponse);

                displayCacheWarning(mContext, handler, loadResponse);
            }
        } else {
            // On failure the caller receives a human-readable message instead of data, so callers
            // cannot tell it apart from a real body by type alone.
            loadResponse = "Unable to get data and cached data unavailable.";

            displayCacheWarning(mContext, handler, loadResponse);
        }

        return loadResponse;
    }

    /**
     * Does nothing when handler is null. The toast is posted with a 500 ms delay on the handler's
     * thread, so the handler must belong to a thread with a Looper, usually the main thread.
     */
    private static void displayCacheWarning( final Context mContext, Handler handler, final String msg ) {
        // Display warning on screen
        if ( handler != null ) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                }
            }, 500);
        }
    }

    /**
     * <p>Calls 'get' to retrieve data, and returns results of a GET on success. If there is
     * no network connection or the request fails to connect, the cached data is returned.</p>
     * <p>If the server answers with an error, null is returned; on 401 the cache is cleared.</p>
     * @param mContext
     * @param handler
     * @param path
     * @param params
     * @return
     */
    public static String getWithCaching(Context mContext, Handler handler, String path, Map<String, String> params) {
        return getWithCaching(mContext, handler, path, params, null);
    }

    /**
     * Create a new GET HttpRequest with the provided url and query params. This
     * variation will not concatenate the base url with the path value. It expects
     * the full URL to be valid.
     * @param mContext
     * @param path
     * @param params
     * @param requestBody
     * @return
     */
    public static HttpRequest getStaticUrl(Context mContext, String path, Map<String, String> params, String requestBody) {
        HttpRequest request;
        if( params == null ) {
            // With no params the path is used verbatim. Other methods instead pass it through
            // append, which may normalize a bare host by adding a trailing slash.
            request = new HttpRequest(path, "GET");
        } else {
            request = new HttpRequest(HttpRequest.append(path, encodeValues(params)), "GET");
        }

        Log.d(Util.getTag(mContext), "URL: " + request.url());
        setDefaultHeaders(mContext, request);
        if ( !Util.isEmptyString(requestBody) ) {
            request.contentType("application/xml");
            request.send(requestBody);
        }
        return request;
    }

    /**
     * Download a file from the provided url and query params. This
     * variation will concatenate the base url with the path value.
     * @param context
     * @param path
     * @param params
     * @param fileExtension
     * @return the downloaded file, or null on failure
     */
    public static File getFile(Context context, String path, Map<String, String> params, String fileExtension) {
        return getFile(context, path, params, null, fileExtension, null);
    }

    /**
     * Download a file from the provided url and query params. This
     * variation will concatenate the base url with the path value. The file is
     * stored in {@link #FILEPATH}, named with the given prefix or "tmp." and the extension.
     * @param context
     * @param path
     * @param params
     * @param tmpFilePrefix
     * @param fileExtension
     * @param requestBody
     * @return the downloaded file, or null on failure
     */
    public static File getFile(Context context, String path, Map<String, String> params, String tmpFilePrefix, String fileExtension, String requestBody ) {
        File tmpFile = null;

        try {
            HttpRequest request = getFileWithExt(context, path, params, fileExtension, requestBody);

            // If a valid response was returned
            int responseCode = request.code();
            // Any status of 400 or above yields a null return without touching the file system.
            if ( responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ) {
                Log.d(Util.getTag(context), "Unable to download file.");
            } else {
                Log.i(Util.getTag(context), "Filepath: " + FILEPATH);
                // Make sure the output directory exists.
                File outputDir = new File(FILEPATH);
                if ( !outputDir.exists()) {
                    boolean success = outputDir.mkdirs();
                    if ( success )
                    {
                        Log.i(Util.getTag(context), "Created output directory!");
                    } else {
                        Log.i(Util.getTag(context), "Unable to create directory!!!");
                        throw new IOException("Unable to create directory for: " + FILEPATH);
                    }
                }

                // With no prefix, every download of the same extension goes to the same
                // "tmp.<ext>" file and overwrites the previous one. For example, "tmp." plus "pdf"
                // gives "tmp.pdf".
                if (Util.isEmptyString(tmpFilePrefix)) {
                    tmpFilePrefix = "tmp.";
                }

                // Tie output stream to the output file.
                FileOutputStream fos = new FileOutputStream(new File(FILEPATH, tmpFilePrefix + fileExtension));
                Log.i(Util.getTag(context), "Created output file!");

                // Get bytes from body and write to OutputStream.
                byte[] bytes = request.bytes();
                fos.write(bytes, 0, bytes.length);
                fos.flush();
                // If write or flush throws, close is never reached and the stream is left open.
                // The IOException is logged and null is returned.
                fos.close();
                Log.i(Util.getTag(context), "File closed");

                // Remember the file.
                tmpFile = new File(FILEPATH, tmpFilePrefix + fileExtension);
            }
        } catch (IOException e) {
            Log.i(Util.getTag(context), "Unable to download file");
            Log.i(Util.getTag(context), e.getMessage());
        }

        return tmpFile;
    }

    /**
     * Create a new GET HttpRequest with the provided url and query params. This
     * variation will concatenate the base url with the path value. The Accept
     * header is chosen from the file extension.
     * @param mContext
     * @param path
     * @param params
     * @param fileExtension
     * @param requestBody
     * @return
     */
    public static HttpRequest getFileWithExt(Context mContext, String path, Map<String, String> params, String fileExtension, String requestBody) {
        HttpRequest request;
        if( params == null ) {
            request = new HttpRequest(HttpRequest.append(getBaseUrl(mContext) + path), "GET");
        } else {
            request = new HttpRequest(HttpRequest.append(getBaseUrl(mContext) + path, encodeValues(params)), "GET");
        }

        Log.d(Util.getTag(mContext), "URL: " + request.url());

        setDefaultHeaders(mContext, request);

        // If an extension has been provided, then our content type needs to be configured as expected by the API.
        if ( "png".equals(fileExtension) ) {
            request.header("Accept", "image/png");
        }
        if ( "jpg".equals(fileExtension) ) {
            request.header("Accept", "image/jpeg");
        }
        if ( "tiff".equals(fileExtension) ) {
            request.header("Accept", "image/tiff");
        }
        if ( "gif".equals(fileExtension) ) {
            request.header("Accept", "image/gif");
        }
        if ( "bmp".equals(fileExtension) ) {
            request.header("Accept", "image/bmp");
        }
        if ( "pdf".equals(fileExtension) ) {
            request.header("Accept", "application/pdf");
        }

        // If a request body has been provided, have this included in the request.
        if ( !Util.isEmptyString(requestBody) ) {
            Log.d(Util.getTag(mContext), requestBody);
            request.contentType("application/xml");
            request.send(requestBody);
        }
        return request;
    }

    /**
     * Create a PUT HttpRequest to the provided URL
     *
     * @param url
     * @param body the request body
     * @return HttpRequest
     */
    public static HttpRequest put(Context mContext, String url, String body) {
        HttpRequest request = new HttpRequest(HttpRequest.append(getBaseUrl(mContext) + url), "PUT");

        Log.d(Util.getTag(mContext), "URL: " + request.url());
        Log.d(Util.getTag(mContext), "URL: " + request.url());
        setDefaultHeaders(mContext, request);
        if ( !Util.isEmptyString(body) ) {
            request.contentType("application/xml");
            request.send(body);
        }
        return request;
    }

    /**
     * Create a PUT HttpRequest to the provided URL
     *
     * @param url
     * @param params
     * @param body the request body
     * @return HttpRequest
     */
    public static HttpRequest put(Context mContext, String url, HashMap<String, String> params, String body) {
        HttpRequest request = new HttpRequest(HttpRequest.append(getBaseUrl(mContext) + url, encodeValues(params)), "PUT");

        Log.d(Util.getTag(mContext), "URL: " + request.url());
        Log.d(Util.getTag(mContext), "URL: " + request.url());
        setDefaultHeaders(mContext, request);
        if ( !Util.isEmptyString(body) ) {
            request.contentType("application/xml");
            request.send(body);
        }
        return request;
    }

    /**
     * Create a new PUT HttpRequest with the provided request URL, query params, and request body. This
     * variation will not concatenate the base url with the path value. It expects
     * the full URL to be valid.
     * @param mContext
     * @param path
     * @param params
     * @param requestBody
     * @return
     */
    public static HttpRequest putStaticUrl(Context mContext, String path, Map<String, String> params, String requestBody) {
        HttpRequest request;
        if( params == null ) {
            request = new HttpRequest(path, "PUT");
        } else {
            request = new HttpRequest(HttpRequest.append(path, encodeValues(params)), "PUT");
        }

        Log.d(Util.getTag(mContext), "URL: " + request.url());
        Log.d(Util.getTag(mContext), "URL: " + request.url());
        setDefaultHeaders(mContext, request);
        if ( !Util.isEmptyString(requestBody) ) {
            request.contentType("application/xml");
            request.send(requestBody);
        }
        return request;
    }

    /**
     * TMS specific login request.
     *
     * @param userName
     * @param password
     * @return
     */
    public static HttpRequest login( Context mContext, String userName, String password) {
        // The URL is built without HttpRequest.append, so base url plus "/users/login" is used
        // as-is. The credentials go in the basic auth header, and no body is sent.
        HttpRequest request = new HttpRequest(getBaseUrl(mContext) + "/users/login", "POST");
        setDefaultHeaders(mContext, request);
        request.basic(userName, password);
        return request;
    }

    /**
     * Create a POST HttpRequest to the provided URL
     *
     * @param url
     * @param body the request body
     * @return HttpRequest
     */
    public static HttpRequest post(Context mContext, String url, String body) {
        return post(mContext, url, null, body);
    }

    /**
     * Create a POST HttpRequest to the provided URL
     *
     * @param url
     * @param params
     * @param body the request body
     * @return HttpRequest
     */
    public static HttpRequest post(Context mContext, String url, HashMap<String, String> params, String body) {
        HttpRequest request;
        if( params == null ) {
            request = new HttpRequest(HttpRequest.append(getBaseUrl(mContext) + url), "POST");
        } else {
            request = new HttpRequest(HttpRequest.append(getBaseUrl(mContext) + url, encodeValues(params)), "POST");
        }

        Log.d(Util.getTag(mContext), "URL: " + request.url());
        setDefaultHeaders(mContext, request);
        if ( !Util.isEmptyString(body) ) {
            request.contentType("application/xml");
            request.send(body);
        }
        return request;
    }

    /**
     * Upload a new image file.
     *
     * @param url
     * @param body the request body
     * @return HttpRequest
     */
    public static HttpRequest postNewImage(Context mContext, String url, byte[] body) {
        HttpRequest request = new HttpRequest(HttpRequest.append(getBaseUrl(mContext) + url), "POST");

        Log.d(Util.getTag(mContext), "URL: " + request.url());
        setDefaultHeaders(mContext, request);
        // A null body throws NullPointerException. An empty array sends no body and no
        // Content-Type.
        if ( body.length > 0 ) {
            request.contentType("image/tiff");
            request.send(body);
        }
        return request;
    }

    /**
     * The params with each value URL-encoded once: a value already encoded (only the characters
     * URLEncoder gives, each % starting an escape) goes through unchanged.
     */
    private static Map<String, String> encodeValues(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        Map<String, String> encoded = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            String value = param.getValue();
            try {
                encoded.put(param.getKey(), value == null || value.matches("([\\w.*+-]|%[0-9A-Fa-f]{2})*") ? value : URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                encoded.put(param.getKey(), value);
            }
        }
        return encoded;
    }

    /**
     * Get the timeout specified in the application preferences.
     * @return int
     */
    public static int getTimeout( Context mContext ) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The preference is stored as a string. A non-numeric value throws NumberFormatException
        // from every request builder, because setDefaultHeaders calls this. The value is in
        // milliseconds and is applied as the connect timeout only.
        return Integer.parseInt(preferences.getString("timeout", "30000"));
    }

    /**
     * Returns the TMS base URL. The following is <br>
     * 1) the default base url configured in the app resources<br>
     * 2) then a custom one, if set, in application settings.
     *
     * @return
     */
    public static String getBaseUrl( Context mContext ) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A custom "url" preference fully replaces the resource default. Paths are appended
        // directly to it, so its trailing slash must agree with the paths passed in.
        return preferences.getString("url", mContext.getResources().getString(R.string.base_url));
    }

    /**
     * Use this utility method to place our required authorizations, timeouts, compression configurations, and
     * other default header settings used for TMS requests.
     * @param request
     */
    public static HttpRequest setDefaultHeaders( Context mContext, HttpRequest request ) {
        Map<String, String> headerParams = new HashMap<String, String>();

        // With uncompress(true), gzip-encoded bodies are decompressed transparently when they are
        // read.
        request.acceptGzipEncoding().uncompress(true);
        request.connectTimeout(getTimeout(mContext));

        // Set authorization header
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String deviceKey = preferences.getString("deviceId", "");
        // The Token authorization header is sent only once a device id has been stored. The login
        // request instead relies on the basic auth set after this call.
        if ( !Util.isEmptyString(deviceKey) ) {
            request.authorization("Token " + deviceKey);
        }

        // Now map additional request headers
        headerParams.put("User-Agent", getUserAgent(mContext));
        // The company id is read from ContextWrapper.CONTEXT, not from the context passed in.
        headerParams.put("X-com.mcleodsoftware.CompanyID", Util.getCompanyId( ContextWrapper.CONTEXT ));
        request.headers(headerParams);

        return request;
    }

    /**
     * Builds a string like "name/1.2.34 (device; model; Android 21;)", where 1.2 is the
     * versionName and 34 is the versionCode. If package lookup fails, the version is empty and the
     * build is 0, giving "name/.0 (...)".
     */
    public static String getUserAgent( Context mContext ) {
        PackageManager manager = mContext.getPackageManager();
        PackageInfo pinfo;
        int appBuildNumber = 0;
        String appVersion = "";
        try {
            pinfo = manager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            appBuildNumber = pinfo.versionCode;
            appVersion = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        StringBuilder userAgent = new StringBuilder();
        String userAgentName = mContext.getResources().getString(R.string.user_agent_name);
        // These characters should never appear in the user agent string.
        String[] asBadChars = {",", ".", " ", ":", "-", "'", "\"", ";", "!", "/"};
        // If the resource name contains any listed character, "stopgap" replaces it. The loop
        // keeps checking "stopgap" afterwards, which contains none of those characters, so the
        // replacement sticks.
        for( int i = 0; i < asBadChars.length; i++ ) {
            if ( userAgentName.contains(asBadChars[i]) ) {
                Log.e(Util.getTag(mContext), "The string [" + userAgentName + "] cannot be used as a user agent. Defaulting to 'stopgap'.");
                userAgentName = "stopgap";
            }
        }
        userAgent.append(userAgentName)
                .append("/").append(appVersion).append(".").append(appBuildNumber)
                .append(" (").append(Build.DEVICE).append("; ").append(Build.MODEL).append("; ")
                .append("Android ").append(Build.VERSION.SDK_INT).append(";)");
        return userAgent.toString();
    }

    public static HttpRequest delete(Context mContext, String url, HashMap<String, String> params) {
        HttpRequest request;
        if( params == null ) {
            request = new HttpRequest(HttpRequest.append(getBaseUrl(mContext) + url), "DELETE");
        } else {
            request = new HttpRequest(HttpRequest.append(getBaseUrl(mContext) + url, encodeValues(params)), "DELETE");
        }

        Log.d(Util.getTag(mContext), "URL: " + request.url());
        setDefaultHeaders(mContext, request);
        return request;
    }

    /**
     * Errors occurring on the TMS backend return the response as an html object,
     * which is not very user friendly for Android messaging. This method searches
     * for certain value within the returned body and displays it as the primary
     * error. Error data may change over time, so care should be taken with the
     * keywords that are searched for.
     * @param errorResponse
     * @return
     */
    public static String cleanErrorResponse(String errorResponse) {
        Log.d(Util.getTag(ContextWrapper.CONTEXT), errorResponse);

        // Pulls out the text between the "root cause" marker and the next newline. If the marker
        // is absent, the body is returned unchanged. If no newline follows the marker, indexOf
        // returns -1 and substring throws StringIndexOutOfBoundsException. A null errorResponse
        // throws at the contains call.
        String startingString = "<b>root cause</b> <pre>";
        String endingString = "\n";
        if ( errorResponse.contains(startingString) ) {
            int startIndex = errorResponse.indexOf(startingString) + startingString.length();
            int endIndex = errorResponse.indexOf(endingString, startIndex);
            errorResponse = errorResponse.substring(startIndex, endIndex);
        }
        return errorResponse;
    }
}
