package org.velrenex.proxy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The OK button of the rating prompt: five stars open the app's page in the store, one to four
 * send the feedback text. Either way the prompt is not shown again.
 */
class RatingOkListener implements DialogInterface.OnClickListener {
	private final Context context;

	RatingOkListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (RatingDialog.selectedRating == 5) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + context.getPackageName())));
		} else if (RatingDialog.selectedRating > 0) {
			Intent feedback = new Intent(Intent.ACTION_SEND);
			feedback.setType("text/plain");
			feedback.putExtra(Intent.EXTRA_TEXT, RatingDialog.feedbackText.getText().toString());
			context.startActivity(feedback);
		}
		context.getSharedPreferences("apprater", 0).edit().putBoolean("dontshowagain", true).commit();
	}
}
