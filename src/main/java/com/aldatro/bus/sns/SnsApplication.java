package com.aldatro.bus.sns;

import android.app.Application;

import com.evvenix.base.ContextHolder;

/**
 * The app's start: hands its context to the libraries' context holder.
 */
public class SnsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ContextHolder.getInstance().setContext(this);
    }
}
