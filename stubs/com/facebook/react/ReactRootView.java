// Stand-in for React Native (the host that loads this app's modules; its native core cannot run on the JVM).
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaScriptModule;

/** The view that JS renders the app into; starting it runs the JS application with its props. */
public class ReactRootView extends FrameLayout {
    /** JS's AppRegistry. */
    public interface AppRegistry extends JavaScriptModule {
        void runApplication(String appKey, Object appParameters);
    }

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        reactInstanceManager.getCurrentReactContext().getJSModule(AppRegistry.class)
                .runApplication(moduleName, Arguments.fromBundle(initialProperties));
    }
}
