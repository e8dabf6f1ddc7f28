/*
 * Application subclass whose onCreate adds nothing to the framework's own startup.
 */
package com.velvitia.face.paste;

import android.app.Application;

public final class BaseApplication extends Application
{
	
	@Override
	public void onCreate()
	{
		super.onCreate();		
	}
}
