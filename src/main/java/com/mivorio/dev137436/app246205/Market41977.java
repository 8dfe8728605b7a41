/*
 * Opens the store page for an id read from a string resource, picking one of three store branches
 * through MarketHelper. Each branch passes openStoreLink an app link first and a fallback link
 * second.
 */
package com.mivorio.dev137436.app246205;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market41977 {
    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        String id = resources.getString(R.string.Market41977_sublink);
        if (MarketHelper.isAmazon()) {
            String amazonId = MarketHelper.resolveAmazonId(id);
            // An empty resolved id shows a toast instead of opening a link.
            if (amazonId.length() > 0) {
                MarketHelper.openStoreLink(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
            } else {
                Toast toast = Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT);
                toast.show();
            }
        } else if (MarketHelper.isAltStore()) {
            String link = MarketHelper.resolveAltStoreUrl(context, id);
            // A null or empty link opens nothing and shows no message.
            if (link != null && !link.equals("")) {
                MarketHelper.openStoreLink(context, link, link);
            }
        } else {
            String primary, secondary;
            primary = "market://" + id;
            // The fallback web path depends on the id's prefix: an id such as "details?id=x" or
            // one starting "developer?" uses the apps path over http, "dev?" uses the apps path
            // over https, and any other id uses the store root over http.
            if (id.startsWith("details?") || id.startsWith("developer?")) {
                secondary = "http://play.google.com/store/apps/" + id;
            } else {
                if (id.startsWith("dev?")) {
                    secondary = "https://play.google.com/store/apps/" + id;
                } else {
                    secondary = "http://play.google.com/store/" + id;
                }
            }
            MarketHelper.openStoreLink(context, primary, secondary);
        }
    }
}
