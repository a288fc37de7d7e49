/*
 * Animates a glass of milk on a SurfaceView. A render thread calls update() each frame to advance
 * a fill, idle and drink state machine, then drawScene() to paint it, while accelerometer
 * callbacks feed a smoothed gravity vector. updateWater() turns that vector and the current fill
 * height into waterMatrix, a rotation about the view centre. It also builds clipPath, through
 * which the background bitmap shows as liquid, and foam frames are tiled along the surface line.
 * Surface callbacks start and stop the thread, geometry comes from setSize() via surfaceChanged(),
 * and loadSounds()/releaseSounds() bracket the pour and drink players.
 */
package com.zenrarix.virtualmilk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class MilkSurfaceView extends SurfaceView implements SensorEventListener, SurfaceHolder.Callback {
	/**
	 * States run READYTOFILL, then FILLING, then IDLE, after which IDLE and DRINKING alternate
	 * until a reset returns to READYTOFILL.
	 */
	private enum FillState {
		READYTOFILL, FILLING, IDLE, DRINKING
	};

	/**
	 * Loops until run is cleared, either by stopRendering() or by update() when drinking ends. A
	 * pass draws a frame only while surfaceReady is set and a canvas could be locked, then paces
	 * itself to about DT = 30 ms.
	 */
	public class RenderThread extends Thread {
		private static final int DT = 30;
		private volatile boolean run = false;

		public void setRunning(boolean run) {
			this.run = run;
		}

		@Override
		public void run() {
			Canvas c;
			while (this.run) {
				c = null;

				if (surfaceReady) {
					try {
						c = surfaceHolder.lockCanvas(null);
						if (c != null) {
							update();
							drawScene(c);
						}
					} finally {
						if (c != null) {
							try {
								surfaceHolder.unlockCanvasAndPost(c);
							} catch (IllegalArgumentException ex) {
							}
						}
					}
				}

				long now = System.currentTimeMillis();

				// lastFrameTime marks the end of the previous pass, so now - lastFrameTime is this
				// pass's work time; 12 ms of work sleeps 18 ms. The first pass skips pacing
				// because lastFrameTime starts at Long.MIN_VALUE.
				if (lastFrameTime != Long.MIN_VALUE) {
					if (now - lastFrameTime < DT) {
						try {
							Thread.sleep(DT - (now - lastFrameTime));
						} catch (InterruptedException ex) {
						}
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// A pass that ran over DT still yields 5 ms on Android 6 and later instead
						// of looping straight into the next frame.
						try {
							Thread.sleep(5);
						} catch (InterruptedException ex) {
						}

					}
				}
				// Taken after the sleep, so the next pass measures only its own work.
				lastFrameTime = System.currentTimeMillis();
			}
		}
	}

	private boolean surfaceReady = false;

	long lastFrameTime = Long.MIN_VALUE;

	/**
	 * Milliseconds since the first spilling frame after which the activity is told drinking is
	 * over.
	 */
	private static final int DRINKING_TIME_TO_END = 3000;

	public MainActivity activity;

	private long drinkStartTime = Long.MIN_VALUE;

	private int fillDuration; // how long it takes to fill the glass

	private FillState state;
	long fillStartTime;
	private int fillElapsed;

	SurfaceHolder surfaceHolder;
	RenderThread renderThread;
	private long lastUpdateTime;
	private int width, height;

	private int initialHeight;

	private float fillHeight; // water current height in shader coordinates

	private float swayOffset;
	private final float drinkSpeed;
	private float halfWidth, halfHeight;

	private float radius;// circumscribed circle radius

	private float originX, baseY;
	private Matrix waterMatrix; // water transform matrix
	private Matrix foamMatrix; // for drawing the foam
	private Matrix backgroundMatrix;

	/**
	 * -1 means the idle foam cycle has not started, and drawFoam() then starts it from the current
	 * time.
	 */
	private long foamTimer = -1;
	private boolean foamReversed = false;
	/**
	 * Integer.MIN_VALUE forces drawFoam() to decode a frame on its first call.
	 */
	private int foamFrame = Integer.MIN_VALUE; /* 0..40 */

	private Context context;

	private Resources resources;
	private String packageName;
	Bitmap foamBitmap;
	private Bitmap backgroundBitmap;
	private Rect srcRect;
	private Rect dstRect;

	private Path clipPath;
	private Path wavePath;
	private float[] waterPoints; // water base transform
	private float[] rawGravity; // the raw x/y gravity axes
	private float[] normalizedGravity; // the x/y gravity normalized
	private float[] mappedPoints; // temporary array
	private float[] smoothedGravity;
	private float[] tilt;
	private boolean gravityChanged;

	Display display;

	private float tiltScale;

	private MediaPlayer pourPlayer, drinkPlayer;

	/**
	 * pourPending records a pour start requested before the pour player reported prepared; its
	 * prepared listener then starts playback.
	 */
	boolean pourPrepared = false, pourPending = false, drinkPrepared = false;

	private boolean soundMute;

	public MilkSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MilkSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setSurfaceHolder(getHolder());

		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		this.context = context;

		resources = context.getResources();
		packageName = context.getPackageName();
		state = FillState.READYTOFILL;

		setSoundEffectsEnabled(false);

		// Default fill time in milliseconds; loadSounds() replaces it with the pour sound's
		// length.
		fillDuration = resources
				.getInteger(R.integer.coffee_fillglass_duration);

		// Drain rate in pixels per millisecond, multiplied by dt while drinking.
		drinkSpeed = resources.getDimensionPixelSize(R.dimen.drinking_speed) / 1000f;

		waterMatrix = new Matrix();
		foamMatrix = new Matrix();

		backgroundMatrix = new Matrix();

		// cache resources
		BitmapDrawable drawable = (BitmapDrawable) resources
				.getDrawable(R.drawable.milk_bg);
		backgroundBitmap = drawable.getBitmap();

		srcRect = new Rect(0, 0, backgroundBitmap.getWidth(),
				backgroundBitmap.getHeight());
		dstRect = new Rect();

		clipPath = new Path();
		wavePath = new Path();

		rawGravity = new float[2];
		normalizedGravity = new float[2];
		tilt = new float[2];
		waterPoints = new float[4];
		mappedPoints = new float[4];
	}

	public void setSurfaceHolder(SurfaceHolder holder) {
		surfaceHolder = holder;
		surfaceHolder.addCallback(this);
	}

	/**
	 * surfaceReady is set right away. On Android 6 and later the thread starts 50 ms later, and
	 * frames wait until then. A surface destroyed meanwhile, or a thread already started by an
	 * earlier post, starts none.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		reset();
		if (this.renderThread == null) {
			// on Android 6 and later the render thread is started with a short delay
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (surfaceReady && renderThread == null) {
							renderThread = new RenderThread();
							renderThread.setRunning(true);
							renderThread.start();
						}
					}
				}, 50);
			} else {
				// create the render loop thread
				this.renderThread = new RenderThread();
				this.renderThread.setRunning(true);
				this.renderThread.start();
			}
		}

		surfaceReady = true;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (width > 0 && height > 0)
			setSize(width, height);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		stopRendering();
		surfaceReady = false;
	}

	/**
	 * Clears the thread's run flag and waits up to 3 s for it to exit, then drops the reference so
	 * the next surfaceCreated() starts a fresh thread.
	 */
	public void stopRendering() {
		AppLog.log("stopThread");
		if (renderThread != null) {
			this.renderThread.setRunning(false);
			try {
				this.renderThread.join(3000);
			} catch (InterruptedException e) {
			}
			this.renderThread = null;
		}
		AppLog.log("stopped!");
	}

	/**
	 * Start filling/animation logic
	 */
	public void startFilling() {
		// Acts only in READYTOFILL, so update() can call it every frame. It clears fill and sway,
		// starts the pour sound or marks it pending, and moves to FILLING.
		if (state == FillState.READYTOFILL) {
			fillElapsed = 0;
			swayOffset = 0f;
			waterMatrix.reset();
			fillHeight = 0;

			if (!soundMute && pourPlayer != null) {
				if (pourPrepared) {
					try {
						if (!pourPlayer.isPlaying()) {
							pourPlayer.start();
						}
					} catch (IllegalStateException ex) {
					}
				} else
					pourPending = true;
			}

			state = FillState.FILLING;
			fillStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Sets the surface size and recomputes the geometry.
	 * 
	 * @param width
	 * @param height
	 */
	@SuppressWarnings("deprecation")
	private void setSize(int width, int height) {
		this.width = width;
		this.height = height;

		this.halfWidth = width >> 1;
		this.halfHeight = height >> 1;

		dstRect.right = width;
		// The background is stretched to the view width with its aspect kept, then extended to at
		// least the view height; a 720x1280 bitmap on a 1080x1920 surface gives 1080x1920.
		dstRect.bottom = width * backgroundBitmap.getHeight()
				/ backgroundBitmap.getWidth();

		if (dstRect.bottom < height) {
			dstRect.bottom = height;
		}

		// initial fill height in pixels.
		initialHeight = resources
				.getInteger(R.integer.coffee_initial_height_percentage) * height
				/ 100;

		// circle is centered at (halfWidth,halfHeight)
		// radius = radius of the circumscribed circle
		radius = (float) Math.sqrt(halfWidth * halfWidth + halfHeight
				* halfHeight) + 2;
		// radius is half the screen diagonal plus 2, and originX places the local x range
		// 0..2*radius centred on the view's centre x. For 1080x1920, radius is about 1103.5 and
		// originX about -563.5.
		originX = -radius + halfWidth;
		baseY = height;

		float bgScale = (radius + halfWidth / 2f) * 2f
				/ backgroundBitmap.getWidth();

		backgroundMatrix.reset();
		backgroundMatrix.postScale(bgScale, bgScale, 0, 0);
		backgroundMatrix.postTranslate(-halfWidth / 2f, 0);

		// create a path used to build a clip path for the liquid
		wavePath.reset();
		// Local liquid region: y runs from 0 (the surface line) down to 1.5 times the height, and
		// x reaches past both sides. updateWater() maps it through waterMatrix into clipPath.
		wavePath.addRect(-width / 2, 0, width * 3, height + height / 2, Path.Direction.CW);

		// After preTranslate(originX, …), local x = radius - halfWidth maps to 0 and that + width
		// maps to the right edge. For 1080 px that is 563.5 → 0 and 1643.5 → 1080. The y values
		// stay 0, on the surface line.
		waterPoints[0] = radius - (width >> 1);
		waterPoints[2] = waterPoints[0] + width;

		// Scale for swayOffset. At 1080x1920 with an initial percentage of 60 this gives 1152 -
		// 960 - 648 + 540 = 84, and 50 percent gives 0.
		tiltScale = initialHeight - halfHeight
				- resources
						.getInteger(R.integer.coffee_initial_height_percentage)
				* width / 100 + halfWidth;

		// set initial water position
		updateWater();
	}

	public void update() {
		// Runs on the render thread once per frame; this call begins a new fill on the first frame
		// after a return to READYTOFILL.
		startFilling();

		long t = System.currentTimeMillis();
		// dt is clamped to 0..500 ms. After reset() lastUpdateTime is 0, so the first frame gets
		// 500.
		int dt = (int) (t - lastUpdateTime);
		lastUpdateTime = t;

		if (dt < 0)
			dt = 0;
		else if (dt > 500)
			dt = 500; // prevent from huge jumps

		switch (state) {
		case FILLING:
			fillElapsed += dt;
			// Integer arithmetic: with fillDuration 2000 and initialHeight 1152, 500 ms elapsed
			// gives 288 px.
			if (fillElapsed < fillDuration)
				fillHeight = fillElapsed * (initialHeight) / fillDuration;
			else {
				if (pourPlayer != null && pourPrepared) {
					try {
						if (pourPlayer.isPlaying()) {
							pourPlayer.pause();
							pourPlayer.seekTo(0);
						}
					} catch (IllegalStateException ex) {
					}

				} else {
					// A pour start still waiting for preparation is cancelled, so it cannot begin
					// after filling has ended.
					pourPending = false;
				}

				fillHeight = initialHeight;
				state = FillState.IDLE;
			}

			updateWater();
			break;
		case IDLE:
			updateWater();

			// isSpilling() reads the matrix that updateWater() just built.
			if (isSpilling()) {
				if (!soundMute && drinkPlayer != null && drinkPrepared) {
					try {
						if (!drinkPlayer.isPlaying())
							drinkPlayer.start();
					} catch (IllegalStateException ex) {
					}

				}

				state = FillState.DRINKING;
			}
			break;
		case DRINKING:
			if (!soundMute && this.drinkPlayer != null && drinkPrepared) {
				try {
					if (!drinkPlayer.isPlaying())
						drinkPlayer.start();
				} catch (IllegalStateException ex) {
				}

			}

			updateWater();

			boolean spilling = false;

			// a is the x extent of the mapped surface segment. Each sign test equals minus a times
			// the surface line's y at the left edge (x = 0) when tilt[0] < 0, or at the right edge
			// (x = width) otherwise. Spilling is therefore true when that product is positive,
			// while a near-vertical segment instead compares its x with the edge.
			float a = mappedPoints[2] - mappedPoints[0];
			if (tilt[0] < 0)
				if (Math.abs(a) < 0.0001f)
					spilling = mappedPoints[0] < 0;
				else
					spilling = mappedPoints[0] * (mappedPoints[3] - mappedPoints[1]) - mappedPoints[1]
							* a < 0;
			else // tilt[0] >= 0
			if (Math.abs(a) < 0.0001f)
				spilling = mappedPoints[0] > width;
			else
				spilling = -(width - mappedPoints[0])
						* (mappedPoints[3] - mappedPoints[1])
						- mappedPoints[1] * a < 0;

			if (spilling) {
				// pour some drink out
				fillHeight -= dt * drinkSpeed;
				// Set on the first spilling frame and cleared only by resetToReady(), so the 3000
				// ms limit counts from that frame even if the state returned to IDLE in between.
				// Once it passes, the activity is notified and the render loop ends.
				if (drinkStartTime == Long.MIN_VALUE) {
					drinkStartTime = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() - drinkStartTime > DRINKING_TIME_TO_END) {
					activity.onDrinkingFinished();

					if (renderThread != null)
						renderThread.setRunning(false);
				}

			} else { // the milk still covers the corner, so it keeps pouring out
				// Liquid drains here too. The state returns to IDLE only once isSpilling() finds
				// the surface line at or below the top edge at both x = 0 and x = width.
				fillHeight -= dt * drinkSpeed;
				if (!isSpilling())
					state = FillState.IDLE;
			}

			break;
		}
	}

	/**
	 * Draws one frame of the scene.
	 * 
	 * @param canvas
	 */
	public void drawScene(Canvas canvas) {
		// Clears to transparent every frame, so in READYTOFILL the view shows nothing.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		if (state != FillState.READYTOFILL) {

			canvas.save();
			try {
				// The background bitmap shows only inside clipPath, the liquid region.
				canvas.clipPath(clipPath);
				canvas.drawBitmap(backgroundBitmap, srcRect, dstRect, null);

			} finally {
				canvas.restore();
			}

			canvas.save();
			try {
				// Drawing in waterMatrix space puts local y = 0 on the liquid surface, so the foam
				// follows tilt and fill.
				canvas.concat(waterMatrix);
				drawFoam(canvas);
			} finally {
				canvas.restore();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void drawFoam(Canvas canvas) {
		int f; /* 0..40 */
		// Outside FILLING, f advances one frame per 30 ms from foamTimer, and the first run goes 0
		// to 40. Later runs ping-pong: past 40 the timer moves back 600 ms so the count restarts
		// at 20, and reversed runs show 60 - f, giving 40 down to 20.
		if (state != FillState.FILLING) {
			if (foamTimer == -1)
				foamTimer = System.currentTimeMillis();
			f = (int) (System.currentTimeMillis() - foamTimer) / 30;

			if (f < 0) {
				foamTimer = System.currentTimeMillis();
				f = 0;
			} else if (f > 40) {
				foamReversed = !foamReversed;
				foamTimer = System.currentTimeMillis() - 600;
				f = 20;
			}

			if (foamReversed)
				f = 40 - (f - 20);
		} else {
			// While filling, the frame counts down with progress: at fillDuration 2000 and 1000 ms
			// elapsed, f = 41 - 20 = 21. The start value of 41 is clamped to 40.
			f = 41 - fillElapsed * 41 / fillDuration;
		}
		if (f < 0)
			f = 0;
		if (f > 40)
			f = 40;

		// load the foam frame only when it changes
		if (foamFrame != f || foamFrame == Integer.MIN_VALUE) {
			foamFrame = f;
			// Frames are looked up by name, foam0 to foam40, among the package's drawables.
			int id = resources.getIdentifier("foam" + f, "drawable",
					packageName);

			foamBitmap = BitmapFactory.decodeResource(resources, id);
		}

		int w = foamBitmap.getWidth();
		int s = w << 1;
		// pack into view
		int e = height - w >> 1;
		boolean flip = false;
		while (e > 0) {
			e -= w;

			flip = !flip;
		}
		// Shifting up by three quarters of the bitmap height leaves a quarter of the foam below
		// the surface line.
		float bias = foamBitmap.getHeight() * .75f;

		foamMatrix.reset();
		foamMatrix.setTranslate(e, -bias);
		// A mirrored tile is anchored at its right edge, so it still covers e to e + w.
		if (flip) {
			foamMatrix.postTranslate(w, 0);
			foamMatrix.preScale(-1, 1);
		}
		// Tiles are drawn until e reaches 2*radius, and each step toggles the mirror. Going from
		// plain to mirrored also shifts by 2w. With w = 100 from e = 0: plain covers 0..100, then
		// a mirror anchored at 200 covers 100..200, then plain from 200.
		while (e < radius * 2) {
			canvas.drawBitmap(foamBitmap, foamMatrix, null);
			foamMatrix.preScale(-1, 1);
			if (!flip)
				foamMatrix.postTranslate(s, 0);
			flip = !flip;
			e += w;

		}

	}

	/**
	 * Called when the accelerometer detects an update.
	 * 
	 * @param event
	 */
	public void onSensorChanged(SensorEvent event) {
		// Sensor x and y are swapped and signed for 90 and 270 degree display rotation; 0 and 180
		// pass through unchanged.
		int orientation = display.getRotation();

		float[] values = new float[event.values.length];

		System.arraycopy(event.values, 0, values, 0, values.length);

		switch (orientation) {
		case Surface.ROTATION_90:
			values[0] = -event.values[1];
			values[1] = event.values[0];
			break;
		case Surface.ROTATION_270:
			values[0] = event.values[1];
			values[1] = -event.values[0];
			break;
		}

		// The first sample after reset() seeds the filter, so it does not ramp up from zero.
		if (smoothedGravity == null) {
			smoothedGravity = new float[2];
			System.arraycopy(values, 0, smoothedGravity, 0,
					smoothedGravity.length);
		}

		// Low-pass filter keeping 80 % of the old value: a smoothed 0 and a new reading of 10 give
		// 2.
		for (int n = 0; n < smoothedGravity.length; ++n) {
			smoothedGravity[n] = smoothedGravity[n] * .8f + values[n] * (1 - .8f);
		}

		// Gravity reaches the liquid, with x negated, only once the state has left READYTOFILL.
		if (state != FillState.READYTOFILL) {
			rawGravity[0] = -smoothedGravity[0];
			rawGravity[1] = smoothedGravity[1];
			gravityChanged = true;
		}
	}

	private boolean isSpilling() {
		// The surface segment's two local end points (both at y = 0) are mapped to screen
		// coordinates.
		waterMatrix.mapPoints(mappedPoints, waterPoints);

		float a = mappedPoints[2] - mappedPoints[0];

		// A segment whose x extent is near zero or reversed counts as spilling.
		if (a < .0001f)
			return true;
		// Evaluates the surface line's y at x = 0 and at x = width; a negative value means the
		// line is above the top edge there.
		return mappedPoints[1] + (mappedPoints[3] - mappedPoints[1])
				* (0 - mappedPoints[0]) / a < 0
				|| mappedPoints[1]
						+ (mappedPoints[3] - mappedPoints[1])
						* (this.width - mappedPoints[0]) / a < 0;
	}

	private final void updateWater() {
		// if gravity changed normalize it
		if (gravityChanged) {
			// normalize the axes to 1 length (if the vector is long enough)
			gravityChanged = false;
			// Normalization runs only when a new sensor value has arrived. A near-zero vector
			// makes the method return before touching tilt or the matrix.
			float sq = 0;
			for (int n = 0; n < rawGravity.length; ++n)
				sq += rawGravity[n] * rawGravity[n];

			sq = (float) Math.sqrt(sq);
			if (sq > .0001f) { // if it's too small use the last vector
				for (int n = 0; n < rawGravity.length; ++n)
					normalizedGravity[n] = rawGravity[n] / sq;

			} else
				return;
		}

		// The Float.MAX_VALUE set by reset() snaps tilt to the first gravity vector instead of
		// easing toward it.
		if (tilt[0] == Float.MAX_VALUE) {
			tilt[0] = normalizedGravity[0];
			tilt[1] = normalizedGravity[1];
		}

		/*
		 * The tilt[] array stores last valid gravity vector, which looks
		 * natural to the user. We don't update it immediately, but gradually
		 * increase its values 10% per frame to the actual gravity vector.
		 */

		if (tilt[0] == normalizedGravity[0]) {
			// do nothing
		} else if (tilt[0] > normalizedGravity[0]) {
			// Eases by 10 % of the gap, at least 0.0005, without overshooting: from 1 toward 0 it
			// goes 0.9, 0.81, 0.729.
			tilt[0] -= Math.max(.0005f, (tilt[0] - normalizedGravity[0]) * .1f);
			if (tilt[0] < normalizedGravity[0])
				tilt[0] = normalizedGravity[0];
		} else {
			tilt[0] += Math.max(.0005f, (normalizedGravity[0] - tilt[0]) * .1f);
			if (tilt[0] > normalizedGravity[0])
				tilt[0] = normalizedGravity[0];
		}

		if (tilt[1] == normalizedGravity[1]) {
			// do nothing
		} else if (tilt[1] > normalizedGravity[1]) {
			tilt[1] -= Math.max(.0005f, (tilt[1] - normalizedGravity[1]) * .1f);
			if (tilt[1] < normalizedGravity[1])
				tilt[1] = normalizedGravity[1];
		} else {
			tilt[1] += Math.max(.0005f, (normalizedGravity[1] - tilt[1]) * .1f);
			if (tilt[1] > normalizedGravity[1])
				tilt[1] = normalizedGravity[1];
		}

		waterMatrix.reset();
		// Rotation about the view centre with sine -tilt[0] and cosine tilt[1]; the reset gravity
		// (0, 1) gives no rotation.
		waterMatrix.setSinCos(-tilt[0], tilt[1], halfWidth, halfHeight);

		swayOffset = Math.abs(tiltScale * tilt[1]);

		// Applied before the rotation, so local (0, 0) sits at (originX, baseY - fillHeight +
		// swayOffset). The surface line is fillHeight above the bottom, lowered by swayOffset, and
		// then rotated about the centre.
		waterMatrix.preTranslate(originX, baseY - fillHeight + swayOffset);

		clipPath.reset();
		// Rebuilt on each call that reaches this point, so drawScene() clips to the latest
		// surface.
		clipPath.addPath(wavePath, waterMatrix);
	}

	public void applyConfig(AppPreferences config) {
		soundMute = config.soundMute;

		invalidate();
	}

	/**
	 * Resets the animation state and stops any playing sounds.
	 */
	private void reset() {
		// A glass that was IDLE stays full across surface recreation; any other state restarts
		// from READYTOFILL.
		if (state != FillState.IDLE) {
			resetToReady();
		}

		lastUpdateTime = 0;
		smoothedGravity = null;

		foamTimer = -1;

		// Gravity defaults to (0, 1), the upright glass, and gravityChanged is cleared, so
		// updateWater() uses this until a sensor sample arrives after filling begins.
		normalizedGravity[0] = 0;
		normalizedGravity[1] = 1;
		rawGravity[0] = 0;
		rawGravity[1] = 1;
		tilt[0] = Float.MAX_VALUE;
		tilt[1] = Float.MAX_VALUE;
		gravityChanged = false;

		if (pourPlayer != null && pourPrepared) {
			try {
				if (pourPlayer.isPlaying()) {
					pourPlayer.pause();
					pourPlayer.seekTo(0);
				}
			} catch (IllegalStateException ex) {
			}
		}
		if (drinkPlayer != null && drinkPrepared) {
			try {
				if (drinkPlayer.isPlaying()) {
					drinkPlayer.pause();
					drinkPlayer.seekTo(0);
				}
			} catch (IllegalStateException ex) {
			}
		}
	}

	/**
	 * Reset to the "ready to fill" state.
	 */
	private void resetToReady() {
		// Also clears drinkStartTime and the foam cycle, so the next fill starts them fresh.
		state = FillState.READYTOFILL;
		drinkStartTime = Long.MIN_VALUE;

		foamTimer = -1;
		foamReversed = false;

		if (pourPlayer != null && pourPrepared) {
			try {
				if (pourPlayer.isPlaying()) {
					pourPlayer.pause();
					pourPlayer.seekTo(0);
				}
			} catch (IllegalStateException ex) {
			}
		}
		if (drinkPlayer != null && drinkPrepared) {
			try {
				if (drinkPlayer.isPlaying()) {
					drinkPlayer.pause();
					drinkPlayer.seekTo(0);
				}
			} catch (IllegalStateException ex) {
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Don't care.

	}

	public void loadSounds() {
		if (pourPlayer == null) {
			// Each player is created once and kept until releaseSounds(). The pour listener marks
			// the player prepared and starts any pending pour.
			pourPlayer = MediaPlayer.create(context, R.raw.milk_pour);
			if (pourPlayer != null) {
				pourPlayer.setLooping(false);
				pourPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

							public void onPrepared(MediaPlayer mp) {
								pourPrepared = true;

								if (pourPending) {
									pourPending = false;
									pourPlayer.start();
								}
							}
						});
				// The fill animation lasts as long as the pour sound.
				fillDuration = pourPlayer.getDuration();
			}
		}

		if (drinkPlayer == null) {
			drinkPlayer = MediaPlayer.create(context, R.raw.milk_drink);
			if (drinkPlayer != null) {
				drinkPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								drinkPrepared = true;
							}
						});
			}
		}

		// reset() pauses and rewinds any playing sound and resets the animation state.
		reset();
	}

	/**
	 * Releases both players and clears their prepared flags, so later calls skip sound until
	 * loadSounds() runs again.
	 */
	public void releaseSounds() {
		if (pourPlayer != null) {
			pourPlayer.release();
		}
		pourPrepared = false;
		pourPlayer = null;

		if (drinkPlayer != null) {
			drinkPlayer.release();
		}
		drinkPrepared = false;
		drinkPlayer = null;
	}
}
