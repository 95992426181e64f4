/*
 * Reads and updates RatingDialog's static views and color arrays, so showPrompt must assign them
 * before this listener runs.
 */
package org.velrenex.proxy;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/** Selects all five stars, animates them to the primary color and hides the feedback field. */
class StarResetListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		// Durations grow with the index: 440 ms for star one up to 920 ms for star five.
		RatingDialog.animateStarColor(
			RatingDialog.star1,
			RatingDialog.starColors[0],
			RatingDialog.colors[1],
			1
		);
		RatingDialog.animateStarColor(
			RatingDialog.star2,
			RatingDialog.starColors[1],
			RatingDialog.colors[1],
			2
		);
		RatingDialog.animateStarColor(
			RatingDialog.star3,
			RatingDialog.starColors[2],
			RatingDialog.colors[1],
			3
		);
		RatingDialog.animateStarColor(
			RatingDialog.star4,
			RatingDialog.starColors[3],
			RatingDialog.colors[1],
			4
		);
		RatingDialog.animateStarColor(
			RatingDialog.star5,
			RatingDialog.starColors[4],
			RatingDialog.colors[1],
			5
		);
		// Set after the animations start, since those read the old colors as their starting point.
		RatingDialog.starColors[0] = RatingDialog.colors[1];
		RatingDialog.starColors[1] = RatingDialog.colors[1];
		RatingDialog.starColors[2] = RatingDialog.colors[1];
		RatingDialog.starColors[3] = RatingDialog.colors[1];
		RatingDialog.starColors[4] = RatingDialog.colors[1];

		final View feedbackText = RatingDialog.feedbackText;
		// Only a visible field is faded out, then set GONE by HideOnAnimationEnd.
		if (feedbackText.getVisibility() == View.VISIBLE) {
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(220);
			animation.setAnimationListener(new HideOnAnimationEnd(feedbackText));
			feedbackText.startAnimation(animation);
		}

		// showPrompt reads this to replay the click when it next builds the dialog.
		RatingDialog.selectedRating = 5;
	}
}
