package org.velrenex.proxy;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import org.velrenex.R;

/**
 * A dialog prompting the user to rate the app and write feedback.
 */
public class RatingDialog {
	/**
	 * These static fields hold the state of the last shown dialog. The star listeners read and
	 * write them directly.
	 */
	static int[] starColors = new int[5];
	/**
	 * Index 0 is the gray for unselected stars and index 1 is the primary color. Both are set in
	 * showPrompt before any listener can run.
	 */
	static int[] colors = new int[2];
	static int selectedRating;

	static ImageView star1;
	static ImageView star2;
	static ImageView star3;
	static ImageView star4;
	static ImageView star5;
	static EditText feedbackText;

	/**
	 * Animates a star's color change.
	 * @param star The star to animate.
	 * @param from The starting color.
	 * @param to The ending color.
	 * @param starIndex The index of the star (1-5) used to lengthen the animation.
	 */
	static void animateStarColor(ImageView star, int from, int to, int starIndex) {
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
		// The duration is 320 plus 120 per index. For example, star 1 takes 440 ms and star 5
		// takes 920 ms.
		colorAnimation.setDuration(320 + 120 * starIndex);
		colorAnimation.addUpdateListener(animator -> {
			// The color should be between the start and end values.
			final Integer value = (Integer) animator.getAnimatedValue();
			// Convert to drawable to manipulate the star image with a color filter.
			final Drawable drawable = star.getDrawable();
			// mutate() keeps the filter off other users of the same drawable resource.
			drawable.mutate().setColorFilter(
				new PorterDuffColorFilter(
					value,
					PorterDuff.Mode.SRC_ATOP
				)
			);
			star.setImageDrawable(drawable);
		});
		colorAnimation.start();
	}

	// Click listeners of the five stars.
	private static View.OnClickListener star1Listener = new Star1ClickListener();
	private static View.OnClickListener star2Listener = new Star2ClickListener();
	private static View.OnClickListener star3Listener = new Star3ClickListener();
	private static View.OnClickListener star4Listener = new Star4ClickListener();
	private static View.OnClickListener star5Listener = new StarResetListener();

	/**
	 * Shows the rating prompt to the user as long as they haven't opted out of it.
	 * @param context The caller context.
	 */
	public static void showPrompt(final Context context) {
		// The launch counter keeps counting until a prompt is shown.
		final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean("dontshowagain", false))
			// User opted out of the prompt.
			return;

		final SharedPreferences.Editor editor = prefs.edit();

		// Increment the launch counter.
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch.
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			// Set first launch as current time.
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Prompt the user to rate if it's their nth launch and x days have passed since first launch.
		if (launch_count < 6 || System.currentTimeMillis() < date_firstLaunch + 259_200_000 /*3 days*/) {
			// Committing here still saves the incremented counter and the first-launch date.
			editor.commit();
			return;
		}

		// The context must be an Activity, otherwise this cast throws ClassCastException.
		final Activity activity = (Activity) context;
		// Gray for unselected stars, primary color for selected ones.
		final int gray = ContextCompat.getColor(context, R.color.rating_dialog_gray);
		final int blue = ContextCompat.getColor(context, R.color.rating_dialog_primary);
		colors[0] = gray;
		colors[1] = blue;

		// Inflate the dialog's content view.
		final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_rating, null);
		// Builder to construct our dialog.
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.RatingDialogStyle_Light);
		dialogBuilder.setTitle("Rate Ocean Browser");
		dialogBuilder.setView(dialogView);
		dialogBuilder.setPositiveButton(android.R.string.ok, new RatingOkListener(context));

		star1 = dialogView.findViewById(R.id.rating1);
		star2 = dialogView.findViewById(R.id.rating2);
		star3 = dialogView.findViewById(R.id.rating3);
		star4 = dialogView.findViewById(R.id.rating4);
		star5 = dialogView.findViewById(R.id.rating5);
		feedbackText = dialogView.findViewById(R.id.feedbackEditText);

		// Tint all stars gray.
		final int starColor = colors[0];
		final ImageView[] starArray = {star1, star2, star3, star4, star5};
		for (int i = 0; i < starArray.length; i++) {
			ImageView starView = starArray[i];
			Drawable drawable = starView.getDrawable();
			drawable.mutate().setColorFilter(
				new PorterDuffColorFilter(
					starColor,
					PorterDuff.Mode.SRC_ATOP
				)
			);
			starView.setImageDrawable(drawable);
			starColors[i] = starColor;
		}
		star1.setOnClickListener(star1Listener);
		star2.setOnClickListener(star2Listener);
		star3.setOnClickListener(star3Listener);
		star4.setOnClickListener(star4Listener);
		star5.setOnClickListener(star5Listener);
		// Restore the previously selected rating.
		switch (selectedRating) {
			case 1:
				star1.performClick();
				break;
			case 2:
				star2.performClick();
				break;
			case 3:
				star3.performClick();
				break;
			case 4:
				star4.performClick();
				break;
			case 5:
				star5.performClick();
		}

		// Create the dialog from the builder and set some properties before showing it.
		final AlertDialog ratingDialog = dialogBuilder.create();
		ratingDialog.setCancelable(true);
		ratingDialog.setCanceledOnTouchOutside(true);
		ratingDialog.show();

		// Since the dialog was actually shown, restore the first launch date and reset counter.
		editor.putLong("date_firstlaunch", date_firstLaunch);
		// Because the date is kept, only six more calls are needed before the prompt shows again.
		editor.putLong("launch_count", 0);
		// Make sure to actually commit changes!
		editor.commit();
	}
}
