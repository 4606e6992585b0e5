// Stand-in for the React Native bridge (the RN runtime cannot run on the JVM): only the members this app calls.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public Application getApplication() {
        return mApplication;
    }

    public abstract List<ReactPackage> getPackages();
}
