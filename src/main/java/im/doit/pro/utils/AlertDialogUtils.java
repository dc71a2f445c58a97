/*
 * Builds and shows the app's prompts, mostly as DMessageDialog fragments configured through a
 * Bundle of string resource ids or ready strings and shown on the activity's fragment manager
 * under a tag. Most show methods fill the bundle, attach listeners to the positive and negative
 * buttons, then call show. Sync failures funnel through alertSyncErrorDialog, which maps status
 * codes and server error codes to specific dialogs. Other helpers open the store page, start
 * converting a task to a project, apply list moves, or start note-service authentication.
 */
package im.doit.pro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.ProjectViewPagerActivity;
import im.doit.pro.activity.UpgradeToProActivity;
import im.doit.pro.activity.listener.ConvertToProjectDoneListener;
import im.doit.pro.activity.listener.OnCompleteGoalFinishListener;
import im.doit.pro.activity.listview.ListViewAdapter;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.api.utils.D;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.service.DoitService;
import im.doit.pro.ui.component.DMessageDialog;
import im.doit.pro.ui.component.MoveToDialog;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;

public class AlertDialogUtils {

	/**
	 * Builder-based dialogs are shown at once and close on a touch outside their window; the
	 * created dialog is returned so the caller can dismiss it later.
	 */
	public static AlertDialog showDialog(AlertDialog.Builder builder) {
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return dialog;
	}

	/**
	 * Despite the name, this only creates the cancelable DMessageDialog through createDialog and
	 * returns it unshown; the caller must still call show with a fragment manager.
	 */
	public static DMessageDialog showDialog(Activity ctx, Bundle bundle) {
		return createDialog(ctx, bundle);
	}

	public static void alertVersionTooOldDialog(final Activity activity) {
		Bundle bundle = new Bundle();
		bundle.putInt("dialog_title", R.string.version_too_old_title);
		bundle.putInt("dialog_message", R.string.version_too_old_msg);
		bundle.putInt("dialog_negative_button", R.string.download_now);
		
		DMessageDialog dialog = DMessageDialog.newInstance(bundle);
		// Not cancelable, so back presses and outside touches do not dismiss it; the download
		// button is the only action offered.
		dialog.setCancelable(false);
		dialog.setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
			@Override
			public void onClick(View view) {
				final String appPackageName = activity.getPackageName();
				// First tries the market: scheme directly. If starting that throws, the
				// same package is opened as a Play Store web link instead.
				try {
					Uri uri = Uri.parse("market://search?q=" + appPackageName);
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					// Started without a chooser, so a missing handler throws.
					activity.startActivity(goToMarket);
				}
				catch (Exception e) {
					Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="
							+ appPackageName);
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(goToMarket);
				}
			}
		});
		dialog.show(activity.getFragmentManager(), "dialog");
	}

	public static void alertNewVersionDialog(final Activity ctx, String currentVersionName,
			String newVersionName) {
		
        Bundle bundle = new Bundle();
        bundle.putInt("dialog_title", R.string.new_version_detected);
        // Each version name goes into its own formatted string, and the two are joined by a
        // newline, so the message reads as two lines: the current version, then the new one.
        bundle.putString("dialog_message_str",
                ViewUtils.format(ViewUtils.getText(R.string.current_version_with_colon_formatter), currentVersionName)
                + "\n"
                + ViewUtils.format(ViewUtils.getText(R.string.new_version_details), newVersionName)
        );
        // Positive is the not-now choice with an empty listener body; negative starts the update.
        bundle.putInt("dialog_positive_button", R.string.not_now);
        bundle.putInt("dialog_negative_button", R.string.update_now);

        DMessageDialog dialog = DMessageDialog.newInstance(bundle);
        dialog.setOnPositiveButtonClickListener(new DMessageDialog.OnButtonClickListener() {
            @Override
            public void onClick(View view) {
            }
        }).setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = ctx.getPackageName();
                try {
                    Uri uri = Uri.parse("market://search?q=" + appPackageName);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // Unlike alertVersionTooOldDialog, the market intent here goes through a
                    // chooser; the web-link fallback runs only if starting it throws.
                    ctx.startActivity(Intent.createChooser(goToMarket, ""));
                } catch (Exception e) {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    ctx.startActivity(goToMarket);
                }
            }
        });
        dialog.show(ctx.getFragmentManager(), "dialog");
	}
	
	public static void showCurrentVersionIsNewestDialog(final Activity ctx) {
        Bundle bundle = new Bundle();
        bundle.putInt("dialog_message", R.string.latest_version_msg);
        bundle.putInt("dialog_negative_button", R.string.confirm);
        // The listener captures this final dialog, so the confirm button dismisses its own
        // instance.
        final DMessageDialog dialog = createDialog(ctx, bundle);
        dialog.setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismissAllowingStateLoss();
            }
        });
        dialog.show(ctx.getFragmentManager(), "showCurrentVersionIsNewestDialog");
    }

	public static DMessageDialog createDialog(Activity activity, Bundle bundle) {
		DMessageDialog dialog = DMessageDialog.newInstance(bundle);
		// Every dialog built here is cancelable; alertVersionTooOldDialog needs the opposite and
		// so builds its own instance.
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * @param ctx
	 * @return true 标准会员或者是为付费帐号不允许使用
	 */
	public static boolean showJustForProDialog(final Activity ctx) {
		// Standard accounts get the standard-limit text and every other account gets the
		// overdue-pro text; the same string id fills both the title and the message.
		int msg = UserUtils.isStandardAccount() 
				? R.string.limit_standard_msg
				: R.string.limit_overdue_pro_msg;
		
		Bundle bundle = new Bundle();
		bundle.putInt("dialog_title", msg);
		bundle.putInt("dialog_message", msg);
		bundle.putInt("dialog_positive_button", R.string.cancel);
		bundle.putInt("dialog_negative_button", R.string.view_details);

        DMessageDialog dialog = createDialog(ctx, bundle);
        dialog.setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ctx, UpgradeToProActivity.class);
                ctx.startActivity(intent);
            }
        });
		dialog.show(ctx.getFragmentManager(), "not pro dialog");
		
		// Returns true in every case, whatever the account type.
		return true;
	}

	/**
	 * @param ctx
	 * @param projectName 项目名称
	 * @return true 存在 
	 */
	public static boolean showProjectExistDialog(final Activity ctx, String projectName) {
		// Returns true only when findByName finds a project, and only then is the notice shown;
		// false means no project with that name was found.
		if (DoitApp.persist().projectDao.findByName(projectName) != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("dialog_message", R.string.project_exist);
			bundle.putInt("dialog_negative_button", R.string.OK);
			
			final DMessageDialog dialog = createDialog(ctx, bundle);
			dialog.show(ctx.getFragmentManager(), "project exist");
			dialog.setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismissAllowingStateLoss();
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * The common status-code handling runs first, and the gcal check is tried only if it declines.
	 * Example: action SYNC_GCAL_FINISH, status 412, error E41204 is not matched by the common
	 * check, so the gcal check shows the no-quota dialog and true is returned.
	 */
	public static boolean alertSyncErrorDialog(Activity ctx, String action, int statusCode, String errorCode) {
		if (alertSyncCommonErrorDialog(ctx, statusCode, errorCode))
			return true;
		if (alertGcalErrorDialog(ctx, action, statusCode, errorCode))
		    return true;
		return false;
	}
	
	private static boolean alertGcalErrorDialog(Activity ctx, String action, int statusCode, String errorCode) {
		// Only the gcal sync-finished action with status 412 is routed on. The return is true even
		// when showPullGcalResultDialog shows nothing for an empty or unknown error code.
		if ("im.doit.pro.service.DoitSyncService.SYNC_GCAL_FINISH".equals(action)
				&& statusCode == 412) {
		    showPullGcalResultDialog(ctx, errorCode);
		    return true;
		}
		return false;
	}

	/**
	 * 通用的同步错误
	 * @param ctx
	 * @param statusCode
	 * @param errorCode
	 * @return true 有效错误
	 */
	public static boolean alertSyncCommonErrorDialog(Activity ctx, int statusCode, String errorCode) {
		if (statusCode <= 0
			&& (statusCode == 200))
			return false;
		// Each recognized status code shows one dialog and returns true; any other code returns
		// false, so the caller may try its other handlers.
		if (statusCode == 426) {
			alertVersionTooOldDialog(ctx);
			return true;
		}
		if (statusCode == 402) {
			showOrdinaryAccountDialog(ctx);
			return true;
		}
		if (statusCode == 418) {
			showExpiredAccountDialog(ctx);
			return true;
		}
		return false;
	}
	
    public static void showOrdinaryAccountDialog(final Activity ctx) {
    	Bundle bundle = new Bundle();
		bundle.putInt("dialog_message", R.string.ordinary_account_msg);
		bundle.putInt("dialog_positive_button", R.string.cancel);
		bundle.putInt("dialog_negative_button", R.string.view_details);

        DMessageDialog dialog = createDialog(ctx, bundle);
        dialog.setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
            @Override
            public void onClick(View view) {
                // The upgrade page is chosen by D.isCn() and opened with a plain VIEW intent.
                Uri uri = Uri.parse(D.isCn() ? "http://cn-site.example/upgrade" : "http://intl-site.example/upgrade");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                ctx.startActivity(intent);
            }
        });
        dialog.show(ctx.getFragmentManager(), "showOrdinaryAccountDialog");
    }

	private static void showExpiredAccountDialog(final Activity ctx) {
	    Bundle bundle = new Bundle();
        bundle.putInt("dialog_message", R.string.expired_account_msg);
        bundle.putInt("dialog_negative_button", R.string.confirm);

        final DMessageDialog dialog = createDialog(ctx, bundle);
        dialog.setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismissAllowingStateLoss();
            }
        });
        dialog.show(ctx.getFragmentManager(), "showExpiredAccountDialog");
    }
    
    /**
     * Despite the name, this shows no dialog. It sends a package-scoped sync broadcast with
     * sync_type TYPE_PULL_GCAL and shows a toast.
     */
    public static void showClickGcalSyncDialog(Activity ctx) {
        Intent intent = new Intent();
        intent.setAction("im.doit.pro.receiver.DoitSyncReceiver");
        intent.putExtra("sync_type", DoitService.TYPE_PULL_GCAL);
        // Setting the package limits delivery of the broadcast to receivers inside this app.
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
        ToastUtils.show(R.string.gcal_syncing);
    }
    
    public static void showPullGcalResultDialog(Activity ctx, String errorCode) {
        // A null or empty error code shows nothing.
        if (StringUtils.isEmpty(errorCode))
            return;
        try {
            // E402 reuses the pro-only dialog instead of a message dialog.
            if ("E402".equals(errorCode)) {
                showJustForProDialog(ctx);
                return;
            }
            // -1 marks an unknown code. Android resource ids are positive, so any matched string
            // passes the message > -1 test. E41201 and E41203 both map to the token message.
            int message = -1;
            if ("E41201".equals(errorCode)) {
                message = R.string.gcal_require_google_token;
            } else if ("E41202".equals(errorCode)) {
                message = R.string.gcal_calendars_not_found;
            } else if ("E41203".equals(errorCode)) {
                message = R.string.gcal_require_google_token;
            } else if ("E41204".equals(errorCode)) {
                message = R.string.gcal_no_quota_left;
            }
            if (message > -1) {
                Bundle bundle = new Bundle();
                bundle.putInt("dialog_message", message);
                bundle.putInt("dialog_negative_button", R.string.confirm);
                
                final DMessageDialog dialog = createDialog(ctx, bundle);
                dialog.setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is looked up by the tag passed to show below, not captured,
                        // so the two tags must stay identical; a null lookup is ignored.
                        DMessageDialog dialog2 = (DMessageDialog) ((Activity) ctx).getFragmentManager()
                                .findFragmentByTag("DIALOG_TAG_GCAL_RESULT");
                        if (dialog2 != null)
                            dialog2.dismissAllowingStateLoss();
                    }
                });
                dialog.show(ctx.getFragmentManager(), "DIALOG_TAG_GCAL_RESULT");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * 当目标下面没有任务或者项目时,弹出标记完成的对话框
	 *
	 * @param ctx
	 * @param goalUUID
	 * @param listener
	 */
	public static boolean showMakeGoalCompleteDialog(final Activity ctx, String goalUUID, final OnCompleteGoalFinishListener listener) {
		// Prompts only for a goal that exists, is not dead, and has no live tasks or projects left
		// in it. In all other cases it returns false and the listener is never called.
		final Goal goal = DoitApp.persist().goalDao.findByUUID(goalUUID);
		// Example: one live task and zero projects gives 1 > 0, so the method returns false with
		// no dialog; zero tasks and zero projects shows it.
		if (goal != null && !goal.isDead()) {
			int taskCount = DoitApp.persist().taskDao.countLiveInGoal(goal.getUuid());
			int projCount = DoitApp.persist().projectDao.countLiveInGoal(goal.getUuid());
			if ((taskCount + projCount) > 0)
				return false;
			
    		Bundle bundle = new Bundle();
    		bundle.putString("dialog_message_str", ViewUtils.getText(R.string.alert_msg_all_tasks_projects_completed_under_goal));
    		bundle.putInt("dialog_positive_button", R.string.cancel);
    		bundle.putInt("dialog_negative_button", R.string.mark_as_completed);

            final DMessageDialog dialog = createDialog(ctx, bundle);
            dialog.setOnPositiveButtonClickListener(new DMessageDialog.OnButtonClickListener() {
                @Override
                public void onClick(View view) {
                    // listener is called without a null check, so a non-null listener is required
                    // whenever the dialog can appear.
                    listener.click(false);
                }
            }).setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
                @Override
                public void onClick(View view) {
                    // The goal is completed in storage before the listener is told the outcome
                    // with true.
                    DoitApp.persist().goalDao.complete(goal);
                    listener.click(true);
                }
            });
    		dialog.show(ctx.getFragmentManager(), "dialog");
    		return true;
    	}
		return false;
	}

    /**
     * 选中Listview内容判断显示(move dialog)
     * 
     * @param activity
     * @param listAdapter
     */
    public static void showListViewMoveDailog(final Activity activity,
            final ListViewAdapter listAdapter) {
        ArrayList<BaseEntityWithPos> items = listAdapter.getSelectedItems();

        int selectedCount = listAdapter.getSelectedCount();
        // An item is passed to the dialog only when exactly one is selected; otherwise it gets
        // null.
        BaseEntityWithPos item = selectedCount == 1 ? items.get(0) : null;
        boolean containsProject = false;
        // Any selected project sets the flag; the loop keeps scanning, but the flag never resets
        // to false.
        for (BaseEntityWithPos item2 : items) {
            if (item2.isProject()) {
                containsProject = true;
            }
        }
        MoveToDialog dialog = new MoveToDialog(activity, containsProject, true);
        dialog.setOnMoveFinishListner(new MoveToDialog.OnMoveFinishListner() {
            @Override
            public void finish(Attribute attr, Calendar calendar2) {
                // The chosen attribute and calendar apply to all selected items through the
                // adapter.
                listAdapter.setSelectedItemsAttribute(attr, calendar2);
            }
        });
        dialog.showDialog(item, containsProject);
    }

	/**
	 * 显示转换为项目的对话框
	 *
	 * @param ctx
	 * @param task
	 * @param listener
	 */
	public static void showConvertToProjectDialog(final Activity ctx, Task task, 
			final ConvertToProjectDoneListener listener) {
		// If the name is taken, the notice dialog is shown and nothing is converted.
		boolean exist = showProjectExistDialog(ctx, task.getName());
		if (exist)
			return;
		
		// The converted project is passed to ProjectViewPagerActivity as an extra. The listener,
		// if any, is told right after startActivity returns, not when that activity finishes.
		Project proj = TaskUtils.convertTaskToProject(task);
		Intent intent = new Intent(ctx, ProjectViewPagerActivity.class);
		intent.putExtra("project", proj);
		ctx.startActivity(intent);
		if (listener != null)
			listener.done();
    }

    public static void showEvernoteReAuthDialog(final Activity ctx) {
		
		Bundle bundle = new Bundle();
		bundle.putInt("dialog_message", R.string.auth_expired);
		bundle.putInt("dialog_positive_button", R.string.cancel);
		bundle.putInt("dialog_negative_button", R.string.authorize);

        final DMessageDialog dialog = createDialog(ctx, bundle);
        dialog.setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
            @Override
            public void onClick(View view) {
                // The authorize button opens the service picker below rather than authenticating
                // directly.
                showLinkEvernoteDialog(ctx);
            }
        });
        dialog.show(ctx.getFragmentManager(), "dialog");
    }

	public static void showLinkEvernoteDialog(final Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setItems(
				new String[] {
						ViewUtils.getText(R.string.evernote_international),
						ViewUtils.getText(R.string.yinxiangbiji) },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int which) {
						// Index 0 is the first item, evernote_international; any other index runs
						// initYinXiangBiJi. In both branches init runs before authenticate is
						// called on DoitApp.evernote().
						if (which == 0) {
							DoitApp.initEvernote(context);
							DoitApp.evernote().authenticate(context);
						}
						else {
							DoitApp.initYinXiangBiJi(context);
							DoitApp.evernote().authenticate(context);
						}
					}
				});
		showDialog(dialog);
	}
}
