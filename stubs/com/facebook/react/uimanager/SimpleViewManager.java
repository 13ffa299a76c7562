// Stand-in for React Native (the host that loads this app's modules; its native core cannot run on the JVM).
package com.facebook.react.uimanager;

import android.view.View;

/** A view manager whose views have no children of their own from JS. */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T, ReactShadowNode> {
}
