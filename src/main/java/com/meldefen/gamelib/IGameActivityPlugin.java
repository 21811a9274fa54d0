/*
 * Base class for activity plugins: every hook is a no-op, so a subclass overrides only the
 * lifecycle and command callbacks it needs.
 */
package com.meldefen.gamelib;

import android.content.Intent;
import android.os.Bundle;

public class IGameActivityPlugin
{
	public void init			(IGameActivity activity){}
	public void OnCreateLayout	(IGameActivity activity){}
	public void OnContentViewSetted	(IGameActivity activity){}
	/**
	 * The default reply to any command is "True".
	 */
	public String executeCommand(String command, String responcehandle){ return "True";}
	public void onStart(){}
	public void onStop(){}
	public void onResume(){}
	public void onPause(){}
	public void onDestroy(){}
	/**
	 * Returning false reports the result as not handled.
	 */
	public boolean onActivityResult(IGameActivity activity, int requestCode, int resultCode, Intent data){ return false;}
	public void onSaveInstanceState(Bundle savedInstanceState){}
	public void handleActivityMessage(){}
}
