/*
 * Tracks every live activity of the process through lifecycle callbacks, so that a static call can
 * finish them all at once. Activities are added when created and dropped when destroyed. The
 * static list is shared by the whole process and is filled only after onCreate has registered the
 * callbacks.
 */
package com;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

// The host app's Application: keeps the open activities so that Api can close the app
public class App extends Application {
    /**
     * Static, so removeALLActivity_ can reach it without an App instance; it holds activities from
     * creation until their destroy callback runs.
     */
    private static final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                // Only creation and destruction matter; the other callbacks are empty because the
                // list tracks existence, not visibility.
                activities.add(activity);
            }

            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        });
    }

    // Finishes every open activity, which closes the app
    public static void removeALLActivity_() {
        // Iterates over a copy so that a destroy callback removing an entry during the loop cannot
        // break the iteration of the shared list.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }
}
