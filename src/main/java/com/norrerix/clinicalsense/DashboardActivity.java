/*
 * Builds the app's home screen. Buttons open stories, settings, invites and a language picker, and
 * two background tasks fill in the rest. One task fetches a list of other apps through
 * NetworkHelper, and loadOtherApps renders it with not-installed apps first and greyed out. The
 * other fetches messages: loadMessages sets the unread badge, and messagesList keeps the messages
 * for the message dialog. Read state lives in the "messages" preferences as one
 * "message_read_<id>" key per message, written when the messages button is tapped, and onDestroy
 * cancels both tasks.
 */
package com.norrerix.clinicalsense;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norrerix.clinicalsense.analytics.ClinicalSenseAnalytics;
import com.norrerix.clinicalsense.helper.Config;
import com.norrerix.clinicalsense.helper.FirstTimeRunHelper;
import com.norrerix.clinicalsense.helper.GCMHelper;
import com.norrerix.clinicalsense.helper.NetworkHelper;
import com.norrerix.clinicalsense.helper.SettingsHelper;
import com.norrerix.clinicalsense.helper.Utils;
import com.norrerix.clinicalsense.helper.ui.BadgeButton;
import com.norrerix.clinicalsense.helper.ui.HTTPImageView;
import com.norrerix.clinicalsense.lang.LanguageHelper;
import com.norrerix.clinicalsense.lang.LanguageSelectorDialog;

import dialogs.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardActivity extends FragmentActivity {

    /**
     * Static, so it holds the instance from the most recent onCreate of any DashboardActivity
     * rather than one per screen.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    /**
     * One day in milliseconds (1000 * 60 * 60 * 24 = 86,400,000), passed as the interval argument
     * of cachedApiJSONArray for the other-apps list.
     */
    private static final long OTHER_APPS_CHECK_INTERVAL = 1000 * 60 * 60 * 24;
    /**
     * One hour in milliseconds (1000 * 60 * 60 = 3,600,000), the interval argument for both
     * message fetches.
     */
    private static final long MESSAGES_CHECK_INTERVAL = 1000 * 60 * 60;

    /**
     * Holds the read flags; loadMessages counts a message as unread while its "message_read_<id>"
     * key is absent, whatever value is stored.
     */
    private SharedPreferences messagesPrefs;
    /**
     * Replaced, not mutated, when the message fetch finishes; until then the dialog gets the empty
     * list created in onCreate.
     */
    private List<JSONObject> messagesList;

    /**
     * Kept as fields so onDestroy can cancel both tasks.
     */
    private AsyncTask<Void, Void, JSONArray> loadOtherAppsTask;
    private AsyncTask<Void, Void, JSONArray> messagesCheckTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Exceptions from the first-run check are only printed, so startup continues either way.
        FirstTimeRunHelper firstTime = new FirstTimeRunHelper(this);
        try {
            firstTime.checkFirstTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ClinicalSenseAnalytics.trackAppStart();

        AdMarvelUtils.initialize(this, null);

        Button storiesButton = (Button) findViewById(R.id.storiesButton);
        storiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DashboardActivity.this.showStories();
            }
        });

        Button settingsButton = (Button) findViewById(R.id.profileButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DashboardActivity.this.showSettings();
            }
        });

        Button inviteButton = (Button) findViewById(R.id.inviteButton);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DashboardActivity.this.inviteFriends();
            }
        });

        Button languageButton = (Button) findViewById(R.id.languageButton);
        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DashboardActivity.this.showLanguageSelector();
            }
        });

        // Assigned before the message task's result handler and the messages click handler can
        // run, since both read it.
        messagesPrefs = getSharedPreferences("messages", MODE_PRIVATE);

        final BadgeButton messagesButton = (BadgeButton) findViewById(R.id.messagesBadgeButton);
        // Starts at zero so no count shows before loadMessages sets the real one.
        messagesButton.setBadgeNumber(0);

        loadOtherAppsTask = new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... voids) {
                JSONArray result = null;
                NetworkHelper networkHelper = new NetworkHelper();
                try {
                    // Any exception leaves result null; loadOtherApps then throws inside its own
                    // try and adds no app views.
                    result = networkHelper.cachedApiJSONArray(Config.OTHER_APPS_URL, OTHER_APPS_CHECK_INTERVAL);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(JSONArray result) {
                super.onPostExecute(result);
                // Skips applying results once onDestroy has cancelled the task, so views of a
                // destroyed activity are not touched.
                if (isCancelled()) return;
                DashboardActivity.this.loadOtherApps(result);
            }
        }.execute();

        ImageButton messageDialog = (ImageButton) findViewById(R.id.messagesButton);
        messageDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DashboardActivity.this.showMessage();
                try {
                    // Mark every current message as read
                    NetworkHelper networkHelper = new NetworkHelper();
                    // Uses the same URL and interval as the background check, with an extra true
                    // argument, and writes a read flag for each id in the returned array; any
                    // failure, such as a null array, is printed and the badge is left unchanged.
                    JSONArray messages = networkHelper.cachedApiJSONArray(Config.MESSAGES_URL + "?user_id=" + SettingsHelper.getSharedInstace().getUserID() + "&lang=" + LanguageHelper.getMainLanguage(), MESSAGES_CHECK_INTERVAL, true);
                    String read_key;
                    SharedPreferences.Editor ed = messagesPrefs.edit();
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject message = messages.getJSONObject(i);
                        read_key = "message_read_" + message.getString("id");
                        ed.putBoolean(read_key, true);
                    }
                    // commit writes the flags synchronously, so a later loadMessages sees them.
                    ed.commit();
                    // Set directly instead of calling loadMessages, since every fetched message
                    // now has its key.
                    messagesButton.setBadgeNumber(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        messagesList = new ArrayList<>();
        messagesCheckTask = new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... voids) {
                JSONArray result = null;
                NetworkHelper networkHelper = new NetworkHelper();
                try {
                    result = networkHelper.cachedApiJSONArray(Config.MESSAGES_URL + "?user_id=" + SettingsHelper.getSharedInstace().getUserID() + "&lang=" + LanguageHelper.getMainLanguage(), MESSAGES_CHECK_INTERVAL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(JSONArray result) {
                super.onPostExecute(result);
                if (isCancelled()) return;
                // The badge is updated first, then messagesList is rebuilt from the same array. If
                // result is null, length() throws inside the try and the list stays empty, and
                // loadMessages likewise leaves the badge at 0.
                DashboardActivity.this.loadMessages(result);
                messagesList = new ArrayList<>();
                try {
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject jsonObject = result.getJSONObject(i);
                        messagesList.add(jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();

        GCMHelper gcmHelper = new GCMHelper(this);
        gcmHelper.registerNotifications();
    }

    private void showLanguageSelector() {
        LanguageSelectorDialog.instantiate(this);
    }

    private void showStories() {
        Intent intent = new Intent(this, MainMenuActivity.class);
        startActivity(intent);
    }

    private void showSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Shows whatever messagesList holds at the moment of the tap, which is the empty list before
     * the background fetch completes.
     */
    private void showMessage() {
        MessageDialog.instantiate(this, messagesList);
    }

    private void inviteFriends() {
        Utils.inviteFriends(this);
    }

    /**
     * androidClass is used as a package name for getApplicationInfo. That call throws
     * NameNotFoundException for a package that is not installed, which leaves the flag false.
     */
    private boolean appInstalled(String androidClass) {
        boolean appInstalled = false;

        try {
            getPackageManager().getApplicationInfo(androidClass, 0);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return appInstalled;
    }

    /**
     * Rebuilds the other-apps row from scratch: it removes old views, orders the entries, then
     * inflates one view per app with name, icon and click handler. Any exception, including a null
     * array or a missing "name" or "icon", is printed and leaves the row with whatever views were
     * added before it.
     */
    private void loadOtherApps(JSONArray nonSortedApps) {
        try {

            // Greyscale filter for apps that are not installed
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 turns the icon greyscale.
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            LinearLayout otherAppsList = (LinearLayout) findViewById(R.id.otherAppsList);
            otherAppsList.removeAllViews();


            // Apps that are not installed go to the front of the list
            ArrayList<JSONObject> otherApps = new ArrayList<>();

            // Entries without an android_class are dropped. Not-installed apps are inserted at
            // index 0, so they end up first in reverse input order, while installed ones are
            // appended in input order. For input A installed and B, C not installed, the result is
            // C, B, A.
            for (int i = 0; i < nonSortedApps.length(); i++) {
                JSONObject app = nonSortedApps.getJSONObject(i);
                String androidClass = app.optString("android_class", "");
                if (androidClass.equals("")) continue;

                if (appInstalled(androidClass))
                    otherApps.add(app);
                else
                    otherApps.add(0, app);
            }

            for (int i = 0; i < otherApps.size(); i++) {
                JSONObject app = otherApps.get(i);

                final String androidClass = app.optString("android_class", "");
                if (androidClass.equals("")) continue;

                View other_apps_view = LayoutInflater.from(this).inflate(R.layout.other_apps_app_view, otherAppsList, false);

                TextView appName = (TextView) other_apps_view.findViewById(R.id.appName);
                appName.setText(app.getString("name"));

                HTTPImageView appImage = (HTTPImageView) other_apps_view.findViewById(R.id.appImage);
                appImage.loadHTTPImage(app.getString("icon"));

                // appInstalled is queried again here rather than reused from the sorting pass.
                if (!appInstalled(androidClass))
                    appImage.setColorFilter(filter);

                View.OnClickListener appClicked = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // If the launch throws, the catch opens the Play Store details page
                            // for the same package name instead.
                            Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(androidClass);
                            startActivity(LaunchIntent);
                        } catch (Exception e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + androidClass)));
                        }
                    }
                };

                // The same listener goes on the row, the icon and the name, so a tap on any of
                // them launches the app or opens the store.
                other_apps_view.setOnClickListener(appClicked);
                appImage.setOnClickListener(appClicked);
                appName.setOnClickListener(appClicked);
                otherAppsList.addView(other_apps_view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling both tasks makes their onPostExecute guards skip loadMessages and
        // loadOtherApps after the activity is gone.
        messagesCheckTask.cancel(true);
        loadOtherAppsTask.cancel(true);
    }

    /**
     * Counts messages whose read key is absent from messagesPrefs and shows that count on the
     * badge; five fetched messages with two keys stored gives 3. A null array or a message without
     * "id" throws, is printed, and leaves the badge unchanged.
     */
    private void loadMessages(JSONArray messages) {
        try {
            int new_count = 0;
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                String read_key = "message_read_" + message.getString("id");
                if (!messagesPrefs.contains(read_key)) {
                    new_count++;
                }
            }
            BadgeButton messagesButton = (BadgeButton) findViewById(R.id.messagesBadgeButton);
            messagesButton.setBadgeNumber(new_count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
