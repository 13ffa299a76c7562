// Stand-in for react-native-gesture-handler's root view (part of the React Native host).
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

/** The root view that lets gestures reach JS; here a plain ReactRootView. */
public class RNGestureHandlerEnabledRootView extends ReactRootView {
    public RNGestureHandlerEnabledRootView(Context context) {
        super(context);
    }
}
