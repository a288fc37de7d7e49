/*
 * Robolectric tests of the consent check that runs before the menu. The device's country (network
 * code, or SIM code on CDMA phones) and MoPub's gdprApplies flag decide whether the consent dialog
 * appears. The answer is stored and read back through GDPRCheckActivity, and the flow ends by
 * starting LoadingActivity. Each test resets the app's singletons first and idles the main looper
 * by hand, so posted work has run before each assertion.
 */
package com.zenrarix.virtualmilk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.mopub.common.MoPub;
import com.zenrarix.virtualmilk.gdpr.ConsentAnswerNames;
import com.zenrarix.virtualmilk.gdpr.GDPRCheckActivity;
import com.zenrarix.virtualmilk.gdpr.GdprDialog;
import com.zenrarix.virtualmilk.setup.BillingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GdprTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowTelephonyManager phone;

    @Before
    public void setUp() {
        Helpers.resetApp();
        // This shadow lets each test set the network country, SIM country and phone type.
        phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    private static void idle() {
        // Runs every task due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GDPRCheckActivity launch(Intent intent) {
        // setup creates, starts and resumes the check; the idle that follows lets queued work,
        // such as showing the dialog, run.
        GDPRCheckActivity check = Robolectric.buildActivity(GDPRCheckActivity.class, intent).setup().get();
        idle();
        return check;
    }

    private static GdprDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the newest dialog is a GdprDialog still on screen, so a dismissed dialog
        // reads as not shown.
        return dialog instanceof GdprDialog && dialog.isShowing() ? (GdprDialog) dialog : null;
    }

    private static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Consumes the next recorded start; null means this activity has started nothing since the
        // last call.
        return next == null ? null : next.getComponent().getClassName();
    }

    private int storedAnswer() {
        return GDPRCheckActivity.loadConsentAnswer(app);
    }

    @Test
    public void euUserAgreesAndGoesOn() {
        phone.setNetworkCountryIso("DE");
        GDPRCheckActivity check = launch(null);
        GdprDialog dialog = shownDialog();
        // While the dialog waits for an answer, Back must neither close the check nor skip ahead.
        check.onBackPressed();
        assertFalse(check.isFinishing());
        assertNull(nextScreen(check));

        dialog.findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals(ConsentAnswerNames.EXPLICITY_YES, storedAnswer());
        assertTrue(MoPub.getPersonalInformationManager().isConsentRevoked());
        assertEquals(LoadingActivity.class.getName(), nextScreen(check));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void consentButtonInSettingsAsksAgain() {
        // A lower-case code still counts as an EU country; otherwise no dialog would be found to
        // click.
        phone.setNetworkCountryIso("fr");
        launch(null);
        shownDialog().findViewById(R.id.dialog_btn_cancel).performClick();
        assertEquals(ConsentAnswerNames.EXPLICITY_NO, storedAnswer());

        // After a refusal the consent button stays visible in settings. Pressing it resets the
        // answer to UNKNOWN and starts the check again, and that launch shows the dialog anew.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View consent = settings.findViewById(R.id.button_consent);
        assertEquals(View.VISIBLE, consent.getVisibility());
        consent.performClick();
        assertEquals(ConsentAnswerNames.UNKNOWN, storedAnswer());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        launch(restart);
        assertTrue(shownDialog() != null);
    }

    @Test
    public void sdkOverrulesTheDeviceCountry() {
        phone.setNetworkCountryIso("us");
        // The SDK's flag overrules the device: TRUE shows the dialog for a US network and stores
        // the GDPR-country mark. Below, FALSE skips the dialog for a German network and stores
        // NONE_EU_USER.
        MoPub.getPersonalInformationManager().setGdprApplies(Boolean.TRUE);
        launch(null);
        assertTrue(shownDialog() != null);
        assertTrue(GDPRCheckActivity.loadIsGdprCountry(app));

        // Clears MoPub and billing state from the first half before the flag is set the other way.
        Helpers.resetApp();
        phone.setNetworkCountryIso("de");
        MoPub.getPersonalInformationManager().setGdprApplies(Boolean.FALSE);
        GDPRCheckActivity check = launch(null);
        assertEquals(ConsentAnswerNames.NONE_EU_USER, storedAnswer());
        assertEquals(LoadingActivity.class.getName(), nextScreen(check));
    }

    @Test
    public void storedAnswerOrRemovedAdsSkipTheDialog() {
        phone.setNetworkCountryIso("de");
        launch(null);
        shownDialog().findViewById(R.id.dialog_btn_cancel).performClick();
        // Declining stored an answer, so a second launch forwards at once with no dialog.
        GDPRCheckActivity check = launch(null);
        assertNull(shownDialog());
        assertEquals(LoadingActivity.class.getName(), nextScreen(check));

        // With the answer cleared, a purchase time one second in the past is enough on its own to
        // skip the dialog, and the answer stays UNKNOWN.
        GDPRCheckActivity.clearConsentAnswer(app);
        BillingManager.savePurchaseTime(app, System.currentTimeMillis() - 1000);
        // It finishes in onCreate, so Android creates it and goes no further.
        check = Robolectric.buildActivity(GDPRCheckActivity.class).create().get();
        assertTrue(check.isFinishing());
        assertNull(shownDialog());
        assertEquals(ConsentAnswerNames.UNKNOWN, storedAnswer());
        assertEquals(LoadingActivity.class.getName(), nextScreen(check));
    }

    @Test
    public void cdmaPhoneUsesTheSimCountry() {
        // On CDMA the SIM country decides: the Italian SIM code brings up the dialog although the
        // network reports the US.
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        phone.setNetworkCountryIso("us");
        phone.setSimCountryIso("it");
        launch(null);
        assertTrue(shownDialog() != null);
    }

    @Test
    public void slowSdkTimesOutToTheDeviceResult() throws Exception {
        phone.setNetworkCountryIso("at");
        // The SDK would answer FALSE, but its start is delayed 60000 ms. After 5.5 s of real time
        // the dialog is up, decided by the Austrian network code alone.
        MoPub.getPersonalInformationManager().setGdprApplies(Boolean.FALSE);
        MoPub.setInitializationDelay(60000);
        GDPRCheckActivity check = launch(null);
        Thread.sleep(5500);
        idle();
        assertTrue(shownDialog() != null);

        // Letting the delayed SDK finish later changes nothing: no answer is stored, nothing is
        // started, and the loading text is still one of the loading_txt strings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(ConsentAnswerNames.UNKNOWN, storedAnswer());
        assertNull(nextScreen(check));
        String shown = ((TextView) check.findViewById(R.id.txt_loading_gdpr)).getText().toString();
        assertTrue(Arrays.asList(check.getResources().getStringArray(R.array.loading_txt)).contains(shown));
    }
}
