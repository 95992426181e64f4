/*
 * Animation listener that sets its view to GONE once the animation ends, so a faded-out view also
 * drops out of layout.
 */
package org.velrenex.proxy;

import android.view.View;
import android.view.animation.Animation;

class HideOnAnimationEnd implements Animation.AnimationListener {
	final View view;
	HideOnAnimationEnd(View view) {
		this.view = view;
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		view.setVisibility(View.GONE);
	}
	@Override public void onAnimationStart(Animation animation) {}
	@Override public void onAnimationRepeat(Animation animation) {}
}
