/*
 * Keeps the catalogue of stories read from Config.STORIES_FILE in memory and stores the user's
 * progress in the "user_progress" preferences. loadStories fills the JSON array and a map from
 * "lang_storyId" keys to array positions; getStoryInfo, getStory and addNewStories all go through
 * that map. addNewStories writes the merged file and then reloads, so the map always matches the
 * saved array. Ratings, visited decision points and shown help topics are preference flags with
 * their own key formats.
 */
package com.norrerix.clinicalsense.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norrerix.clinicalsense.ClinicalSenseApp;
import com.norrerix.clinicalsense.lang.LanguageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryManager {
	
	private static final String LOG_TAG = StoryManager.class.getSimpleName();
    /**
     * Created on first call from the application context and reused afterwards.
     */
    private static StoryManager sharedInstance = null;
    public static String INTENT_EXTRA_STORY_ID = "story_id";
    public static String INTENT_EXTRA_STORY_LANG = "story_lang";
    public static String INTENT_EXTRA_SCORE = "story_score";
    public static String INTENT_EXTRA_STORY_FRAME = "story_frame";
    public static String INTENT_EXTRA_EXPLORER_MODE = "story_explorer";
    
    public static StoryManager getSharedInstace() {
        if (sharedInstance == null) {
            sharedInstance = new StoryManager(ClinicalSenseApp.getAppContext());
        }

        return sharedInstance;
    }
	
	private SharedPreferences prefs;	
	private FileHelper fileHelper;
	private JSONArray stories;
	/**
	 * Largest "created" or "modified" value seen; loadStories never resets it, so it can only grow
	 * across reloads.
	 */
	private int lastCaseTime;
    private int lastCaseAddedTime;
    /**
     * Maps a story key to its position in stories; rebuilt by each loadStories.
     */
    private HashMap<String, Integer> storyIndexes;
	
	public StoryManager(Context context) {
		fileHelper = new FileHelper(context);
		this.prefs = context.getSharedPreferences("user_progress",
                Context.MODE_PRIVATE);
		lastCaseTime = 0;
        lastCaseAddedTime = 0;
        storyIndexes = new HashMap<String, Integer>();
		loadStories();
	}

    /**
     * Key shape is lang_id, e.g. ("42", "en") gives "en_42".
     */
    private String getStoryKey(String storyId, String lang) {
        return lang + "_" + storyId;
    }

    /**
     * An entry without "lang" counts as English; if "story_id" is missing, the error is logged and
     * an empty key is returned.
     */
    private String getStoryKey(JSONObject storyEntry) {
        try {
            String storyID = storyEntry.getString("story_id");
            String lang = storyEntry.has("lang") ?
                    storyEntry.getString("lang") : LanguageHelper.EN_CODE;
            return this.getStoryKey(storyID, lang);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Story entry JSON parsing error", e);
        }
        return "";
    }
	
	/**
	 * Stories whose key is already known replace the old entry in place, and others are appended.
	 * The index map covers only the stories loaded before this call, so two new entries with the
	 * same key are both appended.
	 */
	public void addNewStories(JSONArray newStories) {		
		
		try {
			JSONArray newStoriesArray = new JSONArray();
			
			// Copies the current array so the write holds old and new entries together.
			for (int i = 0; i < stories.length(); i ++) {
				newStoriesArray.put(stories.get(i));
			}
						
			for (int i = 0; i < newStories.length(); i ++) {
                Integer storyIndex = storyIndexes.get(getStoryKey(newStories.getJSONObject(i)));
				if(storyIndex == null) {
				    newStoriesArray.put(newStories.get(i));
                } else {
                    newStoriesArray.put(storyIndex, newStories.get(i));
                }
			}
			
			// Any failure is printed and nothing is rethrown; loadStories still runs and rereads
			// whatever the file holds.
			fileHelper.writeFile(Config.STORIES_FILE, newStoriesArray);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadStories();
		
	}
		
	private void loadStories() {		
		try {
			// A missing file gives a null result, which becomes an empty catalogue.
			stories = fileHelper.readJSONArray(Config.STORIES_FILE);
			if(stories == null) {
				stories = new JSONArray();
			}

            storyIndexes.clear();
            for(int i = 0; i < stories.length(); i ++) {
                JSONObject story = stories.getJSONObject(i);
                String storyID = story.getString("story_id");
                String langCode = story.has("lang") ?
                        story.getString("lang") : LanguageHelper.EN_CODE;
                storyIndexes.put(getStoryKey(storyID, langCode), i);
                // optInt yields 0 when a field is absent, so such stories leave the times
                // unchanged.
                lastCaseTime = Math.max(lastCaseTime, story.optInt("created"));
                lastCaseTime = Math.max(lastCaseTime, story.optInt("modified"));
                lastCaseAddedTime = Math.max(lastCaseAddedTime, story.optInt("modified"));
            }
		} catch (Exception e) {
			stories = new JSONArray();
			e.printStackTrace();
		}
	}
	
	public int getLastCaseTime() {
		return lastCaseTime;
	}

    public int getLastCaseAddedTime() {
        return lastCaseAddedTime;
    }
	
	/**
	 * Counts stories whose id has a stored rating; the rating key has no language, so a story
	 * counts if it was rated in any language.
	 */
	public int getStoriesPlayed() {
		int storiesPlayed = 0;
		try {
			for (int i = 0; i < stories.length(); i++) {
				JSONObject story = stories.getJSONObject(i);
				if (prefs.contains("rating_"+story.getString("story_id"))) {
					storiesPlayed ++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return storiesPlayed;
	}
	
	/**
	 * Returns null if the story is unknown, has no "story_file.filename", or its file cannot be
	 * read.
	 */
	public JSONObject getStory(String storyID, String langCode) {
		
		JSONObject storyInfo = getStoryInfo(storyID, langCode);
		JSONObject storyJSON = null;
		try {
			String storyFile = storyInfo.getJSONObject("story_file").getString(
					"filename");
			storyJSON = fileHelper.readJSONObject(storyFile);

		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		return storyJSON;		
	}

    public List<JSONObject> getStories() {
        return this.getStories(LanguageHelper.getCurrentLanguages());
    }
	
	/**
	 * Keeps catalogue order; entries without "lang" match only when English is requested.
	 */
	public List<JSONObject> getStories(List<String> languages) {
		ArrayList<JSONObject> storyList = new ArrayList<JSONObject>();
        Set<String> langSet = new HashSet<String>(languages);
		for (int i = 0; i < stories.length(); i ++) {
			try {
				JSONObject story = stories.getJSONObject(i);
                String lang = story.has("lang") ?
                        story.getString("lang") : LanguageHelper.EN_CODE;
                if(langSet.contains(lang)) {
                    storyList.add(story);
                }
			} catch (JSONException e) {
                Log.e(LOG_TAG, "stories.json - parsing error", e);
            }
		}
		
		return storyList;
	}
	
	public JSONObject getStoryInfo(String storyID, String langCode) {
		JSONObject storyInfo = null;
        Integer storyIndex = storyIndexes.get(this.getStoryKey(storyID, langCode));
        if (storyIndex != null)
            storyInfo = stories.optJSONObject(storyIndex);

		return storyInfo;
	}
	
	/**
	 * Stores the rating only if it beats the stored one, which defaults to 0: with 2 stored, 1 is
	 * ignored and 3 is saved.
	 */
	public void setRating(String storyID, int rating) {		
		if (rating > getRating(storyID)) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putInt("rating_"+storyID, rating);
			ed.commit();
		}			
	}
	
	public int getRating(String storyID) {
		return prefs.getInt("rating_"+storyID, 0);		
	}

    /**
     * The int form adds "frame_": ("42", "en", 3, 1) gives "en_42_frame_3_1".
     */
    private String getDecisionPointKey(String storyID, String storyLang, int frame, int index) {
        return storyLang + "_" + storyID + "_frame_" + frame + "_" + index;
    }

    /**
     * The frame string is used as given, so it must be "frame_3" to match the key saved for frame
     * 3.
     */
    private String getDecisionPointKey(String storyID, String storyLang, String frame, int index) {
        return storyLang + "_" + storyID + "_" + frame + "_" + index;
    }
	
	public void saveDecisionPoint(String storyID, String storyLang, int frame, int index) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(getDecisionPointKey(storyID, storyLang, frame, index), true);
		ed.commit();
	}
	
	public boolean isDecisionPointVisited(String storyID, String storyLang, String frame, int index) {		 
		return prefs.getBoolean(getDecisionPointKey(storyID, storyLang, frame, index), false);		
	}

    /**
     * commit() writes synchronously before returning.
     */
    public void saveHelpTopic(String hash) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("help_shown_" + hash, true);
        ed.commit();
    }

    public boolean isHelpTopicShown(String hash) {
        return prefs.getBoolean("help_shown_" + hash, false);
    }

}
