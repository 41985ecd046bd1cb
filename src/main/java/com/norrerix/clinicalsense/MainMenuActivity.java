/*
 * Shows the story catalogue as a grid and lets the user open or fetch a story. onCreate sizes the
 * grid columns, registers a handler with the shared StoryDownloader, and refreshes the catalogue
 * on a worker thread while a progress bar shows. Tapping a cell plays the story in PlayActivity if
 * it is already downloaded, or starts a background download if it is not. onResume redraws the
 * grid each time the screen returns and decides whether to open the settings screen or the invite
 * and rating popups.
 */
package com.norrerix.clinicalsense;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norrerix.clinicalsense.adapter.MainMenuAdapter;
import com.norrerix.clinicalsense.analytics.ClinicalSenseAnalytics;
import com.norrerix.clinicalsense.helper.Config;
import com.norrerix.clinicalsense.helper.SettingsHelper;
import com.norrerix.clinicalsense.helper.StoryDownloader;
import com.norrerix.clinicalsense.helper.StoryManager;
import com.norrerix.clinicalsense.helper.Utils;
import com.norrerix.clinicalsense.helper.ui.PopupHelper;
import com.norrerix.clinicalsense.lang.LanguageHelper;

import org.json.JSONObject;

public class MainMenuActivity extends Activity {
	/**
	 * Created in onCreate and used by the handler, the click listener and onResume, so all of them
	 * rely on onCreate having run first.
	 */
	private MainMenuAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);

		final GridView storiesGridView = (GridView)findViewById(R.id.storiesGridView);
		
		// Example: a width of 1080 and a spacing of 8 give marginWidth 16 and gridWidth 1064. With
		// maxColumnSize 250, 1064 > 750, so columns = 1080 / 250 = 4 and columnSize = (1064 - 64)
		// / 4 = 250. When gridWidth fits within three maximum columns, the grid keeps three
		// columns.
		int screenWidth = Utils.getWidth();
		int marginWidth = getResources().getDimensionPixelSize(R.dimen.main_menu_grid_spacing) * 2;
		int gridWidth = screenWidth - marginWidth;
	    int columns = 3;
	    int maxColumnSize = getResources().getDimensionPixelSize(R.dimen.main_menu_max_column_size);
	    
	    if (gridWidth > maxColumnSize * columns) {
	    	columns = screenWidth / maxColumnSize;
	    }		
		
		int columnSize = (gridWidth - columns * marginWidth) / columns;
		storiesGridView.setColumnWidth(columnSize);

		adapter = new MainMenuAdapter(this,columnSize);
		storiesGridView.setAdapter(adapter);

		// The handler is built on the main thread, so messages sent to it are handled on the UI
		// thread, where changing the adapter and showing a dialog is allowed. Every message ends
		// in notifyDataSetChanged, whatever its arg1.
		Handler downloadHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if (msg.arg1 == StoryDownloader.NEW_STORIES_ADDED) {
					adapter.reloadStories();
				}
				if (msg.arg1 == StoryDownloader.DOWNLOADING_ERROR) {
					new AlertDialog.Builder(MainMenuActivity.this)
					.setTitle(MainMenuActivity.this.getString(R.string.error))
					.setMessage(MainMenuActivity.this.getString(R.string.download_error))
					.setPositiveButton(MainMenuActivity.this.getString(R.string.ok), null)
					.show();
				}
				adapter.notifyDataSetChanged();
				return true;
			}
		});

		StoryDownloader.getSharedInstace().setHandler(downloadHandler);
		
		final ProgressBar refreshProgress = (ProgressBar)findViewById(R.id.refreshProgress);
		refreshProgress.setVisibility(View.VISIBLE);
		
		// The refresh runs off the UI thread. The progress bar is hidden through runOnUiThread
		// because views may only be changed on the UI thread.
		new Thread(new Runnable() {		
			@Override
			public void run() {
				StoryDownloader.getSharedInstace().refreshStories();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						refreshProgress.setVisibility(View.GONE);
					}
				});
			}
		}).start();
		
		
		storiesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// A cell without a lang field is treated as an English story. Any failure,
					// such as a missing story_id, is printed and the tap does nothing.
					JSONObject storyInfo = (JSONObject)adapter.getItem(position);
					String storyID = storyInfo.getString("story_id");
					String langCode;
					if (storyInfo.has("lang")) {
						langCode = storyInfo.getString("lang");
					} else {
						langCode = LanguageHelper.EN_CODE;
					}
					if (StoryDownloader.getSharedInstace().isDownloaded(storyID,langCode)) {
						startStory(storyID,langCode);
					} else {
						downloadStory(storyID,langCode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
		
		storiesGridView.setRecyclerListener(new AbsListView.RecyclerListener() {
			
			@Override
			public void onMovedToScrapHeap(View view) {
				// Clears the picture of a cell that leaves the screen, so recycled cells do not
				// keep a story image.
				ImageView image = (ImageView)view.findViewById(R.id.storyImage);
				image.setImageDrawable(null);
			}
		});
		
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(1000);
		fadeIn.setFillAfter(true);
		
		storiesGridView.startAnimation(fadeIn);	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the setHandler call from onCreate, since the downloader is a shared instance that
		// outlives this activity.
		StoryDownloader.getSharedInstace().clearHandler();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
		
		final StoryManager storyManager = StoryManager.getSharedInstace();
		
		int storiesPlayed = storyManager.getStoriesPlayed();
		
		// This runs on every resume. While settings stay unsaved, the settings screen reopens each
		// time the user returns here after the story count is reached.
		if (!SettingsHelper.getSharedInstace().isSettingsSaved() && storiesPlayed >= Config.SHOW_PROFILE_STORIES) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		}
		
		PopupHelper popupHelper = new PopupHelper(this);
		popupHelper.checkInviteFriends(storiesPlayed);
		popupHelper.checkRateApp(storiesPlayed);
	}
	
	void startStory(String storyID, String storyLang) {
		Intent intent = new Intent(this, PlayActivity.class);
		intent.putExtra(StoryManager.INTENT_EXTRA_STORY_ID, storyID);
		intent.putExtra(StoryManager.INTENT_EXTRA_STORY_LANG, storyLang);
		startActivity(intent);
	}
	
	void downloadStory(final String storyID, final String storyLang) {
		// The download runs on its own thread, and any exception it throws is only printed.
		ClinicalSenseAnalytics.trackDownload(storyID);
		
		new Thread(new Runnable() {
	
			@Override
			public void run() {
				try {
					StoryDownloader.getSharedInstace().downloadStory(storyID,storyLang);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	};

}
