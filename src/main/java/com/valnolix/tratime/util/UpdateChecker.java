/*
 * Checks a remote endpoint for a newer app version and tells the user the result. Both entry
 * methods start a background thread that fetches the response, compares its leading number with
 * the currentVersionCode string resource and posts one of three UI outcomes back through
 * runOnUiThread: an update prompt, an up-to-date toast or an error toast. checkForUpdateWithDialog
 * also shows a spinner that the thread dismisses when it finishes.
 */
package com.valnolix.tratime.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.valnolix.tratime.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UpdateChecker {
	Activity activity;
	/**
	 * Set only by checkForUpdateWithDialog; while null, the worker's finally block has nothing to
	 * dismiss.
	 */
	ProgressDialog progressDialog;

	public UpdateChecker(Activity activity) {
		this.activity = activity;
	}

	public void checkForUpdate() {
		new UpdateCheckThread().start();
	}

	public void checkForUpdateWithDialog() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("檢查更新中，請稍候");
		// Back press and outside touches cannot close it, so the negative button is the only way
		// out; pressing it does not stop the thread, and its result still appears.
		progressDialog.setCancelable(false);
		progressDialog.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				"取消",
				new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		progressDialog.show();
		new UpdateCheckThread().start();
	}

	private class UpdateCheckThread extends Thread{
		@Override
		public void run() {
			HttpGet request = new HttpGet("http://app.updates.example/app.php?app=Android_TRATime");
			try {
				HttpResponse response = new DefaultHttpClient().execute(request);

				// Any status other than 200 is reported as an error without reading the body.
				if (response.getStatusLine().getStatusCode() == 200) {
					String responseText = EntityUtils.toString(response.getEntity());
					// the response starts with the latest version code, followed by a comma
					int currentVersion = Integer.parseInt(activity.getString(R.string.currentVersionCode));
					// Only the text before the first comma is parsed: a response "15,..." with
					// currentVersionCode 14 leads to the update dialog, while a response with no
					// comma makes substring throw and ends in the error toast.
					int latestVersion = Integer.parseInt(responseText.substring(0, responseText.indexOf(",")));

					if (latestVersion > Integer.valueOf(currentVersion)) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								showUpdateDialog();
							}
						});
					} else {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								showLatestToast();
							}
						});
					}
				} else {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							showErrorToast();
						}
					});
				}
			}catch(Exception e) {
				// Network, parse and resource errors all land here and show the same toast as a
				// non-200 status.
				e.printStackTrace();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						showErrorToast();
					}
				});
			}
			finally {
				// Runs after every outcome, so the spinner closes whether the check succeeded or
				// failed.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	private void showUpdateDialog() {
		// Skips the dialog when the activity is closing, since the result can arrive after the
		// user has left.
		if (activity.isFinishing())
			return;

		AlertDialog.Builder builder;

		
		builder = new AlertDialog.Builder(activity);

		builder.setCancelable(false);
		builder.setTitle("已有新版本");
		builder.setMessage("是否要立刻至GooglePlay下載新版應用程式？");
		builder.setPositiveButton("好", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent marketIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.valnolix.tratime"));
				// Opens the store listing with an ACTION_VIEW intent; the negative button below
				// has no listener and only closes the dialog.
				activity.startActivity(marketIntent);
			}
		});
		builder.setNegativeButton("否", null);
		builder.show();
	}

	private void showLatestToast() {
		Toast.makeText(activity, "您的程式已經是最新版本", Toast.LENGTH_SHORT).show();
	}

	private void showErrorToast() {
		Toast.makeText(activity, "無法檢查更新，請確認網路連線或稍後再嘗試", Toast.LENGTH_SHORT).show();
	}
}
