// Stand-in for the React Native bridge (the RN runtime cannot run on the JVM): only the members this app calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A context the host hands to modules and views, holding the current activity. */
public class ReactContext extends ContextWrapper {
    /**
     * Held strongly here; React Native keeps the current activity through a weak reference.
     */
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    private final List<String> mJSCalls = new ArrayList<>();

    /** Each call made on the module is passed to JS; with no JS engine here it is kept, as text, in getJSCalls(). */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                (proxy, method, args) -> {
                    String call = jsInterface.getSimpleName() + "." + method.getName() + Arrays.toString(args);
                    mJSCalls.add(call);
                    return null;
                }));
    }

    public List<String> getJSCalls() {
        return mJSCalls;
    }
}
