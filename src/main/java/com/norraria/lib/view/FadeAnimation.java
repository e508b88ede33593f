/*
 * Builds a 300 ms fade-in or fade-out alpha animation that reports its end through a single-method
 * callback. The factory sets the alpha range, stores the callback, and attaches an animation
 * listener that reads the stored callback only when the animation ends, so one set later through
 * setCompletionListener is still called.
 */
package com.norraria.lib.view;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * <b>File:</b> FadeAnimation.java<br/>
 * <b>Description:</b> Defines a class for animating the transition of a view
 * from invisible to visible and vice versa.<br/>
 */
public class FadeAnimation extends AlphaAnimation{
	private static final long DEFAULT_FADE_DURATION = 300;
	
	public interface OnCompletionListener{
		public void animationComplete();
	}

	private OnCompletionListener mCompletionListener;

	public static FadeAnimation createFadeAnimation(boolean fadeIn, OnCompletionListener completionListener){
		// Fading in runs alpha from 0 to 1; fading out runs from 1 to 0.
		final FadeAnimation anim = new FadeAnimation(fadeIn?0.0F:1.0F, fadeIn?1.0F:0.0F);
		anim.setCompletionListener(completionListener);
		// Animation holds one listener, so a later setAnimationListener call on the result would
		// replace this one and the completion callback would no longer fire.
		anim.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				if(anim.getCompletionListener()!=null) 
					anim.getCompletionListener().animationComplete();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}		
		});
		anim.setDuration(DEFAULT_FADE_DURATION);
		return anim;
	}
	
	public FadeAnimation(float fromAlpha, float toAlpha) {
		super(fromAlpha, toAlpha);
	}

	/**
	 * @return the mCompletionListener
	 */
	public OnCompletionListener getCompletionListener() {
		return mCompletionListener;
	}

	/**
	 * @param mCompletionListener the mCompletionListener to set
	 */
	public void setCompletionListener(OnCompletionListener mCompletionListener) {
		this.mCompletionListener = mCompletionListener;
	}

}
