/*
 * Forwards at once to MenuActivity with the remove-ads flag set, then finishes, so it never shows
 * a screen of its own.
 */
package com.zenrarix.virtualmilk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the menu once consent is settled. The extra lets the menu offer to remove ads.
 */
public class LoadingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MenuActivity.class);
        intent.putExtra("just4funmobile.removeadsdialog", true);
        startActivity(intent);
        // Without finish, Back from the menu would land on this empty screen.
        finish();
    }
}
