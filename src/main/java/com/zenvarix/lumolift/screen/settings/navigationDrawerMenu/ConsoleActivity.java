/*
 * Shows the connected sensor's message log as a live console and sends typed commands to it. While
 * the activity is resumed, a one-thread scheduled executor fires after one second, hops to the UI
 * thread, re-renders the whole log as HTML with lines colored by their tx or rx prefix, and queues
 * its next run. onPause clears the active flag and shuts that executor down. onSubmit either runs
 * one of three built-in app commands or splits the input into a command name and arguments for the
 * sensor. A separate single-thread executor feeds the sensor generated CACT records covering about
 * two days in five-minute steps.
 */
package com.zenvarix.lumolift.screen.settings.navigationDrawerMenu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKSensor;
import com.zenvarix.lumokit.core.LKSensorException;
import com.zenvarix.lumokit.core.LKSensorMgr;
import com.zenvarix.lumokit.util.LKUtil;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.Common;
import com.zenvarix.lumolift.common.UILog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsoleActivity extends Activity {

	/**
	 * Set by onResume and onPause; read by the refresh runnable and by onSubmit, which ignores
	 * input while it is false.
	 */
	private volatile boolean isActive;
	private Runnable updater;
	/**
	 * Replaced on every onResume and nulled on onPause; a refresh run compares its captured
	 * executor against this field to tell whether it belongs to the current resume.
	 */
	private ScheduledThreadPoolExecutor logUpdater = null;
	private volatile LKSensorMgr sensorMgr;
	/**
	 * Created once per activity instance; being single-threaded, repeated APP_CACT submissions run
	 * one after another.
	 */
	private ExecutorService cactGenerator = Executors.newSingleThreadExecutor();

	@Override
	public void onResume() {
		super.onResume();
		this.isActive = true;
		// A new executor is needed each resume because onPause shuts the previous one down, and a
		// shut-down executor rejects new tasks.
		logUpdater = new ScheduledThreadPoolExecutor(1);
		final ScheduledThreadPoolExecutor executor = logUpdater;
		final TextView console = (TextView)findViewById(R.id.console_label);
		final ScrollView view = (ScrollView)findViewById(R.id.console_sv);

		try {
			// If the manager can't be obtained, the catch below only logs, so no refresh is ever
			// scheduled and the console stays empty.
			this.sensorMgr = LKLumoKitMgr.getInstance().getSensorMgr();
			this.updater = new Runnable() {
				@Override
				public void run() {

					ConsoleActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Scheduled runs can still reach the UI thread after onPause, so this
							// check stops them from touching the views or rescheduling on a
							// stopped executor; a run of an earlier resume stops too, so only one loop
							// refreshes.
							if (!isActive || executor != logUpdater) return;
							// With no connected sensor the text is left as it was, but the loop
							// still reschedules and picks the sensor up once one connects.
							LKSensor sensor = sensorMgr.getConnectedSensor();
							if (sensor != null) {
								String msgLog = sensor.getMsgLog();
								StringBuffer styledText = new StringBuffer();
								BufferedReader br = new BufferedReader(new 
										StringReader(msgLog));
								try {
									String line;
									// htmlEncode escapes each line before it is wrapped in font
									// tags, so log text containing < or & shows literally instead
									// of being read as markup.
									while ((line = br.readLine()) != null) {
										String color;
										if (line.startsWith("tx")) color = "#006400";
										else if (line.startsWith("rx")) color = "Blue";
										else color = "Black";
										styledText.append("<font color='").append(color)
										.append("'>").append(TextUtils.htmlEncode(line)).append("</font><br/>");
									}
								} catch (IOException e) {
									UILog.error("UI", "err", e);
								} finally {
									try {
										br.close();
									} catch (IOException e) {
										UILog.error("UI", "err", e);
									}
								}

								// The full log is rebuilt and replaces the previous text on each
								// refresh.
								console.setText(Html.fromHtml(styledText.toString()));             
								console.invalidate();
							}
							// Each run queues the next one only after its UI work is done, so
							// refreshes are spaced a second apart.
							logUpdater.schedule(updater, 1, TimeUnit.SECONDS);
						}
					});

				}
			};
			logUpdater.schedule(updater, 1, TimeUnit.SECONDS);
		} catch (LKSensorException e) {
			UILog.error("UI", "couldn't access sensor mgr", e);
		}

	}
	
	@Override 
	public void onPause() {
		super.onPause();
		this.isActive = false;
		// shutdownNow also drops the pending refresh that has not started yet.
		logUpdater.shutdownNow();
		logUpdater = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_console);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_console, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onSubmit(View button) {
		if (!this.isActive) return;
		EditText cmdField = (EditText)findViewById(R.id.cmd_field);
		String cmdStr = cmdField.getText().toString();
		if (cmdStr != null && !cmdStr.trim().equals("")) {
			// Upper-casing makes the match case-insensitive, so "app_log" runs APP_LOG; the text
			// is not trimmed here, so " app_log" with a leading space falls through to the sensor
			// branch.
			if (cmdStr.toUpperCase().equals(AppCommand.APP_LOG.toString())) {
				//extract log and mail 
				this.mailLog();
			} else if (cmdStr.toUpperCase().equals(AppCommand.APP_CRASH.toString())) {
				// Thrown on the UI thread and not caught here, so it ends the app.
				throw new RuntimeException("console generated app crash");
			} else if (cmdStr.toUpperCase().equals(AppCommand.APP_CACT.toString())) {
				this.generateCacts();
			} else {
				try {

					// Any exception in this branch, including one from a sensor manager that
					// onResume could not obtain, is logged rather than thrown.
					LKSensor sensor = this.sensorMgr.getConnectedSensor();
					if (sensor != null) {
						// For "  led  on 5 " the tokens are led, on and 5, giving cmd "led" and
						// args [on, 5]; for "status" the list stays empty and becomes null below.
						String tokens[] = cmdStr.trim().split("\\s+");
						ArrayList<String> args = new ArrayList<String>();
						String cmd = tokens[0];
						for (int i = 1; i < tokens.length; i++) {
							args.add(tokens[i]);
						}
						if (args.size() == 0) args = null;
						// The field is cleared only when a sensor is connected; otherwise the
						// typed text remains.
						cmdField.setText("");
						sensor.sendCommand(cmd, args);
						
					}
				} catch (Exception e) {
					UILog.error("UI", "couldn't send console cmd", e);
				}
			}

		} else cmdField.setText("");
	}

	/**
	 * CACT1 takes the UTC and local seconds; CACT2 and CACT3 take only the UTC seconds.
	 */
	private static final String CACT1 = "{\"type\":\"CACT\",\"v\":\"%d|%d|300|1#R|3;STBS|11;STBF|1;SG|8;SBS|28;SBF|1;LB|1;\"}";
	private static final String CACT2 = "{\"type\":\"CACT\",\"v\":\"%d#INACT|46;C_STEPS|30;C_RSTEPS|23;C_RDIST|28;C_RCALS|2;C_DIST|35;\"}";
	private static final String CACT3 = "{\"type\":\"CACT\",\"v\":\"%d#C_CALS|2;C_BGSEC|24;@\"}";
	
	/**
	 * With no sensor manager or no connected sensor, this method does nothing.
	 */
	private void generateCacts() {
		LKSensor sensor = this.sensorMgr != null ? this.sensorMgr.getConnectedSensor() : null;
		if (sensor != null) {
			// Runs off the UI thread, so generating hundreds of records does not block the screen.
			this.cactGenerator.execute(new Runnable() {
				@Override
				public void run() {
					Date now = new Date();
					long tMillisNow = now.getTime();
					// Two days is 2*24*60*60*1000 = 172,800,000 ms.
					long tMillisBefore = tMillisNow-(2L*24L*60L*60L*1000L); //two days
					Date dBefore = new Date(tMillisBefore);
					SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd HH", Locale.US);
					try {
						// Formatting and parsing back truncates to the start of the hour in the
						// default zone, e.g. 14:37:12 becomes 14:00:00.
						dBefore = hourFormat.parse(hourFormat.format(dBefore));
						UILog.debug("UI", LKUtil.format("generateCacts():start date=%s", dBefore));
						long t = dBefore.getTime() / 1000;
						// The zone offset is taken once at the start instant; for UTC+2 it is
						// 7,200,000 ms, so tlocal is t + 7200, and both counters then advance
						// together.
						int offset = Calendar.getInstance().getTimeZone().getOffset(t*1000);
						long tlocal = (t*1000+offset)/1000;
						long tNow = tMillisNow / 1000;
						long stepsTotal = 0;
						Map<String, Integer> testDataSteps = new HashMap<String, Integer>();
						SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
						// Each 300-second step sends three records and adds 30 steps; a start
						// 48h20m before now (174,000 s) gives 580 steps and a total of 17,400.
						while (t < tNow) {
							String cact1 = LKUtil.format(CACT1, t, tlocal);
							String cact2 = LKUtil.format(CACT2, t);
							String cact3 = LKUtil.format(CACT3, t);
							sensor.handleCact(new JSONObject(cact1));
							sensor.handleCact(new JSONObject(cact2));
							sensor.handleCact(new JSONObject(cact3));
							Date date = new Date(t*1000);
							// Steps are tallied per local calendar date, so the summary shows how
							// the generated data splits across days.
							String dayStr = dayFormat.format(date);
							Integer dayStepsCount = testDataSteps.get(dayStr);
							if (dayStepsCount == null) dayStepsCount = 0;
							dayStepsCount += 30;
							testDataSteps.put(dayStr, dayStepsCount);
							t += 300;
							tlocal += 300;
							stepsTotal += 30;

						}
						// Pushed into the sensor's message log so the summary appears in the
						// console on its next refresh.
						sensor.pushToMsgLog(LKUtil.format("generated test CACTS: totalSteps=%d startDate=%s endDate=%s dailySteps=%s", 
								stepsTotal, dBefore, new Date(t*1000), testDataSteps));
						UILog.debug("UI", LKUtil.format("generated test CACTS: totalSteps=%d startDate=%s endDate=%s dailySteps=%s", 
								stepsTotal, dBefore, new Date(t*1000), testDataSteps));
					} catch (ParseException e) {
						UILog.error("UI", "date parsing err", e);
					} catch (JSONException e) {
						UILog.error("UI", "json parsing err", e);
					}
				}
			});
		}
	}

	/**
	 * Matched against the upper-cased input text in onSubmit.
	 */
	private enum AppCommand {
		APP_LOG,
		APP_CRASH,
		APP_CACT;
	}

	private void mailLog() {
		String log = Common.getLog();
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to mail-capable apps; the log text goes in
		// the body with subject "log".
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"devteam@mail.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, "log");
		intent.putExtra(Intent.EXTRA_TEXT, log);
		try {
			startActivity(Intent.createChooser(intent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			// Without a handling app the request is only logged and the user sees nothing.
			UILog.error("UI", "There are no email clients installed.");
		}
	}

}
