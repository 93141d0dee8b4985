/*
 * Shows the open source information layout with the screen kept on, reports an analytics view each
 * time it becomes visible, and closes without a transition animation on back or the home icon.
 */
package com.Renrivo.android.slitte;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import com.Renrivo.android.analytics.AnalyticsHelper;
import com.Renrivo.android.helpers.Logger;

/**
 * Displays the open source information
 *
 */
public class OpenSourceInfoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_open_source);
	}

	@Override
	protected void onStart() {
		Logger.enter();
		super.onStart();

		// Sent on every start, so returning from the background counts as another view.
		AnalyticsHelper.getTracker().sendView("OpenSource");
	}

	@Override
	protected void onStop() {
		Logger.enter();
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		Logger.enter();
		switch (_item.getItemId()) {
			case android.R.id.home:
				finish();
				// Passing 0 for both animations right after finish() closes the activity with no
				// exit transition.
				overridePendingTransition(0, 0);
				break;
		}
		return super.onOptionsItemSelected(_item);
	}

	@Override
	public void onBackPressed() {
		Logger.enter();
		finish();
		overridePendingTransition(0, 0);
	}
}
