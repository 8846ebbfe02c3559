/*
 * Keeps NotificationController.applicationState in step with whichever activity is in front: any
 * resume sets APP_RUNNING and any pause sets APP_PAUSED, and the other callbacks leave it
 * unchanged. Android pauses one activity before resuming the next, so moving between two of the
 * game's screens ends in APP_RUNNING.
 */
package com.calranor.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether the game is in front: NotificationReceiver posts notifications only while it is
 * APP_PAUSED.
 */
public class NotificationActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {

	@Override
	public void onActivityResumed(Activity activity) {
		NotificationController.applicationState = NotificationController.ApplicationState.APP_RUNNING;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		NotificationController.applicationState = NotificationController.ApplicationState.APP_PAUSED;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
