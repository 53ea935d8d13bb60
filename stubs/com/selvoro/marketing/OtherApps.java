/*
 * Stand-in for the cross-promotion web views of the maker's marketing library, which can't be
 * had. It loads nothing into them.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.webkit.WebView;

public class OtherApps {
	public OtherApps(Activity activity, WebView[] webViews) {
	}
}
