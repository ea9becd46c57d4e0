/*
 * Lists the app's own tasks as AppTaskWrapper objects and starts activities with the main action.
 * Because launchActivity uses the same action that AppTaskWrapper.isMainTask checks, tasks started
 * here are later recognised as main tasks.
 */
package com.bosch.myspin.serversdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class TaskManager {

  public final Context context;
  public final ActivityManager activityManager;

  /**
   * Keeps the order in which ActivityManager.getAppTasks returns the tasks, and gives an empty
   * list when the app has none.
   */
  public final ArrayList getTasks() {
    List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
    ArrayList list = new ArrayList();
    for (ActivityManager.AppTask task : tasks) {
      list.add(new AppTaskWrapper(task));
    }
    return list;
  }

  public final void launchActivity(ComponentName component) {
    final Intent intent = new Intent(AppTaskWrapper.MAIN_ACTION);
    intent.setComponent(component);
    // NEW_TASK is required when starting an activity from a Context that is not an Activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent, null);
  }

  public TaskManager(Context context) {
    this.context = context;
    this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
  }
}
