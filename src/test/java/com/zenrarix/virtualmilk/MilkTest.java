/*
 * Robolectric tests of the glass, its sound setting, the watch trigger and the live wallpaper,
 * drawing with native graphics into real bitmaps. Each glass test plays Android's part by hand.
 * startGlass hands the view a SurfaceHolder proxy whose canvas paints into a Bitmap, tilt sends
 * accelerometer events, and runUntil polls pixels or player state in real time while advancing the
 * main looper. Sound players are collected as they are created, so tests can index them in
 * creation order.
 */
package com.zenrarix.virtualmilk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Native graphics make Canvas calls paint real pixels that getPixel can read. EngineWithBitmap
 * replaces WallpaperService.Engine's holder lookup in every test here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MilkTest.EngineWithBitmap.class)
public class MilkTest {
    /**
     * The colour tests expect where milk is drawn; 0 means nothing was drawn at that pixel.
     */
    private static final int MILK = 0xFFFFF3D6;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in creation order. Tests read index 0 as the pour sound and 1
     * as the drink sound; a resume after pause appends a fresh pair from index 2.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private SensorManager sensors;

    /** Gives a wallpaper engine a surface whose pixels can be read. */
    @Implements(WallpaperService.Engine.class)
    public static class EngineWithBitmap {
        /**
         * Static because Robolectric creates the shadow instance; set it before the engine asks
         * for its holder.
         */
        static SurfaceHolder holder;

        @Implementation
        protected SurfaceHolder getSurfaceHolder() {
            return holder;
        }
    }

    private static SurfaceHolder surfaceOf(Bitmap bitmap) {
        // Only lockCanvas does anything: it returns a new Canvas over the bitmap. Every other
        // method returns null, so posting a frame changes nothing further.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(bitmap) : null);
    }

    @Before
    public void setUp() {
        Helpers.resetApp();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Gives getDefaultSensor an accelerometer to return, both for MainActivity's registration
        // and for tilt.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        for (int sound : new int[]{R.raw.milk_pour, R.raw.milk_drink}) {
            // Each raw sound gets media info of 2000 ms duration and no preparation delay, so the
            // shadow players can prepare and play.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                    "android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** The glass runs on real time: waits up to 10 s, letting the main thread run meanwhile. */
    private static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // Each pass advances the looper's clock by 100 ms and sleeps 30 ms of real time so the
        // render thread can progress. The check is repeated after the loop, so a success just at
        // the deadline still counts.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        return done.getAsBoolean();
    }

    private void tilt(float x, float y) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, y, 0}).build());
    }

    /** Starts the glass as Android does: the surface appears; the players report prepared as the main looper runs. */
    private MilkSurfaceView startGlass(MainActivity activity, Bitmap frame) {
        // Same order as Android: the view gets the holder, then the surface is created, then the
        // frame's size is reported.
        MilkSurfaceView view = activity.findViewById(R.id.milk_view);
        SurfaceHolder holder = surfaceOf(frame);
        view.setSurfaceHolder(holder);
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, 0, frame.getWidth(), frame.getHeight());
        return view;
    }

    @Test
    public void glassFillsTiltsAndIsDrunk() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MilkSurfaceView view = activity.findViewById(R.id.milk_view);
        // The frame is sized to the laid-out view, so the surface matches what setup measured.
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        startGlass(activity, frame);
        int w = frame.getWidth(), h = frame.getHeight();

        // The pour sound starts and the centre fills, while row 5 stays empty, so the milk stops
        // below the top edge.
        assertTrue(runUntil(() -> players.get(0).isPlaying()));
        assertTrue(runUntil(() -> frame.getPixel(w / 2, h / 2) == MILK));
        assertEquals(0, frame.getPixel(w / 2, 5));

        // Full gravity along x tips the glass: the drink sound starts, and the view's callback
        // finishes the activity.
        tilt(9.8f, 0);
        assertTrue(runUntil(() -> players.get(1).isPlaying()));
        assertTrue(runUntil(activity::isFinishing));
        view.surfaceDestroyed(null);
    }

    @Test
    public void muteFromSettingsKeepsThePourSilent() throws Exception {
        // Unchecking sound and pressing Done stores the choice the glass reads when created next.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.soundenabled_checkBox)).setChecked(false);
        settings.onButtonDone(null);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Bitmap frame = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        MilkSurfaceView view = startGlass(controller.get(), frame);
        assertTrue(runUntil(() -> frame.getPixel(50, 195) == MILK));
        // The pour player is prepared but never started.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(players.get(0)).getState());

        // Pausing removes the view as a sensor listener.
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(view));
        view.surfaceDestroyed(null);
    }

    @Test
    public void soundsPausedBeforeTheyReportPreparedAreReleased() {
        // Only created, never resumed, so loadSounds is called by hand. Releasing at once must end
        // every player, including those not yet prepared.
        MilkSurfaceView view = Robolectric.buildActivity(MainActivity.class).create().get().findViewById(R.id.milk_view);
        view.loadSounds();
        view.releaseSounds();
        for (MediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void glassRefilledMidDrinkIsDrunkForTheFullTimeAgain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bitmap frame = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        MilkSurfaceView view = startGlass(activity, frame);
        assertTrue(runUntil(() -> frame.getPixel(50, 195) == MILK));
        tilt(9.8f, 0);
        // An empty bottom-left pixel means the milk has been drunk past the rim.
        assertTrue(runUntil(() -> frame.getPixel(0, 199) == 0));
        // Drunk past the rim, then the surface comes back and the glass refills.
        view.surfaceDestroyed(null);
        view.surfaceCreated(view.surfaceHolder);
        // Three seconds of real time let the refill start before polling for milk at mid height.
        Thread.sleep(3000);
        assertTrue(runUntil(() -> frame.getPixel(50, 90) == MILK));
        long tilted = System.currentTimeMillis();
        tilt(9.8f, 0);
        assertTrue(runUntil(activity::isFinishing));
        // The drink after the refill lasts more than 3 s again, instead of carrying on from the
        // earlier partial drink.
        assertTrue(System.currentTimeMillis() - tilted > 3000);
        view.surfaceDestroyed(null);
    }

    @Test
    public void glassFilledWhilePausedIsQuietOnResume() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Bitmap frame = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        MilkSurfaceView view = startGlass(controller.get(), frame);
        // Paused before the fill: the milk is still drawn up to mid height, then half a second
        // more passes.
        controller.pause();
        assertTrue(runUntil(() -> frame.getPixel(50, 90) == MILK));
        Thread.sleep(500);

        controller.resume();
        // The resume creates a fresh pair of players starting at index 2. Reporting the pour
        // player as prepared must not start it, because the glass is already full.
        shadowOf(players.get(2)).invokePreparedListener();
        assertFalse(players.get(2).isPlaying());
        view.surfaceDestroyed(null);
    }

    @Test
    public void landscapeTiltMovesTheMilkAsInPortrait() throws Exception {
        // The display is turned a quarter turn; the same physical tilt must move the milk as it
        // would in portrait.
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bitmap frame = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        MilkSurfaceView view = startGlass(activity, frame);
        assertTrue(runUntil(() -> frame.getPixel(50, 195) == MILK));
        // The screen's left side down: in portrait the milk then stands higher on the left.
        tilt(9f, -3f);
        assertTrue(runUntil(() -> frame.getPixel(5, 60) != 0 && frame.getPixel(95, 60) == 0));
        view.surfaceDestroyed(null);
    }

    private static MessageEvent message(String path) {
        // Answers getPath with the given path; every other method returns null.
        return (MessageEvent) Proxy.newProxyInstance(MessageEvent.class.getClassLoader(),
                new Class<?>[]{MessageEvent.class},
                (proxy, method, args) -> method.getName().equals("getPath") ? path : null);
    }

    @Test
    public void watchMessageOpensTheGlassOnlyForItsPath() {
        WearMessageListenerService service =
                Robolectric.buildService(WearMessageListenerService.class).create().get();
        // Any other path starts nothing.
        service.onMessageReceived(message("/other"));
        assertNull(shadowOf(service).getNextStartedActivity());

        service.onMessageReceived(message("/drink_milk"));
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // A start from a service needs FLAG_ACTIVITY_NEW_TASK, so the flag bit must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void wallpaperDrawsMilkScaledToItsSurface() {
        Bitmap screen = Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888);
        // Set before onCreateEngine, so the engine draws into this 60 by 100 bitmap.
        EngineWithBitmap.holder = surfaceOf(screen);
        WallpaperService.Engine engine =
                Robolectric.buildService(MilkWallpaperService.class).create().get().onCreateEngine();
        // The surface is reported as 30 by 50 inside the larger bitmap. Milk reaches (29,49) but
        // not (31,51), so drawing follows the reported size, not the bitmap's.
        engine.onSurfaceChanged(EngineWithBitmap.holder, 0, 30, 50);
        // Erased so only the drawing triggered by the visibility change below is checked.
        screen.eraseColor(0);

        engine.onVisibilityChanged(true);
        assertEquals(MILK, screen.getPixel(29, 49));
        assertEquals(0, screen.getPixel(31, 51));

        // Switched to 50 by 30, milk reaches (49,29) once the next visibility change redraws.
        engine.onSurfaceChanged(EngineWithBitmap.holder, 0, 50, 30);
        screen.eraseColor(0);
        engine.onVisibilityChanged(true);
        assertEquals(MILK, screen.getPixel(49, 29));
    }
}
