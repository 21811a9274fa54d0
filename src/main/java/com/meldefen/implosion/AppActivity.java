/*
 * Builds the game's main activity by registering two plugins with the shared game activity base,
 * then running its normal creation.
 */
package com.meldefen.implosion;

import android.os.Bundle;

import com.meldefen.facebookplugin.FacebookPlugin;
import com.meldefen.gamelib.IGameActivity;
import com.meldefen.googleplayservicesplugin.GooglePlayServicesPlugin;

public class AppActivity extends IGameActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both registrations come before super.onCreate, so the plugins are registered by the time
		// base creation runs.
		RegisterPlugin(new FacebookPlugin());
		RegisterPlugin(new GooglePlayServicesPlugin());
		super.onCreate(savedInstanceState);
	}

}
