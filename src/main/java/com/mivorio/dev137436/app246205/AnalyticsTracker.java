/*
 * Sends named events with a map of string parameters through a.a, each guarded by a.a() so nothing
 * is built or sent while that check is false.
 */
package com.mivorio.dev137436.app246205;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker {
	public static void logPageView(String activityType) {
		if (a.a()) {
			Map<String, String> params = new HashMap<>();
			params.put("package_name", "com.mivorio.dev137436.app246205");
			// A null or empty activity type leaves the key out entirely.
			if (activityType != null && !activityType.equals("")) {
				params.put("activity_type", activityType);
			}

			a.a("page_view", params);
		}
	}

	public static boolean isActive() {
		return a.a();
	}

	public static void endSession() {
		if (a.a()) {
			a.b();
		}
	}

	public static void logBannerAd() {
		if (a.a()) {
			Map<String, String> params = new HashMap<>();
			params.put("package_name", "com.mivorio.dev137436.app246205");
			a.a("banner_ad", params);
		}
	}
}
