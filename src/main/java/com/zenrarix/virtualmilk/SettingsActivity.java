/*
 * Shows a settings screen with a sound toggle, a remove-ads purchase button and, for GDPR-country
 * users who have not removed ads, a consent reset button. onCreate loads AppPreferences, registers
 * this activity as listener on the shared BillingManager and starts its connection. Billing
 * results then arrive through the ActivityCallback methods. Those callbacks can come while the
 * activity is paused, so the resumed flag decides whether views change at once or static flags are
 * set for onResume to apply. Settings are saved when the user presses Done or back.
 */
package com.zenrarix.virtualmilk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.zenrarix.virtualmilk.gdpr.GDPRCheckActivity;
import com.zenrarix.virtualmilk.promo.PromoRotation;
import com.zenrarix.virtualmilk.setup.ActivityCallback;
import com.zenrarix.virtualmilk.setup.BillingManager;

public class SettingsActivity extends Activity implements ActivityCallback {
    private AppPreferences prefs;
    private Resources resources;

    private CheckBox soundCheckBox;
    private Button removeAdsButton;
    private Button consentButton;

    /**
     * Deferred view changes set by billing callbacks that arrive while paused; being static, they
     * outlive this instance until some onResume applies and clears them.
     */
    static boolean removeAdsHiddenOnResume = false;
    static boolean consentHiddenOnResume = false;
    static boolean pendingPrizeUpdate = false;

    boolean resumed = false; // Indicates if onResume was called without calling onPause

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();

        setContentView(R.layout.commonview_settings);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        soundCheckBox = findViewById(R.id.soundenabled_checkBox);

        if (prefs == null) {
            prefs = new AppPreferences(resources);
        }
        // Reads the same SHARED_VIRTUAL_MILK_DRINKING file that saveSettings writes; the checkbox
        // shows sound enabled, the inverse of soundMute.
        prefs.load(getSharedPreferences("SHARED_VIRTUAL_MILK_DRINKING", Context.MODE_PRIVATE), getResources());
        soundCheckBox.setChecked(!prefs.soundMute);

        removeAdsButton = findViewById(R.id.button_removeAds);
        consentButton = findViewById(R.id.button_consent);
        // BillingManager is a process-wide singleton, so the Activity passed here is used only if
        // no instance exists yet, and setListener replaces any earlier listener; startConnection
        // later reports through onBillingReady or onBillingSetupFailed.
        billingManager = BillingManager.getInstance(this);
        billingManager.setListener(this);
        billingManager.startConnection();

        // On API levels below Jelly Bean the button is hidden up front, based on the stored
        // purchase time alone.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) && BillingManager.hasRemovedAds(this)) {
            removeAdsButton.setVisibility(View.GONE);
        }
        // getPrize returns the price text last saved to SharedPreferences, so a known price can
        // label the button before billing connects; resumed is still false here, so onPrizeUpdate
        // only sets pendingPrizeUpdate and onResume applies it.
        String prize = billingManager.getPrize();
        if (prize != null) {
            onPrizeUpdate(prize);
        }

        if (GDPRCheckActivity.loadIsGdprCountry(this) && !BillingManager.hasRemovedAds(this)) {
            consentButton.setVisibility(View.VISIBLE);
            consentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the stored consent answer, finishes this screen and relaunches the
                    // app's launch intent with FLAG_ACTIVITY_CLEAR_TOP.
                    GDPRCheckActivity.clearConsentAnswer(SettingsActivity.this);
                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    finish();
                    startActivity(i);
                }
            });
        }

        // Launch remove ads dialog if requested by parameter
        Bundle extras = getIntent().getExtras();
        // Opening this screen with this extra asks for the purchase flow, but it starts only if
        // billing setup has already finished, since onClickRemoveAds checks isSetupFinished.
        if (extras != null && extras.containsKey("just4funmobile.removeadsdialog")){
            onClickRemoveAds(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the deferred flags are applied, so callbacks from now on change views
        // directly.
        resumed = true;
        PromoRotation.init(this,
                new int[]{R.id.settings_othergames_button_0
                    , R.id.settings_othergames_button_1
                    , R.id.settings_othergames_button_2
                    , R.id.settings_othergames_button_3
                    , R.id.settings_othergames_button_4
                    , R.id.settings_othergames_button_5
                    , R.id.settings_othergames_button_6
                    , R.id.settings_othergames_button_7
                        });
        PromoRotation.showPromos(this);
        PromoRotation.showPromos(this);

        // Applies view changes that billing callbacks recorded while paused, resetting each flag
        // so it takes effect once.
        if (removeAdsHiddenOnResume) {
            AppLog.log("onResume. removeAdsHiddenOnResume = true");
            removeAdsHiddenOnResume = false;
            removeAdsButton.setVisibility(View.GONE);
        }
        if (consentHiddenOnResume) {
            consentHiddenOnResume = false;
            consentButton.setVisibility(View.GONE);
        }
        if (pendingPrizeUpdate) {
            pendingPrizeUpdate = false;
            // Re-reads the saved price, because the text passed to onPrizeUpdate was not kept.
            if (billingManager != null) {
                showPrize(billingManager.getPrize());
            }
        }
        refreshButtons();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.log("Setting onPause.");
        // From here on, the billing callbacks that check resumed defer their view changes through
        // the static flags.
        resumed = false;
    }

    private void refreshButtons() {
    }

    /**
     * Only soundMute is taken from the screen; the other AppPreferences fields are written back
     * with the values loaded in onCreate.
     */
    private void saveSettings() {
        prefs.soundMute = !soundCheckBox.isChecked();
        prefs.save(getSharedPreferences("SHARED_VIRTUAL_MILK_DRINKING", Context.MODE_PRIVATE).edit());
    }

    public void onButtonDone(View button) {
        saveSettings();
        finish();
    }

    private BillingManager billingManager;
    /**
     * Does nothing until BillingManager reports setup finished; the outcome comes later through
     * onPurchaseSucceeded or onPurchaseFailed.
     */
    public void onClickRemoveAds(View btn) {
        if (billingManager != null && billingManager.isSetupFinished()) {
            billingManager.launchPurchase("com.zenrarix.virtualmilk.purchase.removeads");
        }
    }

    @Override
    public void onBackPressed() {
        // Saves before the default back handling finishes the activity, as onButtonDone does.
        saveSettings();
        super.onBackPressed();
    }

    @Override
    public void onBillingReady() {

    }

    @Override
    public void onBillingSetupFailed() {
        // Without a billing connection no purchase can start, so the button is hidden now or on
        // the next onResume.
        if (resumed) {
            removeAdsButton.setVisibility(View.GONE);
        }
        else {
            removeAdsHiddenOnResume = true;
        }
    }

    @Override
    public void onPurchaseSucceeded() {
        // A completed purchase hides both the remove-ads and consent buttons, deferred if paused.
        if (resumed) {
            removeAdsButton.setVisibility(View.GONE);
            consentButton.setVisibility(View.GONE);
        }
        else {
            removeAdsHiddenOnResume = true;
            consentHiddenOnResume = true;
        }
    }

    @Override
    public void onPurchaseFailed() {
        // Unlike the two callbacks above, this one and the owned and not-owned callbacks change
        // views directly whatever the resumed state.
        removeAdsButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAlreadyOwned() {
        removeAdsButton.setVisibility(View.GONE);
        consentButton.setVisibility(View.GONE);
        refreshButtons();
    }

    @Override
    public void onNotOwned() {
        removeAdsButton.setVisibility(View.VISIBLE);
        // The consent button returns only for GDPR-country users, matching the check in onCreate.
        if (GDPRCheckActivity.loadIsGdprCountry(this)) {
            consentButton.setVisibility(View.VISIBLE);
        }
        refreshButtons();
    }

    @Override
    public void onPrizeUpdate(String text) {
        AppLog.log("[Billing] SettingsActivity.onPrizeUpdate("+text+")");
        // Null text is ignored; otherwise the label is updated now or marked pending for onResume.
        if (text != null) {
            if (resumed) {
                showPrize(text);
            }
            else {
                pendingPrizeUpdate = true;
            }
        }
    }

    private void showPrize(String prizeTxt) {
        String btnTxtTemplate = getResources().getString(R.string.removeads_title_withprize);
        // String.format fills the resource template's placeholder with the price text from
        // billing.
        String newBtnText = String.format(btnTxtTemplate, prizeTxt);
        removeAdsButton.setText(newBtnText);
        AppLog.log("[Billing] Button txt was changed to: " + removeAdsButton.getText());
    }
}
