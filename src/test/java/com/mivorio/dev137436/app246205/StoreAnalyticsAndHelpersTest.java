/*
 * Checks smaller app pieces one by one under Robolectric: the three market launchers and the store
 * they open for each device maker, analytics logging, Glide's manifest module, audio focus
 * handling, AnimationStarter, BitFlags and ItemArray. Started activities are read from the shadow
 * application, analytics from the Flurry log tag, and focus changes from the listener the shadow
 * AudioManager recorded.
 */
package com.mivorio.dev137436.app246205;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.animation.*;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.flurry.android.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class StoreAnalyticsAndHelpersTest {
    private static final String PKG = "com.mivorio.dev137436.app246205";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Takes the next started activity in order and returns its URI; with none started, the call
     * fails on null.
     */
    private String opened() {
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    private static void maker(String name) {
        // Build.MANUFACTURER is a static final field, so it is set by reflection; the market
        // classes read it to pick a store.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", name);
    }

    @Test
    public void eachMarketOpensItsPlayPage() {
        new Market41977().runIntent(app);
        new Market59001().runIntent(app);
        new Market98605().runIntent(app);
        for (int i = 0; i < 3; i++) {
            assertEquals("market://details?id=" + PKG, opened());
        }
    }

    @Test
    public void amazonAndBlackBerryOpenTheirStores() {
        maker("Amazon");
        new Market59001().runIntent(app);
        // With an Amazon or BlackBerry maker, the same launchers switch to that store's own URI
        // scheme.
        assertEquals("amzn://apps/android?p=" + PKG, opened());
        maker("BlackBerry");
        new Market98605().runIntent(app);
        assertEquals("appworld://content/" + PKG, opened());
    }

    @Test
    public void devLinkToastsOnAmazonOrOpensPlayWebPage() {
        Resources res = app.getResources();
        // Resources that answer a fixed developer sublink for Market41977_sublink and hand every
        // other id to the real resources.
        Resources dev = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override public String getString(int id) {
                return id == R.string.Market41977_sublink ? "dev?id=maker" : super.getString(id);
            }
        };
        Context ctx = new ContextWrapper(app) {
            // Returning itself for getApplicationContext keeps the overridden resources in use
            // even if the launcher switches to the application context.
            @Override public Context getApplicationContext() { return this; }
            @Override public Resources getResources() { return dev; }
        };
        maker("Amazon");
        new Market41977().runIntent(ctx);
        // On Amazon the developer link starts nothing and only toasts.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        maker("Google");
        String web = "https://play.google.com/store/apps/dev?id=maker";
        // The web URL is the Play web address plus the sublink; it is made resolvable, and
        // checkActivities(true) makes a start without a match fail.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        shadowOf(app).checkActivities(true);
        new Market41977().runIntent(ctx);
        assertEquals(web, opened());
    }

    @Test
    public void analyticsLogOnlyWhileTheSessionLasts() {
        a.a(app, new AppLaunchListener());
        AnalyticsTracker.logPageView("radio");
        AnalyticsTracker.logPageView(null);
        AnalyticsTracker.logBannerAd();
        // Once the session ends, the later page view and banner are not logged, and the second
        // endSession adds no further line.
        AnalyticsTracker.endSession();
        AnalyticsTracker.logPageView("radio");
        AnalyticsTracker.logBannerAd();
        AnalyticsTracker.endSession();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Flurry")) {
            // The package name is replaced with P so the expected list does not repeat it.
            logged.add(item.msg.replace(PKG, "P"));
        }
        assertEquals(Arrays.asList("session started for P", "property package_name=P", "event app_launch {package_name=P}",
                "event page_view {activity_type=radio, package_name=P}", "event page_view {package_name=P}",
                "event banner_ad {package_name=P}", "session ended"), logged);
    }

    @Test
    public void glideAppliesTheManifestModule() {
        // Glide's own default is PREFER_RGB_565.
        Object format = ReflectionHelpers.callInstanceMethod(Glide.get(app), "getDecodeFormat");
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format);
    }

    @Test
    public void grantedFocusAndChangesReachPlayer() {
        List<String> calls = new ArrayList<>();
        var helper = new AudioFocusHelper(app, new PlaybackControl() {
            @Override public void setPaused(boolean duck) { calls.add("paused " + duck); }
            @Override public void play() { calls.add("play"); }
        });
        assertTrue(helper.requestFocus(AUDIOFOCUS_GAIN));
        OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Five changes give four calls: a duck pauses with true, transient loss and loss pause
        // with false, and one of the two gains adds nothing.
        for (int change : new int[] {AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AUDIOFOCUS_LOSS_TRANSIENT, AUDIOFOCUS_LOSS,
                AUDIOFOCUS_GAIN_TRANSIENT, AUDIOFOCUS_GAIN}) {
            listener.onAudioFocusChange(change);
        }
        assertEquals(Arrays.asList("paused true", "paused false", "paused false", "play"), calls);
    }

    @Test
    public void refusedFocusAnswersFalse() {
        shadowOf(audio).setNextFocusRequestResponse(AUDIOFOCUS_REQUEST_FAILED);
        // With a null PlaybackControl, the loss afterwards must not throw for the test to pass.
        var helper = new AudioFocusHelper(app, null);
        assertFalse(helper.requestFocus(AUDIOFOCUS_GAIN));
        helper.onAudioFocusChange(AUDIOFOCUS_LOSS);
    }

    @Test
    public void animationStarterSkipsGoneViews() {
        Animation fade = new AlphaAnimation(0, 1);
        View shown = new View(app), gone = new View(app);
        gone.setVisibility(View.GONE);
        new AnimationStarter(shown, fade).run();
        // The same animation is offered to a gone view, which must be left without it.
        new AnimationStarter(gone, fade).run();
        assertSame(fade, shown.getAnimation());
        assertNull(gone.getAnimation());
    }

    @Test
    public void bitFlagsAndItemArrays() {
        assertTrue(BitFlags.isFlagSet(9));
        assertFalse(BitFlags.isFlagSet(7));
        ItemArray array = new ItemArray();
        // The capacity argument enters neither equality nor the hash: an empty ItemArray equals
        // one built with 3.
        assertEquals(array, new ItemArray(3));
        assertEquals(array.hashCode(), new ItemArray(3).hashCode());
        assertFalse(array.equals(null) || array.equals(new Object()));
        // An empty array prints as its class name followed by {}.
        assertEquals(ItemArray.class.getName() + "{}", array.toString());
    }
}
