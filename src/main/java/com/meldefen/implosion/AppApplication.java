/*
 * Sets shared game activity statics when the application is constructed: events off the async
 * path, a Google Play market define, expansion download enabled, and its license key.
 */
package com.meldefen.implosion;

import com.meldefen.gamelib.IGameActivity;
import com.meldefen.gamelib.IGameApplication;

public class AppApplication extends IGameApplication {
	
	public AppApplication(){
		IGameActivity.bAsyncEvents=false;
		//Publishing, store data
		IGameActivity.androidMarketDefine="GOOGLEPLAY"; 
		IGameActivity.g_downloadExpansion = true;
		IGameActivity.expansionKey="YOUR_LICENSE_PUBLIC_KEY";
	}

}
