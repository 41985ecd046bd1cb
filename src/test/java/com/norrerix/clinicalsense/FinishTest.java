/*
 * Drives the bundled first story through the play screen to its finish screen, then checks what
 * that screen shows and where its buttons lead. finishVia is the shared path: it pages to the
 * decision, picks one of the three options, pages on until play finishes, and launches
 * FinishActivity with the intent that play started. The rating and the explored options kept by
 * the StoryManager singleton carry from one run to the next within a test. The failed-run test
 * relies on this by finishing twice.
 */
package com.norrerix.clinicalsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.norrerix.clinicalsense.helper.PrefsHelper;
import com.norrerix.clinicalsense.helper.StoryDownloader;
import com.norrerix.clinicalsense.helper.StoryManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FinishTest extends AppTestBase {

    /** Plays the story through the given option and returns the finish screen. */
    private static FinishActivity finishVia(PlayActivity play, int option) {
        // Two pages lead from the opening page to the decision page.
        play.findViewById(R.id.rightButton).performClick();
        play.findViewById(R.id.rightButton).performClick();
        // Index 0, 1 or 2 picks the first, second or third option view; any other index throws on
        // the array lookup.
        play.findViewById(new int[] {R.id.option1, R.id.option2, R.id.option3}[option])
                .findViewById(R.id.optionButton).performClick();
        // Four clicks cover the longest branch, the second option, which needs four pages. The
        // good branch finishes after two, so the isFinishing check ends the loop early.
        for (int i = 0; i < 4 && !play.isFinishing(); i++) {
            play.findViewById(R.id.rightButton).performClick();
        }
        // The third option ends in a game-over panel, and nothing is started until it is closed,
        // so without this click there would be no finish intent to launch.
        if (option == 2)
            play.findViewById(R.id.gameOverCloseButton).performClick();
        return launch(FinishActivity.class, nextStarted(play));
    }

    @Test
    public void finishShowsScoreCountersReferencesAndTopics() {
        // A good ending scores 3, and the stored rating for story 1 matches it.
        FinishActivity finish = finishVia(playStory(), 0);
        assertEquals("Acute coronary syndrome", text(finish, R.id.topbarDisease));
        assertEquals(3f, ((RatingBar) finish.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertEquals(3, StoryManager.getSharedInstace().getRating("1"));
        // The decision counter reads explored options over all options, here one of the story's
        // three.
        assertEquals("1/3", text(finish, R.id.decisionPointsCount));
        assertEquals("0/2", text(finish, R.id.helpTopicsCount));
        String references = text(finish, R.id.referencesText);
        assertTrue(references.startsWith("1. Thygesen K"));
        assertTrue(references.contains("\n\n2. Ibanez B"));

        ListView topics = finish.findViewById(R.id.helpTopicsList);
        assertEquals(2, topics.getAdapter().getCount());
        View topic = topics.getAdapter().getView(0, null, topics);
        // After this run the first help topic is listed with its content rather than the locked
        // text.
        assertTrue(!text(topic, R.id.helpTopicContent).equals(finish.getString(R.string.locked)));

        ImageView ending = finish.findViewById(R.id.backgroundImage);
        // The ending image arrives after the screen, so the test waits for a drawable before
        // tracing its bitmap back through the shadows to the resource it was decoded from.
        waitFor(() -> ending.getDrawable() != null);
        assertEquals(R.drawable.happy_ending, shadowOf(shadowOf(((BitmapDrawable) ending.getDrawable()).getBitmap())
                .getCreatedFromBitmap()).getCreatedFromResId());

        finish.findViewById(R.id.referencesButton).performClick();
        assertEquals(View.VISIBLE, finish.findViewById(R.id.referencesView).getVisibility());
        // Back first closes the open references panel and leaves the activity running.
        finish.onBackPressed();
        assertEquals(View.GONE, finish.findViewById(R.id.referencesView).getVisibility());
        assertTrue(!finish.isFinishing());

        finish.findViewById(R.id.playAgainButton).performClick();
        Intent again = nextStarted(finish);
        assertEquals(1, again.getIntExtra(StoryManager.INTENT_EXTRA_STORY_FRAME, 0));
        // With a default of true, this passes only if the extra is present and false, so a replay
        // from the start is a rated run.
        assertEquals(false, again.getBooleanExtra(StoryManager.INTENT_EXTRA_EXPLORER_MODE, true));
    }

    @Test
    public void storyWithoutDecisionPointsOrTopicsStillShowsBothCounters() {
        // Spanish is enabled and the menu rebuilt so the catalog lists the Spanish story. The
        // first tap downloads story 2, and only once that is done does the second tap open it.
        MainMenuActivity menu = openCatalog();
        PrefsHelper.setLanguageEnabled(menu, "es", true);
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        GridView grid = menu.findViewById(R.id.storiesGridView);
        grid.performItemClick(null, 0, 0);
        waitFor(() -> StoryDownloader.getSharedInstace().isDownloaded("2", "es"));
        grid.performItemClick(null, 0, 0);
        PlayActivity play = launch(PlayActivity.class, nextStarted(menu));
        // This story has no decisions, so paging alone reaches the end.
        for (int i = 0; i < 4 && !play.isFinishing(); i++) {
            play.findViewById(R.id.rightButton).performClick();
        }
        FinishActivity finish = launch(FinishActivity.class, nextStarted(play));
        // With nothing to count, both counters still read 0/0 rather than being hidden.
        assertEquals("0/0", text(finish, R.id.decisionPointsCount));
        assertEquals("0/0", text(finish, R.id.helpTopicsCount));
    }

    @Test
    public void failedRunKeepsBestRatingAndLocksUnseenTopics() {
        finishVia(playStory(), 0);
        // The good ending runs first and the failure second: the bar shows this run's 1, while the
        // stored rating keeps the earlier 3.
        FinishActivity finish = finishVia(playStory(), 2);
        assertEquals(1f, ((RatingBar) finish.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertEquals(3, StoryManager.getSharedInstace().getRating("1"));
        // Options 0 and 2 were explored across the two runs, giving 2/3. The failure revealed one
        // of two topics, so the first stays locked and the second shows the failure text.
        assertEquals("2/3", text(finish, R.id.decisionPointsCount));
        assertEquals("1/2", text(finish, R.id.helpTopicsCount));
        ListView topics = finish.findViewById(R.id.helpTopicsList);
        assertEquals(finish.getString(R.string.locked), text(topics.getAdapter().getView(0, null, topics), R.id.helpTopicContent));
        assertEquals("Chest pain with ST elevation is a heart attack until proven otherwise.\nIt needs reperfusion at once, never a discharge.",
                text(topics.getAdapter().getView(1, null, topics), R.id.helpTopicContent));
    }

    @Test
    public void decisionPointReplaysInExplorerModeWithoutRating() {
        FinishActivity finish = finishVia(playStory(), 2);
        GridView points = finish.findViewById(R.id.decisionPointsGrid);
        assertEquals(1, points.getAdapter().getCount());
        assertTrue(points.getAdapter().isEnabled(0));
        // The single decision point is clickable and reports that one option has been tried.
        assertEquals("1 of 3 options explored", text(points.getAdapter().getView(0, null, points), R.id.decisionText));

        points.performItemClick(null, 0, 0);
        Intent replay = nextStarted(finish);
        // Replay starts at frame 2 with explorer mode on; the default of false means the assertion
        // needs the extra.
        assertEquals(2, replay.getIntExtra(StoryManager.INTENT_EXTRA_STORY_FRAME, 0));
        assertTrue(replay.getBooleanExtra(StoryManager.INTENT_EXTRA_EXPLORER_MODE, false));

        PlayActivity play = launch(PlayActivity.class, replay);
        assertEquals(View.VISIBLE, play.findViewById(R.id.decisionPointsButton).getVisibility());
        // In explorer mode the replay opens straight on the decision.
        assertEquals(View.VISIBLE, play.findViewById(R.id.storyDecisionView).getVisibility());
        // The second option ends after four pages and would score 2 in a normal run.
        play.findViewById(R.id.option2).findViewById(R.id.optionButton).performClick();
        for (int i = 0; i < 4; i++) {
            play.findViewById(R.id.rightButton).performClick();
        }
        FinishActivity explored = launch(FinishActivity.class, nextStarted(play));
        assertEquals(View.GONE, explored.findViewById(R.id.ratingBar).getVisibility());
        assertEquals(View.VISIBLE, explored.findViewById(R.id.playFromStartText).getVisibility());
        // Explorer runs hide the rating and leave the stored rating at the failure's 1 instead of
        // raising it to 2.
        assertEquals(1, StoryManager.getSharedInstace().getRating("1"));
    }
}
