/*
 * Lets the user pick a profession and a specialty on chooser screens, enter an email, and write
 * all three to the "profile_settings" preferences. Each chooser started for result returns a
 * display name and the JSON of the chosen entry. The name is shown at once, while the JSON waits
 * in a field until save, when its "key" and optional "opera"/"ehs" values are stored as targeting
 * keys. The save button is enabled only while both chosen texts are non-empty, checked in onCreate
 * and again after every chooser result. Saving marks the settings saved and not synced, then
 * closes the screen.
 */
package com.norrerix.clinicalsense;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrerix.clinicalsense.helper.PrefsHelper;
import com.norrerix.clinicalsense.helper.SettingsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends Activity {
    private static final String LOG_TAG = SettingsActivity.class.getSimpleName();

    /**
     * The two request codes tell onActivityResult which chooser returned, so the result updates
     * the right text view and JSON field.
     */
    private static final int PROFESSION_REQ_CODE = 1;
    private static final int SPECIALTY_REQ_CODE = 2;

    private TextView userTypeText;
    private TextView userSpecialtyText;
    /**
     * Both JSON strings stay null until a chooser returns RESULT_OK in this activity instance.
     * Values restored from SettingsHelper in onCreate therefore leave the stored targeting keys
     * untouched unless the user picks again.
     */
    private String userTypeJsonStr;
    private String specialtyJsonStr;
    private String PREFERENCES = "profile_settings";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        userTypeText = (TextView) findViewById(R.id.userType);
        userTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfessionChooserActivity.startForResult(SettingsActivity.this, PROFESSION_REQ_CODE);
            }
        });

        userSpecialtyText = (TextView) findViewById(R.id.userSpecialty);
        userSpecialtyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpecialtyChooserActivity.startForResult(SettingsActivity.this, SPECIALTY_REQ_CODE);
            }
        });

        EditText email = (EditText) findViewById(R.id.userEmail);

        SettingsHelper settingsHelper = new SettingsHelper(this);
        // Fields are filled only when a previous save is recorded; otherwise they keep whatever
        // the layout gives them, which usually leaves the save button disabled.
        if (settingsHelper.isSettingsSaved()) {
            userTypeText.setText(settingsHelper.getUserType());
            userSpecialtyText.setText(settingsHelper.getUserSpecialty());
            email.setText(settingsHelper.getEmail());
        }

        Button saveButton = (Button) findViewById(R.id.saveButton);

        // saving is only possible once both user type and specialty are chosen
        if (userTypeText.getText().equals("") || userSpecialtyText.getText().equals("")) {
            saveButton.setEnabled(false);
        } else {
            saveButton.setEnabled(true);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
    }

    private void saveSettings() {
        EditText email = (EditText) findViewById(R.id.userEmail);

        // The three display values are written on every save, even when the user changed nothing.
        PrefsHelper.putString(this, PREFERENCES, "email", email.getText().toString());
        PrefsHelper.putString(this, PREFERENCES, "user_type", userTypeText.getText().toString());
        PrefsHelper.putString(this, PREFERENCES, "user_specialty", userSpecialtyText.getText().toString());

        // set the targeting keys
        if (userTypeJsonStr != null) {
            try {
                JSONObject userTypeJSON = new JSONObject(userTypeJsonStr);
                // A missing "key" makes getString throw, which also skips the "opera"/"ehs" writes
                // for this entry; the display name saved above is still kept.
                PrefsHelper.putString(this, PREFERENCES, "user_type_key", userTypeJSON.getString("key"));
                if (userTypeJSON.has("opera"))
                    PrefsHelper.putString(this, PREFERENCES, "targeting_profession_opera", userTypeJSON.getString("opera"));
                if (userTypeJSON.has("ehs"))
                    PrefsHelper.putString(this, PREFERENCES, "targeting_profession_ehs", userTypeJSON.getString("ehs"));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Cannot parse userTypeJsonStr", e);
            }
        }

        if (specialtyJsonStr != null) {
            try {
                JSONObject specialtyJSON = new JSONObject(specialtyJsonStr);
                PrefsHelper.putString(this, PREFERENCES, "user_specialty_key", specialtyJSON.getString("key"));
                if (specialtyJSON.has("opera"))
                    PrefsHelper.putString(this, PREFERENCES, "targeting_specialty_opera", specialtyJSON.getString("opera"));
                if (specialtyJSON.has("ehs"))
                    PrefsHelper.putString(this, PREFERENCES, "targeting_specialty_ehs", specialtyJSON.getString("ehs"));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Cannot parse specialtyJsonStr", e);
            }
        }

        PrefsHelper.putBoolean(this, PREFERENCES, "settings_saved", true);
        // signify that user's settings still need to be synced
        PrefsHelper.putBoolean(this, PREFERENCES, "synced", false);

        // The screen closes without setting a result, so callers see only the changed preferences.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PROFESSION_REQ_CODE:
                // A cancelled chooser leaves both the shown text and the stored JSON as they were.
                if (resultCode == Activity.RESULT_OK) {
                    userTypeText.setText(data.getStringExtra(ChooserActivity.NAME_EXTRA_KEY));
                    userTypeJsonStr = data.getStringExtra(ChooserActivity.ORIGINAL_JSON_EXTRA_KEY);
                }
                break;
            case SPECIALTY_REQ_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    userSpecialtyText.setText(data.getStringExtra(ChooserActivity.NAME_EXTRA_KEY));
                    specialtyJsonStr = data.getStringExtra(ChooserActivity.ORIGINAL_JSON_EXTRA_KEY);
                }
            default:
                break;
        }

        // The check is repeated here because a chooser may just have filled the last empty field,
        // or the user may have cancelled.
        Button saveButton = (Button) findViewById(R.id.saveButton);
        // saving is only possible once both user type and specialty are chosen
        if (userTypeText.getText().equals("") || userSpecialtyText.getText().equals("")) {
            saveButton.setEnabled(false);
        } else {
            saveButton.setEnabled(true);
        }
    }
}
