/*
 * Collects a story's help topics once, at construction. From every frame it takes each object in
 * the "help" array and the first entry of the "failure" array. Rows show each topic's title, but
 * show its text only when showAllTopics is set or StoryManager reports the topic's "hash" as
 * shown. Other topics show locked text on a different background. The topic list is never rebuilt;
 * only the shown-or-locked check runs again for each row.
 */
package com.norrerix.clinicalsense.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norrerix.clinicalsense.R;
import com.norrerix.clinicalsense.helper.StoryManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpTopicsAdapter extends BaseAdapter implements ListAdapter {
    private Context context;
    ArrayList<JSONObject> allHelpTopics;
    /**
     * When true, every topic's text is shown without asking StoryManager.
     */
    private boolean showAllTopics;

    public HelpTopicsAdapter(Context c, String storyID, String storyLang, boolean showAllTopics) {
        context = c;
        allHelpTopics = new ArrayList<JSONObject>();
        this.showAllTopics = showAllTopics;

        JSONObject frames = StoryManager.getSharedInstace().getStory(storyID, storyLang);
        // Keys are used in the order names() returns them, without sorting.
        JSONArray frameKeys = frames.names();

        // An exception ends collection for that frame only, keeping the topics gathered so far.
        for (int i = 0; i < frameKeys.length(); i++) {
            try {
                // for every frame, check 'help' field
                String key = frameKeys.getString(i);

                // skip entries that are arrays rather than frames
                if (frames.get(key).getClass().equals(JSONArray.class)) continue;

                JSONObject frame = frames.getJSONObject(key);
                // A frame with no "help" field, or with a non-array one, adds no help topics but
                // can still add its "failure" entry.
                if (frame.has("help") && frame.get("help").getClass().equals(JSONArray.class)) {
                    JSONArray helpTopics = frame.getJSONArray("help");
                    for (int k = 0; k < helpTopics.length(); k++) {
                        // Topics are added as they are, so the same topic in two frames appears
                        // twice.
                        allHelpTopics.add(helpTopics.getJSONObject(k));
                    }
                }
                // the first 'failure' entry is listed as a help topic too
                if (frame.has("failure") && frame.get("failure").getClass().equals(JSONArray.class)) {
                    // An empty "failure" array throws here and skips the rest of this frame.
                    JSONObject helpTopic = frame.getJSONArray("failure").getJSONObject(0);
                    allHelpTopics.add(helpTopic);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return allHelpTopics.size();
    }

    @Override
    public Object getItem(int position) {
        return allHelpTopics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = LayoutInflater.from(context);
        View row = vi.inflate(R.layout.help_topic_cell, null);

        try {
            JSONObject helpInfo = (JSONObject) getItem(position);

            TextView helpTitle = (TextView) row.findViewById(R.id.helpTopicTitle);
            helpTitle.setText(helpInfo.getString("title"));
            TextView helpContent = (TextView) row.findViewById(R.id.helpTopicContent);
            // A topic without "hash" throws here, leaving the title set and the content as the
            // layout gives it.
            if (showAllTopics || StoryManager.getSharedInstace().isHelpTopicShown(helpInfo.getString("hash"))) {
                helpContent.setText(helpInfo.getString("text"));
                // Unlocked rows and locked rows get different background colours from resources.
                row.setBackgroundColor(context.getResources().getColor(R.color.pattens_blue));
            } else {
                helpContent.setText(R.string.locked);
                row.setBackgroundColor(context.getResources().getColor(R.color.mystic));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }
}
