/*
 * VideoView that lets a touch skip playback.
 */
package com.meldefen.gamelib;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.VideoView;

public class IGameVideoView extends VideoView {
	protected Activity mActivity;
	
	public IGameVideoView(Activity activity) 
	{
		super(activity);
		mActivity = activity;
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent ev)
	{
		// While a video plays, a touch stops it and calls the owning activity's onCompletion with
		// null, consuming the event; mActivity must therefore be an IGameActivity.
		if(isPlaying())
		{
			stopPlayback();
			((IGameActivity)mActivity).onCompletion(null);
			return true;
		}else
			return super.onTouchEvent(ev);
	}
}
