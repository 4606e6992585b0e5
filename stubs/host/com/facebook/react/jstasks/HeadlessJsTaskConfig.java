// Stand-in for the React Native bridge (the RN runtime cannot run on the JVM): only the members this app calls.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

/** A JS task to run with no UI: the key it was registered under in JS, and its argument. */
public class HeadlessJsTaskConfig {
    private final String mTaskKey;
    private final WritableMap mData;

    public HeadlessJsTaskConfig(String taskKey, WritableMap data) {
        mTaskKey = taskKey;
        mData = data;
    }

    public String getTaskKey() {
        return mTaskKey;
    }

    public WritableMap getData() {
        return mData;
    }
}
