package com.norraria.lib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.norraria.lib.R;
import com.norraria.util.ALog;

import java.util.List;

/**
 * <b>File:</b> PieChartView.java<br/>
 * <b>Project:</b> NorraRia<br/>
 * <b>Description:</b> A {@link View} that draws a pie chart
 * of the input data.<br/>
 */
@SuppressLint("NewApi")
public class PieChartView extends View {
    
    /**
     * One slice of the chart; its value is shown as a share of the sum of all values passed to
     * setData.
     */
    public class PieChartDataPoint {
        //The data is displayed as a fraction of the total
        //data set that is represented by the chart.
        private long   value;
        private String title;
        
        public PieChartDataPoint(String title, long value) {
            this.title = title;
            this.value = value;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public long getValue() {
            return value;
        }

        public void setValue(long value) {
            this.value = value;
        }
    }
    
    public static int strokeColor(int index) {
        // Colours cycle every five entries, so index 7 gets the same colour as index 2.
        switch (index % 5) {
        case 0:
            // Adding 0xFF000000 sets the alpha byte, making the RGB colour opaque.
            return 0x3C92D3 + 0xFF000000;
        case 1:
            return 0x70AB00 + 0xFF000000;
        case 2:
            return 0xE0B32B + 0xFF000000;
        case 3:
            return 0x784BA5 + 0xFF000000;
        default:
            return 0xE36E28 + 0xFF000000;
        }
    }

    /**
     * Returns a colour resource id, not a colour; onDraw resolves it with getColor.
     */
    public static int fillColor(int index) {
        switch (index % 5) {
        case 0:
            return R.color.pie_chart_one;
        case 1:
            return R.color.pie_chart_two;
        case 2:
            return R.color.pie_chart_three;
        case 3:
            return R.color.pie_chart_four;
        default:
            return R.color.pie_chart_five;
        }
    }

    /**
     * Uses the same period of five as the colour helpers, so one index maps to the same position
     * in all three palettes.
     */
    public static int keyDrawable(int index) {
        switch (index % 5) {
            case 0:
                return R.drawable.key_drawable_one;
            case 1:
                return R.drawable.key_drawable_two;
            case 2:
                return R.drawable.key_drawable_three;
            case 3:
                return R.drawable.key_drawable_four;
            default:
                return R.drawable.key_drawable_five;
        }
    }
    
    /**
     * This is a list of {@link PieChartDataPoint} objects that are
     * passed in as {@link #data}.
     */
    private List<PieChartDataPoint> data;
    
    /**
     * This is the sum of the data represented in the chart.
     */
    private float    totalValue;
    
    /**
     * The {@link Paint} used to fill the {@link Path}s of the
     * sectors that are drawn on the pie chart.
     */
    private Paint    mFillPaint;
    
    /**
     * The {@link Paint} used to stroke the {@link Path}s of the
     * sectors that are drawn on the pie chart.
     */
    private Paint    mStrokePaint;
    
    /**
     * A {@link Paint} used to draw a linear gradient on top of
     * the pie chart itself.
     */
    private Paint    mGradientPaint;
    
    /**
     * The length of the shorter side of the view.  This number
     * is recalculated if the dimensions of the view change.
     * Re-assigned in {@link #onSizeChanged(int, int, int, int)}.
     */
    private int shortestSide;
	
	/**
	 * Constructor, contains paint initialization.
	 * 
	 * @param c The context of the activity in which this {@link View}
	 * 			was instantiated.
	 */
	public PieChartView(Context c) {
		super(c);
		
		// setLayerType exists from API 11, so older versions skip it.
		if(Build.VERSION.SDK_INT >= 11) setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		mFillPaint = new Paint();
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setAntiAlias(true);
		
		mStrokePaint = new Paint();
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeWidth(5);
		mStrokePaint.setAntiAlias(true);
		
		mGradientPaint = new Paint();
		mGradientPaint.setAntiAlias(true);
	}
	
	/**
	 * Constructor, contains paint initialization. Designed to support use
	 * as an Android View.
	 * 
	 * @param c The context of the activity in which this {@link View}
	 * 			was instantiated.
	 * @param attrs The group of attributes passed to this {@link View}.
	 */
	public PieChartView(Context c, AttributeSet attrs){
		// Same paint setup as the single-argument constructor; keep all three in step.
		super(c, attrs);
		
		if(Build.VERSION.SDK_INT >= 11) setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		mFillPaint = new Paint();
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setAntiAlias(true);
		
		mStrokePaint = new Paint();
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeWidth(5);
		mStrokePaint.setAntiAlias(true);
		
		mGradientPaint = new Paint();
		mGradientPaint.setAntiAlias(true);
	}
	
	/**
	 * Constructor, contains paint initialization. Designed to support use
	 * as an Android View.
	 * 
	 * @param c The context of the activity in which this {@link View}
	 * 			was instantiated.
	 * @param attrs The group of attributes passed to this {@link View}.
	 * @param defaultStyle The default style to apply to this view.
	 */
    public PieChartView(Context c, AttributeSet attrs, int defaultStyle){
        super(c, attrs, defaultStyle);
        
        if(Build.VERSION.SDK_INT >= 11) setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        
        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        
        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(5);
        mStrokePaint.setAntiAlias(true);
        
        mGradientPaint = new Paint();
        mGradientPaint.setAntiAlias(true);
    }
    
	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /* (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int old){
    	super.onSizeChanged(w, h, oldw, old);
    	// The chart radius derives from this, so the circle fits the shorter side.
    	shortestSide = Math.min(w, h);
    }

    /* (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
    	
    	//Draw the background for the canvas.
    	canvas.drawColor(0xFFFFFFFF);
    	
    	//DECLARATION OF ALL OTHER VARIABLES USED IN THIS FUNCTION.
    	float padding = 20, innerPadding = 10, startAngle, stopAngle, change, deflectionAngle, translationOffsetX, translationOffsetY;
    	// E.g. a 300x400 view gives shortestSide 300, radius (300 - 20) / 2 = 140, centred at
    	// (150, 200).
    	float cX = getWidth()/2, cY = getHeight()/2, radius = (shortestSide-padding)/2, loopTotal = 0;
    	//The 'change' variable represents the slice of the pie that each bar represents.
    	//The 'change' divided by the totalValue represents the fraction of the pie chart taken up by the bar.
    	Path sector; RectF rect, bounds;
    	// Both gradient colours have alpha 0x44, so the overlay lightens the top of a sector and
    	// darkens the bottom without hiding the fill.
    	int   startGradientColor = 0x44FFFFFF, endGradientColor = 0x44000000;
    	
    	// With null or empty data a single grey full circle is drawn. Its bisector angle is π, so
    	// it is shifted innerPadding = 10 px to the left.
    	if(data == null || data.size() == 0){ 
    		canvas.save();
    		startAngle = 0; 
    		stopAngle = 360; 
    		mFillPaint.setColor(0xFF999999);
    		mStrokePaint.setColor(0xFF555555);
    		deflectionAngle = (float)Math.PI*2;
        	translationOffsetX = (float) (innerPadding * Math.cos(0 + (deflectionAngle/2)));
            translationOffsetY = (float) (innerPadding * Math.sin(0 + (deflectionAngle/2)));
            canvas.translate(translationOffsetX, translationOffsetY);
            rect = new RectF(cX-radius, cY-radius, cX+radius, cY+radius);
            sector = new Path();
            sector.moveTo(rect.centerX(),rect.centerY());
            sector.lineTo(cX, cY);
            sector.addArc(rect, startAngle, stopAngle-startAngle); 
            sector.lineTo(rect.centerX(),rect.centerY());
            sector.close();                    
            bounds = new RectF();
            sector.computeBounds(bounds, false);
            // The gradient is vertical and spans only this sector's bounds, so each slice is
            // shaded top to bottom on its own.
            mGradientPaint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, startGradientColor, endGradientColor, Shader.TileMode.CLAMP));
            canvas.drawPath(sector, mFillPaint);
            canvas.drawPath(sector, mGradientPaint);
            canvas.drawPath(sector, mStrokePaint);
            canvas.restore();
    		return;
    	}
        
        for(int i = 0; i < data.size(); i++){
        	// Each slice is translated from the untouched origin; the restore at the end of the
        	// loop stops the offsets from adding up.
        	canvas.save();
            // Angles are cumulative and run clockwise from 3 o'clock; e.g. values 1, 1, 2 give
            // slices of 0–90, 90–180 and 180–360 degrees.
            startAngle = (loopTotal/totalValue)*360; 
            ALog.out("startAngle " + startAngle);
            change = data.get(i).getValue(); //the value of this slice.
            loopTotal += change;
            stopAngle = (loopTotal/totalValue)*360;
            
            // fillColor gives a resource id, resolved to a colour here; strokeColor already
            // returns one.
            mFillPaint.setColor(getResources().getColor(fillColor(i)));
            mStrokePaint.setColor(strokeColor(i));
            
            /*
             * This code allows us to translate the drawing of the sector
             * from the center of the circle.
             */
            deflectionAngle = (float) (Math.PI * 2 * (change/totalValue));
            
            /*
             * This is the distance to translate the sector along a line that bisects the 
             * sector in question.
             * 
             * The startAngle factors into the calculation because the bisecting line
             * starts at the sector's start angle.
             */
            translationOffsetX = (float) (innerPadding * Math.cos(Math.toRadians(startAngle) + (deflectionAngle/2)));
            translationOffsetY = (float) (innerPadding * Math.sin(Math.toRadians(startAngle) + (deflectionAngle/2)));
            
            // E.g. a 0–90 degree slice moves about 7.1 px right and 7.1 px down, since y grows
            // downward.
            canvas.translate(translationOffsetX, translationOffsetY);
            
            rect = new RectF(cX-radius, cY-radius, cX+radius, cY+radius);
            
            sector = new Path();
            sector.moveTo(rect.centerX(),rect.centerY());
            sector.lineTo(cX, cY);
            sector.addArc(rect, startAngle, stopAngle-startAngle); 
            sector.lineTo(rect.centerX(),rect.centerY());
            sector.close();                    
            
            //Draw the gradient on the chart.
            bounds = new RectF();
            sector.computeBounds(bounds, false);
            mGradientPaint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, startGradientColor, endGradientColor, Shader.TileMode.CLAMP));
                 
            //Draw the piece of the pie
            canvas.drawPath(sector, mFillPaint);
            
            //Draw the gradient shadow
            canvas.drawPath(sector, mGradientPaint);
            
            //Draw the outline of the piece
            canvas.drawPath(sector, mStrokePaint);
            
            canvas.restore();
        }
    }
    
    public List<PieChartDataPoint> getData() {
        // Returns the stored list itself. After changing values in it, call setData again so
        // totalValue is recomputed.
        return data;
    }

    public void setData(List<PieChartDataPoint> data) {
        this.data = data;
        
        // Reset so repeated calls do not accumulate; with null data it stays 0 and onDraw draws
        // the empty chart.
        totalValue = 0;
        
        if(data != null){
            for(PieChartDataPoint pieChartDataPoint : data) {
                totalValue += pieChartDataPoint.getValue();
            }
        }
        
        invalidate();
    }
    
}
