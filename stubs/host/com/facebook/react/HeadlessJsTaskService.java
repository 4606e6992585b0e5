// Stand-in for the React Native bridge (the RN runtime cannot run on the JVM): only the members this app calls.
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A service that runs a JS task for each start command. With no JS engine here, a started task is
 * kept in the list that getStartedTasks() returns.
 */
public abstract class HeadlessJsTaskService extends Service {
    private final List<HeadlessJsTaskConfig> mStartedTasks = new ArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
        if (taskConfig != null) {
            startTask(taskConfig);
            return START_REDELIVER_INTENT;
        }
        return START_NOT_STICKY;
    }

    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        return null;
    }

    /**
     * Unlike React Native, no UI-thread check or wake lock happens before the task is kept.
     */
    protected void startTask(HeadlessJsTaskConfig taskConfig) {
        mStartedTasks.add(taskConfig);
    }

    public List<HeadlessJsTaskConfig> getStartedTasks() {
        return mStartedTasks;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
