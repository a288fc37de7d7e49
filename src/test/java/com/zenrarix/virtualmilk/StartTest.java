/*
 * Walks the launch path by hand for a user outside the EU: the GDPR check screen, the loading
 * screen it starts, then the menu the loading screen starts. Each recorded intent is passed to the
 * next build so its extras arrive. The test checks the stored consent answer, the remove-ads flag
 * on the menu intent, the menu's buttons and the informations dialog.
 */
package com.zenrarix.virtualmilk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zenrarix.virtualmilk.gdpr.ConsentAnswerNames;
import com.zenrarix.virtualmilk.gdpr.GDPRCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOutsideTheEuLeadsToTheMenuWithInstructions() {
        Helpers.resetApp();
        Activity gdpr = Robolectric.buildActivity(GDPRCheckActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects a freshly reset app to be judged a non-EU user and that answer to be
        // stored.
        assertEquals(ConsentAnswerNames.NONE_EU_USER, GDPRCheckActivity.loadConsentAnswer(gdpr));
        Intent loading = shadowOf(gdpr).getNextStartedActivity();
        Activity loadingScreen = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        Intent menuIntent = shadowOf(loadingScreen).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        assertTrue(menuIntent.getBooleanExtra("just4funmobile.removeadsdialog", false));

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        // Idling one second lets posted and delayed work run, so the informations dialog is up
        // before its message is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int id : new int[]{R.id.button_start, R.id.button_settings, R.id.button_info,
                R.id.button_facebook, R.id.button_twitter, R.id.button_moreapps}) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
        assertEquals(menu.getString(R.string.informations_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
