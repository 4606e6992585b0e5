// Stand-in for the React Native bridge (the RN runtime cannot run on the JVM): only the members this app calls.
package com.facebook.react.uimanager;

import android.view.View;

/** A view manager whose views take props only (no shadow node of their own). */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T, Object> {
}
