package com.tms.android.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.lib.io.TmsHttpRequest;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Downloads from the TMS server with the usual TMS headers: bitmaps into memory, other files into
 * TmsHttpRequest.FILEPATH. Blocking, so it must run off the UI thread.
 */
public class FileDownloader {

	/**
	 * @param path path under the base url, e.g. "/links/1/icon"
	 * @return the decoded bitmap, or null when the download fails or is not an image
	 */
	public static Bitmap downloadBitmap(String path) {
		try {
			HttpRequest request = TmsHttpRequest.get(ContextWrapper.CONTEXT, path, null);
			if (request.code() < HttpURLConnection.HTTP_BAD_REQUEST) {
				byte[] bytes = request.bytes();
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			Log.d(Util.getTag(), "Unable to download bitmap, HTTP " + request.code());
		} catch (HttpRequest.HttpRequestException e) {
			Log.d(Util.getTag(), "Unable to download bitmap. " + e.getMessage());
		}
		return null;
	}

	/**
	 * The lower-case extension of a file name without the dot, e.g. "pdf" for "Report.PDF"; "" when
	 * it has none.
	 */
	public static String getExtension(String fileName) {
		if (fileName == null) {
			return "";
		}
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.US);
	}

	/**
	 * The MIME type for an extension, for an ACTION_VIEW intent; any type when it is unknown.
	 */
	public static String getIntentType(String extension) {
		String type = extension == null ? null
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
		return type != null ? type : "*/*";
	}

	/**
	 * Downloads the url into FILEPATH/tmp.{extension}, replacing the last download of that type.
	 *
	 * @return the file, or null on failure
	 */
	public static File getFile(String url, String extension) {
		return getFile(url, extension, null);
	}

	/**
	 * Like {@link #getFile(String, String)}; an XML request body is sent with the request (which
	 * makes it a POST).
	 */
	public static File getFile(String url, String extension, String xml) {
		return download(url, "tmp.", extension, xml);
	}

	/**
	 * Streams a large download to FILEPATH/{prefix}{extension}, e.g. "city." and "sqlite".
	 *
	 * @return the file's path, or "" on failure
	 */
	public static String getDownloadLargeFile(String url, String prefix, String extension) {
		File file = download(url, prefix, extension, null);
		return file != null ? file.getAbsolutePath() : "";
	}

	private static File download(String url, String prefix, String extension, String xml) {
		try {
			HttpRequest request = new HttpRequest(url, HttpRequest.METHOD_GET);
			Log.d(Util.getTag(), "URL: " + request.url());
			TmsHttpRequest.setDefaultHeaders(ContextWrapper.CONTEXT, request);

			// Images and pdfs are served in the type the Accept header asks for
			String type = getIntentType(extension);
			if (type.startsWith("image/") || "application/pdf".equals(type)) {
				request.accept(type);
			}
			if (!Util.isEmptyString(xml)) {
				request.contentType("application/xml");
				request.send(xml);
			}

			if (request.code() >= HttpURLConnection.HTTP_BAD_REQUEST) {
				Log.d(Util.getTag(), "Unable to download file, HTTP " + request.code());
				return null;
			}

			File dir = new File(TmsHttpRequest.FILEPATH);
			if (!dir.exists() && !dir.mkdirs()) {
				Log.d(Util.getTag(), "Unable to create directory " + TmsHttpRequest.FILEPATH);
				return null;
			}
			File file = new File(dir, prefix + extension);
			request.receive(file);
			return file;
		} catch (HttpRequest.HttpRequestException e) {
			Log.d(Util.getTag(), "Unable to download file. " + e.getMessage());
			return null;
		}
	}
}
