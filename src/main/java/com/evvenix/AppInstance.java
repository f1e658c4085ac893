package com.evvenix;

import android.content.Context;

import com.evvenix.base.ContextHolder;

/**
 * The application context for the library modules, as ContextHolder holds it.
 */
public class AppInstance {
    private static final AppInstance INSTANCE = new AppInstance();

    public static AppInstance getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return ContextHolder.getInstance().getContext();
    }
}
