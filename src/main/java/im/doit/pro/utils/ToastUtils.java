/*
 * Shows toasts through the application context from DoitApp.context(), so callers need no Context.
 * It also checks for name clashes among projects, goals, contexts and tags, reporting one with a
 * toast.
 */
package im.doit.pro.utils;

import android.content.Context;
import android.widget.Toast;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.Tag;
import im.doit.pro.model.TaskContext;
import im.doit.pro.v4.R;

public class ToastUtils {

	/**
	 * Returns true, after showing a toast, when the network is not ready.
	 */
	public static boolean showNetworkNotReady() {
		boolean notReady = NetworkUtils.isNotReady();
		if (notReady) {
			show(R.string.error_message_network_error_try_later);
		}
		return notReady;
	}

	/**
	 * The plain overloads use Toast.LENGTH_LONG.
	 */
	public static void show(int id) {
		showMessage(id, Toast.LENGTH_LONG);
	}

	public static void show(String message) {
		showMessage(message, Toast.LENGTH_LONG);
	}

	public static void show(int id, int length){
		showMessage(id, length);
	}

	public static void showToast(int id, int lenth,int gravity){
		showMessage(id,lenth,gravity);
	}

	/**
	 * A record found by name counts as a clash only when its uuid differs from the given one, so
	 * an entity saved under its own name passes. With a null uuid any match is a clash, and the
	 * three checks below follow the same rule.
	 */
	public static boolean ProjectExist(Context context, String uuid, String name) {
		Project project = DoitApp.persist().projectDao.findByName(name);
		if (project != null && !project.getUuid().equals(uuid)) {
			ToastUtils.show(R.string.project_exist);
			return true;
		}
		return false;
	}

	public static boolean GoalExist(String uuid, String name) {
		Goal goal = DoitApp.persist().goalDao.findByName(name);
		if (goal != null && !goal.getUuid().equals(uuid)) {
			ToastUtils.show(R.string.goal_exist);
			return true;
		}
		return false;
	}

	public static boolean ContextExist(String uuid, String name) {
		TaskContext context = DoitApp.persist().taskContextDao.findByName(name);
		if (context != null && !context.getUuid().equals(uuid)) {
			ToastUtils.show(R.string.context_exist);
			return true;
		}
		return false;
	}

	public static boolean tagExist(String uuid, String name) {
		Tag tag = DoitApp.persist().tagDao.findByName(name);
		if (tag != null && !tag.getUuid().equals(uuid)) {
			ToastUtils.show(R.string.tag_exist);
			return true;
		}
		return false;
	}

	private static void showMessage(int id, int lenth) {
		Toast.makeText(DoitApp.context(), id, lenth).show();
	}
	private static void showMessage(String message, int lenth) {
		Toast.makeText(DoitApp.context(), message, lenth).show();
	}
	private static void showMessage(int id, int lenth, int gravity) {
		Toast toast = Toast.makeText(DoitApp.context(), id, lenth);
		// Gravity is applied with zero x and y offsets.
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}
}
