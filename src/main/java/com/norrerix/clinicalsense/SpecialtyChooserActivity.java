/*
 * Specialty picker built on ChooserActivity: onCreate calls loadData with the raw specialties
 * resource and two field names, and startForResult opens it so the caller receives the pick in
 * onActivityResult.
 */
package com.norrerix.clinicalsense;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SpecialtyChooserActivity extends ChooserActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadData(R.raw.specialties, "subspecialty_headings", "subspecialties");
    }

    static public void startForResult(Activity context, int requestCode) {
        Intent intent = new Intent(context, SpecialtyChooserActivity.class);
        context.startActivityForResult(intent, requestCode);
    }
}
