package it.ralnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DevicesBlueBikeTest {

	private BillingServiceStandIn billing;

	@Before
	public void setUp() throws Exception {
		Start.pairAdapter();
		billing = Start.registerBilling();
	}

	private static String message(DevicesBlueBike activity) {
		return ((TextView) activity.findViewById(R.id.messaggio)).getText().toString();
	}

	private static ListView list(DevicesBlueBike activity) {
		return (ListView) activity.findViewById(R.id.dispositivi);
	}

	@Test
	public void refusedLicenceShowsDialogThatClosesTheApp() throws Exception {
		DevicesBlueBike activity = Start.launch();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.not_licensed), shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(0, list(activity).getCount());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void grantedLicenceListsPairedDevices() throws Exception {
		DevicesBlueBike activity = Start.launch();
		new MyLicenseCheckerCallback(activity).allow(0);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, list(activity).getCount());
		assertEquals("OBDII", list(activity).getItemAtPosition(0));
	}

	@Test
	public void applicationErrorShowsCode() throws Exception {
		DevicesBlueBike activity = Start.launch();
		new MyLicenseCheckerCallback(activity).applicationError(3);

		assertEquals("Error: 3", message(activity));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void purchaseAnswerIsShown() throws Exception {
		DevicesBlueBike activity = Start.launch();
		assertEquals(activity.getString(R.string.not_purchased), message(activity));

		billing.addPurchase(InAppService.ITEM);
		activity.activityHandlerBilling.sendEmptyMessage(1028);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.purchased), message(activity));
	}

	@Test
	public void billingErrorIsShown() throws Exception {
		DevicesBlueBike activity = Start.launch();
		Message.obtain(activity.activityHandlerBilling, 1025, 0, 0, "Interrupted").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Interrupted", message(activity));
	}
}
