/*
 * Holds one promoted app's numeric code, the view showing it and a hidden flag, and looks up its
 * drawable by name.
 */
package com.zenrarix.virtualmilk.promo;

import android.content.Context;

public class AppIcon {
    int viewId;
    int code;    //filename index e.g apps_xxx.png
    boolean hidden;

    public AppIcon(int code) {
        this.code = code;
    }

    public int getDrawableId(Context context) {
        return context.getResources().getIdentifier("apps_"+code,"drawable", context.getPackageName());
    }


}
