package com.nordator.SizzleRun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends an app link through KakaoTalk, which handles kakaolink://sendurl links.
 */
public class KakaoLink {
	private static final String KAKAOLINK_URL = "kakaolink://sendurl";
	private static final String API_VERSION = "2.0";

	private final Context context;

	private KakaoLink(Context context) {
		this.context = context;
	}

	public static KakaoLink getLink(Context context) {
		return new KakaoLink(context);
	}

	/** Whether an app on the phone (KakaoTalk) handles the link. */
	public boolean isAvailableIntent() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(KAKAOLINK_URL));
		return !context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public void openKakaoAppLink(Activity activity, String url, String message, String appId,
			String appVer, String appName, String encoding,
			ArrayList<Map<String, String>> metaInfoArray) {
		JSONArray metaInfo = new JSONArray();
		// Each map becomes one JSON object in the array; an empty list gives "[]".
		for (Map<String, String> info : metaInfoArray)
			metaInfo.put(new JSONObject(info));

		StringBuilder link = new StringBuilder(KAKAOLINK_URL);
		// Meta info is wrapped as {"metainfo":[...]} and then URL-encoded as one value, like the
		// others. Keys stay literal.
		String[][] params = { { "msg", message }, { "url", url }, { "appid", appId },
				{ "appver", appVer }, { "appname", appName }, { "apiver", API_VERSION },
				{ "type", "app" }, { "metainfo", "{\"metainfo\":" + metaInfo + "}" } };
		try {
			for (String[] param : params) {
				link.append(link.length() == KAKAOLINK_URL.length() ? '?' : '&')
					.append(param[0]).append('=').append(URLEncoder.encode(param[1], encoding));
			}
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name surfaces as an unchecked exception before any activity is
			// started.
			throw new IllegalArgumentException(e);
		}
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.toString())));
	}
}
