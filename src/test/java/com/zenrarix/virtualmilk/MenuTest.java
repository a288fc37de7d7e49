/*
 * Robolectric tests of MenuActivity. Each test builds the menu through menu(), clicks a button or
 * dialog button, then reads the intent the app recorded to see where the click led. Preferences,
 * installed packages and resolvable intents are set up beforehand to steer the rating prompt, the
 * promo rotation and AppLauncher's choice between app and browser. The main looper is idled after
 * each action, so posted dialogs and click work have run.
 */
package com.zenrarix.virtualmilk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.zenrarix.virtualmilk.promo.PromoRotation;
import com.zenrarix.virtualmilk.setup.BillingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Promo icon ids in slot order; storeOfSlot and the shake check index into this array.
     */
    private static final int[] SLOTS = {R.id.otherapps_1, R.id.otherapps_2, R.id.otherapps_3, R.id.otherapps_4};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Helpers.resetApp();
        // Every test starts with the first-run flag already false in the app's preferences file.
        app.getSharedPreferences("SHARED_VIRTUAL_MILK_DRINKING", 0).edit()
                .putBoolean("virtualmilk.menu.firstTimeRun", false).commit();
    }

    private MenuActivity menu(boolean withOffer) {
        Intent intent = new Intent(app, MenuActivity.class);
        // The same extra LoadingActivity sets; the offer tests open the menu without it to show
        // that no offer appears.
        if (withOffer) intent.putExtra("just4funmobile.removeadsdialog", true);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    private Intent next() {
        // Taken from the application's queue and removed, so successive calls return successive
        // starts, and null once none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    private String nextAddress() {
        return next().getData().toString();
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null unless the latest alert dialog is still showing, so a dismissed one reads as
        // absent.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so any work the button posts has run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where no app takes a link, Android throws; only a browser takes this address. */
    private void onlyBrowserFor(String url) {
        // With activity checking on, startActivity throws when nothing resolves. The app URI then
        // fails, and AppLauncher falls back to the single web address registered here.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    @Test
    public void buttonsPausedBeforeTheirSlideInShowOnResume() {
        // Pausing straight after setup and idling one second tests buttons whose slide-in was due
        // while paused. After resume and another second, both must be visible.
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.button_start).getVisibility());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.button_settings).getVisibility());
    }

    @Test
    public void instructionsVideoOpensTheVideo() {
        MenuActivity menu = menu(false);
        assertNull(shownDialog());
        menu.findViewById(R.id.button_info).performClick();
        // On the info dialog, the Negative button is the one that opens the instructions video.
        click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://www.youtube.com/watch?v=OPVLC9nU_YQ", nextAddress());
    }

    @Test
    public void ratePromptAfterFirstUseOnceADay() {
        MenuActivity menu = menu(false);
        View start = menu.findViewById(R.id.button_start);
        // The first start goes straight to the glass. The second shows the rate prompt, and
        // Negative still continues to the glass. The third shows no prompt, because one was
        // already shown.
        start.performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

        start.performClick();
        AlertDialog rate = shownDialog();
        assertTrue(((TextView) rate.findViewById(R.id.msg_text)).getText().toString().contains("Google Play"));
        click(rate, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

        start.performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

        // A stored time of 1, long past, makes the next start prompt again. Positive then opens
        // this app's store listing and sets the rated flag.
        app.getSharedPreferences("SHARED_VIRTUAL_MILK_DRINKING", 0).edit()
                .putLong("virtualmilk.appRatedTime", 1).commit();
        menu = menu(false);
        menu.findViewById(R.id.button_start).performClick();
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.zenrarix.virtualmilk", nextAddress());
        assertTrue(app.getSharedPreferences("SHARED_VIRTUAL_MILK_DRINKING", 0).getBoolean("virtualmilk.appRated", false));
    }

    @Test
    public void makerLinksOpenTheirPages() {
        MenuActivity menu = menu(false);
        // With no such package installed, the page-id form is the one that opens.
        menu.findViewById(R.id.button_facebook).performClick();
        assertEquals("fb://page/" + menu.getString(R.string.facebook_pageID), nextAddress());
        menu.findViewById(R.id.button_twitter).performClick();
        assertTrue(nextAddress().startsWith("twitter://user?screen_name="));
        menu.findViewById(R.id.button_moreapps).performClick();
        assertEquals("market://search?q=pub:Just4Fun", nextAddress());
    }

    @Test
    public void linksFallBackToTheBrowser() {
        MenuActivity menu = menu(false);
        String facebook = menu.getString(R.string.facebook_www);
        // Facebook's web address is the only target that resolves, so the click lands there; the
        // first promo slot falls back the same way to its web listing.
        onlyBrowserFor(facebook);
        menu.findViewById(R.id.button_facebook).performClick();
        assertEquals(facebook, nextAddress());

        onlyBrowserFor("https://play.google.com/store/apps/details?id=com.zenrarix.schoolbell");
        menu.findViewById(SLOTS[0]).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.zenrarix.schoolbell", nextAddress());
    }

    /**
     * Both the market form and the web listing carry the package in the id parameter, so this
     * works for either.
     */
    private String storeOfSlot(MenuActivity menu, int slot) {
        menu.findViewById(SLOTS[slot]).performClick();
        return Uri.parse(nextAddress()).getQueryParameter("id");
    }

    @Test
    public void promoIconsOpenTheirStorePagesAndShake() throws Exception {
        MenuActivity menu = menu(false);
        // Expected order with nothing installed and no rotation stored.
        String[] firstPromos = {"com.zenrarix.schoolbell", "com.just4fun.virtualcola",
                "com.just4fun.virtualwater", "com.zenrarix.lighter"};
        for (int slot = 0; slot < 4; slot++) {
            assertEquals(View.VISIBLE, menu.findViewById(SLOTS[slot]).getVisibility());
            assertEquals(firstPromos[slot], storeOfSlot(menu, slot));
        }
        // Waits past five seconds of real time, then idles; at least one icon must have a shake
        // animation attached.
        Thread.sleep(5500);
        shadowOf(Looper.getMainLooper()).idle();
        boolean shaken = false;
        for (int id : SLOTS) shaken |= !shadowOf((View) menu.findViewById(id)).getAnimations().isEmpty();
        assertTrue(shaken);
    }

    @Test
    public void promoRotationSkipsInstalledAppsAndWraps() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.zenrarix.schoolbell";
        // An installed promo is skipped, so slot 0 moves on to the next app in the list.
        shadowOf(app.getPackageManager()).installPackage(installed);
        assertEquals("com.just4fun.virtualcola", storeOfSlot(menu(false), 0));

        // With index 0 and a rotation time three minutes old, slot 0 shows lighter, and reopening
        // the menu at once shows lighter again rather than advancing further.
        long threeMinutesAgo = System.currentTimeMillis() - 3 * 60 * 1000;
        PromoRotation.saveRotationIndex(app, 0);
        app.getSharedPreferences("beerinphone.shared.name", 0).edit()
                .putLong("cockroachesinphone.othergamesrotationtime", threeMinutesAgo).commit();
        assertEquals("com.zenrarix.lighter", storeOfSlot(menu(false), 0));
        assertEquals("com.zenrarix.lighter", storeOfSlot(menu(false), 0));

        // Index 9 wraps back to the start of the list; the installed first app is still skipped,
        // which gives virtualcola.
        PromoRotation.saveRotationIndex(app, 9);
        app.getSharedPreferences("beerinphone.shared.name", 0).edit()
                .putLong("cockroachesinphone.othergamesrotationtime", threeMinutesAgo).commit();
        assertEquals("com.just4fun.virtualcola", storeOfSlot(menu(false), 0));
    }

    @Test
    public void removeAdsOfferOnceAnHourLeadsToThePurchase() {
        // The stored price text must appear in the offer's message.
        BillingManager.savePrize(app, "1,99 €");
        // Without the extra, no offer appears, even though none has been shown before.
        menu(false);
        assertNull(shownDialog());

        menu(true);
        AlertDialog offer = shownDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("1,99 €"));
        click(offer, DialogInterface.BUTTON_POSITIVE);
        Intent settings = next();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        // Reopening at once with the extra shows no offer, since one was shown moments ago.
        menu(true);
        assertNull(shownDialog());

        // The next purchase is set to succeed. The settings screen, built from the offer's intent,
        // then hides its remove-ads button once the looper idles.
        BillingClient.letNextPurchaseSucceed("com.zenrarix.virtualmilk.purchase.removeads");
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.findViewById(R.id.button_removeAds).getVisibility());
    }
}
