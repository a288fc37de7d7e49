/*
 * Decides at startup whether the user falls under GDPR and whether consent must be asked, then
 * hands control to LoadingActivity. onCreate skips the whole check for users who removed ads;
 * otherwise it guesses the country from telephony codes, saves that guess and starts MoPub. Either
 * MoPub's init callback or a 5 second timeout continues the flow. The callback first cancels the
 * pending timeout, and the timeout sets a flag the callback checks, so the two paths do not both
 * continue. Consent answers and the country flag are stored in one SharedPreferences file that the
 * static helpers also read for other callers.
 */
package com.zenrarix.virtualmilk.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.zenrarix.virtualmilk.AppLog;
import com.zenrarix.virtualmilk.LoadingActivity;
import com.zenrarix.virtualmilk.R;
import com.zenrarix.virtualmilk.setup.BillingManager;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own ConsentListener, so the dialog's buttons route back into onConsentAnswer on
 * this instance.
 */
public class GDPRCheckActivity extends Activity implements ConsentListener{
    TextView loadingText;
    /**
     * Created anew in each onStart and cancelled in onStop, because a cancelled Timer cannot take
     * new tasks.
     */
    Timer rotationTimer;
    Timer timeoutTimer;
    /**
     * Kept so resolveGdprStatus can cancel it; it stays null when MoPub was already initialized
     * and no timeout was scheduled.
     */
    MopubTimeoutTask timeoutTask;
    /**
     * Written on the Timer's thread and read by resolveGdprStatus.
     */
    boolean mopubTimedOut = false;
    String[] loadingTexts;

    /**
     * Starts as the device-based guess and is replaced by MoPub's answer when MoPub gives one.
     */
    boolean isGdprCountry = false;
    private static GdprDialog gdprDialog;

    /**
     * Lowercase two-letter ISO codes, compared exactly against the lowercased value from
     * getUserCountryCode.
     */
    private static final String gdprCountries[] = {"at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt",
            "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "gb"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdprcheck);

        // Ad-free users skip both the country check and the consent dialog, and nothing is saved
        // for them.
        if (BillingManager.hasRemovedAds(this)) {
            openLoadingActivity();
            // Finishing inside onCreate skips onStart, so the rotation task never runs while
            // loadingTexts is still null.
            finish();
            return;
        }
        // Must be filled before onStart schedules RotateTextTask, which indexes into it.
        loadingTexts = getResources().getStringArray(R.array.loading_txt);

        loadingText = findViewById(R.id.txt_loading_gdpr);
        isGdprCountry = checkGdprCountry();
        // Saved now so loadIsGdprCountry has a value even if MoPub later gives no answer.
        saveGdprCountry(this, isGdprCountry);
        AppLog.log("Are we are in GDPR country?=" + isGdprCountry);

        initMopub();
    }

    @Override
    protected void onStart() {
        super.onStart();
        //set rotating loading text
        rotationTimer = new Timer();
        // First text change after 500 ms, then every 500 ms while the activity is started.
        rotationTimer.schedule(new RotateTextTask(),500, 500);
    }
    @Override
    protected void onStop() {
        if(rotationTimer!=null) rotationTimer.cancel();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending timeout so it cannot continue the flow after the activity is
        // destroyed.
        if(timeoutTimer != null) timeoutTimer.cancel();
        timeoutTimer = null;
    }

    //use sim country on CDMA phones, else use network country.
    // this might be error prone, for example if you live out of EU and roaming within.
    private boolean checkGdprCountry() {
        // A null country, meaning no usable code was found, skips the loop and counts as non-GDPR.
        String country = GDPRCheckActivity.getUserCountryCode(GDPRCheckActivity.this);
        if (country != null)
            for (int i = 0; i < gdprCountries.length; i++) {
                // Exact, case-sensitive match: "de" matches, "DE" would not, which is why
                // getUserCountryCode lowercases.
                if (country.compareTo(gdprCountries[i]) == 0) {
                    return true;
                }
            }
        return false;
    }

    /**
     * Runs on the Timer's background thread and posts each text change to the UI thread, where
     * views may be touched.
     */
    class RotateTextTask extends TimerTask{
        /**
         * Starts at -1 so the first tick shows index 0.
         */
        private int textIndex = -1;
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textIndex++;
                    // Wraps around: with three texts the shown index goes 0, 1, 2, 0.
                    if(textIndex > loadingTexts.length-1) {
                        textIndex = 0;
                    }
                    loadingText.setText(loadingTexts[textIndex]);
                }
            });

        }
    }

    /** Initializes mopub and resolves gdpr status when it is ready or when the timeout fires
     * **/
    private void initMopub() {
        // Initialization happens once per process; when it is already done, the status is resolved
        // at once and no timeout is scheduled.
        if (!MoPub.isSdkInitialized()) {
            AppLog.log("Initializing mopub...");
            MoPub.initializeSdk(this,
                    new SdkConfiguration.Builder(getString(R.string.mopub_interstitial_phone_id))
                            .withLegitimateInterestAllowed(false)
                            .build(),
                    new SdkInitializationListener() {
                        @Override
                        public void onInitializationFinished() {
                            //initialization finished callback
                            resolveGdprStatus();
                        }
                    });
            timeoutTimer = new Timer();
            // The task is stored in timeoutTask in the same call, so resolveGdprStatus can cancel
            // it; it fires once after 5000 ms.
            timeoutTimer.schedule(timeoutTask = new MopubTimeoutTask(), 5000);
        }else{
            AppLog.log("Mopub already initialized.");
            resolveGdprStatus();
        }
    }

    /**
     * Runs on the Timer's thread, falling back to the device-based guess when MoPub has not
     * finished in time.
     */
    class MopubTimeoutTask extends TimerTask{

        @Override
        public void run() {
            AppLog.log("Initializing mopub timeout... We are not checking gdpr country from mopub.");
            // Set before continuing so a late init callback sees it and returns early.
            mopubTimedOut = true;
            if(isGdprCountry){
                askConsentIfNeeded();
            }else{
                continueAsNonEu();
            }
        }
    }

    private void resolveGdprStatus() {
        //timeout already continued the flow
        if(mopubTimedOut) return;
        // Stops the timeout so it cannot also continue the flow; a timeout already running owns it.
        if(timeoutTask!=null && !timeoutTask.cancel()) return;
        // Cancelling the whole Timer also ends its thread once no task is left.
        if(timeoutTimer!=null) timeoutTimer.cancel();

        final PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
        // null means mopub does not know whether gdpr applies, then the device based check is kept
        if (personalInfoManager.gdprApplies() != null) {
            boolean result = personalInfoManager.gdprApplies();
            AppLog.log("Are we are in GDPR country by Mopub? " + result);
            isGdprCountry = result;
            saveGdprCountry(this, isGdprCountry);
        }
        if (isGdprCountry) {
            askConsentIfNeeded();
        } else {
            continueAsNonEu();
        }

    }


    /**
     * Records NONE_EU_USER so a later run that finds a GDPR country shows the dialog again.
     */
    private void continueAsNonEu() {
        saveConsentAnswer(this, ConsentAnswerNames.NONE_EU_USER);
        openLoadingActivity();
    }

    private void askConsentIfNeeded() {
        AppLog.log("We are in GDPR country for sure! Cheecking consent=" + GDPRCheckActivity.loadConsentAnswer(this));

        // UNKNOWN is the default when nothing was saved or after clearConsentAnswer; only
        // EXPLICITY_YES or EXPLICITY_NO skip the dialog.
        int consentAnswer = GDPRCheckActivity.loadConsentAnswer(this);
        if (consentAnswer == ConsentAnswerNames.UNKNOWN || consentAnswer==ConsentAnswerNames.NONE_EU_USER) {
            //if user USED to live in none EU country but now lives in and EU country this will re-ask the consent
            //if user got something unknown also request consent again
            showGdprDialog(this, this);
        } else {
            openLoadingActivity();
        }
    }

    /**
     * Public and static so any activity can ask for consent with its own listener; the dialog is
     * always built on the main thread.
     */
    public static void showGdprDialog(final Activity activity, final ConsentListener listener) {
        // Matching the current looper against the main looper tells whether this call is already
        // on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            buildDialog(activity, listener);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buildDialog(activity, listener);
                }
            });
        }
        // When the build was posted, this log line runs before the dialog exists.
        AppLog.log("Building GDPR dialog...");
    }

    private static void buildDialog(final Activity activity, final ConsentListener listener) {
        // Replaces any earlier dialog held in the static field.
        gdprDialog = new GdprDialog(activity);
        gdprDialog.setAgreeButton(activity.getString(R.string.gdpr_dialog_button_agree), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GdprDialog calls this listener and then dismisses itself.
                listener.onConsentAnswer(ConsentAnswerNames.EXPLICITY_YES);
            }
        });
        gdprDialog.setDisagreeButton(activity.getString(R.string.gdpr_dialog_button_disagree), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onConsentAnswer(ConsentAnswerNames.EXPLICITY_NO);
            }
        });
        // The first string is rendered as HTML with tappable links; the second is shown as plain
        // bottom text.
        gdprDialog.setMessages(activity.getString(R.string.gdpr_consent_msg), activity.getString(R.string.gdpr_consent_decline_msg));

        AppLog.log("GDPR dialog show...");
        // Showing a dialog for an activity that is finishing can fail because its window token is
        // gone.
        if (!activity.isFinishing()) {
            gdprDialog.show();
        }
    }

    // callback for consent answer
    @Override
    public void onConsentAnswer(int answer) {
        // The dialog dismisses itself after this answer; the static field must not keep it.
        gdprDialog = null;
        // Stored with the current time in milliseconds alongside it.
        saveConsentAnswer(this, answer);
        //mopub consent is revoked whatever the answer
        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
        // Both answers end here with MoPub consent revoked, so this flow never grants MoPub
        // consent.
        if(personalInfoManager!=null) {
            personalInfoManager.revokeConsent();
        }
        openLoadingActivity();
    }

    private void openLoadingActivity() {
        AppLog.log("continuing to app...");
        Intent intent = new Intent(GDPRCheckActivity.this, LoadingActivity.class);
        // NEW_TASK with CLEAR_TASK removes this activity from the task, so back from
        // LoadingActivity does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Returns a lowercase two-letter code or null. CDMA phones use the SIM country and other phone
     * types use the network country, with no fallback between them; a network value "FR" yields
     * "fr". Any exception, such as no telephony service, also yields null.
     */
    public static String getUserCountryCode(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                    AppLog.log("User country by simCountry=" + simCountry.toLowerCase(Locale.US));
                    return simCountry.toLowerCase(Locale.US);
                }
            } else {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    AppLog.log("User country by networkCountry=" + networkCountry.toLowerCase(Locale.US));
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    private void saveGdprCountry(Context context, boolean isGdprCountry) {
        // The same file and key names are shared by every save and load helper here.
        SharedPreferences settings = context.getSharedPreferences("shared_gdpr_info_virtual_milk", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putBoolean("shared_gdpr_info.isgdprcountry", isGdprCountry);
        // commit writes synchronously, so the value is on disk before the flow continues.
        prefEditor.commit();
    }

    public static boolean loadIsGdprCountry(Context context) {
        SharedPreferences settings = context.getSharedPreferences("shared_gdpr_info_virtual_milk", Context.MODE_PRIVATE);
        // Returns false when nothing was ever saved.
        return settings.getBoolean("shared_gdpr_info.isgdprcountry", false);
    }

    private void saveConsentAnswer(Context context, int answer) {
        SharedPreferences settings = context.getSharedPreferences("shared_gdpr_info_virtual_milk", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putInt("shared_gdpr_info.consentAnswer", answer);
        prefEditor.putLong("shared_gdpr_info.consentAnswer_time", System.currentTimeMillis());
        AppLog.log("Saving in memory consent answer=" + ConsentAnswerNames.getConsentName(answer));
        prefEditor.commit();
    }
    public static int loadConsentAnswer(Context context) {
        SharedPreferences settings = context.getSharedPreferences("shared_gdpr_info_virtual_milk", Context.MODE_PRIVATE);
        // Reads the preference a second time only for logging; the returned value comes from the
        // next line.
        AppLog.log("Getting from memory consent answer=" + ConsentAnswerNames.getConsentName(settings.getInt("shared_gdpr_info.consentAnswer", ConsentAnswerNames.UNKNOWN)));
        return settings.getInt("shared_gdpr_info.consentAnswer", ConsentAnswerNames.UNKNOWN);
    }

    public static void clearConsentAnswer(Context context) {
        SharedPreferences settings = context.getSharedPreferences("shared_gdpr_info_virtual_milk", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = settings.edit();
        // Resets only the answer, not its time, so the next askConsentIfNeeded shows the dialog
        // again.
        prefEditor.putInt("shared_gdpr_info.consentAnswer", ConsentAnswerNames.UNKNOWN);
        prefEditor.commit();
    }

    /**
     * Keeps the user from leaving before LoadingActivity opens; the consent dialog is
     * non-cancelable as well.
     */
    @Override
    public void onBackPressed() {
        // don't close via back press
    }
}
