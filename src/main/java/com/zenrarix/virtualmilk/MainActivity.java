/*
 * Hosts the milk glass. It gives the view a back reference and the loaded settings, and feeds it
 * accelerometer events and sound players only between onResume and onPause. It closes the screen
 * when the view reports that the glass has been drunk.
 */
package com.zenrarix.virtualmilk;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

/**
 * The glass of milk. The view calls onDrinkingFinished from its render thread once the milk is
 * drunk.
 */
public class MainActivity extends Activity {

    private MilkSurfaceView milkView;
    private SensorManager sensorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        milkView = findViewById(R.id.milk_view);
        // The view uses this reference to call onDrinkingFinished.
        milkView.activity = this;

        AppPreferences config = new AppPreferences(getResources());
        // Defaults come from resources, then values stored in the app's private preferences file
        // are loaded, all before the view reads the config.
        config.load(getSharedPreferences("SHARED_VIRTUAL_MILK_DRINKING", Context.MODE_PRIVATE), getResources());
        milkView.applyConfig(config);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(milkView,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        milkView.loadSounds();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: the sensor listener and the sounds exist only while resumed, so a
        // paused glass neither reacts to tilt nor plays.
        sensorManager.unregisterListener(milkView);
        milkView.releaseSounds();
    }

    public void onDrinkingFinished() {
        // finish must run on the UI thread, so it is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
