/*
 * Registers the tracker's native module with React Native: each createNativeModules call builds
 * one new PPHTrackerManager bound to the given context, and no view managers are exposed.
 */
package com.jallelin.pph.rntracker

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class PPHTrackerPackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> {
        val modules = mutableListOf<NativeModule>()
        modules.add(PPHTrackerManager(context))
        return modules
    }

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
        return emptyList()
    }

}
