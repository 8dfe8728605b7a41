/*
 * Starts a stored animation on a view when run, holding the view only weakly so a pending runnable
 * does not keep it reachable.
 */
package com.mivorio.dev137436.app246205;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
	private final Animation animation;
	private final WeakReference<View> viewRef;

	public AnimationStarter(View view, Animation animation) {
		this.viewRef = new WeakReference<>(view);
		this.animation = animation;
	}

	@Override
	public final void run() {
		View view = viewRef.get();
		Animation animation = this.animation;
		// Skips views that were collected or are GONE.
		if (view != null && animation != null && view.getVisibility() != View.GONE) {
			view.startAnimation(animation);
		}
	}
}
