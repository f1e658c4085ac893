package com.evvenix.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityLauncher {

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    /**
     * Starts cls with data as its extras; the result comes back under requestCode.
     */
    public static void startForResult(Activity activity, Class<? extends Activity> cls, Bundle data, int requestCode) {
        Intent intent = new Intent(activity, cls);
        if (data != null) {
            intent.putExtras(data);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
