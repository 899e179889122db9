/*
 * Checks for a newer release of the app through the FIR SDK and tells the user the outcome. check
 * reads the installed versionCode and hands it, with the package name, to FIR.checkVersion. On
 * success it compares that code with version_code in the returned JSON: a larger number opens
 * showUpdateDialog, anything else gives a toast. The dialog's download button opens install_url
 * with an ACTION_VIEW intent.
 */
package life.z_turn.app.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

import im.fir.sdk.FIR;
import im.fir.sdk.VersionCheckCallback;
import life.z_turn.app.R;
import life.z_turn.app.util.ToastUtil;

/**
 * 检查更新辅助类，通过 im.fir.sdk 的版本检查获取本应用的最新版本
 */
public class UpdateHelper {

    /**
     * 检查是否有新版本：有则弹出对话框显示版本号和更新日志，并可打开下载链接；
     * 没有则提示已是最新版本；检查失败则提示网络异常
     * @param context Activity 的上下文（用于弹出对话框）
     */
    public static void check(final Context context) {
        // Stays 0 if the package lookup fails, and then any published version above 0 counts as
        // newer.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Copied into a final local so the anonymous callback can read it.
        final int currentVersionCode = versionCode;

        FIR.checkVersion(context, context.getPackageName(), currentVersionCode, new VersionCheckCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String versionJson) {
                try {
                    JSONObject version = new JSONObject(versionJson);
                    // Example: with 12 installed, a server value of 13 opens the dialog, while 12
                    // or 11 gives the already-latest toast. getInt throws if version_code is
                    // missing or not a number, and that ends in the unknown-error toast.
                    if (version.getInt("version_code") > currentVersionCode) {
                        // optString does not throw on a missing name, changelog or URL, so only
                        // version_code is required.
                        showUpdateDialog(context, version.optString("version_name"),
                                version.optString("changelog"), version.optString("install_url"));
                    } else {
                        ToastUtil.show(context, R.string.update_already_latest);
                    }
                } catch (JSONException e) {
                    ToastUtil.show(context, R.string.unknow_error);
                }
            }

            @Override
            public void onFail(Exception exception) {
                // Every failure the SDK reports is shown as a network problem.
                ToastUtil.show(context, R.string.network_error_tip);
            }
        });
    }

    /**
     * Needs an activity context, because show() attaches the dialog's window to it.
     */
    private static void showUpdateDialog(final Context context, String versionName, String changelog, final String installUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.update_new_version, versionName));
        builder.setMessage(changelog);
        builder.setPositiveButton(context.getString(R.string.update_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(installUrl)));
            }
        });
        // A null listener still lets this button dismiss the dialog.
        builder.setNegativeButton(context.getString(R.string.update_later), null);
        builder.show();
    }
}
