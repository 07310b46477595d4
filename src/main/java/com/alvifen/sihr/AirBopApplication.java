package com.alvifen.sihr;

import android.app.Application;

/**
 * The application base class.
 */
public class AirBopApplication extends Application {
}
