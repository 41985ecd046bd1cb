/*
 * Custom layout showing an image that fills the button, with a square count badge pinned to its
 * bottom-left corner. Both child views are built in code from the styled attributes, and
 * setBadgeNumber later updates or hides the badge.
 */
package com.norrerix.clinicalsense.helper.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrerix.clinicalsense.R;

public class BadgeButton extends RelativeLayout {
	
	private TextView badgeText;
	private ImageView badgeImage;

	public BadgeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BadgeButton, 0, 0);
		
		// The dimension comes back in pixels, and 10 px is used when the attribute is absent.
		int textSize = (int)a.getDimension(R.styleable.BadgeButton_badgeTextSize, 10.0f);
		
		// The badge is square with side textSize * 1.5. For example, 20 px text gives 10 px
		// padding and a 30 by 30 badge.
		int padding = (int)(textSize * 0.5);
		
		badgeText = new TextView(context);
		badgeText.setBackgroundResource(R.drawable.badge);
		badgeText.setTextColor(Color.WHITE);
		// The unit is set to pixels because textSize is already a pixel value.
		badgeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		badgeText.setGravity(Gravity.CENTER);
		
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(textSize+padding, textSize+padding);
		layout.addRule(ALIGN_PARENT_LEFT);
		layout.addRule(ALIGN_PARENT_BOTTOM);
		badgeText.setLayoutParams(layout);
		
		badgeImage = new ImageView(context);
		// When no image attribute is given, resource id 0 is passed.
		badgeImage.setImageResource(a.getResourceId(R.styleable.BadgeButton_image, 0));
		badgeImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		badgeImage.setLayoutParams(layoutParam);
		
		// The image is added first so the badge draws on top of it.
		addView(badgeImage);
		addView(badgeText);
		
		// The TypedArray is recycled only after every attribute has been read.
		a.recycle();
		
	}
	
	public void setBadgeNumber(int number) {
		// A count of zero hides the badge entirely. Any other value, negatives included, is shown
		// as plain text.
		if (number == 0) {
			badgeText.setVisibility(View.GONE);
		} else {
			badgeText.setVisibility(View.VISIBLE);
			badgeText.setText(Integer.toString(number));
		}
	}

}
