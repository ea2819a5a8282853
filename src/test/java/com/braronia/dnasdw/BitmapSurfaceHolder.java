/*
 * Lets code that draws through a SurfaceHolder run without a real surface: every locked canvas
 * wraps the same bitmap, so each frame paints over the last one. On each post it records the
 * bitmap's centre colour and calls posted with the one-based frame count.
 */
package com.braronia.dnasdw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

/** A SurfaceHolder whose canvas draws into a Bitmap: Robolectric's SurfaceView hands out no canvas. */
public class BitmapSurfaceHolder implements SurfaceHolder {

	/**
	 * One bitmap, fixed at construction, shared by every frame.
	 */
	public final Bitmap bitmap;
	/** The colour at the centre of each posted frame, in order. */
	public final List<Integer> centres = new ArrayList<>();

	public BitmapSurfaceHolder(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/** Called after each posted frame. */
	protected void posted(int frame) {
	}

	@Override
	public Canvas lockCanvas() {
		// A new Canvas over the same bitmap each time; nothing is cleared between frames.
		return new Canvas(bitmap);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		// The dirty rectangle is ignored; the whole bitmap is handed out.
		return lockCanvas();
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		// The frame number is the list size after the add, so the first post reports 1.
		centres.add(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
		posted(centres.size());
	}

	@Override
	public Rect getSurfaceFrame() {
		return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	/**
	 * Callbacks are never stored or called, and getSurface gives null.
	 */
	@Override public void addCallback(Callback callback) {}
	@Override public void removeCallback(Callback callback) {}
	@Override public boolean isCreating() { return false; }
	@Override public void setType(int type) {}
	@Override public void setFixedSize(int width, int height) {}
	@Override public void setSizeFromLayout() {}
	@Override public void setFormat(int format) {}
	@Override public void setKeepScreenOn(boolean screenOn) {}
	@Override public Surface getSurface() { return null; }
}
