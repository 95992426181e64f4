package org.velrenex.proxy;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * Selects the first stars, up to the rating given: they turn to the primary color, the others to
 * gray, and the feedback field fades in. Star1ClickListener to Star4ClickListener are this.
 */
class StarClickListener implements View.OnClickListener {
	private final int rating;

	StarClickListener(int rating) {
		this.rating = rating;
	}

	@Override
	public void onClick(View v) {
		final ImageView[] stars = {
			RatingDialog.star1, RatingDialog.star2, RatingDialog.star3, RatingDialog.star4, RatingDialog.star5
		};
		for (int i = 0; i < stars.length; i++) {
			final int color = RatingDialog.colors[i < rating ? 1 : 0];
			RatingDialog.animateStarColor(stars[i], RatingDialog.starColors[i], color, i + 1);
			RatingDialog.starColors[i] = color;
		}

		final View feedbackText = RatingDialog.feedbackText;
		if (feedbackText.getVisibility() != View.VISIBLE) {
			feedbackText.setVisibility(View.VISIBLE);
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(220);
			feedbackText.startAnimation(animation);
		}

		RatingDialog.selectedRating = rating;
	}
}
