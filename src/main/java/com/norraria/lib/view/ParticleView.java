/*
 * Animates cloud images drifting horizontally across the view. A handler-posted runnable adds a
 * cloud every few seconds while fewer than twenty exist, and a timer asks for a redraw every 40
 * ms. Each draw moves every cloud by its velocity, paints it scaled into its rectangle, and drops
 * those that have left the view. Both repeating jobs start in the constructor, stop on detach and
 * restart on reattach.
 */
package com.norraria.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.norraria.lib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ParticleView extends View {
	private Paint mPaint;

	private class Particle {
		Point dimensions;
		Point location;
		PointF velocity;
		
		public Particle(Point dimensions, Point location, PointF velocity) {
			this.dimensions = dimensions;
			this.location = location;
			this.velocity = velocity;
		}
		
		public void update() {
			// Compound assignment truncates the float sum to int, e.g. x = 10 with velocity 2.6
			// becomes 12.
			location.x += velocity.x;
			location.y += velocity.y;
		}
		
		/**
		 * Draws this particle if it is at least partly on screen.
		 * @param c	The canvas on which to draw.
		 * @return	True if drawn, false if off screen.
		 */
		public boolean drawIfValid(Canvas c) {
			boolean retval = true;
			// A cloud counts as visible while its rectangle overlaps the canvas; a left spawn at x
			// = -width + 1 passes the x > -width test by one pixel.
			if (location.x <= c.getWidth() && location.y <= c.getHeight() &&
				location.x > -dimensions.x && location.y > -dimensions.y) {
				Rect rect = new Rect(location.x, location.y, location.x + dimensions.x, location.y + dimensions.y);
				c.drawBitmap(cloudBitmap, null, rect, mPaint);
			} else {
				retval = false;
			}
			return retval;
		}
		
	}
	
	private static final int max_particles = 20;
	Timer t = new Timer();
	private List<Particle> particleList = new ArrayList<Particle>();
	private Handler spawnHandler = new Handler();
	private Runnable spawner = new Runnable(){
		@Override
		public void run() {
			if (particleList.size() < max_particles) {
				generateParticle();
			}
			// The float in [5, 10) is truncated before scaling, so the next spawn comes after 5000
			// to 9000 ms in whole seconds.
			spawnHandler.postDelayed(spawner, 1000 * (long)randomFloatWithBounds(5, 10));
		}
	};
	private Bitmap cloudBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_cloud_particle);
	private ArrayList<Particle> removeBuffer;
	private Random r;
	private boolean detached;
	
	public ParticleView(Context context) {
		super(context);
		spawnHandler.postDelayed(spawner, 1);
		t.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				// Runs on the timer thread, so the redraw request must use postInvalidate rather
				// than invalidate.
				ParticleView.this.postInvalidate();
			}
		}, 0, 40);
		mPaint = new Paint();
		removeBuffer = new ArrayList<Particle>();
		r = new Random();
	}

	public ParticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		spawnHandler.postDelayed(spawner, 1);
		t.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				ParticleView.this.postInvalidate();
			}
		}, 0, 40);
		mPaint = new Paint();
		removeBuffer = new ArrayList<Particle>();
		r = new Random();
	}

	public ParticleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		spawnHandler.postDelayed(spawner, 1);
		t.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				ParticleView.this.postInvalidate();
			}
		}, 0, 40);
		mPaint = new Paint();
		removeBuffer = new ArrayList<Particle>();
		r = new Random();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (detached) {
			detached = false;
			// A cancelled Timer cannot be scheduled again, so a fresh one is made; the detached
			// flag keeps the first attach from adding a second schedule to the one the constructor
			// started.
			t = new Timer();
			t.scheduleAtFixedRate(new TimerTask(){
				@Override
				public void run() {
					ParticleView.this.postInvalidate();
				}
			}, 0, 40);
			spawnHandler.postDelayed(spawner, 1);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		detached = true;
		t.cancel();
		spawnHandler.removeCallbacks(spawner);
		super.onDetachedFromWindow();
	}

	private void generateParticle() {
		boolean spawnLeft = r.nextBoolean();
		float height = randomFloatWithBounds(50,150);
		// Width keeps the bitmap's aspect ratio: a 200x100 bitmap at height 120 gives width 240.
		float width = cloudBitmap.getWidth() * (height / cloudBitmap.getHeight());
		float yOrigin = randomFloatWithBounds(0,getHeight() - height); 
		float velocity = randomFloatWithBounds(1,3);
		
		Point point = new Point((int)width, (int)height);
		// Left spawns start just off the left edge and move right; right spawns start at the last
		// pixel column and get the velocity of 1 to 3 pixels per frame negated.
		Point origin = new Point(spawnLeft ? (int)(-width + 1) : (getWidth() - 1), (int)yOrigin);
		if (!spawnLeft) {velocity = -velocity;}
		Particle p = new Particle(point, origin, new PointF(velocity, 0));
		particleList.add(p);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		//Draw every particle
		for (Particle particle : particleList) {
			particle.update();
			boolean drawn = particle.drawIfValid(canvas);
			if (!drawn) {
				removeBuffer.add(particle);
			}
		}
		// Removal waits until after the loop, since removing from the list inside the for-each
		// would throw ConcurrentModificationException.
		particleList.removeAll(removeBuffer);
		removeBuffer.clear();
	}
	
	private float randomFloatWithBounds(float lower, float upper) {
		float diff = upper - lower;
		return (r.nextFloat() * diff) + lower;
	}

}
