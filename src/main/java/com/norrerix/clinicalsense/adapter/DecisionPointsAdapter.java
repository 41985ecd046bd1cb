/*
 * Builds grid cells for a story's decision points, which are the frames whose "next" field is an
 * array. The constructor loads the story JSON from StoryManager and sorts its keys as strings.
 * reloadData then turns each branching frame into a summary with image, count of visited options,
 * total options, key and a frame number parsed from the key. Cells show a thumbnail sized to the
 * column. When no option was visited, the cell shows a locked label over a grayscale image and
 * reports itself disabled; otherwise it shows an explored count. reloadData can be called again to
 * refresh the visited counts.
 */
package com.norrerix.clinicalsense.adapter;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norrerix.clinicalsense.R;
import com.norrerix.clinicalsense.helper.FileHelper;
import com.norrerix.clinicalsense.helper.StoryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DecisionPointsAdapter extends BaseAdapter implements ListAdapter {
    private Context context;
    private FileHelper fileHelper;
    /**
     * Passed as the width to readThumbnail for every cell.
     */
    private int columnSize;
    ArrayList<JSONObject> allDecisionPoints;
    private String storyID;
    private String storyLang;
    private JSONObject frames;
    private JSONArray frameKeys;
    private ColorMatrixColorFilter filter;

    public DecisionPointsAdapter(Context c, String storyID, String storyLang, int columnSize) {
        context = c;
        allDecisionPoints = new ArrayList<JSONObject>();
        fileHelper = new FileHelper(context);
        this.columnSize = columnSize;
        this.storyID = storyID;
        this.storyLang = storyLang;

        // get the story JSON
        frames = StoryManager.getSharedInstace().getStory(storyID, storyLang);
        frameKeys = frames.names();

        // sort keys
        try {
            List<String> jsonValues = new ArrayList<String>();
            for (int i = 0; i < frameKeys.length(); i++) {
                jsonValues.add(frameKeys.getString(i));
            }
            // Keys sort as text, not numbers: for example "f_10" comes before "f_2", and the cells
            // follow that order.
            Collections.sort(jsonValues);
            frameKeys = new JSONArray(jsonValues);
        } catch (Exception e) {
            e.printStackTrace();
        }

        reloadData();

        // initialize a black and white effect to be used on non-unlocked decision points
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        filter = new ColorMatrixColorFilter(matrix);
    }

    public void reloadData() {
        // Clearing first keeps repeated calls from duplicating cells.
        allDecisionPoints.clear();
        // A single try wraps the whole loop, so one bad frame, such as one with no "next" field,
        // stops collection there and keeps only the points gathered before it.
        try {
            for (int i = 0; i < frameKeys.length(); i++) {
                // for every frame, check for 'next' field
                String key = frameKeys.getString(i);

                // skip entries that are arrays rather than frames
                if (frames.get(key).getClass().equals(JSONArray.class)) continue;

                JSONObject frame = frames.getJSONObject(key);
                if (frame.get("next").getClass().equals(JSONArray.class)) {
                    JSONArray nextFrames = frame.getJSONArray("next");
                    // get a count of how many nextFrames have been visited
                    int visitedOptions = 0;
                    for (int k = 0; k < nextFrames.length(); k++) {
                        // Visits are checked per option index, so "visited" counts distinct
                        // options, from 0 up to nextFrames.length().
                        if (StoryManager.getSharedInstace().isDecisionPointVisited(storyID, storyLang, key, k)) {
                            visitedOptions++;
                        }
                    }
                    JSONObject decision = new JSONObject();
                    decision.put("image", frame.getString("image"));
                    decision.put("visited", visitedOptions);
                    decision.put("total", nextFrames.length());
                    decision.put("key", key);
                    // The number is the part after the first underscore, for example "frame_12"
                    // gives 12. A key with no underscore or no numeric part throws and ends the
                    // loop.
                    decision.put("frame", Integer.valueOf(key.split("_")[1]));
                    allDecisionPoints.add(decision);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        try {
            // A point with no visited option is disabled; if the lookup throws, the point stays
            // enabled.
            if (((JSONObject) getItem(position)).getInt("visited") == 0) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public int getCount() {
        return allDecisionPoints.size();
    }

    @Override
    public Object getItem(int position) {
        return allDecisionPoints.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = LayoutInflater.from(context);
        // A new cell is inflated on every call, so no filter state carries over from a previous
        // row.
        View row = vi.inflate(R.layout.decision_points_cell, null);

        try {
            JSONObject decisionInfo = (JSONObject) getItem(position);

            ImageView backgroundImage = (ImageView) row.findViewById(R.id.backgroundImage);
            String imageFilename = decisionInfo.getString("image");
            backgroundImage.setImageBitmap(fileHelper.readThumbnail(imageFilename, columnSize, 0));

            TextView decisionText = (TextView) row.findViewById(R.id.decisionText);
            if (decisionInfo.getInt("visited") == 0) {
                decisionText.setText(R.string.locked);
                backgroundImage.setColorFilter(filter);
            } else {
                // The format string receives the visited count and then the total, for example 2
                // and 3.
                String text = String.format(decisionText.getContext().getString(R.string.opts_explored),
                        decisionInfo.getInt("visited"),
                        decisionInfo.getInt("total"));
                decisionText.setText(text);
                backgroundImage.clearColorFilter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }
}
