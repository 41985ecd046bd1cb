/*
 * A chooser screen filled from the raw professions resource, giving loadData the heading and list
 * keys. startForResult opens it so the caller receives a result for requestCode.
 */
package com.norrerix.clinicalsense;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ProfessionChooserActivity extends ChooserActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadData(R.raw.professions,"profession_headings","professions");		
	}

	public static void startForResult(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, ProfessionChooserActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}
	
}
