package com.zenrarix.virtualmilk.promo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class PromoRotation {
    /**
     * Compares two fixed strings, so this value is 0 in this build.
     */
    final public static int storeFlavor = "googleplay".equals("samsung") ? 1 : 0;
    static ArrayList<AppIcon> shownPromos; //only shown promos
    static AppLauncher launcher;
    /**
     * Set by init; showPromos dereferences it, so init must run first.
     */
    static int promoViewIds[];
    /**
     * Array order is the rotation order. Each code needs a drawable apps_<code> and a case in both
     * package lookups.
     */
    public final static AppIcon promos[] = {new AppIcon(314), new AppIcon(312), new AppIcon(313), new AppIcon(305), new AppIcon(201), new AppIcon(307), new AppIcon(300),
            new AppIcon(1), new AppIcon(301),
            new AppIcon(306), new AppIcon(304), new AppIcon(308)};

    public static void init(Context context, int viewIds[]) {
        promoViewIds = viewIds;
        launcher = AppLauncher.getInstance(context);
    }

    /**
     * Needed quite complicated algorithm, here it is:
     * <p>
     *     Since we cannot show all promos at once we need to rotate them over time.
     *     Rotation is done having in mind that some promos are already installed
     *     and we do not show them
     *
     *     1. first of all we need to load from pref last rotation time
     *     2. if there were no rotation yet - means lastTime = Long.MIN_VALUE - we should use now and save
     *     3. while getting last time we should take position it showing last time, or start from 0
     *     4. if last rotation time was more than 2 min ago - we move promos (number of promo views - 1) positions ahead
     *        and save newly rotated positions in prefs: time and position
     *     5. proceeds when creating views:
     *        - mark those that are installed already as hidden
     *        - hide all imageviews for promos
     *        - take 1st element position
     *        - iterate array with position and width number of promo views, stop after promos.length steps or when width reaches promoViews.length
     *        - while iterate promosView set promo icon in them, make them visible and add onclick listener
     * </p>
     */
    public static void showPromos(final Activity activity) {
        // Long.MIN_VALUE is the stored default and means no rotation has happened yet.
        long lastRotationTime = getRotationTime(activity);
        if (lastRotationTime==Long.MIN_VALUE){
            lastRotationTime = System.currentTimeMillis();
            // The first run stores now, so the first advance comes at least 2 minutes later.
            saveRotationTime(activity);
        }
        int indexPos = getRotationIndex(activity);

        if (System.currentTimeMillis() - lastRotationTime > 2*60*1000) { //2min
            // Advancing by views-1 makes the last promo of the previous window lead the next one.
            // With 12 promos and 4 views the start goes 0, 3, 6, 9, then 12 resets to 0. With a
            // single view the step is 0 and nothing rotates.
            indexPos += PromoRotation.promoViewIds.length-1;
            //references possible overflow refresh
            if (indexPos > promos.length - 1)
                indexPos = 0; //set to beginning so we refresh them all
            saveRotationIndex(activity, indexPos); //save new position
            // Time is stored only on rotation, so the 2-minute interval counts from the last
            // advance, not the last display.
            saveRotationTime(activity);
        }
        // Must run before the loop below, which reads the hidden flags it sets on the shared
        // static promos.
        hideInstalledPromos(activity);//marks installed promos as hidden
        shownPromos = new ArrayList<>();

        //hide all views
        for (int i = 0; i < promoViewIds.length; i++) activity.findViewById(promoViewIds[i]).setVisibility(View.INVISIBLE);

        int promoCount = 0;
        int shownCount = 0;
        // Visits each promo at most once, so installed promos are skipped without repeating
        // others.
        while(promoCount < promos.length && shownCount<promoViewIds.length) {
            // Wraps mid-window, e.g. a start of 10 with 4 views visits 10, 11, 0, 1.
            if (indexPos > promos.length - 1) indexPos = 0;
            final AppIcon promo = promos[indexPos];

            if (!promo.hidden) { //do not show already installed
                //set icon for given ImageView
                ImageView view = activity.findViewById(promoViewIds[shownCount]);
                if (view != null) {
                    shownPromos.add(promo);
                    view.setImageResource(promo.getDrawableId(activity));
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener captures this promo. A code with no case reaches the
                            // store call as the string "null".
                            launcher.openStore(activity,
                                    getStorePackage(promo.code),
                                    getSamsungPackage(promo.code));
                        }
                    });
                    promo.viewId = promoViewIds[shownCount];
                }
                // Counts the slot even when its view was not found, so that slot is not reused.
                shownCount++;
            }
            indexPos++;
            promoCount++;
        }
    }

    //simple saves and loads last rotation time
    public final static long getRotationTime(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("beerinphone.shared.name", Context.MODE_PRIVATE);
        return settings.getLong("cockroachesinphone.othergamesrotationtime", Long.MIN_VALUE);
    }

    public final static void saveRotationTime(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("beerinphone.shared.name", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putLong("cockroachesinphone.othergamesrotationtime", System.currentTimeMillis());
        // commit writes synchronously before returning.
        prefEditor.commit();
    }

    //saves last index position
    public final static int getRotationIndex(Context context) {
        SharedPreferences settings = context.getSharedPreferences("beerinphone.shared.name", Context.MODE_PRIVATE);
        return settings.getInt("cockroachesinphone.othergamesrotationindex", 0);
    }

    public final static void saveRotationIndex(Context context, int index) {
        SharedPreferences settings = context.getSharedPreferences("beerinphone.shared.name", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putInt("cockroachesinphone.othergamesrotationindex", index);
        prefEditor.commit();
    }

    //get store package for different codes
    public final static String getStorePackage(final int code){
        switch (code){
            case 300:{return "com.zenrarix.policesiren";}
            case 201:{return "com.just4funmobile.catwalksinphone";}
            case 312:{return "com.just4fun.virtualcola";}
            case 313:{return "com.just4fun.virtualwater";}
            case 301:{return "com.zenrarix.spraycan";}
            case 307:{return "com.zenrarix.electricshaver";}
            case 308:{return "com.zenrarix.virtualcoffee";}
            case 306:{return "com.zenrarix.stungun";}
            case 305:{return "com.zenrarix.lighter";}
            case 304:{return "com.zenrarix.lasersword";}
            case 1:{return "com.just4fun.snakeonscreen";}
            case 314:{return "com.zenrarix.schoolbell";}
            case 309:{return "com.zenrarix.virtualmilk";}

        }
        // Unmapped codes yield the literal string "null", not a null reference.
        return "null";
    }

    //get samsung package for different codes
    public final static String getSamsungPackage(final int code){
        switch (code){
            case 300:{return "com.sam.policesiren";}
            case 201:{return "com.just4funmobile.catwalksinphone";}
            case 312:{return "com.sam.virtualcola";}
            case 313:{return "com.sam.virtualwater";}
            case 301:{return "com.sam.spraycan";}
            case 307:{return "com.sam.electricshaver";}
            case 308:{return "com.sam.virtualcoffee";}
            case 306:{return "com.sam.stungun";}
            case 305:{return "com.sam.lighter";}
            case 304:{return "com.sam.lasersword";}
            case 1:{return "com.just4fun.snakeonscreen";}
            case 314:{return "com.zenrarix.schoolbell";}
            case 309:{return "com.sam.virtualmilk";}
        }
        return "null";
    }

    //hide installed promos in order not to show them to user, and count those left to show
    private static int hideInstalledPromos(Context context) {
        int count = 0;
        for (int i = 0; i < promos.length; i++) {
            //install check one for google one for samsung
            promos[i].hidden = AppLauncher.isInstalled(getStorePackage(promos[i].code), context);
            if (!promos[i].hidden) {
                promos[i].hidden = AppLauncher.isInstalled(getSamsungPackage(promos[i].code), context);
            }
            if (!promos[i].hidden) {

                count++;
            }
        }
        return count;
    }



}
