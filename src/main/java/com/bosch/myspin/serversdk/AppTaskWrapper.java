/*
 * Wraps an ActivityManager.AppTask so callers can ask whether the task was started with the main
 * action, read its description or finish it.
 */
package com.bosch.myspin.serversdk;

import android.app.ActivityManager;

public final class AppTaskWrapper implements AppConfig {

  final static String MAIN_ACTION = "com.bosch.myspin.action.MAIN";
  public final ActivityManager.AppTask appTask;

  public AppTaskWrapper(ActivityManager.AppTask appTask) {
    this.appTask = appTask;
  }

  public final boolean isMainTask() {
    // The comparison ignores case, and a null action gives false rather than an exception.
    return MAIN_ACTION.equalsIgnoreCase(appTask.getTaskInfo().baseIntent.getAction());
  }

  @Override
  public final String toString() {
    return appTask.getTaskInfo().taskDescription.toString();
  }

  public final void finish() {
    // Finishes every activity in the task and also removes it from the recent-tasks list.
    appTask.finishAndRemoveTask();
  }

}
