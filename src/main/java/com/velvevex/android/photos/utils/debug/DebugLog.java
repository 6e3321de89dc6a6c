package com.velvevex.android.photos.utils.debug;

import android.content.Context;
import android.util.Log;

import com.velvevex.android.photos.utils.AndroidUtils;

/**
 * Debug logging that is on only in debuggable builds.
 */
public final class DebugLog {

	private static boolean sEnabled = false;

	private DebugLog() {
		throw new UnsupportedOperationException("Sorry, you cannot instantiate an utility class!");
	}

	public static void init(Context context) {
		sEnabled = AndroidUtils.isDebuggable(context);
	}

	/**
	 * The message is formatted only when arguments are given, so a message holding a '%' can be
	 * logged as it is.
	 */
	public static void d(String tag, String message, Object... args) {
		if (sEnabled) {
			Log.d(tag, args.length == 0 ? String.valueOf(message) : String.format(message, args));
		}
	}
}
