package com.mob.pushsdk.core.common;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mob.pushsdk.config.PushConfig;
import com.mob.tools.utils.Hashon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

/**
 * Posts the SDK's reports and logs to the server named by the "server" setting.
 */
public class ApiClient {

	private static final ApiClient instance = new ApiClient();

	public static ApiClient getInstance() {
		return instance;
	}

	/**
	 * Posts params as JSON and returns the decoded reply. Every caller passes false for the flag.
	 */
	public Object requestSynchronized(HashMap<String, Object> params, String url, boolean flag) throws Throwable {
		// A null or empty url, as buildUrl returns with no server set, fails here before any
		// connection is made.
		if (TextUtils.isEmpty(url)) {
			throw new IOException("no server set");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Each of connect and read may wait up to 10 s, so a silent server blocks the caller
			// for that long.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(new Hashon().fromObject(params).getBytes("utf-8"));
			out.close();
			int code = conn.getResponseCode();
			// Any status but 200 throws, including other 2xx codes such as 204.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("http " + code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// Reads the whole reply into memory in 4096-byte chunks before decoding it as JSON.
			for (int n; (n = in.read(b)) != -1; ) {
				buf.write(b, 0, n);
			}
			in.close();
			return new Hashon().fromJson(buf.toString("utf-8"));
		} finally {
			// Runs on failure too, so no connection is left open.
			conn.disconnect();
		}
	}

	/**
	 * The server setting followed by tag; null when no server is set.
	 */
	public static String buildUrl(String tag) {
		String server = PushConfig.getServerUrl();
		// No separator is added: a server value "x/" with tag "log" gives "x/log".
		return TextUtils.isEmpty(server) ? null : server + tag;
	}

	/**
	 * This device's id: a random UUID made once and kept in the settings.
	 */
	public static synchronized String getDuid() {
		SharedPreferences prefs = PushConfig.prefs();
		String duid = prefs.getString("duid", null);
		if (TextUtils.isEmpty(duid)) {
			duid = UUID.randomUUID().toString();
			prefs.edit().putString("duid", duid).commit();
		}
		return duid;
	}
}
