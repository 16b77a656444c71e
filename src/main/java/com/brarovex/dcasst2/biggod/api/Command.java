/*
 * Sends one HTTP GET per execute call to a configured URL and carries all request metadata as
 * headers: API version, action, content and encoding type, app and product type, and optionally
 * credentials and a language. A Command is built with the URL, the action and a timeout. execute
 * then reads the response body into a single string and returns it with a state code in a
 * two-element array. Network errors become small JSON bodies that carry a ResultCode, while a
 * non-200 status returns null. The context is kept only for checkNetworkConnected.
 */
package com.brarovex.dcasst2.biggod.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Command {
	/**
	 * In milliseconds; used for both the connect and read timeouts when a constructor gets zero or
	 * less, or takes no timeout at all.
	 */
	public static final int DEFAULT_TIME_OUT = 60000;

	public static final String ACCESS_KEY_ID = "AccessKeyId";
	public static final String SECRET_ACCESS_KEY_ = "SecretAccessKey";
	public static final String SESSION_TOKEN = "SessionToken";
	public static final String API_VERSION = "APIVersion";
	public static final String ACTION = "Action";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String ENCODING_TYPE = "Encoding-Type";
	public static final String APPTYPE = "APPType";
	public static final String PRODUCT_TYPE = "ProductType";
	public static final String LANGUAGE = "Language";

	private Context context;

	/**
	 * execute puts STATE_RESULT_OK first in every array it returns, including those built for
	 * exceptions, so callers have to read the ResultCode in the body to detect failure.
	 */
	public static final String STATE_RESULT_OK = "0x0001";
	public static final String STATE_RESULT_FAIL = "0x0400";

	// Tag
	private String TAG = "BneQAPI";

	private String ApiVersion = "1.1";
	private String Action = "";
	private String ContentType = "application/json";
	private String EncodingType = "gzip";

	private String APPType = "qloud";

	private String ProductType = "dsc";

	private String commandURL;// url string
	private int timeout;// connetion time out time
	/**
	 * Used when the command argument is null or empty; it is public and not final, so changing it
	 * affects Command objects built afterwards.
	 */
	public static String DEFAULT_COMMAND_URL = "http://api.example/dscservice_api/api/response.php";

	// constructor
	public Command(Context context, String command, int expectedTimeout) {
		// Action keeps its empty default in this constructor, so its requests send an empty Action
		// header.
		commandURL = DEFAULT_COMMAND_URL;
		timeout = DEFAULT_TIME_OUT;

		if (context != null) {
			this.context = context;

		}

		if (command != null && !command.equals("")) {
			commandURL = command;
		} else {
			commandURL = DEFAULT_COMMAND_URL;
		}

		if (expectedTimeout > 0) {
			timeout = expectedTimeout;
		} else {
			timeout = DEFAULT_TIME_OUT;
		}
	}

	/**
	 * Uses the same URL fallback; the timeout stays at DEFAULT_TIME_OUT, and a null or empty
	 * action leaves Action empty.
	 */
	public Command(Context context, String command, String action) {
		commandURL = DEFAULT_COMMAND_URL;
		timeout = DEFAULT_TIME_OUT;

		if (context != null) {
			this.context = context;
		}

		if (command != null && !command.equals("")) {
			commandURL = command;
		} else {
			commandURL = DEFAULT_COMMAND_URL;
		}

		if (action != null && !action.equals("")) {
			Action = action;
		}
	}

	// constructor
	public Command(Context context, String command, String action,
			int expectedTimeout) {
		commandURL = DEFAULT_COMMAND_URL;
		timeout = DEFAULT_TIME_OUT;

		if (context != null) {
			this.context = context;
		}

		if (command != null && !command.equals("")) {
			commandURL = command;
		} else {
			commandURL = DEFAULT_COMMAND_URL;
		}

		if (action != null && !action.equals("")) {
			Action = action;
		}

		if (expectedTimeout > 0) {
			timeout = expectedTimeout;
		} else {
			timeout = DEFAULT_TIME_OUT;
		}
	}

	public String getCommandURL() {
		return null;
	}

	public String[] execute() {
		// Sends no credential headers and no language header.
		return execute("", "", "", "", false);
	}

	public String[] execute(String language, boolean istoken) {
		// Passes empty strings as the credentials, so with istoken true the three credential
		// headers are sent with empty values.
		return execute("", "", "", language, istoken);

	}

	public String[] execute(String AccessKeyId, String SecretAccessKey,
			String SessionToken, String language, boolean istoken) {
		InputStream is = null;
		HttpClient httpClient = null;
		String result = "";
		String[] resultvalue = null;

		try {
			Log.d(TAG, "Start Loading , action= " + Action);
			HttpGet httpGet = new HttpGet(commandURL);
			httpGet.setHeader(API_VERSION, ApiVersion);
			httpGet.setHeader(ACTION, Action);
			httpGet.setHeader(CONTENT_TYPE, ContentType);
			httpGet.setHeader(ENCODING_TYPE, EncodingType);
			httpGet.setHeader(APPTYPE, APPType);
			httpGet.setHeader(PRODUCT_TYPE, ProductType);
			if (istoken) {
				httpGet.setHeader(ACCESS_KEY_ID, AccessKeyId);
				httpGet.setHeader(SECRET_ACCESS_KEY_, SecretAccessKey);
				httpGet.setHeader(SESSION_TOKEN, SessionToken);
			}
			if (language != null && !language.equals("")) {
				httpGet.setHeader(LANGUAGE, language);
			}
			// Both limits take the same value: with the default, up to 60000 ms to connect and up
			// to 60000 ms waiting on each read.
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = timeout;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = timeout;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			// A new client is built on every call, and its connection manager is shut down in
			// finally, so no connection is reused between calls.
			httpClient = new DefaultHttpClient(httpParameters);

			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = null;
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Any other status skips this block without an exception, so resultvalue stays null
			// and the method returns null.
			if (statusCode == 200) {
				entity = response.getEntity();
				is = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				// readLine strips line terminators, so a multi-line body is joined into one string
				// without newlines.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				is.close();
				result = sb.toString();
				reader.close();
				Log.d(TAG, result);

				resultvalue = new String[2];
				resultvalue[0] = STATE_RESULT_OK;
				resultvalue[1] = result;
			}
		} catch (ClientProtocolException e) {
			// Protocol errors and general IOExceptions both map to ResultCode 10001.
			Log.e(TAG, "ClientProtocolException !!!!!");
			e.printStackTrace();
			resultvalue = new String[2];
			resultvalue[0] = STATE_RESULT_OK;
			resultvalue[1] = "{\"ResultCode\":10001}";
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is an IOException, so it must be caught before the
			// IOException clause; a timeout maps to ResultCode 10000.
			Log.e(TAG, "SocketTimeoutException time out !!!!!");
			e.printStackTrace();
			resultvalue = new String[2];
			resultvalue[0] = STATE_RESULT_OK;
			resultvalue[1] = "{\"ResultCode\":10000}";
		} catch (IOException e) {
			Log.e(TAG, "IOException !!!!!");
			e.printStackTrace();
			resultvalue = new String[2];
			resultvalue[0] = STATE_RESULT_OK;
			resultvalue[1] = "{\"ResultCode\":10001}";
		} finally {
			// Runs after exceptions as well, closing the stream if one was opened. Exceptions
			// other than the three caught above still propagate after this cleanup.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return resultvalue;
	}

	/**
	 * Needs a command built with a non-null context; returns true only when an active network
	 * exists and reports itself connected.
	 */
	public boolean checkNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		boolean isConnected = false;
		if (ni != null && ni.isConnected()) {
			isConnected = ni.isConnected();
		}

		return isConnected;
	}

	public String getCommand() {
		// Returns the URL the requests actually go to, after the default fallback.
		return commandURL;
	}

}
