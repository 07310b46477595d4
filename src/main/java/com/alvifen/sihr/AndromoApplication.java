/*
 * Application subclass that installs MultiDex before any other setup. In onCreate it stores the
 * application's Resources and Context in static fields, reads the AppManager and AppRegistry
 * shared instances, configures and starts Flurry with a FlurryListener, and calls AppSetup.init
 * with itself.
 */
package com.alvifen.sihr;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class AndromoApplication
        extends AirBopApplication {

    private static Context         context = null;
    private        a tracker;
    private static Resources resources;

    @Override
    protected void attachBaseContext( final Context base ) {
        super.attachBaseContext( base );
        // MultiDex has to be installed here, right after the base context is attached, so that
        // classes in secondary dex files can load before onCreate runs.
        android.support.multidex.MultiDex.install( this );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        tracker              = a.a;
        // These are static so that code without its own Context can reach resources and the
        // application context. Both stay null until onCreate has run.
        AndromoApplication.resources = this.getResources();
        AndromoApplication.context   = this.getApplicationContext();

        // Obtain the shared instances so they are initialised at start-up.
        AppManager manager1 = AppManager.Holder.INSTANCE;
        AppManager manager2 = AppManager.Holder.INSTANCE;
        AppManager manager3 = AppManager.Holder.INSTANCE;
        AppManager manager4 = AppManager.Holder.INSTANCE;

        com.flurry.android.a.a( "5.0.10" );

        // Flurry configuration and start-up
        com.flurry.android.a.a_2 config = new com.flurry.android.a.a_2();
        config.b = false;
        config.c = 2;
        com.flurry.android.a.a_2.a = new FlurryListener();
        com.flurry.android.a.a( com.flurry.android.a.a_2.a, config.b, config.c, config.d, config.e, config.f,
                config.g, config.h, this, "YOUR_FLURRY_API_KEY" );

        AppSetup.init( this );

        AppRegistry registry1 = AppRegistry.Holder.INSTANCE;
        AppRegistry registry2 = AppRegistry.Holder.INSTANCE;
    }


}
