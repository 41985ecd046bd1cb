/*
 * Plays the first bundled story on the play screen and checks paging, the decision, the scored
 * endings, help links and the game-over path. The tests combine two moves: next, which pages with
 * the right button, and choose, which presses one of the three option buttons. Scores arrive as an
 * extra on the intent that play starts for the finish screen. The good branch scores 3, the
 * recovering second option 2, and the failure 1.
 */
package com.norrerix.clinicalsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.norrerix.clinicalsense.helper.StoryManager;

import org.junit.Test;

public class PlayTest extends AppTestBase {

    /**
     * Index 0 to 2 maps to the first, second or third option view, and each of those views holds
     * its own optionButton.
     */
    private static void choose(PlayActivity play, int option) {
        View options = play.findViewById(new int[] {R.id.option1, R.id.option2, R.id.option3}[option]);
        options.findViewById(R.id.optionButton).performClick();
    }

    private static void next(PlayActivity play, int pages) {
        for (int i = 0; i < pages; i++) {
            play.findViewById(R.id.rightButton).performClick();
        }
    }

    @Test
    public void pagesDecisionAndGoodEndingFinishWithTopScore() {
        PlayActivity play = playStory();
        assertEquals("Chest pain at night", text(play, R.id.topbarTitle));
        assertTrue(text(play, R.id.storyText).startsWith("Mr. Hill, 58"));
        // The left button is hidden on the first page, since there is nothing to go back to.
        assertEquals(View.INVISIBLE, play.findViewById(R.id.leftButton).getVisibility());

        next(play, 1);
        assertTrue(text(play, R.id.storyText).startsWith("He is pale"));
        play.findViewById(R.id.leftButton).performClick();
        assertTrue(text(play, R.id.storyText).startsWith("Mr. Hill, 58"));
        next(play, 2);

        // After two pages the decision view is shown with all three options.
        assertEquals(View.VISIBLE, play.findViewById(R.id.storyDecisionView).getVisibility());
        assertEquals(View.VISIBLE, play.findViewById(R.id.option3).getVisibility());
        assertEquals("Give aspirin and call the cath lab", text(play.findViewById(R.id.option1), R.id.optionText));
        // The decision view has its own back button, which returns to the page before it; one page
        // forward reaches the decision again.
        play.findViewById(R.id.decisionLeftButton).performClick();
        assertTrue(text(play, R.id.storyText).startsWith("He is pale"));
        next(play, 1);

        choose(play, 0);
        // Visits are recorded per story, language, frame and option index, so only option 0 is
        // marked.
        assertTrue(StoryManager.getSharedInstace().isDecisionPointVisited("1", "en", "frame_2", 0));
        assertFalse(StoryManager.getSharedInstace().isDecisionPointVisited("1", "en", "frame_2", 1));
        assertTrue(text(play, R.id.storyText).startsWith("The right coronary artery"));
        // The first page after a choice hides the back button, so paging back can't undo the
        // decision.
        assertEquals(View.INVISIBLE, play.findViewById(R.id.leftButton).getVisibility());
        next(play, 2);

        Intent finish = nextStarted(play);
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        assertEquals(3, finish.getIntExtra(StoryManager.INTENT_EXTRA_SCORE, 0));
        // The good branch ends two pages after the choice with a score of 3, and play finishes
        // itself.
        assertTrue(play.isFinishing());
    }

    @Test
    public void recreatedPlayKeepsFramePageBackStackAndBadChoice() {
        MainMenuActivity menu = openCatalog();
        tapFirstStory(menu);
        ((android.widget.GridView) menu.findViewById(R.id.storiesGridView)).performItemClick(null, 0, 0);
        org.robolectric.android.controller.ActivityController<PlayActivity> controller =
                org.robolectric.Robolectric.buildActivity(PlayActivity.class, nextStarted(menu)).setup();
        next(controller.get(), 3);
        choose(controller.get(), 1);
        next(controller.get(), 1);
        // Recreation must keep the frame, the page within it, the page history and the chosen
        // branch. The restored screen is still on the second page after the second option, and
        // back leads to that branch's first page.
        PlayActivity play = controller.recreate().get();
        assertTrue(text(play, R.id.storyText).startsWith("You call the cath lab now"));
        play.findViewById(R.id.leftButton).performClick();
        assertTrue(text(play, R.id.storyText).startsWith("The X-ray is normal"));
        assertEquals(View.INVISIBLE, play.findViewById(R.id.leftButton).getVisibility());
        next(play, 4);
        // The second option still finishes with 2 points after the activity was recreated
        // mid-branch.
        assertEquals(2, nextStarted(play).getIntExtra(StoryManager.INTENT_EXTRA_SCORE, 0));
    }

    @Test
    public void badChoiceThatRecoversScoresTwo() {
        PlayActivity play = playStory();
        next(play, 2);
        choose(play, 1);
        next(play, 4);
        assertEquals(2, nextStarted(play).getIntExtra(StoryManager.INTENT_EXTRA_SCORE, 0));
    }

    @Test
    public void helpKeywordOpensHelpAndBackClosesIt() {
        PlayActivity play = playStory();
        next(play, 1);
        TextView story = play.findViewById(R.id.storyText);
        // The second page carries exactly one clickable keyword; calling onClick on its span acts
        // as the tap.
        ClickableSpan[] links = ((Spanned) story.getText()).getSpans(0, story.getText().length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(story);

        assertEquals(View.VISIBLE, play.findViewById(R.id.helpView).getVisibility());
        assertEquals("Reading the ECG", text(play, R.id.helpTitle));
        assertTrue(text(play, R.id.helpContent).contains("Thygesen K"));
        // Opening the topic records it as shown in StoryManager.
        assertTrue(StoryManager.getSharedInstace().isHelpTopicShown("en_1_help_ecg"));

        // The first back only closes the help view; a second back finishes play.
        play.onBackPressed();
        assertEquals(View.GONE, play.findViewById(R.id.helpView).getVisibility());
        assertFalse(play.isFinishing());
        play.onBackPressed();
        assertTrue(play.isFinishing());
    }

    @Test
    public void failureEndingShowsGameOverAndFinishesFailed() {
        PlayActivity play = playStory();
        next(play, 2);
        choose(play, 2);
        next(play, 1);

        assertEquals(View.VISIBLE, play.findViewById(R.id.gameOverView).getVisibility());
        assertEquals("A missed myocardial infarction", text(play, R.id.gameOverTitle));
        assertTrue(StoryManager.getSharedInstace().isHelpTopicShown("en_1_failure_missed_mi"));
        // Nothing is started while the game-over panel is open, so the finish intent appears only
        // after the close button.
        assertEquals(null, nextStarted(play));

        play.findViewById(R.id.gameOverCloseButton).performClick();
        assertEquals(1, nextStarted(play).getIntExtra(StoryManager.INTENT_EXTRA_SCORE, 0));
    }
}
