/*
 * Holds the app's user settings as public fields and copies them to and from SharedPreferences
 * under fixed "virtualmilk." keys. A caller creates an instance and calls load to fill the fields
 * from a preferences file. It then edits the fields directly and calls save with an editor from
 * the same file to write them all back.
 */
package com.zenrarix.virtualmilk;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class AppPreferences {

    public boolean appRated = false;
    public boolean soundMute = false;
    public boolean lastStartApp;
    public long lastTimeAd;
    public boolean firstTimeRun;
    public long appRatedTime;


    public AppPreferences(Resources res) {
    }

    public boolean load(SharedPreferences prefs, Resources res) {
        appRated = prefs.getBoolean("virtualmilk.appRated", false); // returns a dummy value when preferences are not found
        soundMute = prefs.getBoolean("virtualmilk.soundMute", false);
        lastStartApp = prefs.getBoolean("virtualmilk.lastStartApp", false);
        lastTimeAd = prefs.getLong("virtualmilk.lastTimeAd", 0);
        // firstTimeRun defaults to true, so a file with no stored value reads as a first run,
        // while every other field defaults to false or 0.
        firstTimeRun = prefs.getBoolean("virtualmilk.menu.firstTimeRun", true);
        appRatedTime = prefs.getLong("virtualmilk.appRatedTime", 0);

        return true;
    }

    public void save(SharedPreferences.Editor prefsEditor) {

        prefsEditor.putBoolean("virtualmilk.appRated", appRated);
        prefsEditor.putBoolean("virtualmilk.soundMute", soundMute);
        prefsEditor.putBoolean("virtualmilk.lastStartApp", lastStartApp);
        prefsEditor.putLong("virtualmilk.lastTimeAd", lastTimeAd);
        prefsEditor.putBoolean("virtualmilk.menu.firstTimeRun", firstTimeRun);
        prefsEditor.putLong("virtualmilk.appRatedTime", appRatedTime);

        // commit writes synchronously, so every value is stored by the time save returns.
        prefsEditor.commit();
    }
}
