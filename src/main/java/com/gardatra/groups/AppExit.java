/*
 * Static exit paths that each clear AppConfigs.appStarted and then tear down to a different depth:
 * logging out to the login screen with or without stopping DataService, closing every activity, or
 * killing the process.
 */
package com.gardatra.groups;

import android.app.Activity;
import android.os.Process;

import com.jalvenix.base.ActivityLifecycleHelper;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.custom.SuperToast;
import com.jalvenix.service.DataService;

public class AppExit {

    public static void logoutToLogin(Activity activity) {
        // Disconnects before releasing, and asks for the login screen from the still-running
        // activity before all activities are finished.
        DataService.getInstance().disconnect();
        DataService.getInstance().release();
        AppConfigs.appStarted = false;
        ActivityNavigator.returnToLogin(activity);
        SuperToast.clearAll();
        ActivityLifecycleHelper.finishAll();
    }


    public static void killProcess() {
        AppConfigs.appStarted = false;
        DataService.getInstance().release();
        // Release comes first because killing this process's own pid ends it, so nothing after
        // this call runs.
        Process.killProcess(Process.myPid());
    }

    public static void logoutWithoutService(Activity activity) {
        AppConfigs.appStarted=false;
        ActivityNavigator.returnToLogin(activity);
        SuperToast.clearAll();
        ActivityLifecycleHelper.finishAll();
    }

    /** Back on a main tab: leaves the app (every screen closes; the session stays). */
    public static void exit(Activity activity) {
        AppConfigs.appStarted = false;
        ActivityLifecycleHelper.finishAll();
    }

}
