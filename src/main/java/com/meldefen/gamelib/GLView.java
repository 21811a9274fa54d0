package com.meldefen.gamelib;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's drawing surface: its renderer hands surface creation, size and frames to the engine,
 * and each frame pumps the activity's handler.
 */
public class GLView extends GLSurfaceView {
	static boolean bGameInitialized = false;
	IGameActivity mActivity;
	/**
	 * Written outside the GL thread and read on it, hence volatile.
	 */
	volatile boolean bForcePresent = false;
	final Renderer renderer = new Renderer() {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// The game itself is set up once per process, the device on each new surface.
			if (!bGameInitialized) {
				bGameInitialized = true;
				NativeMethods.do_main_game_init();
			}
			NativeMethods.do_onDeviceCreated();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			NativeMethods.do_setWindowSize(width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// Only the first frame after forcePresent renders with 1. Clearing the flag makes
			// later frames pass 0.
			int refresh = bForcePresent ? 1 : 0;
			bForcePresent = false;
			NativeMethods.do_render(refresh);
			// Every frame posts message 0 to the activity's handler, so handler work runs once per
			// frame.
			mActivity.handler.sendEmptyMessage(0);
		}
	};

	public GLView(IGameActivity activity) {
		super(activity);
		mActivity = activity;
		setRenderer(renderer);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The engine hears of the loss before the superclass tears the surface down.
		NativeMethods.do_onDeviceDeleting();
		super.surfaceDestroyed(holder);
	}

	/** Makes the next frame a forced one. */
	public void forcePresent() {
		bForcePresent = true;
		requestRender();
	}

	/** Turns a touch into the engine's touch begin, move and end, each pointer with its id. */
	public void dumpEvent(MotionEvent event) {
		int index = event.getActionIndex();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the pointer that went down begins. getActionIndex picks it out of the event.
			NativeMethods.do_onTouchBegin((int) event.getX(index), (int) event.getY(index), event.getPointerId(index));
			break;
		case MotionEvent.ACTION_MOVE:
			// A move event carries every pointer, so each one is reported.
			for (int p = 0; p < event.getPointerCount(); p++)
				NativeMethods.do_onTouchMoved((int) event.getX(p), (int) event.getY(p), event.getPointerId(p));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			NativeMethods.do_onTouchEnded((int) event.getX(index), (int) event.getY(index), event.getPointerId(index));
			break;
		}
	}
}
