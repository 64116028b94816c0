package com.zalratec.pip;

import android.app.Application;

import com.zalratec.pip.utils.CacheManager;

/**
 * Hands the app context to the singletons that take none, before any screen reads them.
 */
public class PipApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CacheManager.init(this);
    }
}
