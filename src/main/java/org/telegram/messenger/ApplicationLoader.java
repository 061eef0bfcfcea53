package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. Keeps the context for classes that are not handed one.
 */
public class ApplicationLoader extends Application {
    /**
     * Null until onCreate runs. LocaleController and UserConfig read it, so they can be used only
     * after that.
     */
    public static volatile Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
    }
}
