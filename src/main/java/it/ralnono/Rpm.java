/*
 * Draws a quarter-circle tachometer sized from the view height. Every arc uses an oval twice the
 * view's width and height, centred on the bottom-right corner, so only its top-left quarter shows;
 * arcs start at 180° on the left and sweep clockwise up to 270° at the top, covering 0 to 16000
 * rpm. setRpm only stores the value, which onDraw reads on its next pass.
 */
package it.ralnono;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class Rpm extends View {
	private Paint mPaint;
	private RectF r;
	private float rpm;
	private Paint paintText;
	

	public Rpm(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		paintText = new Paint();
		r = new RectF();
		rpm=0;	
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		
		paintText.setColor(Color.WHITE);
		paintText.setTextSize(11);
		paintText.setAntiAlias(true);
		paintText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintText.setTextSize(30);
			
		// getHeight()/10 is integer division before the float factor: height 200 gives a 36 px
		// band. The band sweeps rpm/16000 of 90°, so 8000 rpm fills 45° and values above 16000 run
		// past the top.
		mPaint.setStrokeWidth(getHeight()/10*1.8f);
		mPaint.setColor(Color.rgb(192, 0, 0));
		r.set(getHeight()/2.5f, getHeight()/2.5f, getWidth()*2-getHeight()/2.5f, getHeight()*2-getHeight()/2.5f);
		canvas.drawArc(r, 180, (rpm/16000)*90, false, mPaint);
		
		mPaint.setStrokeWidth(getHeight()/10*4f);
		r.set(getHeight()/3.5f, getHeight()/3.5f, getWidth()*2-getHeight()/3.5f, getHeight()*2-getHeight()/3.5f);
		// A thicker 1° arc at the band's end serves as the needle.
		canvas.drawArc(r, 180 + (rpm/16000)*90, 1, false, mPaint);
		
		mPaint.setStrokeWidth(12);
		mPaint.setColor(Color.rgb(240, 240, 240));
		r.set(getHeight()/14, getHeight()/14, getWidth()*2-getHeight()/14, getHeight()*2-getHeight()/14);
		// Light outer scale arc, then a thin grey inner arc framing the band.
		canvas.drawArc(r, 180, 90, false, mPaint);
		
		mPaint.setStrokeWidth(2);
		mPaint.setColor(Color.rgb(100, 100, 100));
		r.set(getHeight()/1.8f, getHeight()/1.8f, getWidth()*2-getHeight()/1.8f, getHeight()*2-getHeight()/1.8f);
		canvas.drawArc(r, 180, 90, false, mPaint);
		
		mPaint.setColor(Color.rgb(240, 240, 240));
		// 16 ticks 5.625° apart (90/16); every other one is labelled, so labels run from 0 to
		// 14000. Math.PI / 32 is the same step in radians.
		for (int i = 0; i < 16; i++) {				 
			if (i%2==0) {
			mPaint.setStrokeWidth(getHeight()/13f);
			// Labels are placed from the bottom-right corner: at i = 0 the text sits at x =
			// height/6, y = height, the left end of the scale, and it rises as the angle grows.
			canvas.drawText(""+i*1000, 
					getWidth()-(float)Math.cos(i * Math.PI / 32)*(getWidth()-getHeight()/6),
					getHeight()-(float)Math.sin(i * Math.PI / 32)*(getHeight()-getHeight()/6),
					paintText);
			} else {
				mPaint.setStrokeWidth(getHeight()/20f);
			}
			
			r.set(getHeight()/10f, getHeight()/10f, getWidth()*2-getHeight()/10f, getHeight()*2-getHeight()/10f);
			canvas.drawArc(r, 180 + (float)(i*5.625), 1, false, mPaint);
		}

	}

	public void setRpm(int rpm) {
		this.rpm = rpm;
	}
}
