/*
 * Stand-in for the share button of the maker's marketing library, which can't be had. It does the
 * real work: start() reports an app that isn't installed, else a click on the view is handed to
 * the listener; startActivity sends a file to that app.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

public class ShareContent {
	private Activity activity;
	private ImageView imageView;
	private String packageName;
	private OnShareContent onShareContent;

	public interface OnShareContent {
		public abstract void onShareContentClick(ShareContent shareContent, View view);
		public abstract void onAppNotInstalled(String packageName, ImageView view);
	}

	public ShareContent(Activity activity, ImageView imageView, String packageName) {
		this.activity = activity;
		this.imageView = imageView;
		this.packageName = packageName;
	}

	public void setOnShareContent(OnShareContent onShareContent) {
		this.onShareContent = onShareContent;
	}

	public void start() {
		try {
			activity.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			onShareContent.onAppNotInstalled(packageName, imageView);
			return;
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onShareContent.onShareContentClick(ShareContent.this, view);
			}
		});
	}

	public void startActivity(Uri uri, String type) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setPackage(packageName);
		activity.startActivity(intent);
	}
}
