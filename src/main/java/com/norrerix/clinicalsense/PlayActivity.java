/*
 * Plays one story, stored as a JSON map of frames keyed "frame_N". Each frame has an image, text
 * pages under "steps", and a "next" value that is either a frame number or an array of choices.
 * loadFrame swaps the background image and shows either the paged text view or the decision view;
 * loadTextFrame shows one page and marks help keywords as links. The buttons move forward and back
 * through pages and previousFrames, and a choice records the decision. A next of -1 ends the story
 * on a failure screen or in finishStory, which scores the play.
 */
package com.norrerix.clinicalsense;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrerix.clinicalsense.adapter.DecisionPointsAdapter;
import com.norrerix.clinicalsense.analytics.ClinicalSenseAnalytics;
import com.norrerix.clinicalsense.helper.FileHelper;
import com.norrerix.clinicalsense.helper.StoryManager;
import com.norrerix.clinicalsense.helper.Utils;
import com.norrerix.clinicalsense.helper.ui.AdvertisingActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayActivity extends AdvertisingActivity {
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
	 * recreated.
	 */
	private static final String KEY_CURRENT_FRAME = "currentFrame";
	private static final String KEY_CURRENT_TEXT_FRAME = "currentTextFrame";
	private static final String KEY_PREVIOUS_FRAMES = "previousFrames";
	private static final String KEY_ALL_GOOD_CHOICES = "allGoodChoices";
	
	private String storyID;
	private String storyLang;
	
	private JSONObject storyInfo;
	private JSONObject storyFrames;
	
	/**
	 * currentFrame is the N of the frame_N key on screen. currentTextFrame indexes that frame's
	 * steps array and is 0 on decision frames.
	 */
	private int currentFrame;
	private int currentTextFrame;
	
	/**
	 * Holds the frames left with the right button, newest last, so the left button can return to
	 * them. A decision clears it, so going back never crosses a choice.
	 */
	private ArrayList<Integer> previousFrames;
	/**
	 * Turns false for good once a choice whose outcome is not "good" is made. While it stays true,
	 * finishStory adds a point.
	 */
	private boolean allGoodChoices;
	
	/**
	 * The bitmap currently shown, kept so it can be recycled when the next image replaces it or
	 * the story ends.
	 */
	private Bitmap frameImage;
	private boolean explorerMode;
	
	private ImageView storyBackgroundImage;
	private TextView storyText;
	private ImageButton leftButton;
	private ImageButton rightButton;
	private View storyNormalView; 
	private View storyDecisionView; 
	private ImageButton decisionLeftButton;
	private TextView decisionText;
	private View[] options;
	
	private FileHelper fileHelper;
	
	private DecisionPointsAdapter decisionAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The layout is set before super.onCreate, so its views already exist while the parent's
		// onCreate runs.
		setContentView(R.layout.activity_play);

		super.onCreate(savedInstanceState);
		
		storyBackgroundImage = (ImageView) findViewById(R.id.storyBackgroundImage);
		storyText = (TextView) findViewById(R.id.storyText);
		leftButton = (ImageButton) findViewById(R.id.leftButton);
		rightButton = (ImageButton) findViewById(R.id.rightButton);
		storyNormalView = findViewById(R.id.storyNormalView);
		storyDecisionView = findViewById(R.id.storyDecisionView);
		decisionLeftButton = (ImageButton)findViewById(R.id.decisionLeftButton);
		decisionText = (TextView) findViewById(R.id.decisionText);
		options = new View[3];
		options[0] = findViewById(R.id.option1);
		options[1] = findViewById(R.id.option2);
		options[2] = findViewById(R.id.option3);
		
		fileHelper = new FileHelper(PlayActivity.this);
		 
		previousFrames = new ArrayList<Integer>();
		allGoodChoices = true;

		storyID = getIntent().getExtras().getString(StoryManager.INTENT_EXTRA_STORY_ID);
		storyLang = getIntent().getExtras().getString(StoryManager.INTENT_EXTRA_STORY_LANG);

		explorerMode = getIntent().getExtras().getBoolean(StoryManager.INTENT_EXTRA_EXPLORER_MODE, false);
		
		ClinicalSenseAnalytics.trackPlay(storyID);
		
		storyInfo = StoryManager.getSharedInstace().getStoryInfo(storyID,storyLang);
		storyFrames = StoryManager.getSharedInstace().getStory(storyID,storyLang);
		
		TextView topbarTitle = (TextView) findViewById(R.id.topbarTitle);
		topbarTitle.setText(storyInfo.optString("name", getString(R.string.play_story)));

		// Colour 0 is fully transparent, so tapping a help link leaves no highlight.
		storyText.setHighlightColor(0);
		
		
		// Shared by both back buttons. On a later page it steps one page back. On the first page
		// it pops the last frame from previousFrames and opens that frame at its last page: going
		// back to frame 3 with four steps loads page 3. With an empty stack, the get throws and
		// the error is printed; both buttons are hidden in that state.
		View.OnClickListener leftOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentTextFrame > 0) {
					loadTextFrame(currentTextFrame-1);
				} else {
					try {
						int index = previousFrames.size()-1;
						int previousFrame = previousFrames.get(index);				
						previousFrames.remove(index);
						
						JSONArray steps = getStoryFrame(previousFrame).getJSONArray("steps");
						
						loadFrame(previousFrame, steps.length()-1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		leftButton.setOnClickListener(leftOnClickListener);
		decisionLeftButton.setOnClickListener(leftOnClickListener);
		
		// Moves forward one page. After the last page, it pushes this frame and follows its
		// numeric next; a next of -1 leads loadFrame into its end-of-story branch.
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					JSONArray textFrames = getCurrentFrame().getJSONArray("steps");
					if (currentTextFrame < textFrames.length()-1) {
						loadTextFrame(currentTextFrame+1);
					} else {
						previousFrames.add(currentFrame);
						int next = getCurrentFrame().getInt("next");
						loadFrame(next, 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// Serves all three option buttons. The tapped button's tag is the index into this frame's
		// next array. The stack is cleared so the back button cannot undo the choice, and the
		// choice is saved and the decision grid reloaded before the next frame loads.
		// decisionAdapter is set later in onCreate, which is before any click can arrive.
		View.OnClickListener decisionCLicked = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				previousFrames.clear();
				int index = Integer.parseInt((String)v.getTag());
				StoryManager.getSharedInstace().saveDecisionPoint(storyID, storyLang,currentFrame, index);
				decisionAdapter.reloadData();
				decisionAdapter.notifyDataSetChanged();
				
				try {
					JSONObject nextFrame = getCurrentFrame().getJSONArray("next").getJSONObject(index);
					if (!nextFrame.getString("outcome").equals("good")) {
						allGoodChoices = false;
					}
					int nextFrameID = nextFrame.getInt("frame");
					loadFrame(nextFrameID, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		};
		
		for (int i = 0; i < options.length; i++) {
			ImageButton optionButton = (ImageButton)options[i].findViewById(R.id.optionButton);
			optionButton.setOnClickListener(decisionCLicked);
		}
		
		Button gameOverCloseButton = (Button)findViewById(R.id.gameOverCloseButton);
		gameOverCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishStory(true);
			}
		});
		
		final View helpView = findViewById(R.id.helpView);
		
		Button helpCloseButton = (Button)findViewById(R.id.helpCloseButton);
		helpCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				helpView.setVisibility(View.GONE);
			}
		});
		
		// A fresh start opens frame 1, or the frame given in the intent. A recreated activity
		// restores frame, page, back stack and choices instead.
		if (savedInstanceState == null) {
			int frame = 1;
			if (getIntent().getExtras().containsKey(StoryManager.INTENT_EXTRA_STORY_FRAME)) {
				frame = getIntent().getExtras().getInt(StoryManager.INTENT_EXTRA_STORY_FRAME);
			}
			loadFrame(frame, 0);
		} else {
			currentFrame = savedInstanceState.getInt(KEY_CURRENT_FRAME);
			currentTextFrame = savedInstanceState.getInt(KEY_CURRENT_TEXT_FRAME);
			previousFrames = savedInstanceState.getIntegerArrayList(KEY_PREVIOUS_FRAMES);
			allGoodChoices = savedInstanceState.getBoolean(KEY_ALL_GOOD_CHOICES);

			// The restored page only matters on a text frame, because a decision frame resets it
			// to 0.
			loadFrame(currentFrame, currentTextFrame);
		}
		
		// Uses the same sizing as the main menu, but with a fixed maximum of 400 px. A width of
		// 1800 and a margin of 10 give marginWidth 20 and gridWidth 1780 > 1200, so columns = 1800
		// / 400 = 4 and columnSize = (1780 - 80) / 4 = 425.
		int screenWidth = Utils.getWidth();
		int marginWidth = getResources().getDimensionPixelSize(R.dimen.decision_points_grid_margin) * 2;
		int gridWidth = screenWidth - marginWidth;
	    int columns = 3;
	    int maxColumnSize = 400;
	    
	    if (gridWidth > maxColumnSize * columns) {
	    	columns = screenWidth / maxColumnSize;
	    }		
		
		int columnSize = (gridWidth - columns * marginWidth) / columns;
		GridView decisionPointsGrid = (GridView) findViewById(R.id.decisionPointsGrid);
		decisionPointsGrid.setColumnWidth(columnSize);

		decisionAdapter = new DecisionPointsAdapter(this,storyID,storyLang,columnSize);
		decisionPointsGrid.setAdapter(decisionAdapter);
		
		decisionPointsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Jumps straight to a saved decision point at its first page without touching
					// previousFrames, then closes the panel.
					int frame = ((JSONObject)decisionAdapter.getItem(position)).getInt("frame");
					loadFrame(frame, 0);
					findViewById(R.id.decisionPointsView).setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
		
		ImageButton decisionPointsButton = (ImageButton) findViewById(R.id.decisionPointsButton);
		decisionPointsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.decisionPointsView).setVisibility(View.VISIBLE);
			}
		});
		
		if (explorerMode) {
			decisionPointsButton.setVisibility(View.VISIBLE);
		} else {
			decisionPointsButton.setVisibility(View.GONE);
		}
		
		Button decisionPointsCloseButton = (Button)findViewById(R.id.decisionPointsCloseButton);
		decisionPointsCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.decisionPointsView).setVisibility(View.GONE);
			}
		});
	}

	private JSONObject getStoryFrame(int frame) throws Exception {
		// Frame 7 is read from the key "frame_7". A missing frame makes getJSONObject throw, and
		// every caller catches and prints that.
		return storyFrames.getJSONObject("frame_"+frame);
	}

	private JSONObject getCurrentFrame() throws Exception {
		return getStoryFrame(currentFrame);
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes the help overlay if it is visible in any way, and only otherwise
		// leaves the activity.
		View helpView = findViewById(R.id.helpView);
		if (helpView.getVisibility() != View.GONE) {
			helpView.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	};

	private void loadTextFrame(int textFrameNumber) {
		currentTextFrame = textFrameNumber;

		try {
			JSONObject frameInfo = getCurrentFrame();
			String frameText = frameInfo.getJSONArray("steps").getString(currentTextFrame);

			SpannableString text = new SpannableString(frameText);

			if (frameInfo.has("help")) {
				JSONArray keywords = frameInfo.getJSONArray("help");
				for (int i = 0; i < keywords.length(); i++) {
					// Matching ignores case and links only the first occurrence. For the keyword
					// "Sepsis" in "Signs of sepsis", start is 9 and the span covers 9 to 15. Each
					// span carries i, the keyword's position in the help array.
					String keyword = keywords.getJSONObject(i).getString("keyword").toLowerCase(Locale.ENGLISH);
					int start = frameText.toLowerCase(Locale.ENGLISH).indexOf(keyword);
					if (start != -1) {
						HelpLinkURL helpLink = new HelpLinkURL(PlayActivity.this, i);
						text.setSpan(helpLink, start, start+keyword.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE); 
					}
				}

				storyText.setMovementMethod(LinkMovementMethod.getInstance());
			}	
		
			storyText.setText(text);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The back button shows when there is an earlier page or frame to return to. INVISIBLE
		// keeps its layout space.
		if (currentTextFrame > 0) {
			leftButton.setVisibility(View.VISIBLE);
		} else {
			if (previousFrames.size() > 0) {
				leftButton.setVisibility(View.VISIBLE);
			} else {
				leftButton.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void loadFrame(int frameNumber, int textFrameNumber) {
		try {

			// -1 marks the end of the story. currentFrame is left unchanged, so the frame read
			// here is the one whose next led to the end.
			if (frameNumber == -1) {
				JSONObject frameInfo = getCurrentFrame();

				if (frameInfo.has("failure")) {
					
					// Only the first failure entry is shown. Its topic is saved, newlines become
					// <br/>, and each reference goes on its own line before the text is rendered
					// as HTML. The close button then calls finishStory(true).
					JSONObject failed = frameInfo.getJSONArray("failure").getJSONObject(0);
					StoryManager.getSharedInstace().saveHelpTopic(failed.getString("hash"));
					String helpTitle = failed.getString("title");
					
					String helpText = failed.getString("text").replace("\n", "<br/>");
					String references = "";
					JSONArray referencesArray = failed.getJSONArray("references");
					for (int i = 0; i < referencesArray.length(); i++) {
						references+="<br/>"+referencesArray.getString(i);
					}
					
					TextView gameOverTitle = (TextView) findViewById(R.id.gameOverTitle);
					gameOverTitle.setText(helpTitle);
					
					TextView gameOverContent = (TextView) findViewById(R.id.gameOverContent);
					gameOverContent.setText(Html.fromHtml("<p>"+helpText+"</p><b>"+getString(R.string.references)+"</b>"+"<i><small>"+references+"</small></i>"));
					gameOverContent.setMovementMethod(new ScrollingMovementMethod());
					
					View gameOverView = findViewById(R.id.gameOverView);
					gameOverView.setVisibility(View.VISIBLE);
				} else {
					finishStory(false);
				}
			} else {
				currentFrame = frameNumber;

				JSONObject frameInfo = getCurrentFrame();

				String filename = frameInfo.getString("image");
				
				Bitmap previousImage = frameImage;
				// Before layout the view width is still 0, as when the first frame loads from
				// onCreate, so the image is read without a target size.
				if (storyBackgroundImage.getWidth() > 0) {
					frameImage = fileHelper.readBitmap(filename,storyBackgroundImage.getWidth(),storyBackgroundImage.getHeight());
				} else {
					frameImage = fileHelper.readBitmap(filename);
				}
				storyBackgroundImage.setImageBitmap(frameImage);
				// The old bitmap is recycled only after the view holds the new one, so the view
				// never draws a recycled bitmap.
				if (previousImage != null) {
					previousImage.recycle();
					System.gc();
				}
				

				// An array in next makes this a decision frame; a number makes it a text frame.
				if (frameInfo.get("next").getClass().equals(JSONArray.class)) {
					storyNormalView.setVisibility(View.GONE);
					storyDecisionView.setVisibility(View.VISIBLE);
					currentTextFrame = 0; 
	
					decisionText.setText(frameInfo.getString("title"));
					
					JSONArray nextFrames = frameInfo.getJSONArray("next");
					
					// All three slots are hidden first, then one is shown per choice, so a frame
					// with two choices leaves the third slot hidden.
					for (int i = 0; i < options.length; i++) {
						options[i].setVisibility(View.GONE);
					}
					
					for (int i = 0; i < nextFrames.length(); i++) {
											
						options[i].setVisibility(View.VISIBLE);						
						JSONObject nextFrame = nextFrames.getJSONObject(i);
						TextView optionText = (TextView)options[i].findViewById(R.id.optionText);
						optionText.setText(nextFrame.getString("text"));						
					}
					
					if (previousFrames.size() > 0) {
						decisionLeftButton.setVisibility(View.VISIBLE);
					} else {
						decisionLeftButton.setVisibility(View.GONE);
					}					
	
				} else {
					storyNormalView.setVisibility(View.VISIBLE);
					storyDecisionView.setVisibility(View.GONE);
					loadTextFrame(textFrameNumber);
				}		
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The score runs from 1 to 3: one base point, one for not failing, and one if every choice was
	 * good. A failure with all good choices scores 2.
	 */
	void finishStory(boolean failed) {
		int rating = 1;
		if (!failed) {
			rating++;
		}
		if (allGoodChoices) {
			rating++;
		}
		findViewById(R.id.finishMask).setVisibility(View.VISIBLE);
		
		storyNormalView.setVisibility(View.GONE);
		storyDecisionView.setVisibility(View.GONE);
		
		Intent intent = new Intent(this, FinishActivity.class);
		intent.putExtra(StoryManager.INTENT_EXTRA_STORY_ID, storyID);
		intent.putExtra(StoryManager.INTENT_EXTRA_STORY_LANG, storyLang);
		intent.putExtra(StoryManager.INTENT_EXTRA_SCORE, rating);
		intent.putExtra(StoryManager.INTENT_EXTRA_EXPLORER_MODE, explorerMode);
		startActivity(intent);
		
		// The image is detached from the view before its bitmap is recycled.
		storyBackgroundImage.setImageDrawable(null);
		frameImage.recycle();
		System.gc();
		
		finish();
	};
	
	/**
	 * index is a position in the current frame's help array. The topic is saved and the overlay
	 * shown, with content built as on the failure screen. scrollTo(0, 0) resets any scroll left
	 * over from an earlier topic.
	 */
	public void helpClicked(int index) {
		try {
			JSONObject helpObject = getCurrentFrame().getJSONArray("help").getJSONObject(index);
			StoryManager.getSharedInstace().saveHelpTopic(helpObject.getString("hash"));
					
			findViewById(R.id.helpView).setVisibility(View.VISIBLE);
			
			TextView helpTitle = (TextView) findViewById(R.id.helpTitle);
			helpTitle.setText(helpObject.getString("title"));
			
			String references = "";
			JSONArray referencesArray = helpObject.getJSONArray("references");
			for (int i = 0; i < referencesArray.length(); i++) {
				references+="<br/>"+referencesArray.getString(i);
			}
			
			String helpText = helpObject.getString("text").replace("\n", "<br/>");
			TextView helpContent = (TextView) findViewById(R.id.helpContent);
			helpContent.setText(Html.fromHtml("<p>"+helpText+"</p><b>"+getString(R.string.references)+"</b>"+"<i><small>"+references+"</small></i>"));
			helpContent.setMovementMethod(new ScrollingMovementMethod());
			helpContent.scrollTo(0, 0);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the position, back stack and choice flag are kept. The image and text are rebuilt
		// from the frame by loadFrame when onCreate restores these values.
		outState.putInt(KEY_CURRENT_FRAME, currentFrame);
		outState.putInt(KEY_CURRENT_TEXT_FRAME, currentTextFrame);
		outState.putIntegerArrayList(KEY_PREVIOUS_FRAMES, previousFrames);
		outState.putBoolean(KEY_ALL_GOOD_CHOICES, allGoodChoices);
	}
	
}
