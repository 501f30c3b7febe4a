/*
 * Plots a live, scrolling line of timed samples over a one-minute window, with a fixed grid, a
 * movable cursor and text readouts. addPoint pins each new sample to the right edge, shifts the
 * drawn Path left by the elapsed time in pixels and appends a quadratic segment. onDraw strokes
 * the current and previous paths and overlays the grid, labels and readouts. trasformaX and
 * trasformaY map milliseconds and values to pixels using sizes set in onMeasure, so samples are
 * ignored until the view has been measured; getTime maps a pixel back to a time in the window.
 */
package it.ralnono;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class GraficoContinuo extends View {
	/**
	 * Visible time window in milliseconds (0 to 60000) and value range (0 to 200) mapped onto the
	 * plot area.
	 */
	private double minX;
	private double maxX;
	private double minY;
	private double maxY;
	/**
	 * Seconds between labelled vertical grid lines, and the value step between horizontal ones.
	 */
	private int intervallo;
	private int sezioniY;
	private String value;
	private String unit;
	/**
	 * path is the segment being extended; path2 keeps the previous segment on screen after a
	 * rollover in addPoint.
	 */
	private Path path;
	private Path path2;
	private Path pathfill;
	private Path pathfill2;
	/**
	 * Once numPoints exceeds maxPunti, addPoint starts a fresh path.
	 */
	private int maxPunti;
	private int numPoints;
	/**
	 * Width from the previous onMeasure, zero before the first one; used to rescale path when the
	 * width changes.
	 */
	private int parentWidth;
	private long tempo0;
	private long tempoMax;
	/**
	 * Time and value of the last sample, where the next curve segment starts.
	 */
	private long prevX;
	private double prevY;
	private String titolo;
	private boolean displayVal;
	private boolean doppio;
	private Matrix scaleMatrix;
	/**
	 * Plot height is the view height minus a 20 px top margin and 20 px for the time labels;
	 * padding is the left and right inset.
	 */
	private int altezzaGrafico;
	private int larghezzaGrafico;
	private int altezza;
	private int padding;
	private Paint mPaint;
	private Paint mPaintFill;
	private Paint paintText;
	private Paint paintText2; 
	private Paint paintText3; 
	private Paint paintText4;
	private Paint paintText5;
	private Paint paintText6;
	private boolean showRecord;
	/**
	 * Cursor x in pixels; 0 hides the cursor in onDraw.
	 */
	private int xLinea;
	

	public GraficoContinuo(Context context, AttributeSet attrs) {
		super(context, attrs);
		path = new Path();
		path2 = new Path();
		pathfill = new Path();
		pathfill2 = new Path();
		maxPunti = 500;
		numPoints = 0;
		tempo0 = 0;
		prevX = 0;
		prevY = 0;
		maxX = 1000*60;
		minY = 0;
		maxY = 200;
		minX = 0;
		intervallo = 10;
		sezioniY = 50;
		value = "0";
		titolo = "";
		displayVal = false;
		doppio = false;

		scaleMatrix = new Matrix();
		mPaint = new Paint();
		mPaintFill = new Paint();
		paintText = new Paint();
		paintText2 = new Paint();
		paintText3 = new Paint();
		paintText4 = new Paint();
		paintText5 = new Paint();
		paintText6 = new Paint();

		mPaint.setStrokeWidth(4);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.rgb(192, 0, 0));
				
		mPaintFill.setStrokeWidth(2);
		mPaintFill.setAntiAlias(true);
		mPaintFill.setColor(Color.rgb(192, 0, 0));
		mPaintFill.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintFill.setAlpha(50);

		paintText.setColor(Color.WHITE);
		paintText.setTextSize(13);
		paintText.setAntiAlias(true);
		// Long dashes for horizontal grid lines; paintText6 has short dots for vertical lines, and
		// paintText2 is solid for labels and the zero line.
		paintText.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));

		paintText6.setColor(Color.WHITE);
		paintText6.setTextSize(13);
		paintText6.setAntiAlias(true);
		paintText6.setPathEffect(new DashPathEffect(new float[] { 3, 3 }, 0));
		
		paintText2.setColor(Color.WHITE);
		paintText2.setTextSize(13);
		paintText2.setAntiAlias(true);

		paintText3.setColor(Color.WHITE);
		paintText3.setTextSize(13);
		paintText3.setAntiAlias(true);
		paintText3.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintText3.setTextSize(22);

		paintText4.setColor(Color.RED);
		paintText4.setTextSize(13);
		paintText4.setAntiAlias(true);
		// Red dashed record line; paintText5 is the red bold text for the record label and the
		// value readout.
		paintText4.setPathEffect(new DashPathEffect(new float[] { 2, 1 }, 0));

		paintText5.setColor(Color.RED);
		paintText5.setTextSize(21);
		paintText5.setAntiAlias(true);
		paintText5.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

	}
	
	public void displayVal(boolean show) {
		displayVal = show;
	}
	
	public void setTitolo(String txt) {
		titolo = txt;
	}
	public void setIntervallo(int x) {
		intervallo = x;
	}
	public void setMaxY(int y) {
		maxY = y;
	}
	public void setSezione(int x) {
		sezioniY = x;
	}
	public void setValue(String v) {
		value = v;
	}
	public void setUnit(String u) {
		unit = u;
	}
	public void setDoppio(boolean hasDoppio) {
		doppio = hasDoppio;
		// Turns the line and readout grey; passing false does not restore the constructor's red.
		if(doppio) {
			mPaint.setColor(Color.GRAY);
		}
		if(doppio) {
			paintText5.setColor(Color.GRAY);
		}
	}

	public void addPoint(long X, double Y) {
		// Before the first onMeasure the pixel mapping has zero size, so the sample is dropped.
		if (altezza==0)
			return;
		
		if (numPoints == 0) {
			tempo0 = X;
			path.moveTo(trasformaX(maxX), trasformaY(Y));
		} else if (numPoints > maxPunti) {
			// Rollover closes the current path at the right edge and shifts it like any other
			// point, keeps it as path2, then starts a new path from the same spot so the line
			// stays continuous.
			path.lineTo(trasformaX(maxX), trasformaY(prevY)); // va a fine pagina
			// trasformaX of a duration minus padding gives its width in pixels: with view width
			// 500 (padding 10, plot width 480), 1000 ms gives 18 - 10 = 8 px of leftward shift.
			path.offset(-(trasformaX(X - prevX) - padding), 0); // sposta
			path2 = path;
			path = new Path();
			path.moveTo(trasformaX(maxX), trasformaY(prevY));
			path.offset(-(trasformaX(X - prevX) - padding), 0);
			path.quadTo(trasformaX(maxX - (X - prevX)), trasformaY(prevY),
					trasformaX(maxX - (X - prevX) / 2),
					(trasformaY(prevY) + trasformaY(Y)) / 2);
			// Set to 0 here and raised to 1 below, so the first-sample branch is not entered
			// again.
			numPoints = 0;
		} else {
			path.offset(-(trasformaX(X - prevX) - padding), 0);
			// After the shift the previous end sits at maxX - dt; it becomes the control point and
			// the curve ends halfway to the new sample in time and value, so corners are smoothed
			// and the drawn line trails the newest point by half an interval.
			path.quadTo(trasformaX(maxX - (X - prevX)), trasformaY(prevY),
					trasformaX(maxX - (X - prevX) / 2),
					(trasformaY(prevY) + trasformaY(Y)) / 2);
			if (path2!=null)
				path2.offset(-(trasformaX(X - prevX) - padding), 0);
		}

		prevX = X;
		prevY = Y;

		// The readout truncates toward zero: 72.9 shows as 72.
		value= "" + (int)Y;
		numPoints++;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, mPaint);
		if (path2!=null)
			canvas.drawPath(path2, mPaint);
		canvas.drawPath(pathfill, mPaintFill);
		
        //assi y
		for(int y = (int)minY; y< maxY ; y++) {
			if (y % sezioniY==0) {
				if(y!=0)
					canvas.drawLine(padding, trasformaY(y), larghezzaGrafico+padding, trasformaY(y), paintText);
				else
					canvas.drawLine(padding, trasformaY(y), larghezzaGrafico+padding, trasformaY(y), paintText2);
				
				canvas.drawText("" + y, 7, trasformaY(y)-2, paintText2);
			}
		}
		//assi x
		for (int x = 0 ; x < (maxX/1000) ; x++) {
			if (x % intervallo==0) {
				if(x!=0)
					canvas.drawLine(trasformaX(x*1000),20,trasformaX(x*1000),altezzaGrafico+20, paintText6);
				canvas.drawText("" + trasformaOre(x) , trasformaX(x*1000), altezzaGrafico+35, paintText2);
			}
		}
		
		//linea per vedere il tempo
		if(xLinea!=0) {
			canvas.drawLine(xLinea,0,xLinea,altezzaGrafico+40, paintText2);
			if(value != "") {
				canvas.drawText(value, xLinea , 33, paintText3);
			}
		}
		
		//record
		if(showRecord) {
			canvas.drawLine(trasformaX(tempoMax),20,trasformaX(tempoMax),altezzaGrafico+20, paintText4);
			canvas.drawText("" + (tempoMax/1000.0) , trasformaX(tempoMax), altezzaGrafico+35, paintText5);
		}
		canvas.drawText(titolo, 50, altezza-30, paintText3);
		if (displayVal) {
			// With doppio the readout drops from y 30 to y 50.
			if(doppio)
				canvas.drawText(value +unit, larghezzaGrafico-90, 50, paintText5);
			else 
				canvas.drawText(value +unit, larghezzaGrafico-90, 30, paintText5);
		}
	}
	
	public void setLine(int lineTime) {
		xLinea = lineTime;
		// Clamps to the plot area: with view width 500, 600 becomes 490 and 3 becomes 10. Before
		// measuring both bounds are 0, so the cursor becomes 0 and stays hidden.
		if(xLinea>larghezzaGrafico+padding) {
			xLinea = larghezzaGrafico+padding;
		} else if(xLinea< padding) {
			xLinea = padding;
		}
	}
	
	public long getTime(int x) {	
		// Inverse of trasformaX, relative to the window rather than to any sample: with padding 10
		// and plot width 480, x 250 gives 240/480 of 60000 = 30000 ms.
		return (long) (((double) (x-padding) / larghezzaGrafico) * (maxX-minX) + minX);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		float scale = 1f;
		// On a width change, path is moved so its right end lands on the new right edge, then
		// scaled horizontally about that edge by new/old width: 500 to 600 shifts by 100 and
		// scales by 1.2 around x 590.
		if (parentWidth != 0) {
			path.offset((MeasureSpec.getSize(widthMeasureSpec) - parentWidth), 0);
			scale = MeasureSpec.getSize(widthMeasureSpec) / (float) parentWidth;
		}

		parentWidth = MeasureSpec.getSize(widthMeasureSpec);

		altezza = MeasureSpec.getSize(heightMeasureSpec);
		altezzaGrafico = altezza - 40;
		larghezzaGrafico = parentWidth - 20 ;
		// Always 10 px, since the plot width is the view width minus 20.
		padding = (parentWidth - larghezzaGrafico)/2;

		// The pivot is computed after the sizes above are updated, so it is the new right edge.
		scaleMatrix.setScale(scale, 1, trasformaX(maxX), 0);
		path.transform(scaleMatrix);

		setMeasuredDimension(parentWidth, altezza);
	}

	public int trasformaY(double Y) {
		// maxY maps to y 20 and minY to the plot height plus 20: with a plot height of 200, value
		// 50 gives 150/200 * 200 + 20 = 170. Values outside the range land outside the plot.
		return (int) (((maxY - Y) / (maxY - minY)) * altezzaGrafico) + 20;
	}

	public int trasformaX(double X)	{
		return padding + (int) (((X - minX) / (maxX - minX)) * larghezzaGrafico) ;
	}
	private String trasformaOre(int x){
		// Seconds become ss, mm:ss or h:mm:ss: 3725 gives min 62, hour 1, then min 2, so
		// "1:02:05"; 45 stays "45".
		int min = (x/60);
		int hour = (min/60);
		min = min % 60;
		String s = String.format("%02d", (x % 60));
		if(min>0)
			s = String.format("%02d", min) + ":" + s;
		if(hour>0)
			s = hour + ":" + s;
		return s;
	}
}
