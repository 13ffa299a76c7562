// Stand-in for React Native (the host that loads this app's modules; its native core cannot run on the JVM).
package com.facebook.react.uimanager;

/** The layout node of a view; views here are laid out by Android itself. */
public interface ReactShadowNode<T extends ReactShadowNode> {
}
