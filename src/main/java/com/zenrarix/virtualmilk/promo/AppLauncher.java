/*
 * Turns a target (an app's store listing, a developer's app list, a social page) into a VIEW
 * intent for the matching app's own URI scheme. When no app handles that intent, it falls back to
 * the web address. open does this fallback for every public opener. buildPageIntent only builds
 * the Facebook intent and leaves starting it, and any fallback, to its caller. The one lazily
 * created instance backs the non-static methods, which keep no state of their own.
 */
package com.zenrarix.virtualmilk.promo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens store pages and the maker's pages, in the matching app where one is installed, else in a
 * browser.
 */
public class AppLauncher {
    private static final String TWITTER_NAME = "just4funmobile";
    /**
     * Created on the first getInstance call and shared afterwards; it has no fields, so every
     * caller gets the same stateless object.
     */
    private static AppLauncher instance;

    public static AppLauncher create(Activity activity) {
        return getInstance(activity);
    }

    public static AppLauncher getInstance(Context context) {
        if (instance == null) {
            instance = new AppLauncher();
        }
        return instance;
    }

    /**
     * Newer Facebook apps open a page by its web address, older ones only by its id. Where no app
     * takes the intent, starting it throws ActivityNotFoundException.
     */
    public static Intent buildPageIntent(PackageManager packageManager, String url, String pageId) {
        // The page-id form is the default. It stays when the package is not found or its
        // versionCode is below the threshold; only newer apps get the form that carries the web
        // address.
        Uri uri = Uri.parse("fb://page/" + pageId);
        try {
            if (packageManager.getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static void openTwitter(Activity activity) {
        open(activity, "twitter://user?screen_name=" + TWITTER_NAME, "https://twitter.com/" + TWITTER_NAME);
    }

    public void openMoreApps(Activity activity, String developer) {
        open(activity, "market://search?q=pub:" + developer,
                "https://play.google.com/store/apps/developer?id=" + developer);
    }

    /** Opens the store page of one app, Google Play's or, for the Samsung flavour, Samsung's. */
    public void openStore(Activity activity, String storePackage, String samsungPackage) {
        // storeFlavor is static state held in PromoRotation; any value other than 1 takes the
        // Google Play branch.
        if (PromoRotation.storeFlavor == 1) {
            open(activity, "samsungapps://ProductDetail/" + samsungPackage,
                    "https://apps.samsung.com/appquery/appDetail.as?appId=" + samsungPackage);
        } else {
            open(activity, "market://details?id=" + storePackage,
                    "https://play.google.com/store/apps/details?id=" + storePackage);
        }
    }

    /**
     * Behaves exactly like openStore; nothing here checks whether the app is installed.
     */
    public void launchApp(Activity activity, String storePackage, String samsungPackage) {
        openStore(activity, storePackage, samsungPackage);
    }

    /**
     * The package counts as present when the package manager returns info for the name; a
     * NameNotFoundException counts as not installed.
     */
    public static boolean isInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Tries the app URI first; only ActivityNotFoundException switches to the web URL. If nothing
     * takes the web URL either, that second exception reaches the caller.
     */
    private static void open(Activity activity, String appUri, String webUrl) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}
