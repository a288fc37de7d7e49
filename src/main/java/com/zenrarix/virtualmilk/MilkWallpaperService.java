/*
 * Runs a live wallpaper whose engine paints one static background bitmap scaled to the surface.
 * Painting happens when the surface becomes visible or its size changes. The bitmap is first
 * decoded with a sample size to limit memory, then scaled exactly to the surface dimensions.
 * bitmapLock guards it between loading and drawing, and it is dropped when the surface is
 * destroyed.
 */
package com.zenrarix.virtualmilk;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class MilkWallpaperService extends WallpaperService {
	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	private class WallpaperEngine extends Engine {
		private Object bitmapLock = new Object();

		private Bitmap background;

		private int surfaceWidth;
		private int surfaceHeight;
		private int pendingSize;

		public WallpaperEngine() {
			super();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible)
				drawFrame();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			background = null;
			System.gc();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			surfaceWidth = width;
			surfaceHeight = height;

			// Reloads only for a positive size that differs from the current bitmap;
			// loadBackground() scales to the stored surfaceWidth and surfaceHeight.
			if ((background == null || background.getWidth() != width
					|| background.getHeight() != height) && width > 0 && height > 0)
				loadBackground(pendingSize);

			super.onSurfaceChanged(holder, format, width, height);
		}

		private void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;

			try {
				c = holder.lockCanvas();
				// Skips drawing when no canvas is available or no bitmap is loaded, but still
				// posts any canvas that was locked.
				synchronized (bitmapLock) {
					if (c != null && background != null) {
						c.drawBitmap(background, 0, 0, null);
					}
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
		}

		private void loadBackground(int pendingSize) {
			synchronized (bitmapLock) {
				background = MilkWallpaperService.loadScaledBitmap(
						getResources(), R.drawable.milk_bg, surfaceWidth,
						surfaceHeight);
			}
			drawFrame();
		}
	}

	public static Bitmap loadScaledBitmap(Resources r, int resId,
			int reqWidth, int reqHeight) {
		// The result has exactly the requested size, so the aspect ratio is not kept.
		return Bitmap.createScaledBitmap(decodeSampled(r, resId, reqWidth, reqHeight), reqWidth, reqHeight, true);
	}

	private static Bitmap decodeSampled(Resources res, int resId, int reqWidth,
			int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, and the second decodes with the computed
		// sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	private static int calculateSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int sampleSize = 1;

		// The ratio is taken on the shorter side: a 2000x1000 image requested at 500x500 gives
		// round(1000/500) = 2. An image within the request keeps 1.
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				// Calculate ratios of height and width to requested height and
				// width
				sampleSize = Math.round((float) height / reqHeight);
			} else {
				// Calculate ratios of height and width to requested height and
				// width
				sampleSize = Math.round((float) width / reqWidth);
			}
		}
		return sampleSize;
	}
}
