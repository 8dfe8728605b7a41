/*
 * Opens the store page named by the Market59001_sublink string resource, picking the Amazon,
 * alternate-store or Play branch from MarketHelper checks and handing openStoreLink a store-scheme
 * URI and a web URL.
 */
package com.mivorio.dev137436.app246205;

import android.content.Context;
import android.widget.Toast;

public class Market59001 {

	public void runIntent(Context cx) {
		String targetLink = cx.getApplicationContext().getResources().getString(R.string.Market59001_sublink);
		if (MarketHelper.isAmazon()) {
			String appId = MarketHelper.resolveAmazonId(targetLink);
			// An empty Amazon id shows a short toast instead of opening anything.
			if (appId.length() > 0) {
				MarketHelper.openStoreLink(cx, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
			}
			else {
			    Toast.makeText(cx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (MarketHelper.isAltStore()) {
			String url = MarketHelper.resolveAltStoreUrl(cx, targetLink);
			// A null or empty URL does nothing, with no toast.
			if (url != null && !url.equals("")) {
				MarketHelper.openStoreLink(cx, url, url);
			}
		}
		else {
			String webTarget = !(targetLink.startsWith("details?") || targetLink.startsWith("developer?")) ?
				(targetLink.startsWith("dev?") ? "https://play.google.com/store/apps/" + targetLink : ("http://play.google.com/store/" + targetLink)) :
				("http://play.google.com/store/apps/" + targetLink);

			MarketHelper.openStoreLink(cx, "market://" + targetLink, webTarget);
		}
	}
}
