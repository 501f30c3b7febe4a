package it.ralnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The gauge and the chart, drawn into bitmaps, and the chart's cursor on the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

	private static Bitmap draw(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static boolean red(int pixel) {
		return Color.red(pixel) > 150 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
	}

	private static boolean white(int pixel) {
		return Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200;
	}

	/** Whether the gauge's bar, on its oval around the bottom-right corner, is red at the angle. */
	private static boolean barRedAt(Bitmap bitmap, double degrees) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		double inset = h / 2.5, angle = Math.toRadians(180 + degrees);
		return red(bitmap.getPixel((int) (w + (w - inset) * Math.cos(angle)),
				(int) (h + (h - inset) * Math.sin(angle))));
	}

	@Test
	public void gaugeBarReachesTheValue() {
		Rpm rpm = new Rpm(RuntimeEnvironment.getApplication(), null);
		rpm.setRpm(8000);
		Bitmap bitmap = draw(rpm, 400, 200);

		assertTrue(barRedAt(bitmap, 10));
		assertTrue(barRedAt(bitmap, 44));
		assertFalse(barRedAt(bitmap, 60));
	}

	private static GraficoContinuo chart() {
		return new GraficoContinuo(RuntimeEnvironment.getApplication(), null);
	}

	@Test
	public void chartCurveEndsAtTheRightEdgeAtItsValue() {
		GraficoContinuo chart = chart();
		draw(chart, 500, 200);
		for (int i = 0; i < 3; i++)
			chart.addPoint(1000 * i, 120);
		Bitmap bitmap = draw(chart, 500, 200);

		int y = chart.trasformaY(120);
		// three samples 1000 ms apart: the curve has scrolled 16 px left of the right edge, 490
		assertTrue(red(bitmap.getPixel(476, y)));
		assertTrue(red(bitmap.getPixel(484, y)));
		assertFalse(red(bitmap.getPixel(484, y - 20)));
		// getTime inverts trasformaX
		assertEquals(250, chart.trasformaX(chart.getTime(250)));
		assertEquals(30000, chart.getTime(chart.trasformaX(30000)));
	}

	@Test
	public void chartDropsSamplesBeforeMeasuring() {
		GraficoContinuo chart = chart();
		chart.addPoint(0, 120);
		chart.addPoint(1000, 120);
		draw(chart, 500, 200);
		chart.addPoint(2000, 120);
		Bitmap bitmap = draw(chart, 500, 200);

		for (int x = 0; x < 500; x++)
			for (int y = 0; y < 200; y++)
				assertFalse(red(bitmap.getPixel(x, y)));
	}

	@Test
	public void cursorIsClampedToThePlot() {
		GraficoContinuo chart = chart();
		draw(chart, 500, 200);
		chart.setLine(-50);
		assertTrue(white(draw(chart, 500, 200).getPixel(10, 3)));
		chart.setLine(5000);
		assertTrue(white(draw(chart, 500, 200).getPixel(490, 3)));
	}

	@Test
	public void touchOnTheChartShowsTheTime() throws Exception {
		Start.pairAdapter();
		Start.registerBilling();
		DevicesBlueBike activity = Start.launch();
		GraficoContinuo chart = (GraficoContinuo) activity.findViewById(R.id.grafico);
		long now = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 40, 0));

		assertEquals("" + chart.getTime(150) / 1000,
				((TextView) activity.findViewById(R.id.messaggio)).getText().toString());
	}
}
