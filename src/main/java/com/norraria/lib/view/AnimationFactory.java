package com.norraria.lib.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Card-flip transitions between the children of a ViewAnimator.
 */
public class AnimationFactory {

	public enum FlipDirection {
		LEFT_RIGHT, RIGHT_LEFT
	}

	private static final long HALF_DURATION = 250;

	/**
	 * Turns the shown child away about the vertical axis and the other child in, in the given
	 * direction. RIGHT_LEFT moves to the next child, LEFT_RIGHT to the previous one (with two
	 * children both reach the other child).
	 */
	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir) {
		float sign = dir == FlipDirection.LEFT_RIGHT ? 1 : -1;

		Animation out = new FlipAnimation(0, 90 * sign);
		out.setDuration(HALF_DURATION);
		out.setInterpolator(new AccelerateInterpolator());

		Animation in = new FlipAnimation(-90 * sign, 0);
		in.setDuration(HALF_DURATION);
		in.setStartOffset(HALF_DURATION);
		in.setInterpolator(new DecelerateInterpolator());

		viewAnimator.setOutAnimation(out);
		viewAnimator.setInAnimation(in);
		if (dir == FlipDirection.RIGHT_LEFT)
			viewAnimator.showNext();
		else
			viewAnimator.showPrevious();
	}

	/**
	 * Rotates a view about its vertical centre line, from one angle (degrees) to another.
	 */
	private static class FlipAnimation extends Animation {
		private final float mFrom;
		private final float mTo;
		private final Camera mCamera = new Camera();
		private float mCenterX;
		private float mCenterY;

		FlipAnimation(float from, float to) {
			mFrom = from;
			mTo = to;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			mCenterX = width / 2f;
			mCenterY = height / 2f;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float degrees = mFrom + (mTo - mFrom) * interpolatedTime;
			// Hidden while turned edge-on or past it, so the back of the panel never shows.
			t.setAlpha(Math.abs(degrees) >= 90 ? 0 : 1);
			Matrix matrix = t.getMatrix();
			mCamera.save();
			mCamera.rotateY(degrees);
			mCamera.getMatrix(matrix);
			mCamera.restore();
			matrix.preTranslate(-mCenterX, -mCenterY);
			matrix.postTranslate(mCenterX, mCenterY);
		}
	}
}
