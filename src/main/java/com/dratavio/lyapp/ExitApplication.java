/*
 * Keeps one shared list of activities that register themselves, as SelectPicActivity does in
 * onCreate, so that exit() can finish them all at once.
 */
package com.dratavio.lyapp;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Activity容器：每个Activity创建时加入，退出程序时全部关闭
 */
public class ExitApplication {
	private static ExitApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	private ExitApplication() {
	}

	public static synchronized ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	// 添加Activity到容器中
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	// 关闭容器中所有Activity
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// The list is emptied after finishing, so a later exit() does not finish the same
		// activities twice.
		activityList.clear();
	}
}
