package com.norraria.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * <b>File:</b> DoodleView.java<br/>
 * <b>Project:</b> NorraRia<br/>
 * <b>Description:</b> A view on which a user can draw doodles. The most
 * recent strokes are kept as separate paths so they can be undone; older
 * strokes are drawn onto a cached bitmap.<br/>
 */
public class DoodleView extends View {
    /*
     * The maximum number of paths kept separately before the oldest is
     * drawn onto the cached bitmap.
     */
    private static final int MAX_LAYERS = 3;
    
    /**
     * The list of recent paths that are still drawn individually.
     */
    private ArrayList<Path> mLayers = new ArrayList<Path>();
    
    /**
     * The paints belonging to the paths in {@link #mLayers}.
     */
    private ArrayList<Paint>  mLayerPaints   = new ArrayList<Paint>();
    
    /**
     * The most recent path.
     */
    private Path mCurrentPath;
    
    /**
     * A variable that stores the time that we've most recently selected
     * a new width for the pen.
     */
    private long timeOfLastSizeChange = 0;
    
    /**
     * The length of time that the brush size preview will be displayed
     * on the canvas when the brush size changes.
     */
    private static final int BRUSH_SIZE_DISPLAY_TIME_SEC = 1;
    
    /**
     * The translucent paint used to display the brush size preview.
     */
    private Paint    mBrushIndicatorPaint;
    
    /**
     * The bitmap for the canvas that will be drawn every frame.
     */
    private Bitmap mBitmap;
    
    /**
     * The canvas that draws into {@link #mBitmap}.
     */
    private Canvas   mCanvas;
    
    /**
     * Because we want to get coordinate values when we don't have a motion
     * event to work with, we need to assign these values when we detect
     * motion.
     */
    private float mX, mY;
    
    /**
     * Moves under 4 px on both axes are ignored, so jitter adds no curve segments. The skipped
     * distance is picked up by the next accepted move or by touchUp.
     */
    private static final float TOUCH_TOLERANCE = 4;
    
    /**
     * This variable stores our current width and height,
     * which we'll need when we're recreating the bitmap and
     * centering the brush size preview.
     */
    private int w, h;
    
    /**
     * The paint used to draw our canvas Bitmap.
     */
    private Paint    mBitmapPaint;
    
    /**
     * The {@link Paint} used for new brush strokes.
     */
    private Paint    mPaint;
    
    /**
     * Constructor, contains paint initialization.
     * 
     * @param c The context of the activity in which the doodle view will be used.
     */
    public DoodleView(Context c) {
    	super(c);
    
    	mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    	mPaint = new Paint();
    	mPaint.setAntiAlias(true);
    	mPaint.setDither(true);
    	mPaint.setColor(0xFFFF0000);
    	mPaint.setStyle(Paint.Style.STROKE);
    	mPaint.setStrokeJoin(Paint.Join.ROUND);
    	mPaint.setStrokeCap(Paint.Cap.ROUND);
    	// The default width of 12 is above the minimum of 5 that setBrushWidth accepts.
    	mPaint.setStrokeWidth(12);
    	mBrushIndicatorPaint = new Paint();
    	mBrushIndicatorPaint.setAntiAlias(true);
    	// Alpha 0x55 makes the brush preview circle translucent.
    	mBrushIndicatorPaint.setColor(0x55000000);
    	mBrushIndicatorPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Constructor, contains paint initialization. Designed to support use
     * as an Android View.
     * 
     * @param c The context of the activity in which the doodle view will be used.
     * @param attrs The group of attributes passed to this {@link View}.
     */
    public DoodleView(Context c, AttributeSet attrs){
        // Same paint setup as the single-argument constructor; a changed default must be made in
        // all three.
        super(c,attrs);
    
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);
        mBrushIndicatorPaint = new Paint();
        mBrushIndicatorPaint.setAntiAlias(true);
        mBrushIndicatorPaint.setColor(0x55000000);
        mBrushIndicatorPaint.setStyle(Paint.Style.FILL);
    }
    
    /**
     * Constructor, contains paint initialization. Designed to support use
     * as an Android View.
     * 
     * @param c The context of the activity in which the doodle view will be used.
     * @param attrs The group of attributes passed to this {@link View}.
     * @param defaultStyle The default style to apply to this view.
     */
    public DoodleView(Context c, AttributeSet attrs, int defaultStyle){
        super(c,attrs,defaultStyle);
    
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);
        mBrushIndicatorPaint = new Paint();
        mBrushIndicatorPaint.setAntiAlias(true);
        mBrushIndicatorPaint.setColor(0x55000000);
        mBrushIndicatorPaint.setStyle(Paint.Style.FILL);
    }
    
    /* (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //Clear the system
    	canvas.drawColor(0xFFFFFFFF);
    	     
    	//Draw the constant background bitmap
    	canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
    
    	//Initialize the loop iteration variables
    	Paint p;
    	Path  path;
    
    	/*
    	 * This for loop loops through the recent paths and
    	 * draws each with its own Paint.
    	 */
    	for(int i = 0; i < mLayers.size(); i++){
    		// Paths and paints are paired by index, so both lists must keep the same length and
    		// order. Index 0 is the oldest stroke and is painted first, under newer ones.
    		path = mLayers.get(i);
    		p    = mLayerPaints.get(i);
    		canvas.drawPath(path, p);
    	}
    
    	// The preview shows for 1000 ms after the last width change. Its diameter equals the
    	// stroke width, e.g. width 12 gives radius 6 at the view centre.
    	if((System.currentTimeMillis() - timeOfLastSizeChange) < (BRUSH_SIZE_DISPLAY_TIME_SEC * 1000)) 
    		canvas.drawCircle(w/2, h/2, mPaint.getStrokeWidth()/2, mBrushIndicatorPaint);
    }
    
    /* (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new, empty bitmap replaces the old one on every size change, so strokes already
        // persisted to it are not kept; the paths in mLayers still are.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        
        this.w = w;
        this.h = h;
    }
    
    /**
     * Called when a touch begins at coordinates (x,y).
     * 
     * @param x The x-coordinate of the touch event on the screen.
     * @param y The y-coordinate of the touch event on the screen.
     */
    private void touchDown(float x, float y) {
        mCurrentPath = new Path();
        
        mCurrentPath.moveTo(x, y);     
        
        mLayers.add(mCurrentPath);
        // The paint is copied so later colour or width changes leave strokes already started as
        // they were.
        mLayerPaints.add(new Paint(mPaint));
        
        mX      = x;
        mY      = y;
    }
    
    /**
     * Called whenever a touch event has moved to coordinates (x,y).
     * 
     * @param x The x-coordinate of a moving touch event on the screen.
     * @param y The y-coordinate of a moving touch event on the screen.
     */
    private void touchMoved(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The previous point is the control point and the midpoint is the end, which smooths
            // the line; e.g. from (0,0) a move to (10,4) ends the curve at (5,2).
            mCurrentPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
        }
    }
    
    /**
     * Called when a touch event has come to an end.
     */
    private void touchUp() {
        // Extends the path from the last midpoint to the last accepted point, so the stroke ends
        // where the finger did and a tap without movement still gets a segment.
        mCurrentPath.lineTo(mX, mY);
        
        /*
         * Only MAX_LAYERS paths are kept separately. Once there are more,
         * the oldest path is drawn onto the cached bitmap with its paint
         * and removed from the lists.
         */
        if(mLayers.size() > MAX_LAYERS){
            Path pathToPersist = mLayers.get(0);
            Paint  paintToPersist = mLayerPaints.get(0);
            
            mCanvas.drawPath(pathToPersist, paintToPersist);
            
            // Both lists lose index 0 together to keep the path/paint pairs aligned.
            mLayers.remove(0); mLayerPaints.remove(0);
        }
        
        mCurrentPath = null;
    }
    
    /* (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        
        /*
         * Each step of the touch event is handed to its own method,
         * after which the view is redrawn.
         */
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:{
                touchDown(x, y);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                touchMoved(x, y);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:{
                touchUp();
                invalidate();
                break;
            }
        }
        
        // Returning true for every event keeps this view receiving the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }
    
    /**
     * Removes the most recent path and its paint, if any.
     */
    public void undo(){
    	// Only the separate recent paths can be undone, at most MAX_LAYERS once a stroke has
    	// ended.
    	if(mLayers.size() > 0){
    		mLayerPaints.remove(mLayerPaints.size()-1);
    		mLayers.remove(mLayers.size()-1);
    		invalidate();
    	}
    }
    
    /**
     * Used to set the brush stroke width of subsequent drawings.
     * 
     * @param newWidth The width of the new brush stroke.
     */
    public void setBrushWidth(int newWidth){
    	// Widths under 5 are ignored with no change or redraw.
    	if(newWidth >= 5){
    		mPaint.setStrokeWidth(newWidth);
    		//To trigger the preview of the brush stroke width on screen.
    		timeOfLastSizeChange = System.currentTimeMillis();
    		// The delayed redraw at 2000 ms lands after the 1000 ms preview window, so onDraw then
    		// leaves the circle out.
    		invalidate();
    		//To ensure that the preview brush will eventually clear from the screen.
    		postInvalidateDelayed(BRUSH_SIZE_DISPLAY_TIME_SEC*1000+1000);
    	}
    }
    
    /**
     * Return the width of our current brush stroke width.
     */
    public int getBrushWidth(){
    	return (int) mPaint.getStrokeWidth();
    }
    
    /**
     * Set the brush color.
     * 
     * @param newBrushColor The color of the brush stroke.
     */
    public void setBrushColor(int newBrushColor){
    	// Takes effect from the next stroke only, since each stroke copies mPaint when it starts.
    	mPaint.setColor(newBrushColor);
    }
    
    /**
     * Clear the drawn canvas. 
     */
    public void clear(){
    	// The canvas is rebuilt because the old one draws into the recycled bitmap. The new bitmap
    	// uses the size from the last onSizeChanged.
    	mLayers.clear(); mLayerPaints.clear(); mBitmap.recycle();
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap); invalidate();
    }

}
