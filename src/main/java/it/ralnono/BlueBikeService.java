/*
 * Runs a started service that opens a Bluetooth RFCOMM link to the device passed in the start
 * intent and drives an OBD adapter with obd-java-api commands. It broadcasts readings and status
 * text as BLUEBIKE_DATA intents. onCreate registers the Bluetooth receiver and opens the
 * preferences. onStartCommand creates the socket and starts a worker thread that connects, sets up
 * the adapter, probes protocols and then polls sensors while go stays true. The worker, the
 * receiver and the error paths all call terminate, which clears go and stops the service;
 * onDestroy then closes the socket.
 */
package it.ralnono;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.ModuleVoltageCommand;
import com.github.pires.obd.commands.engine.GearCommand;
import com.github.pires.obd.commands.engine.LoadCommand;
import com.github.pires.obd.commands.engine.OilTempCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.engine.ThrottlePositionCommand;
import com.github.pires.obd.commands.fuel.AirFuelRatioCommand;
import com.github.pires.obd.commands.pressure.FuelPressureCommand;
import com.github.pires.obd.commands.pressure.IntakeManifoldPressureCommand;
import com.github.pires.obd.commands.protocol.DescribeProtocolNumberCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.commands.temperature.AirIntakeTemperatureCommand;
import com.github.pires.obd.commands.temperature.EngineCoolantTemperatureCommand;
import com.github.pires.obd.enums.ObdProtocols;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BlueBikeService extends Service {

	/**
	 * Read by the worker loop on every pass but cleared from other threads by terminate and
	 * onDestroy, hence volatile so the loop sees the change.
	 */
	volatile boolean go;
	/**
	 * Set when registering the receiver in onCreate throws; onStartCommand then shows an error
	 * toast and ends the service at once.
	 */
	boolean eccezione;

	/**
	 * Action of every data and status broadcast; listeners read the sensor extras and the
	 * "protocol" status text from it.
	 */
	public static final String BLUEBIKE_DATA = "bluebikedata";

	/**
	 * Socket streams obtained in onStartCommand and used only by the worker thread, for every OBD
	 * command.
	 */
	private InputStream input;
	private OutputStream output;
	private ObdProtocols prot;
	/**
	 * Edits the "connected" preferences opened in onCreate; terminate depends on it, and onCreate
	 * always runs before onStartCommand.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	
	private BluetoothDevice mmDevice;
	private BluetoothSocket mmSocket;


	/**
	 * Clears go so the polling loop stops at its next check, clears the "OBD" entry with a
	 * synchronous commit, and asks the system to stop the service, which leads to onDestroy. It is
	 * called from the worker thread, the receiver and the start path, so it can run more than
	 * once.
	 */
	public void terminate() {
		go = false;

		editor.putString("OBD", "");
		editor.commit();
		stopSelf();
	}

	public BlueBikeService() {
		go = true;
		eccezione=false;
	}

	/**
	 * Of the registered actions only two act: the adapter being switched off, and an ACL
	 * disconnect from the device in mmDevice; both end the service.
	 */
	final BroadcastReceiver bReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				// nothing

			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

				// nothing

			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
					.equals(action)) {

				// nothing

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

				// nothing

			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

				// ACTION_STATE_CHANGED fires for each adapter state step, so the adapter is
				// queried directly and only a disabled one ends the service.
				if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			
					terminate();
				}
				
			}
			
			else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				// Devices are matched by name, not address, so another device with the same name
				// disconnecting also stops the service.
				if(mmDevice.getName().equals(device.getName())){
					terminate();
				}
				
			}
			

		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service: binding is not supported.
		return null;
	}

	@Override
	public void onCreate() {

		// One receiver, five filters; an exception here is not rethrown but recorded in eccezione
		// for onStartCommand.
		try{
			IntentFilter filter = new IntentFilter(
					BluetoothDevice.ACTION_ACL_CONNECTED);
			IntentFilter filter2 = new IntentFilter(
					BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			IntentFilter filter3 = new IntentFilter(
					BluetoothDevice.ACTION_ACL_DISCONNECTED);
			IntentFilter filter4 = new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			IntentFilter filter6 = new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED);

			// registro il receiver
			registerReceiver(bReceiver, filter);
			registerReceiver(bReceiver, filter2);
			registerReceiver(bReceiver, filter3);
			registerReceiver(bReceiver, filter4);
			registerReceiver(bReceiver, filter6);
			}catch(Exception e){
				eccezione=true;
			}
		// Opened outside the try so terminate has an editor even when registration failed.
		prefs = getSharedPreferences("connected", 0);
		editor = prefs.edit();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Registration failed, so no disconnect or adapter-off events would reach this service.
		if(eccezione){
			Toast.makeText(BlueBikeService.this,
			   "CONNECTION ERROR",
			   Toast.LENGTH_SHORT).show();
     					terminate();
     					return START_STICKY;
		}

		prot = ObdProtocols.AUTO;
		try {
		        // A missing extra or a failed socket creation lands in the catch and ends the
		        // service before any thread starts.
		        mmDevice = intent.getParcelableExtra("it.racetime.bluebike");
			UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
			mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
		} catch (Exception e) {
			terminate();
			return START_STICKY;
		}
		// Reset because an earlier start may have cleared it through terminate.
		go = true;

		try {
			input = mmSocket.getInputStream();
			output = mmSocket.getOutputStream();

			new Thread(new Runnable() {

				public void run() {

					// connect off the main thread, as it can take seconds; toasts go to the main thread
					try {
						mmSocket.connect();
					} catch (IOException e) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								Toast.makeText(BlueBikeService.this,
								   "Connection to: "+ mmDevice.getName()+" failed.",
								   Toast.LENGTH_SHORT).show();
							}
						});
						// The thread returns before any broadcast, so listeners see only the toast
						// for a failed connect.
						terminate();
						return;
					}
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							Toast.makeText(BlueBikeService.this,
							   "Connected to: "+ mmDevice.getName()+" OK",
							   Toast.LENGTH_SHORT).show();
						}
					});

					// Per-sensor failure counts; once one reaches 20 that sensor is never queried
					// again on this connection, and its extra keeps the 0 from the last failure
					// because the intent is reused.
					int rpmErrors = 0;
					int gearErrors = 0;
					int speedErrors = 0;
					int throttleErrors = 0;
					int fuelpressErrors = 0;
					int intakepressErrors = 0;
					int airtempErrors = 0;
					int loadErrors = 0;
					int oiltempErrors = 0;
					int airfuelErrors = 0;
					int coolantErrors = 0;
					int voltageErrors = 0;
					// Pass number in a ten-pass schedule, always 0 to 9.
					int cycle = 0;

					try {

						// the same intent is reused, so its extras carry over between broadcasts
						Intent intent = new Intent();
						intent.setAction(BLUEBIKE_DATA);
						intent.putExtra("protocol", "Connection established");
						sendBroadcast(intent);
						Thread.sleep(1000);

						// Adapter setup runs before any sensor query: echo and line feeds off so
						// replies hold only the answer, then a reply timeout of 100.
						new EchoOffCommand().run(input, output);

						new LineFeedOffCommand().run(input, output);
						new TimeoutCommand(100).run(input, output);

						// Its answer is read later only if no protocol passes the probe, to report
						// which protocol AUTO settled on.
						final DescribeProtocolNumberCommand protocol = new DescribeProtocolNumberCommand();

						protocol.run(input, output);

						intent.setAction(BLUEBIKE_DATA);
						intent.putExtra("protocol", "Checking protocols");
						sendBroadcast(intent);
                                                Thread.sleep(2000);
						boolean autoproto = true;
						// Commands are built once and rerun each pass; each run replaces the
						// command's previous result.
						RPMCommand engineRpmCommand = new RPMCommand();
						SpeedCommand speedCommand = new SpeedCommand();
						ThrottlePositionCommand throttle = new ThrottlePositionCommand();
						GearCommand gearCommand = new GearCommand();

						EngineCoolantTemperatureCommand coolanttemp = new EngineCoolantTemperatureCommand();
						LoadCommand load = new LoadCommand();

						OilTempCommand oiltemp = new OilTempCommand();

						AirFuelRatioCommand airfuel = new AirFuelRatioCommand();

						ModuleVoltageCommand voltage = new ModuleVoltageCommand();
						AirIntakeTemperatureCommand airtemp = new AirIntakeTemperatureCommand();

						FuelPressureCommand fuelpress = new FuelPressureCommand();
						IntakeManifoldPressureCommand intakepress = new IntakeManifoldPressureCommand();

						ObdProtocols[] protocols = ObdProtocols.values();

						// try each protocol after AUTO until one answers an RPM request
						for (int index = 1; index < protocols.length; index++) {

							intent.setAction(BLUEBIKE_DATA);
							intent.putExtra("protocol", "Checking " + protocols[index].name());
							sendBroadcast(intent);
							new SelectProtocolCommand(protocols[index]).run(input, output);
							try {
								// A protocol passes when this RPM request returns without
								// exception; if, say, the third protocol tried answers, the first
								// two broadcast "Fail", the third "OK!", and autoproto becomes
								// false.
								engineRpmCommand.run(input, output);

								intent.setAction(BLUEBIKE_DATA);
								intent.putExtra("protocol", protocols[index].name() + " OK!");
								sendBroadcast(intent);
								autoproto = false;
								break;
							} catch (Exception ex) {
								intent.setAction(BLUEBIKE_DATA);
								intent.putExtra("protocol", protocols[index].name() + " Fail");
								sendBroadcast(intent);
							}

						}

						// No protocol answered, so the adapter goes back to AUTO and the status
						// shows the protocol described before probing.
						if (autoproto) {
							new SelectProtocolCommand(ObdProtocols.AUTO).run(
									input, output);
							intent.setAction(BLUEBIKE_DATA);
							intent.putExtra("protocol",
									"AUTO " + protocol.getObdProtocol().name());
							sendBroadcast(intent);
						}

						
						// Each pass reads gear, rpm, speed, throttle and load, broadcasts and
						// sleeps 70 ms; passes 5 and 9 add a slower group with its own broadcast
						// and sleep. Over ten passes the fast group is sent ten times and each
						// slow group once.
						while (go) {
							
							// Extras from earlier passes stay in the intent, so every broadcast
							// carries the latest value of every sensor read so far.
							intent.setAction(BLUEBIKE_DATA);
							
							
							// Pass 5 reads the two pressures and intake air temperature, before
							// the fast group.
							if (cycle == 5){
							    if (fuelpressErrors < 20){
								try {
									fuelpress.run(input, output);
									intent.putExtra("fuelpress",
											fuelpress.getMetricUnit());
								} catch (Exception ex) {
									intent.putExtra("fuelpress", 0);
									fuelpressErrors++;
								}
							    }
                                                        
							    if (intakepressErrors < 20){
								try {
									intakepress.run(input, output);
									intent.putExtra("intakepress",
											intakepress.getMetricUnit());
								} catch (Exception ex) {
									intent.putExtra("intakepress", 0);
									intakepressErrors++;
								}
							    }
							    
							    if (airtempErrors < 20){    
								try {
									airtemp.run(input, output);
									intent.putExtra("airtemp",
											airtemp.getTemperature());
								} catch (Exception ex) {
									// 0f keeps the extra a float like getTemperature's result, so
									// a float getter on the receiving side works on both paths.
									intent.putExtra("airtemp", 0f);
									airtempErrors++;
								}
							    }
							    
							    sendBroadcast(intent);
							    Thread.sleep(70);
								
							}
							
                                                    
                                                if (gearErrors < 20) {    
                                                    //gear	
                                                    try {
                                                        gearCommand.run(input, output);
                                                        // Gear travels as a byte, so readers must fetch it
                                                        // as one; the failure value is a byte for the same
                                                        // reason.
                                                        intent.putExtra("gear", (byte) gearCommand.getGear());
                                                    } catch (Exception ex) {
                                                        intent.putExtra("gear", (byte) 0);
                                                        gearErrors++;

                                                    }
                                                }

                                                if (rpmErrors < 20) {        
                                                    //rpm
                                                    try {
                                                        engineRpmCommand.run(input, output);
                                                        intent.putExtra("rpm", engineRpmCommand.getRPM());
                                                    } catch (Exception ex) {
                                                        intent.putExtra("rpm", 0);
                                                        rpmErrors++;
                                                    }
                                                    
                                                    
                                                }			

                                                if (speedErrors < 20) {    

						    //speed		
                                                    try {
                                                        speedCommand.run(input, output);
                                                        intent.putExtra("speed", speedCommand.getMetricSpeed());
                                                    } catch (Exception ex) {
                                                        intent.putExtra("speed", 0);
                                                        speedErrors++;
                                                    }

                                                }
                                               
                                                if (throttleErrors < 20) {        
						
                                                    //throttle
						
                                                        try {
                                                            throttle.run(input, output);
                                                            intent.putExtra("throttle", throttle.getPercentage());
                                                        } catch (Exception ex) {
                                                            intent.putExtra("throttle", 0f);
                                                            throttleErrors++;
                                                        }

                                                    }
                                                    
                                                    if (loadErrors < 20){    
							
						//load
						try {
							load.run(input, output);
							intent.putExtra("load", load.getPercentage());
						} catch (Exception ex) {
							intent.putExtra("load", 0f);
							loadErrors++;
						}
                                                    }    
						
						// The fast group's broadcast goes out every pass, even after all its
						// counters reach 20.
						sendBroadcast(intent);
						Thread.sleep(70);


						// Pass 9 reads oil temperature, air-fuel ratio, coolant temperature and
						// voltage after the fast group, then broadcasts again.
						if (cycle == 9) {
                                                    if (oiltempErrors < 20){    
							//oil temp
							try {
								oiltemp.run(input, output);
								intent.putExtra("oiltemp",
										oiltemp.getTemperature());
							} catch (Exception ex) {
								intent.putExtra("oiltemp", 0f);
								oiltempErrors++;
							}
                                                    }
						
                                                    if (airfuelErrors < 20){    
							//air fuel
							try {
								airfuel.run(input, output);
								intent.putExtra("airfuel", airfuel.getAirFuelRatio());
							} catch (Exception ex) {
								// 0.0 is a double, matching getAirFuelRatio, so typed reads agree
								// on success and failure.
								intent.putExtra("airfuel",
										0.0);
								airfuelErrors++;
							}
                                                    }
                                                    
                                                    if (coolantErrors < 20){    
							//coolant temp
							try {
								coolanttemp.run(input, output);
								intent.putExtra("coolTemp",
										coolanttemp.getTemperature());
							} catch (Exception ex) {
								intent.putExtra("coolTemp", 0f);
								coolantErrors++;
							}
                                                    }
                                                    
                                                    if (voltageErrors < 20){    
						
							//volt
							try {
								voltage.run(input, output);
								intent.putExtra("voltage",
										voltage.getVoltage());
							} catch (Exception ex) {
								intent.putExtra("voltage", 0.0);
								voltageErrors++;
							}
					
                                                    }
							sendBroadcast(intent);
							Thread.sleep(70);
						}

						// slower sensors are read only on cycles 5 and 9 of each ten
						cycle++;
						// After pass 9 the counter wraps: 9 + 1 = 10, 10 % 10 = 0.
						cycle %= 10;

						}

					} catch (Exception e) {
						// Any exception escaping setup or the loop, including a stream error once
						// onDestroy has closed the socket, sends an error status with its message
						// and ends the service.
						Intent errorIntent = new Intent();
						errorIntent.setAction(BLUEBIKE_DATA);
						errorIntent.putExtra("protocol", "Error " + e.getMessage());
						sendBroadcast(errorIntent);
						terminate();
					}

				}
			}).start();

		} catch (Exception e) {
			// Reached when the socket streams cannot be obtained; the worker thread is then never
			// started.
			Intent errorIntent = new Intent();
			errorIntent.setAction(BLUEBIKE_DATA);
			errorIntent.putExtra("protocol", "Error " + e.getMessage());
			sendBroadcast(errorIntent);
			terminate();
		}
		
	// START_STICKY is returned on every path, including those that already called terminate.
	return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Clearing go stops the loop at its next check; closing the socket makes a blocked command
		// fail, which ends the worker through its outer catch.
		go = false;
		try {
			unregisterReceiver(bReceiver);
			if (mmSocket != null)
				mmSocket.close();
		} catch (Exception e) {
			// the receiver was never registered
		}
		super.onDestroy();
	}

}
