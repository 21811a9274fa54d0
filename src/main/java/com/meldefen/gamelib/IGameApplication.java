/*
 * Application subclass whose onCreate only defers to the framework.
 */
package com.meldefen.gamelib;

import android.app.Application;

public class IGameApplication extends Application
{
	@Override
    public void onCreate() 
    {
        super.onCreate();
    }
	
}
