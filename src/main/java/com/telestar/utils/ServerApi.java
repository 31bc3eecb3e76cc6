package com.telestar.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests to the account server. The network work runs on a background thread and the callback
 * on the main looper. No connection, an HTTP status other than 200 or an empty reply calls
 * futureCallbackError.
 */
public class ServerApi {
	private static final String TAG = "ServerApi";
	/**
	 * Where this system property is set (e.g. http://127.0.0.1:8089), it replaces the scheme and
	 * host of every URL; the path stays.
	 */
	public static final String BASE_PROPERTY = "serverapi.base";
	private static final int TIMEOUT_MS = 20000;
	private static final int NO_REPLY = -1;

	/**
	 * Sends the parameters as a form (a null value goes as empty), in the body where post is
	 * true, else in the query string, and hands back the reply's lines.
	 */
	public void fetchSSLArrayAsync(Context context, List<NameValuePair> params, final boolean post,
			final String url, int requestId, IFutureCallback<List<String>> callback) {
		final String form = encodeForm(params);
		run(requestId, callback, new Request<List<String>>() {
			public List<String> fetch() throws IOException {
				return readLines(post ? open(url, form) : open(url + "?" + form, null));
			}
		});
	}

	/**
	 * Gets the lines of a page.
	 */
	public static void fetchArrayAsync(final String url, int requestId,
			IFutureCallback<List<String>> callback) {
		run(requestId, callback, new Request<List<String>>() {
			public List<String> fetch() throws IOException {
				return readLines(open(url, null));
			}
		});
	}

	/**
	 * Downloads into out and closes it. A size other than expectedSize is an error. The result is
	 * the number of bytes written.
	 */
	public void fetchStreamAsync(final String url, final int expectedSize, final OutputStream out,
			int requestId, IFutureCallback<Object> callback) {
		run(requestId, callback, new Request<Object>() {
			public Object fetch() throws IOException {
				int total = 0;
				try {
					HttpURLConnection con = open(url, null);
					InputStream in = con.getInputStream();
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						total += n;
					}
					in.close();
				} finally {
					out.close();
				}
				if (total != expectedSize)
					throw new ServerException(NO_REPLY, "Expected " + expectedSize + " bytes, got " + total);
				return total;
			}
		});
	}

	/**
	 * The message for a server status.
	 */
	public static String GetErrorText(int status) {
		switch (status) {
		case -1:
			return "Country not found, please contact support";
		case 1:
			return "Incorrect number, please contact support";
		case 2:
			return "The user doesn't exist, please contact support";
		case 4:
			return "Error adding to db, please contact support";
		case 5:
			return "Sip db error, please contact support";
		case 6:
			return "Billing error, please contact support";
		case 7:
			return "Error updating the email";
		case 8:
			return "Bad password, please contact support";
		default:
			return "Server error " + status;
		}
	}

	static String resolveUrl(String url) {
		String base = System.getProperty(BASE_PROPERTY);
		if (base == null || base.length() == 0)
			return url;
		URI uri = URI.create(url);
		String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
		return base.replaceAll("/+$", "") + uri.getRawPath() + query;
	}

	private static String encodeForm(List<NameValuePair> params) {
		StringBuilder form = new StringBuilder();
		try {
			for (NameValuePair p : params) {
				if (form.length() > 0)
					form.append('&');
				String value = p.getValue() == null ? "" : p.getValue();
				form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return form.toString();
	}

	private static HttpURLConnection open(String url, String form) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
		con.setConnectTimeout(TIMEOUT_MS);
		con.setReadTimeout(TIMEOUT_MS);
		if (form != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = con.getOutputStream();
			os.write(form.getBytes("UTF-8"));
			os.close();
		}
		int status = con.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			con.disconnect();
			throw new ServerException(status, "HTTP status " + status);
		}
		return con;
	}

	private static List<String> readLines(HttpURLConnection con) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
		for (String line = reader.readLine(); line != null; line = reader.readLine())
			lines.add(line);
		reader.close();
		if (lines.isEmpty())
			throw new ServerException(NO_REPLY, "Empty reply");
		return lines;
	}

	private interface Request<T> {
		T fetch() throws IOException;
	}

	private static class ServerException extends IOException {
		final int code;

		ServerException(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static <T> void run(final int requestId, final IFutureCallback<T> callback,
			final Request<T> request) {
		new Thread(new Runnable() {
			public void run() {
				Runnable reply;
				try {
					final T result = request.fetch();
					reply = new Runnable() {
						public void run() {
							callback.futureCallbackSuccess(requestId, result);
						}
					};
				} catch (final IOException e) {
					Log.d(TAG, "request failed: " + e);
					final int code = e instanceof ServerException ? ((ServerException) e).code : NO_REPLY;
					reply = new Runnable() {
						public void run() {
							callback.futureCallbackError(requestId, code, e.getMessage());
						}
					};
				}
				new Handler(Looper.getMainLooper()).post(reply);
			}
		}, TAG).start();
	}
}
