/*
 * Decides when to prompt the user to invite friends or rate the app, based on the count of stories
 * played. Answers are stored in the "popup_settings" preferences. The invite prompt can appear at
 * 7, 14, 21 and so on, and the rate prompt at 5, 10, 15 and so on. Accepting or declining writes
 * the "invited" or "rated" key, and its mere presence suppresses that prompt for good. "Remind
 * later" stores the current count, which skips only that exact count. The context must be able to
 * host an AlertDialog, such as an Activity.
 */
package com.norrerix.clinicalsense.helper.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.norrerix.clinicalsense.R;
import com.norrerix.clinicalsense.helper.PrefsHelper;
import com.norrerix.clinicalsense.helper.Utils;

public class PopupHelper {
	
	private static final String PREFERENCES = "popup_settings";
	
	private static final int INVITE_STORIES_COUNT = 7;
	private static final int RATE_APP_STORIES_COUNT = 5;
	
	private Context context;
	
	public PopupHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns true if "invited" exists with either value, or if remind-later was chosen at this
	 * same count. For example, a stored 7 blocks 7 but not 14.
	 */
	private boolean invitedShown(final int cases) {
		return PrefsHelper.contains(context, PREFERENCES, "invited") ||
				PrefsHelper.getInt(context, PREFERENCES, "invite_remind_later", 0) == cases;
	}
	
	private void setInvited(boolean invited) {
		PrefsHelper.putBoolean(context, PREFERENCES, "invited", invited);
	}
	
	private void setInviteRemindLater(int cases) {
		PrefsHelper.putInt(context, PREFERENCES, "invite_remind_later", cases);
	}
	
	
	/**
	 * This follows the same rule as invitedShown, using the "rated" and "rate_remind_later" keys.
	 */
	private boolean ratedShown(final int cases) {
		return PrefsHelper.contains(context, PREFERENCES, "rated") ||
				PrefsHelper.getInt(context, PREFERENCES, "rate_remind_later", 0) == cases;
	}
	
	private void setRated(boolean rated) {
		PrefsHelper.putBoolean(context, PREFERENCES, "rated", rated);
	}
	
	/**
	 * Removing "rated" lets rate prompts resume. Any stored remind-later count still blocks its
	 * own count.
	 */
	public void resetRatingDialog() {
		PrefsHelper.remove(context, PREFERENCES, "rated");
	}
	
	private void setRateRemindLater(int cases) {
		PrefsHelper.putInt(context, PREFERENCES, "rate_remind_later", cases);
	}
	
	public void checkInviteFriends(final int storiesPlayed) {
		
		// The >= check keeps zero from passing, since 0 % 7 == 0.
		if (storiesPlayed >= INVITE_STORIES_COUNT && storiesPlayed % INVITE_STORIES_COUNT == 0 && !invitedShown(storiesPlayed)) {
    		new AlertDialog.Builder(context)
	    		.setMessage(context.getString(R.string.invite_alert))
	    		.setPositiveButton(context.getString(R.string.invite_friends), new DialogInterface.OnClickListener() {
	 		        @Override
	 		        public void onClick(DialogInterface dialog, int which) {
	 		            Utils.inviteFriends(context);
	 		            setInvited(true);
	 		            dialog.dismiss();
	 		        }
	 		    })
	    		.setNegativeButton(context.getString(R.string.dont_show), new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			// Storing false still suppresses the prompt, because only the key's
		    			// presence is tested.
		    			setInvited(false);
		    			dialog.dismiss();
		    		}
		    	})
		    	.setNeutralButton(context.getString(R.string.remind_later), new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			setInviteRemindLater(storiesPlayed);
		    			dialog.dismiss();
		    		}
		    	})
	    		.show();
        }
		
	}
	
	public void checkRateApp(final int storiesPlayed) {
		
		if (storiesPlayed >= RATE_APP_STORIES_COUNT && storiesPlayed % RATE_APP_STORIES_COUNT == 0 && !ratedShown(storiesPlayed)) {
    		new AlertDialog.Builder(context)
	    		.setMessage(context.getString(R.string.rate_alert))
	    		.setPositiveButton(context.getString(R.string.rate_app), new DialogInterface.OnClickListener() {
	 		        @Override
	 		        public void onClick(DialogInterface dialog, int which) {
	 		            try {
				            // The primary rate URL is tried first. Any exception falls through to
				            // the backup URL.
				            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.rate_url))));
				        } catch (Exception e) {
				            e.printStackTrace();
				            try {
				            	context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(context.getString(R.string.rate_backup_url))));
				            } catch (Exception e1) {
				            	e1.printStackTrace();
				            }
				        }
	 		            // The user is marked as rated after both attempts, whichever of them
	 		            // succeeded.
	 		            setRated(true);
	 		            dialog.dismiss();
	 		        }
	 		    })
	    		.setNegativeButton(context.getString(R.string.dont_show), new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			setRated(false);
		    			dialog.dismiss();
		    		}
		    	})
		    	.setNeutralButton(context.getString(R.string.remind_later), new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			// Only this exact count is blocked, so the prompt returns at the next
		    			// multiple of five.
		    			setRateRemindLater(storiesPlayed);
		    			dialog.dismiss();
		    		}
		    	})
	    		.show();
        }
		
	}

}
