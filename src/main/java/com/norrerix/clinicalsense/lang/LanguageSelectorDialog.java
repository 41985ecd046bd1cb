/*
 * Shows a dialog that lists each supported language with a checkmark, lets the user toggle
 * entries, and on save writes every enabled flag to preferences. One LanguageRecord is built per
 * code in LanguageHelper.supportedLanguages, paired by index with a name from a string array
 * resource. The adapter rows hold these same record objects, so a tap changes the list that the
 * save button later reads. Nothing is written until save, and a save with no language selected
 * shows a toast and leaves the dialog open.
 */
package com.norrerix.clinicalsense.lang;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrerix.clinicalsense.R;
import com.norrerix.clinicalsense.helper.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

public class LanguageSelectorDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The ContextThemeWrapper applies R.style.DialogStyle to the builder; being cancelable,
        // back or an outside tap closes the dialog and drops any toggles without saving.
        return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogStyle))
                .setView(setupView())
                .setCancelable(true)
                .create();
    }

    public View setupView(){
        final Context context = getActivity();

        final View lView = LayoutInflater.from(context).inflate(R.layout.dialog_language, null);

        // This list is shared by the adapter rows and the save listener, which is why it is final.
        final List<LanguageRecord> records =
                new ArrayList<LanguageRecord>(LanguageHelper.supportedLanguages.length);
        // Name i is paired with code i, so this array must list names in the same order as
        // supportedLanguages and have at least as many entries, or the loop throws
        // ArrayIndexOutOfBoundsException.
        String[] languageNames = getResources().getStringArray(R.array.supportedLanguages);

        for ( int i = 0 ; i < LanguageHelper.supportedLanguages.length ; i++ ){
            // The starting checkmark state comes from preferences, so reopening the dialog shows
            // the last saved choices.
            records.add(new LanguageRecord(
                    LanguageHelper.supportedLanguages[i],
                    languageNames[i],
                    PrefsHelper.isLanguageEnabled(context, LanguageHelper.supportedLanguages[i])));
        }

        ((ListView)lView.findViewById(R.id.langList)).setAdapter(
                new LanguageAdapter(context, -1, records));

        lView.findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refuses a save where every record is off, so a saved state always keeps at least
                // one language enabled for LanguageHelper to find.
                boolean allUnselect = true;
                for ( LanguageRecord record : records ){
                    if ( record.enabled ){
                        allUnselect = false;
                        break;
                    }
                }
                if ( allUnselect ){
                    Toast.makeText(context, R.string.you_must_select, Toast.LENGTH_LONG).show();
                    return;
                }

                // Every record is written, disabled ones included, so unchecking a language turns
                // it off in preferences.
                for ( LanguageRecord record : records ){
                    PrefsHelper.setLanguageEnabled(context, record.languageCode, record.enabled);
                }

                // Only reached after a successful save; the early return above keeps the dialog
                // open.
                dismiss();
            }
        });

        return lView;
    }

    public static void instantiate(FragmentActivity pActivity){
        // Shown without a tag.
        new LanguageSelectorDialog().show(pActivity.getSupportFragmentManager(), null);
    }

    /**
     * Mutable per-language state; enabled is flipped in place by row taps and read by the save
     * listener.
     */
    private static class LanguageRecord {
        public String languageCode;
        public String languageName;
        public boolean enabled;

        public LanguageRecord(String languageCode, String languageName, boolean enabled) {
            this.languageCode = languageCode;
            this.languageName = languageName;
            this.enabled = enabled;
        }
    }

    /**
     * Because getView is overridden, rows come from item_language and the resource id handed to
     * the superclass is not used for them.
     */
    private class LanguageAdapter extends ArrayAdapter<LanguageRecord> {
        private List<LanguageRecord> records;
        private LayoutInflater inflater;

        public LanguageAdapter(Context context, int resource, List<LanguageRecord> objects) {
            super(context, resource, objects);
            records = objects;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // View recycling: a new row gets a Holder stored as its tag, and a reused row gets its
            // Holder back from the tag.
            if ( convertView == null ){
                convertView = inflater.inflate(R.layout.item_language, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder)convertView.getTag();
            }
            // A recycled row may have shown another language, so the holder is rebound to the
            // record at this position every time.
            holder.update(getItem(position));
            return convertView;
        }

        private class Holder {
            private TextView label;
            private ImageView checkmark;
            private LanguageRecord record;
            public Holder(View mainView){
                label = (TextView)mainView.findViewById(R.id.langLabel);
                checkmark = (ImageView)mainView.findViewById(R.id.checkmark);
                // The listener is set once per inflated row and toggles whichever record the
                // holder is bound to when tapped.
                mainView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Changes only the shared record in memory; preferences change on save.
                        record.enabled = !record.enabled;
                        update(record);
                    }
                });
            }

            public void update(LanguageRecord record){
                // Storing the record here is what lets the row's click listener act on the current
                // item after recycling.
                this.record = record;
                checkmark.setImageResource(
                        record.enabled ? R.drawable.ic_checkbox_blue : android.R.color.transparent);
                label.setText(record.languageName);
            }
        }
    }
}
