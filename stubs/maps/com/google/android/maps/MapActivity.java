/*
 * Stand-in for the Maps add-on library's MapActivity (the real library is a renderer that can't
 * be had here): a plain Activity with the one abstract method the app implements.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
