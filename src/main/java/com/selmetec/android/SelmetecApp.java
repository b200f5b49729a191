/*
 * Application class that runs Sugar ORM's setup first and then starts Crashlytics crash reporting
 * through Fabric.
 */
package com.selmetec.android;

import com.crashlytics.android.Crashlytics;
import com.orm.SugarApp;

import io.fabric.sdk.android.Fabric;

public class SelmetecApp extends SugarApp
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Fabric.with(this, new Crashlytics());
	}
}
