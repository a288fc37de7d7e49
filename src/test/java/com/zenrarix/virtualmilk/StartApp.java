/*
 * Follows the chain of started activities from the launcher. Each intent a screen starts is taken
 * from Robolectric's record and built in turn, until a MenuActivity is built or a screen starts
 * nothing. After each screen it idles one second, then prints the visible texts of its window and
 * of the latest dialog still showing. It asserts nothing, so it fails only if a step throws.
 */
package com.zenrarix.virtualmilk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The start, as Android does it: the manifest's launcher activity is created, and each activity
 * that a screen starts is created in turn until the menu shows. Prints each screen's texts.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null && !(screen instanceof MenuActivity)) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, intent).setup().get();
            // Runs the tasks posted up to one second ahead on the simulated clock, so delayed work
            // from setup happens before texts are read and the next intent is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("== " + type.getName());
            printTexts(screen.getWindow().getDecorView());
            // This is the latest dialog of the whole run and may come from an earlier screen; the
            // isShowing check skips those already dismissed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("-- dialog");
                printTexts(dialog.getWindow().getDecorView());
            }
            // Takes the next intent this screen started; null ends the loop.
            intent = shadowOf(screen).getNextStartedActivity();
        }
    }

    private static void printTexts(View view) {
        // A gone or invisible view hides its whole subtree, so nothing below it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and check boxes are TextViews too, so their labels print; empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
