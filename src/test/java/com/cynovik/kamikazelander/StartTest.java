/*
 * Checks what KLApplication builds at start and the services it exposes: models read from
 * resources, the profile's starting inventory, the medal and sale managers, ads, messaging,
 * connectivity and analytics logging. Most tests call into the application directly; only the menu
 * test builds MainActivity, to follow its buttons to the other screens. app() casts the
 * Robolectric application to KLApplication on each call.
 */
package com.cynovik.kamikazelander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.RemoteMessage;
import com.cynovik.kamikazelander.utils.SimpleMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.util.List;

/** App start, main menu and services. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private KLApplication app() {
        return (KLApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void applicationBuildsItsModelsAndServicesFromResources() {
        KLApplication app = app();
        // Idling the main looper runs work posted during start, so its log entries exist before
        // they are read.
        ShadowLooper.idleMainLooper();

        assertEquals(app.getResources().getDisplayMetrics().widthPixels, app.getDisplayMetrics().widthPixels);
        assertEquals("Kestrel", app.getAircraftModel("a").name);
        // An unknown aircraft id gives null rather than throwing.
        assertEquals(null, app.getAircraftModel("zeppelin"));
        assertEquals("iron", app.getBombTypes()[0]);
        assertEquals(40, app.getBombModel("iron").hitPower);
        assertEquals(12f, app.getBuildingModel("house").width, 0f);
        assertEquals("[a]", app.getPlayerProfile().getOwnedAircraftTypes().toString());
        // A new profile owns only aircraft a and the iron bomb.
        assertEquals("[iron]", app.getPlayerProfile().getOwnedBombTypes().toString());
        assertEquals(7, app.getMedalAuthority().getMedalTypes().length);
        // Billing is reported unavailable in this run.
        assertFalse(app.getSaleManager().isBillingAvailable());

        // The ads stand-in initialized and the banner is ready to be shown.
        FrameLayout container = new FrameLayout(app);
        app.getAdManager().showBanner(app.getString(R.string.ad_id_banner), container);
        assertTrue(container.getChildAt(0) instanceof AdView);

        // The messaging stand-in has no server: the token request fails and is only logged.
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(KLApplication.LOG_TAG)) {
            // Any log entry under the application tag whose throwable is an IOException counts.
            logged |= item.throwable instanceof IOException;
        }
        assertTrue(logged);
    }

    @Test
    public void networkAvailabilityComesFromTheConnectivityManager() {
        KLApplication app = app();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The network counts as available only when the active network's capabilities include
        // internet: true with that capability, false with an empty set.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertTrue(app.isNetworkAvailable());

        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        assertFalse(app.isNetworkAvailable());

        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // A null active network info also makes it unavailable, even though the capabilities still
        // include internet.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(app.isNetworkAvailable());
    }

    @Test
    public void mainMenuOpensEachScreen() {
        // Marking the welcome help as seen keeps the walkthrough from opening over the menu.
        app().getPlayerProfile().setSeenHelpVersion("welcome", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.style.KamikazeLander_Main, (int) shadowOf(main).callGetThemeResId());

        int[] buttons = {R.id.menu_campaign, R.id.menu_medals, R.id.menu_workshop, R.id.menu_help};
        Class<?>[] screens = {LevelSelectorActivity.class, MedalOverviewActivity.class,
                WorkshopActivity.class, HelpActivity.class};
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // its own screen, in order.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void messagingServiceIsDeclaredAndTakesMessagesAndTokens() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName());
        List<ResolveInfo> services = app().getPackageManager().queryIntentServices(event, 0);
        // The manifest must declare a service for the messaging event action in this package; the
        // first match must be SimpleMessagingService.
        assertEquals(SimpleMessagingService.class.getName(), services.get(0).serviceInfo.name);

        SimpleMessagingService service = Robolectric.buildService(SimpleMessagingService.class).create().get();
        // A message with a body, one without, and a new token are each handled without throwing.
        service.onMessageReceived(new RemoteMessage("sender", "Fly again!"));
        service.onMessageReceived(new RemoteMessage("sender", null));
        service.onNewToken("token");
    }

    @Test
    public void analyticsEventsAreMappedToNamedEvents() {
        KLApplication app = app();
        // Clearing the log first means only entries from these calls are counted.
        ShadowLog.clear();
        app.logFirebaseEvent(KLApplication.EVENT_DIALOG_SHOWN, "KLAdManager", "RewardedBannerDialog");
        app.logFirebaseEvent(KLApplication.EVENT_MEDAL_WON, "HiSc", "3");
        app.logFirebaseEvent(KLApplication.EVENT_UPGRADE_BOUGHT, "eng1", "2");
        app.logFirebaseEvent(KLApplication.EVENT_LEVEL_END, "Training Field", "5500");
        // An unknown event code logs nothing, so five calls give four entries.
        app.logFirebaseEvent(99, "x", "y");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(4, logs.size());
        assertEquals("screen_view {screen_class=KLAdManager, screen_name=RewardedBannerDialog}", logs.get(0).msg);
        // Medal events join both arguments with an underscore; upgrade events turn the second
        // argument into a float value and name the currency MC.
        assertEquals("unlock_achievement {achievement_id=HiSc_3}", logs.get(1).msg);
        assertEquals("spend_virtual_currency {item_name=eng1, value=2.0, virtual_currency_name=MC}", logs.get(2).msg);
        assertEquals("level_end {level=Training Field, score=5500}", logs.get(3).msg);
    }
}
