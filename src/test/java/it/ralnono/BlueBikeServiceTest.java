package it.ralnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BlueBikeServiceTest {

	private Application application;
	private Elm327 elm;
	private DevicesBlueBike activity;
	private BlueBikeService service;
	private final List<String> messages = new ArrayList<String>();
	private Intent data;

	@Before
	public void setUp() throws Exception {
		application = RuntimeEnvironment.getApplication();
		elm = Start.pairAdapter();
		Start.registerBilling();
		activity = Start.launch();
		new MyLicenseCheckerCallback(activity).allow(0);
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) activity.findViewById(R.id.messaggio)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				messages.add(s.toString());
			}
		});
		application.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				data = intent;
			}
		}, new IntentFilter(BlueBikeService.BLUEBIKE_DATA));
	}

	/**
	 * Ends the service's read loop and waits until the adapter sees its thread gone, so that the
	 * thread broadcasts nothing into the next test.
	 */
	@After
	public void tearDown() throws InterruptedException {
		service.onDestroy();
		elm.join(10000);
	}

	/** Clicks the listed adapter, then starts the service that the click asked for, as the host. */
	private void connect() {
		shadowOf(application).clearStartedServices();
		shadowOf((ListView) activity.findViewById(R.id.dispositivi)).performItemClick(0);
		Intent intent = shadowOf(application).getNextStartedService();
		service = Robolectric.buildService(BlueBikeService.class, intent).create().startCommand(0, 1).get();
	}

	/** Runs the main looper until a broadcast carries the extra, for ten seconds at most. */
	private void idleUntilData(String extra) throws InterruptedException {
		for (int i = 0; i < 100 && (data == null || !data.hasExtra(extra)); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(extra, data.hasExtra(extra));
	}

	/** The paired adapter's socket, the one that the service opens. */
	private BluetoothSocket socket() throws IOException {
		return BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()
				.createRfcommSocketToServiceRecord(Start.SPP);
	}

	private String obd() {
		return application.getSharedPreferences("connected", 0).getString("OBD", null);
	}

	@Test
	public void connectShowsLiveData() throws Exception {
		elm.set("A4", 3);
		elm.set("11", 40);
		elm.set("04", 60);
		// the adapter takes two seconds to accept the link, which the main thread does not wait for
		final ShadowBluetoothSocket socket = shadowOf(socket());
		socket.blockConnect();
		final AtomicBoolean accepted = new AtomicBoolean();
		Thread adapter = new Thread() {
			public void run() {
				try {
					sleep(2000);
				} catch (InterruptedException e) {
				}
				accepted.set(true);
				socket.unblockConnect();
			}
		};
		adapter.start();
		connect();
		assertFalse(accepted.get());
		assertEquals("OBDII", obd());

		idleUntilData("load");
		assertEquals("Connected to: OBDII OK", ShadowToast.getTextOfLatestToast());
		assertEquals(1726, data.getIntExtra("rpm", 0));
		assertEquals(48, data.getIntExtra("speed", 0));
		assertEquals(3, data.getByteExtra("gear", (byte) 0));
		assertEquals(40, data.getFloatExtra("throttle", 0), 0.5);
		assertEquals(60, data.getFloatExtra("load", 0), 0.5);
		// the probe fails on the protocols before the car's
		assertTrue(messages.contains("Connection established"));
		assertTrue(messages.contains("Checking protocols"));
		assertEquals("ISO_15765_4_CAN OK!", messages.get(messages.size() - 1));
		assertEquals(1726f, (Float) ReflectionHelpers.getField(activity.findViewById(R.id.rpm), "rpm"), 0);
		assertEquals("48", ReflectionHelpers.getField(activity.findViewById(R.id.grafico), "value"));
	}

	@Test
	public void unansweredPidCarriesZero() throws Exception {
		elm.set("05", 90);
		connect();
		idleUntilData("coolTemp");

		assertEquals(90f, data.getFloatExtra("coolTemp", -1), 0);
		assertEquals(0f, data.getFloatExtra("throttle", -1), 0);
		assertEquals(1726, data.getIntExtra("rpm", 0));
	}

	@Test
	public void bluetoothOffStopsService() {
		connect();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("", obd());
	}

	@Test
	public void droppedLinkStopsService() throws Exception {
		connect();
		idleUntilData("protocol");
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
		application.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("", obd());
		// the host then destroys the stopped service, which frees the link
		service.onDestroy();
		assertFalse(socket().isConnected());
	}

	@Test
	public void failedConnectStopsService() throws Exception {
		BluetoothSocket socket = socket();
		shadowOf(socket).setConnectException(new IOException());
		socket.close();
		connect();
		elm.interrupt();
		for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++)
			Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Connection to: OBDII failed.", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("", obd());
	}
}
