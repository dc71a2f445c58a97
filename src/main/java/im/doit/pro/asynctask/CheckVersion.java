/*
 * Fetches the newest published version on a background thread and compares it with the installed
 * one. In foreground mode it shows a progress dialog, then a result, an error or an up-to-date
 * message. In background mode only a newer version produces a dialog. Every completion records the
 * check time.
 */
package im.doit.pro.asynctask;

import android.app.Activity;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.api.Response;
import im.doit.pro.model.ResponseErrorResult;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.JsonUtils;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.ToastUtils;
import im.doit.pro.v4.R;

public class CheckVersion extends DoitAsyncTask<Void, Void, Response> {

    private Activity mActivity;
    /**
     * When true, the progress, failure and up-to-date messages are suppressed, but a new-version
     * alert still appears.
     */
    private boolean isBackground = false;

    public CheckVersion(Activity activity) {
        this.mActivity = activity;
    }

    public CheckVersion(Activity activity, boolean isBackground) {
        this.mActivity = activity;
        this.isBackground = isBackground;
    }

    @Override
    protected Response doInBackground(Void... params) {
        return DoitApp.doitAPI().getNewestVersion(mActivity);
    }

    @Override
    protected void onPreExecute() {
        if (!isBackground) {
            DProgressDialog.show(mActivity, ViewUtils.getText(R.string.check_for_update), false);
        }
    }

    @Override
    protected void onPostExecute(Response response) {
        // The time is recorded before the result is examined, so failed checks also count as a
        // check.
        LocalSettings.updateCheckVersionTime(System.currentTimeMillis());
        // Closing is requested in every outcome, even in background mode where no dialog was
        // shown.
        closeView();
        // A null response means the request gave no result; only foreground mode shows the
        // connection toast.
        if (response == null) {
            if (!isBackground) {
                ToastUtils.show(R.string.sync_failed_connection_error);
            }
            return;
        }
        if (response.isSucces()) {
            String newVersion = JsonUtils.parseVersion(response);
            if (needUpdate(newVersion)) {
                AlertDialogUtils.alertNewVersionDialog(mActivity, DoitApp.getVersionName(), newVersion);
            } else {
                if (!isBackground) {
                    AlertDialogUtils.showCurrentVersionIsNewestDialog(mActivity);
                }
            }
        } else {
            if (!isBackground) {
                String err = null;
                try {
                    // The error body is read for its code. If it cannot be parsed, err stays null
                    // and is still passed on.
                    err = DoitApp.json().deserialize(response.body, ResponseErrorResult.class).getCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When the common error dialog returns false, the up-to-date dialog is shown in
                // its place.
                if (!AlertDialogUtils.alertSyncCommonErrorDialog(mActivity, response.code, err)) {
                    AlertDialogUtils.showCurrentVersionIsNewestDialog(mActivity);
                }
            }
        }
    }

    /**
     * Compares up to three dot-separated numeric parts, major first. Missing parts count as 0 and
     * any parts after the third are ignored. For example, installed 2.3.10 against server 2.4.1
     * ties on the major part, then 4 > 3 gives true. 2.3 against 2.3.0 differ as strings but every
     * part is equal, so the result is false. An empty server value gives false.
     */
    private boolean needUpdate(String newVersion) {
        if (StringUtils.isEmpty(newVersion)) {
            return false;
        }

        String currentVersion = DoitApp.getVersionName();

        // Identical strings return false without any parsing.
        if (newVersion.equals(currentVersion)) {
            return false;
        }

        String[] currentVersions = currentVersion.split("\\.");
        String[] newVersions = newVersion.split("\\.");

        int currentLarge = 0, currentMedium = 0, currentSmall = 0;
        int newLarge = 0, newMedium = 0, newSmall = 0;

        if (currentVersions.length > 0) {
            currentLarge = Integer.parseInt(currentVersions[0]);
        }
        if (currentVersions.length > 1) {
            currentMedium = Integer.parseInt(currentVersions[1]);
        }
        if (currentVersions.length > 2) {
            currentSmall = Integer.parseInt(currentVersions[2]);
        }

        if (newVersions.length > 0) {
            newLarge = Integer.parseInt(newVersions[0]);
        }
        if (newVersions.length > 1) {
            newMedium = Integer.parseInt(newVersions[1]);
        }
        if (newVersions.length > 2) {
            newSmall = Integer.parseInt(newVersions[2]);
        }

        if (currentLarge != newLarge) {
            return newLarge > currentLarge;
        } else if (currentMedium != newMedium){
            return newMedium > currentMedium;
        } else if(currentSmall != newSmall){
            return newSmall > currentSmall;
        } else {
            return false;
        }
    }

    public void closeView() {
        DProgressDialog.closeDialog(mActivity);
    }
}
