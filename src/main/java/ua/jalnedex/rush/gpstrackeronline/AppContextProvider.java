package ua.jalnedex.rush.gpstrackeronline;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application class: it keeps the application context for the classes that read it
 * in their field initialisers, before any activity is created.
 */
public class AppContextProvider extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
