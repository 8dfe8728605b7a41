/*
 * When a() is invoked, passes the package name to a.a as a key and a value, then sends an
 * app_launch event carrying that name.
 */
package com.mivorio.dev137436.app246205;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements b {
	@Override
	public final void a() {
		a.a("package_name", "com.mivorio.dev137436.app246205");
		Map<String, String> params = new HashMap<>();
		params.put("package_name", "com.mivorio.dev137436.app246205");
		a.a("app_launch", params);
	}
}
