package dialogs;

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
import android.widget.ListView;
import android.widget.TextView;

import com.norrerix.clinicalsense.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists the server's messages, title and text, with a button that closes it. The messages travel
 * in the arguments as JSON text, so a recreated dialog still has them.
 */
public class MessageDialog extends DialogFragment {

    private static final String ARG_MESSAGES = "messages";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogStyle))
                .setView(setupView())
                .setCancelable(true)
                .create();
    }

    public View setupView() {
        final Context context = getActivity();
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_messages, null);

        List<JSONObject> messages = new ArrayList<JSONObject>();
        for (String message : getArguments().getStringArrayList(ARG_MESSAGES)) {
            try {
                messages.add(new JSONObject(message));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ((ListView) view.findViewById(R.id.messagesList)).setAdapter(new MessageAdapter(context, messages));

        view.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    public static void instantiate(FragmentActivity pActivity, List<JSONObject> messages) {
        ArrayList<String> texts = new ArrayList<String>();
        for (JSONObject message : messages) {
            texts.add(message.toString());
        }
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_MESSAGES, texts);
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        dialog.show(pActivity.getSupportFragmentManager(), null);
    }

    private static class MessageAdapter extends ArrayAdapter<JSONObject> {
        private LayoutInflater inflater;

        public MessageAdapter(Context context, List<JSONObject> messages) {
            super(context, -1, messages);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_message, null);
            }
            JSONObject message = getItem(position);
            ((TextView) convertView.findViewById(R.id.messageTitle)).setText(message.optString("title"));
            ((TextView) convertView.findViewById(R.id.messageText)).setText(message.optString("text"));
            return convertView;
        }
    }
}
