package com.dradano.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dradano.R;

public class H365Splash {
    private static View splashView;

    /**
     * Shows the launch splash over the activity's content until hide() is called.
     */
    public static void show(Activity activity) {
        splashView = activity.getLayoutInflater().inflate(R.layout.launch_screen, null);
        activity.addContentView(splashView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes the launch splash, on the main thread.
     */
    public void hide() {
        final View view = splashView;
        splashView = null;
        if (view == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        });
    }

}
