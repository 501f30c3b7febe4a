package it.ralnono;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseChecker;

import java.util.ArrayList;

public class DevicesBlueBike extends Activity {

	volatile boolean finish_resume = false;

	private TextView messaggio;
	private ArrayAdapter<String> nomi;
	private ArrayList<BluetoothDevice> dispositivi = new ArrayList<BluetoothDevice>();
	private Rpm rpm;
	private GraficoContinuo grafico;
	private InAppService inapp;

	final Handler activityHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MyLicenseCheckerCallback.MESSAGE_LICENSE_OK) {
				for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
					dispositivi.add(device);
					nomi.add(device.getName());
				}
			}
		}
	};

	final Handler activityHandlerBilling = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1028) {
				try {
					displayMessage(getString(inapp.isPurchased() ? R.string.purchased : R.string.not_purchased));
				} catch (RemoteException e) {
					displayMessage(e.getMessage());
				}
			} else if (msg.what == 1025) {
				displayMessage((String) msg.obj);
			}
		}
	};

	final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			displayMessage(intent.getStringExtra("protocol"));
			if (intent.hasExtra("rpm")) {
				rpm.setRpm(intent.getIntExtra("rpm", 0));
				rpm.invalidate();
			}
			if (intent.hasExtra("speed")) {
				grafico.addPoint(System.currentTimeMillis(), intent.getIntExtra("speed", 0));
				grafico.invalidate();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		messaggio = (TextView) findViewById(R.id.messaggio);
		rpm = (Rpm) findViewById(R.id.rpm);
		grafico = (GraficoContinuo) findViewById(R.id.grafico);
		grafico.setTitolo(getString(R.string.speed));
		grafico.setUnit(" km/h");
		grafico.displayVal(true);
		grafico.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				grafico.setLine((int) event.getX());
				grafico.invalidate();
				displayMessage("" + grafico.getTime((int) event.getX()) / 1000);
				return true;
			}
		});

		nomi = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView lista = (ListView) findViewById(R.id.dispositivi);
		lista.setAdapter(nomi);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BluetoothDevice device = dispositivi.get(position);
				getSharedPreferences("connected", 0).edit().putString("OBD", device.getName()).commit();
				Intent intent = new Intent(DevicesBlueBike.this, BlueBikeService.class);
				intent.putExtra("it.racetime.bluebike", device);
				startService(intent);
			}
		});

		inapp = new InAppService(this);
		new CheckPurchasedThread(this, inapp).start();
		new LicenseChecker(this).checkAccess(new MyLicenseCheckerCallback(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(dataReceiver, new IntentFilter(BlueBikeService.BLUEBIKE_DATA), RECEIVER_NOT_EXPORTED);
		finish_resume = true;
	}

	@Override
	protected void onPause() {
		unregisterReceiver(dataReceiver);
		super.onPause();
	}

	public void displayMessage(String message) {
		messaggio.setText(message);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this).setMessage(R.string.not_licensed).setCancelable(false)
				.setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create();
	}
}
