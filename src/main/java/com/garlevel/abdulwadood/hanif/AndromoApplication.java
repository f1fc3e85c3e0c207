/*
 * Installs MultiDex as soon as the base context is attached. In onCreate it caches the resources
 * and the application context in static fields, which getAppContext then returns, and finally
 * calls AdLoader.load().
 */
package com.garlevel.abdulwadood.hanif;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
    private static Context appContext;
    public static Context getAppContext() {
        return appContext;
    }
    private static Resources resources;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @SuppressWarnings("ConstantConditions")
	@Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        appContext = getApplicationContext();
        AdLoader.load();
    }
}
