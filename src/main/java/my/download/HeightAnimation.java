package my.download;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens or closes a panel by animating its height. State 1 goes from startHeight to endHeight and
 * hides the view at the end when endHeight is 0; state 0 shows the view and goes back from
 * endHeight to startHeight. Subclasses hear of the end through onAnimationFinished.
 */
public class HeightAnimation extends Animation {
	protected int state;
	private final View target;
	private final int startHeight;
	private final int endHeight;
	private final boolean fade;

	public HeightAnimation(View target, int duration, int startHeight, int endHeight, boolean fade) {
		setDuration(duration);
		this.target = target;
		this.startHeight = startHeight;
		this.endHeight = endHeight;
		this.fade = fade;
		setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				if (state == 1 && endHeight == 0) HeightAnimation.this.target.setVisibility(View.GONE);
				onAnimationFinished();
			}
		});
	}

	/** Picks the direction before the animation starts; state 0 makes the view visible first. */
	public void setState(int state) {
		this.state = state;
		if (state == 0) {
			ViewGroup.LayoutParams params = target.getLayoutParams();
			params.height = endHeight;
			target.setLayoutParams(params);
			target.setVisibility(View.VISIBLE);
		}
	}

	public void onAnimationFinished() {
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		int from = state == 1 ? startHeight : endHeight;
		int to = state == 1 ? endHeight : startHeight;
		ViewGroup.LayoutParams params = target.getLayoutParams();
		params.height = from + (int) ((to - from) * interpolatedTime);
		target.setLayoutParams(params);
		if (fade) target.setAlpha(state == 1 ? 1.0f - interpolatedTime : interpolatedTime);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
