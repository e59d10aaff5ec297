/*
 * check starts a fresh thread on every call. run reads the whole response, parses it as JSON,
 * compares "version" with the app's version name and posts the outcome to the given handler's
 * thread. Any failure, including bad JSON or a missing key, is only logged, and the handler then
 * receives nothing.
 */
package com.lorvavik.update;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bohao.zhineng.R;
import com.lorvavik.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches {"version", "url"} from the update_url resource off the main thread. A version other
 * than the app's own sends message 8 with the link as "updateurl"; the same version sends 10.
 */
public final class UpdateChecker implements Runnable {
	private final Context context;
	private final Handler handler;

	private UpdateChecker(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public static void check(Context context, Handler handler) {
		new Thread(new UpdateChecker(context, handler)).start();
	}

	@Override
	public void run() {
		try {
			InputStream in = new URL(context.getString(R.string.update_url)).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			// Decoded only after the whole body is read, so multi-byte characters split across
			// reads stay whole.
			JSONObject json = new JSONObject(out.toString("UTF-8"));
			Message message = handler.obtainMessage();
			// Plain string equality: any other version, older or newer, counts as an update.
			if (json.getString("version").equals(AppUtils.getAppVersionName(context))) {
				message.what = 10;
			} else {
				message.what = 8;
				message.getData().putString("updateurl", json.getString("url"));
			}
			handler.sendMessage(message);
		} catch (Exception e) {
			// No answer from the server: nothing to tell.
			Log.d("UpdateChecker", e.toString());
		}
	}
}
