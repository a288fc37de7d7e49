/*
 * Receives messages from paired wearables and opens MainActivity when one arrives on the
 * "/drink_milk" path, compared without regard to case. Any other path goes to the default
 * WearableListenerService handling.
 */
package com.zenrarix.virtualmilk;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearMessageListenerService extends WearableListenerService {
    @Override
    public void onMessageReceived(MessageEvent messageEvent)
    {
        if(messageEvent.getPath().equalsIgnoreCase("/drink_milk"))
        {
            launchMainActivity();
        } else {
            super.onMessageReceived(messageEvent);
        }
    }

    private void launchMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
