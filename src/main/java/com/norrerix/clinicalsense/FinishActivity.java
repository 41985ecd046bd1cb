/*
 * Shows the end screen of a story. It reads the story id, language, score and explorer flag from
 * the launching intent, picks an ending image by score, and stores the score as the rating outside
 * explorer mode. It also fills overlays for references, help topics and decision points, while
 * calculateProgress walks the story's frames through StoryManager to count visited options and
 * shown help topics. Decision points reopen PlayActivity in explorer mode at a chosen frame and
 * play again starts at frame 1, both through startStory, which finishes this screen; back closes
 * any open overlay before leaving.
 */
package com.norrerix.clinicalsense;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norrerix.clinicalsense.adapter.DecisionPointsAdapter;
import com.norrerix.clinicalsense.adapter.HelpTopicsAdapter;
import com.norrerix.clinicalsense.analytics.ClinicalSenseAnalytics;
import com.norrerix.clinicalsense.helper.FileHelper;
import com.norrerix.clinicalsense.helper.StoryManager;
import com.norrerix.clinicalsense.helper.Utils;
import com.norrerix.clinicalsense.helper.ui.AdvertisingActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class FinishActivity extends AdvertisingActivity {

    /**
     * Both come from the intent extras and are passed on to PlayActivity and CommentsActivity.
     */
    private String storyID;
    private String storyLang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_finish);

        super.onCreate(savedInstanceState);

        // The intent must carry extras; a null getExtras() would throw here.
        storyID = getIntent().getExtras().getString(StoryManager.INTENT_EXTRA_STORY_ID);
        storyLang = getIntent().getExtras().getString(StoryManager.INTENT_EXTRA_STORY_LANG);

        ClinicalSenseAnalytics.trackFinish(storyID);

        JSONObject storyInfo = StoryManager.getSharedInstace().getStoryInfo(storyID, storyLang);

        TextView topbarTitle = (TextView) findViewById(R.id.topbarTitle);
        topbarTitle.setText(storyInfo.optString("name", getString(R.string.play_story)));

        TextView topbarDisease = (TextView) findViewById(R.id.topbarDisease);
        topbarDisease.setText(storyInfo.optString("disease", ""));

        final ImageView backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        final FileHelper fileHelper = new FileHelper(this);

        // Score 1 picks the sad ending, 2 the neutral one, and any other value the happy one.
        final int score = getIntent().getExtras().getInt(StoryManager.INTENT_EXTRA_SCORE);

        // Load the ending image once the view has its size
        backgroundImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removed first so the image is decoded only once. Before the first layout the
                // view's width and height are 0, which is why loading waits for this callback.
                backgroundImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int width = backgroundImage.getWidth();
                int height = backgroundImage.getHeight();

                // A failure to read the bitmap is printed and leaves the image view unchanged.
                try {
                    if (score == 1)
                        backgroundImage.setImageBitmap(fileHelper.readBitmap(R.drawable.sad_ending, width, height));
                    else if (score == 2)
                        backgroundImage.setImageBitmap(fileHelper.readBitmap(R.drawable.neutral_ending, width, height));
                    else
                        backgroundImage.setImageBitmap(fileHelper.readBitmap(R.drawable.happy_ending, width, height));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        TextView playFromStart = (TextView) findViewById(R.id.playFromStartText);
        // In explorer mode the rating bar is hidden, the play-from-start text is shown, and no
        // rating is stored. Otherwise the score is both displayed and saved through StoryManager.
        if (getIntent().getExtras().getBoolean(StoryManager.INTENT_EXTRA_EXPLORER_MODE, false)) {
            ratingBar.setVisibility(View.GONE);
            playFromStart.setVisibility(View.VISIBLE);
        } else {
            ratingBar.setVisibility(View.VISIBLE);
            playFromStart.setVisibility(View.GONE);
            ratingBar.setRating(score);
            StoryManager.getSharedInstace().setRating(storyID, score);
        }

        calculateProgress();

        // Same story object that calculateProgress reads; its "references_all" array holds the
        // reference strings.
        JSONObject frames = StoryManager.getSharedInstace().getStory(storyID, storyLang);

        String referencesString = "";

        try {
            JSONArray references = frames.getJSONArray("references_all");
            // Numbers references from 1 with a blank line after each, e.g. "1. A\n\n2. B\n\n". A
            // missing array is printed and leaves the text empty.
            for (int i = 0; i < references.length(); i++)
                referencesString += (i + 1) + ". " + references.getString(i) + "\n\n";
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView referencesText = (TextView) findViewById(R.id.referencesText);
        referencesText.setText(referencesString);
        // Scrolling movement lets the text view scroll its own content; Linkify then makes web
        // URLs in it clickable.
        referencesText.setMovementMethod(new ScrollingMovementMethod());

        Linkify.addLinks(referencesText, Linkify.WEB_URLS);

        ListView helpTopicsList = (ListView) findViewById(R.id.helpTopicsList);

        // The last argument is true only when the score is 3.
        final HelpTopicsAdapter helpTopicsAdapter = new HelpTopicsAdapter(this, storyID, storyLang, score == 3);

        helpTopicsList.setAdapter(helpTopicsAdapter);

        int screenWidth = Utils.getWidth();
        // Doubled, so this holds the margin for both sides, in pixels as returned by
        // getDimensionPixelSize.
        int decisionPointsGridMargin = getResources().getDimensionPixelSize(R.dimen.decision_points_grid_margin) * 2;
        int gridWidth = screenWidth - decisionPointsGridMargin;

        // Wide screens get more columns than the default three
        int columns = 3;
        int maxColumnSize = 400;
        // Extra columns apply only when the grid is wider than 1200 pixels, and the count is then
        // screenWidth / 400, not gridWidth / 400.
        if (gridWidth > maxColumnSize * columns) {
            columns = screenWidth / maxColumnSize;

        }

        // Each column also gives up one doubled margin. With a margin of 16 (so 32) on a
        // 1600-pixel screen: gridWidth is 1568 > 1200, columns = 1600 / 400 = 4, columnSize =
        // (1568 - 128) / 4 = 360. On a 1080 screen: gridWidth is 1048, 3 columns, (1048 - 96) / 3
        // = 317.
        int columnSize = (gridWidth - (columns * decisionPointsGridMargin)) / columns;

        GridView decisionPointsGrid = (GridView) findViewById(R.id.decisionPointsGrid);
        decisionPointsGrid.setColumnWidth(columnSize);

        final DecisionPointsAdapter decisionPointsAdapter = new DecisionPointsAdapter(this, storyID, storyLang, columnSize);

        decisionPointsGrid.setAdapter(decisionPointsAdapter);
        decisionPointsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // Each grid item is a JSON object whose "frame" is where play resumes, in
                    // explorer mode. A missing "frame" is printed and nothing starts.
                    JSONObject item = (JSONObject) decisionPointsAdapter.getItem(position);
                    int frame = item.getInt("frame");
                    FinishActivity.this.startStory(storyID, frame, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Button helpTopicsButton = (Button) findViewById(R.id.helpTopicsButton);
        helpTopicsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.helpTopicsView).setVisibility(View.VISIBLE);
            }
        });

        Button helpTopicsCloseButton = (Button) findViewById(R.id.helpTopicsCloseButton);
        helpTopicsCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.helpTopicsView).setVisibility(View.GONE);
            }
        });

        ImageButton referencesButton = (ImageButton) findViewById(R.id.referencesButton);
        referencesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.referencesView).setVisibility(View.VISIBLE);
            }
        });

        Button referencesCloseButton = (Button) findViewById(R.id.referencesCloseButton);
        referencesCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.referencesView).setVisibility(View.GONE);
            }
        });

        Button decisionPointsButton = (Button) findViewById(R.id.decisionPointsButton);
        decisionPointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.decisionPointsView).setVisibility(View.VISIBLE);
            }
        });

        Button decisionPointsCloseButton = (Button) findViewById(R.id.decisionPointsCloseButton);
        decisionPointsCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.decisionPointsView).setVisibility(View.GONE);
            }
        });

        ImageButton playAgainButton = (ImageButton) findViewById(R.id.playAgainButton);
        playAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts from frame 1 outside explorer mode.
                FinishActivity.this.startStory(storyID, 1, false);
            }
        });

        ImageButton commentsButton = (ImageButton) findViewById(R.id.commentsButton);
        commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FinishActivity.this.startComments(storyID);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // If any of the three overlays is visible, all are hidden and the activity stays. Only
        // when all are GONE does back leave the screen.
        View helpTopicsView = findViewById(R.id.helpTopicsView);
        View referencesView = findViewById(R.id.referencesView);
        View decisionPointsView = findViewById(R.id.decisionPointsView);
        if (helpTopicsView.getVisibility() == View.GONE && referencesView.getVisibility() == View.GONE && decisionPointsView.getVisibility() == View.GONE)
            super.onBackPressed();
        else {
            helpTopicsView.setVisibility(View.GONE);
            referencesView.setVisibility(View.GONE);
            decisionPointsView.setVisibility(View.GONE);
        }
    }

    /**
     * Sums options and help topics over every frame object of the story, along with how many
     * StoryManager records as visited or shown. It then writes "visited/total" and a progress
     * value for each; the sums do not depend on the key order that names() returns.
     */
    private void calculateProgress() {
        int totalOptions = 0;
        int visitedOptions = 0;

        int totalHelpTopics = 0;
        int visitedHelpTopics = 0;

        try {

            JSONObject frames = StoryManager.getSharedInstace().getStory(storyID, storyLang);
            JSONArray frameKeys = frames.names();
            for (int i = 0; i < frameKeys.length(); i++) {
                String key = frameKeys.getString(i);
                // Top-level array values, such as "references_all", are not frames and are
                // skipped.
                if (frames.get(key).getClass().equals(JSONArray.class)) continue;
                JSONObject frame = frames.getJSONObject(key);


                // Every frame object needs a "next" key: a missing one throws, the catch ends the
                // whole count, and no count or bar is updated. A non-array "next" adds no options.
                if (frame.get("next").getClass().equals(JSONArray.class)) {
                    JSONArray nextFrames = frame.getJSONArray("next");
                    totalOptions += nextFrames.length();

                    for (int k = 0; k < nextFrames.length(); k++) {
                        // Options are identified by frame key and index within "next", so
                        // reordering a frame's "next" array changes which option counts as
                        // visited.
                        boolean visited = StoryManager.getSharedInstace().isDecisionPointVisited(storyID, storyLang, key, k);
                        if (visited) visitedOptions++;
                    }

                }

                if (frame.has("help") && frame.get("help").getClass().equals(JSONArray.class)) {

                    JSONArray helpTopics = frame.getJSONArray("help");
                    totalHelpTopics += helpTopics.length();

                    for (int k = 0; k < helpTopics.length(); k++) {
                        JSONObject topic = helpTopics.getJSONObject(k);
                        // Help topics are looked up by their "hash" alone, with no story or
                        // language.
                        if (StoryManager.getSharedInstace().isHelpTopicShown(topic.getString("hash")))
                            visitedHelpTopics++;
                    }


                }

                if (frame.has("failure") && frame.get("failure").getClass().equals(JSONArray.class)) {

                    // Only the first entry of a "failure" array is counted, as one help topic.
                    JSONObject helpTopic = frame.getJSONArray("failure").getJSONObject(0);
                    totalHelpTopics++;
                    if (StoryManager.getSharedInstace().isHelpTopicShown(helpTopic.getString("hash")))
                        visitedHelpTopics++;

                }


            }

            TextView decisionPointsCount = (TextView) findViewById(R.id.decisionPointsCount);
            decisionPointsCount.setText(visitedOptions + "/" + totalOptions);
            ProgressBar decisionPointsProgress = (ProgressBar) findViewById(R.id.decisionPointsProgressBar);
            // Multiplied before dividing so integer division keeps precision: max 100 with 7 of 20
            // gives 35. A total of 0 leaves the bar at 0.
            decisionPointsProgress.setProgress(totalOptions == 0 ? 0 : decisionPointsProgress.getMax() * visitedOptions / totalOptions);

            TextView helpTopicsCount = (TextView) findViewById(R.id.helpTopicsCount);
            helpTopicsCount.setText(visitedHelpTopics + "/" + totalHelpTopics);
            ProgressBar helpTopicsProgress = (ProgressBar) findViewById(R.id.helpTopicsProgressBar);
            helpTopicsProgress.setProgress(totalHelpTopics == 0 ? 0 : helpTopicsProgress.getMax() * visitedHelpTopics / totalHelpTopics);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends this screen's story language along, then finishes this activity so back from the new
     * play screen does not return here.
     */
    void startStory(String storyID, int frame, boolean explorer) {
        Intent intent = new Intent(this, PlayActivity.class);
        intent.putExtra(StoryManager.INTENT_EXTRA_STORY_ID, storyID);
        intent.putExtra(StoryManager.INTENT_EXTRA_STORY_LANG, storyLang);
        intent.putExtra(StoryManager.INTENT_EXTRA_STORY_FRAME, frame);
        intent.putExtra(StoryManager.INTENT_EXTRA_EXPLORER_MODE, explorer);

        startActivity(intent);
        finish();
    }

    /**
     * Unlike startStory, keeps this activity open, so back from comments returns here.
     */
    void startComments(String storyID) {
        Intent intent = new Intent(this, CommentsActivity.class);
        intent.putExtra(StoryManager.INTENT_EXTRA_STORY_ID, storyID);
        intent.putExtra(StoryManager.INTENT_EXTRA_STORY_LANG, storyLang);

        startActivity(intent);
    }
}
