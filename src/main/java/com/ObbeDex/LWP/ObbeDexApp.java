/*
 * Application subclass whose onCreate only runs the default start-up.
 */
package com.ObbeDex.LWP;

import android.app.Application;

public class ObbeDexApp extends Application{
	@Override
	public void onCreate() {
		super.onCreate(); 
	}
}
