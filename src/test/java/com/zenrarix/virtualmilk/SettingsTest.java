package com.zenrarix.virtualmilk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.android.billingclient.api.BillingClient;
import com.zenrarix.virtualmilk.setup.BillingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String REMOVE_ADS = "com.zenrarix.virtualmilk.purchase.removeads";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Helpers.resetApp();
    }

    private static SettingsActivity settings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // setup() runs the activity from create to resume, and this idle then delivers the billing
        // answers posted meanwhile.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static Button removeAds(SettingsActivity settings) {
        return settings.findViewById(R.id.button_removeAds);
    }

    /** hasRemovedAds takes a purchase time from before now. */
    private boolean hasRemovedAds() throws InterruptedException {
        // Moves the clock past a purchase time saved in the same millisecond as this call.
        Thread.sleep(2);
        return BillingManager.hasRemovedAds(app);
    }

    @Test
    public void soundSettingIsSavedOnBack() {
        SettingsActivity settings = settings();
        CheckBox sound = settings.findViewById(R.id.soundenabled_checkBox);
        assertTrue(sound.isChecked());
        sound.setChecked(false);
        // The fresh screen built next reads the stored value, not this view, so this checks what
        // back press saved.
        settings.onBackPressed();
        assertFalse(((CheckBox) settings().findViewById(R.id.soundenabled_checkBox)).isChecked());
    }

    @Test
    public void unpaidPurchaseLeavesTheAds() throws Exception {
        SettingsActivity settings = settings();
        removeAds(settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, removeAds(settings).getVisibility());
        assertFalse(hasRemovedAds());
    }

    @Test
    public void paidPurchaseRemovesTheAds() throws Exception {
        // Marks the user as in a GDPR country, which makes the consent button show; commit()
        // writes it before the screen reads it.
        app.getSharedPreferences("shared_gdpr_info_virtual_milk", 0).edit()
                .putBoolean("shared_gdpr_info.isgdprcountry", true).commit();
        SettingsActivity settings = settings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.button_consent).getVisibility());
        BillingClient.letNextPurchaseSucceed(REMOVE_ADS);
        removeAds(settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, removeAds(settings).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.button_consent).getVisibility());
        assertTrue(hasRemovedAds());
    }

    @Test
    public void ownershipIsCheckedAtConnection() throws Exception {
        BillingClient.setOwned(REMOVE_ADS, true);
        assertEquals(View.GONE, removeAds(settings()).getVisibility());
        assertTrue(hasRemovedAds());

        // The test expects the reset to drop the ownership, leaving a stored purchase time of
        // Long.MIN_VALUE.
        Helpers.resetApp();
        assertEquals(View.VISIBLE, removeAds(settings()).getVisibility());
        assertFalse(hasRemovedAds());
        assertEquals(Long.MIN_VALUE, BillingManager.getPurchaseTime(app));
    }

    @Test
    public void priceReachesTheButtonAndIsKeptForADay() {
        BillingClient.setPrice(REMOVE_ADS, "0,99 €");
        assertEquals("Remove ads (0,99 €)", removeAds(settings()).getText().toString());

        Helpers.resetApp();
        BillingClient.setPrice(REMOVE_ADS, "1,49 €");
        // Within a day the kept 0,99 € wins over the new 1,49 €, so the test expects the reset to
        // keep the stored price.
        assertEquals("Remove ads (0,99 €)", removeAds(settings()).getText().toString());

        Helpers.resetApp();
        BillingClient.setPrice(REMOVE_ADS, "1,49 €");
        // 25 hours is 90,000,000 ms, past a day of 86,400,000 ms, so the screen asks for the price
        // again and shows 1,49 €.
        app.getSharedPreferences("com.just4funmobile.shared.lighter.billingname", 0).edit()
                .putLong("com.just4funmobile.shared.value.lastTimePrizeCheck",
                        System.currentTimeMillis() - 25 * 60 * 60 * 1000L).commit();
        assertEquals("Remove ads (1,49 €)", removeAds(settings()).getText().toString());
    }
}
