/*
 * Holds one process-wide manager that an app sets up once with a context, application id and
 * platform, and then binds to a logged-in owner. setOwner copies the owner's body metrics from the
 * login response and saves the login as Gson JSON in SharedPreferences keyed by application id. It
 * also closes any previous per-owner database managers, opens new ones, starts recovery and sync,
 * and rebuilds the scheduled timer queue. A timer task that reschedules itself uploads activity
 * data and goals and pings a connected sensor, every 60 seconds in the foreground and every 300
 * seconds in the background. Foreground and background switches run one at a time on a
 * single-thread executor and swap the timer queue under the instance lock; logoutUser clears owner
 * state and returns to INIT.
 */
package com.zenvarix.lumokit.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zenvarix.devicelibrary.LBUtil;
import com.zenvarix.lumokit.cloud.LKCloudMgr;
import com.zenvarix.lumokit.cloud.LKLoginResponse;
import com.zenvarix.lumokit.db.LKActivityDBManager;
import com.zenvarix.lumokit.db.LKAggregateDBManager;
import com.zenvarix.lumokit.db.LKDBConstants;
import com.zenvarix.lumokit.notifications.LKNotificationMgr;
import com.zenvarix.lumokit.util.LKRunnableWithErrorLogging;
import com.zenvarix.lumokit.util.LKUtil;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/*
General purpose singleton is meant to be your starting point for connecting to sensor
 */
public class LKLumoKitMgr {

	/**
	 * Delay between timer runs while foregrounded, and the first delay after setOwner or
	 * foregroundLumoKit.
	 */
	public static final int TIMER_FG_INTERVAL_IN_SECS = 60;
	/**
	 * Delay between timer runs while backgrounded; backgroundLumoKit also uses it for the first
	 * background run.
	 */
	public static final int TIMER_BG_INTERVAL_IN_SECS = 300;
	public static final boolean WILL_USE_TRANSACTIONS = false;
	
	/**
	 * Key inside the logged-in-user preferences file that holds the JSON form of
	 * LKLoggedInUserDetails; storeLoggedInUser writes it, and logoutUser and removeLoggedInUser
	 * remove it.
	 */
	public static final String USER_JSON = "USER_JSON";
	
	/**
	 * Returns the instance built when the class loads; init must run before anything that needs
	 * context or applicationId, since the preferences key getters call applicationId.toString()
	 * and throw NullPointerException while it is null.
	 */
	public static LKLumoKitMgr getInstance() {
		return s_instance;
	}
	
	// State machine
	public enum LKLumoKitMgrState {
		/**
		 * Also the state right after init; every getter guarded on OWNER_SET throws
		 * LKLumoKitMgrException while this holds.
		 */
		INIT, 		    // Initializing/logged out
		OWNER_SET,		// Owner set/logged in
	}
	
	/**
	 * Stays null until init, which is how init detects a second call; volatile so the unlocked
	 * reads in foregroundLumoKit see the latest value.
	 */
	private volatile LKLumoKitMgrState state = null;
	private LKCloudMgr cloudMgr = null;
	/**
	 * Taken at construction, so getGoalsManager needs neither init nor the lock.
	 */
	private final LKGoalsManager goalsManager = LKGoalsManager.getInstance();

	/**
	 * Set by setOwner and changePassword and cleared by logoutUser; the timer task reads owner and
	 * password directly and does no work while either is null.
	 */
	private String owner = null;
	private String password = null;
	
	private LKCommonConstants.ApplicationId applicationId = null;
	private LKCommonConstants.LKPlatform platform = null;
	
	private LKAggregateDBManager aggregateDBManager = null;
	private LKActivityDBManager activityDBManager = null;
	private LKJudge judge = null;
	private LKJudge.LKJudgementParameters judgement = null;
	private LKSensorMgr sensorMgr = null;
	private LKNotificationMgr notificationMgr = null;
	
	/**
	 * The application context, not the caller's, so this long-lived singleton does not keep an
	 * Activity reachable.
	 */
	private Context context = null;
	
	/**
	 * setOwner, backgroundLumoKit and foregroundLumoKit replace this after shutdownNow because a
	 * shut-down executor rejects new tasks; volatile so the timer task's getTimerQueue call sees
	 * the replacement.
	 */
	private volatile ScheduledThreadPoolExecutor timerQueue = new ScheduledThreadPoolExecutor(2);
	
	private String appVersion = null;
	
	// default body metrics until an owner is set
	private int age = 35;
	/**
	 * Kept in meters; setOwner converts the centimeter value, so a record height of 180 gives 180
	 * * 0.01 = 1.8.
	 */
	private double heightMeters = 1.7; 
	private double weightKgs = 65;
	private LKCommonConstants.LKGender gender = LKCommonConstants.LKGender.FEMALE;
	
	// track whether we are currently in the foreground or the background - we call this
	// out to the background or foreground modes of upstream objects as necessary
	private volatile boolean isForegrounded = true;
	
	// execute this kind of thing on a serial queue, allowing up to 100 items before
	// throwing away the oldest items                      
	private final ThreadPoolExecutor serialExecutorQueue =
			new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(100, true));
	{
		// With one worker and a fair queue of 100, a 101st pending switch makes the policy drop
		// the oldest queued task and retry the new one, and only then is the drop logged.
		serialExecutorQueue.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy() {

			@Override
			public void rejectedExecution(Runnable r,
					ThreadPoolExecutor e) {
				super.rejectedExecution(r, e);
				LKUtil.loge(LKLumoKitMgr.this,
						"serialExecutorQueue is full so discarding oldest msg");
			}
			
		});
	}
	
	// ctor
	public LKLumoKitMgr() {
	}
	
	/**
	 * Init any utils
	 */
	public synchronized LKLumoKitMgr init(Context context, LKCommonConstants.ApplicationId applicationId,
			LKCommonConstants.LKPlatform platform, String appVersion) {
		// state is null only before the first init, so a repeated call fails this check.
		LKUtil.assertOrLog(this, "LkLumoKitMgr is already initialized", this.state == null);
		
		this.context = context.getApplicationContext();
		
		// Register cloud manager (don't need owner!)
		this.cloudMgr = LKCloudMgr.getInstance();
		
		this.judge = LKJudge.getInstance();
		
		this.applicationId = applicationId;
		this.platform = platform;
		
		// From here setOwner can run; the guarded getters keep throwing until it does.
		this.state = LKLumoKitMgrState.INIT;

		this.notificationMgr = LKNotificationMgr.getInstance(context);
		
		this.appVersion = appVersion;
		
		return this;
	}
	
	public ScheduledThreadPoolExecutor getTimerQueue() {
		return timerQueue;
	}
	
	/**
	 * Requires the current owner, compared ignoring case; when no owner is set,
	 * equalsIgnoreCase(null) is false, so this throws. The stored record is rewritten with its
	 * login response and sensor MAC kept.
	 */
	public synchronized void changePassword(String owner, String password) {
		if(!owner.equalsIgnoreCase(this.owner)) {
			throw new LKLumoKitMgrException(LKUtil.format("current owner=%s doesn't match owner passed=%s",
					this.owner, owner));
		}
		
		// Stores the caller's spelling, so passing "A@x" while "a@x" is set changes the stored
		// case.
		this.owner = owner;
		this.password = password;
		
		// Update our logged in user object and store it
		LKLoggedInUserDetails ud = fetchLoggedInUser();
		// A new record is built because every field of LKLoggedInUserDetails is final.
		LKLoggedInUserDetails newUd = new LKLoggedInUserDetails(
				ud.getLoginResponse(), owner,
				password, ud.getSensorMacAddr());
		storeLoggedInUser(newUd);
	}
	
	/**
	 * The same owner and password return early and leave the databases and timers running; any
	 * change does the full rebuild. loginResponse must be non-null because getRecords is called on
	 * it.
	 */
	public synchronized LKLumoKitMgr setOwner(
			final String owner, final String password, final LKLoginResponse loginResponse,
			final String lastSeenSensorMacAddr) {
		Timber.d("SetOwner");
		
		// Don't reset the owner if it hasn't changed
		if(this.owner != null && this.owner.equals(owner) &&
				this.password != null && this.password.equals(password)) {
			return this;
		}
		
		// Shutdown anything that needs a password or email
		timerQueue.shutdownNow();
	
		// Get other user data from JSON response
		this.owner = owner;
		this.password = password;
		// The lock is held for the whole rebuild, so other synchronized getters never see
		// OWNER_SET before the new database managers are assigned.
		this.state = LKLumoKitMgrState.OWNER_SET;
		List<LKLoginResponse.Record> records = loginResponse.getRecords();
		if(records != null && records.size() > 0) {
			// Only the first record is read. The gender test trims and then checks for a leading
			// lowercase "m", so " male" maps to MALE, while null or any other value maps to
			// FEMALE.
			LKLoginResponse.Record ownerMetadata = records.get(0);
			// height is given in centimeters; a metric the record lacks keeps its current value
			if (ownerMetadata.getHeight() != null)
				this.heightMeters = ownerMetadata.getHeight().doubleValue() * 0.01;
			if (ownerMetadata.getWeight() != null)
				this.weightKgs = ownerMetadata.getWeight().doubleValue();
			// Age is always overwritten, unlike height and weight, which keep their current values
			// when the record lacks them.
			this.age = ownerMetadata.calculateAge();
			if (ownerMetadata.getGender() != null && ownerMetadata.getGender().trim().startsWith("m")) {
				this.gender = LKCommonConstants.LKGender.MALE;
			} else {
				this.gender = LKCommonConstants.LKGender.FEMALE;
			}
		}

		// Save logged-in user
		LKLoggedInUserDetails ud = new LKLoggedInUserDetails(
				loginResponse, owner, password, lastSeenSensorMacAddr);
		// Saved before the databases open, so getLoggedInUserAndSetOwner can replay this login on
		// a later launch.
		storeLoggedInUser(ud);
		
		// Shutdown existing database
		if(aggregateDBManager != null) {
			// The previous owner's managers are flagged and closed before this owner's are opened.
			aggregateDBManager.setShutdown(true);
			aggregateDBManager.close();
		}
		
		if(activityDBManager != null) {
			activityDBManager.setShutdown(true);
			activityDBManager.close();
		}
		
		// Create this owner's database
		final LKAggregateDBManager newAggregateDBManager =
				LKAggregateDBManager.getInstance(context, LKDBConstants.LATEST_VERSION, this.owner);
		// Also held in a final local, so the goal-merge task below uses this owner's database even
		// if a later setOwner replaces the field.
		aggregateDBManager = newAggregateDBManager;
		activityDBManager =
				LKActivityDBManager.getInstance(context, LKDBConstants.LATEST_VERSION, this.owner);
		
		// Start data recovery
		aggregateDBManager.startDataRecovery(owner, password);
		
		// Start data sync in async mode
		aggregateDBManager.startDataSyncInAsyncMode(owner, password);
		
		// recreate the timer queue
		timerQueue = new ScheduledThreadPoolExecutor(2);
		
		// start our 60-second timer_q loop
		timerQueue.schedule(new LKLumoKitMgrTimerThread(), TIMER_FG_INTERVAL_IN_SECS, TimeUnit.SECONDS);
		
		// start one-time update of goals
		// note: the call is not synchronized
		timerQueue.schedule(new LKRunnableWithErrorLogging() {
			@Override
			public void runAndLogErrors() {
				// Runs on the new timer queue with no delay, using the owner and password passed
				// to setOwner rather than the fields.
				LKGoalsManager.getInstance().mergeCloudGoalsWithDBGoals(
						owner, password, newAggregateDBManager);
			}
			
		}, 0, TimeUnit.SECONDS);
		
		// Asks a sensor manager that already exists to reload user details now that the new record
		// is stored.
		if (sensorMgr != null)
			sensorMgr.loadUserDetails();
		
		return this;
	}
	
	/**
	 * The timer queue is shut down but not recreated here; the next setOwner builds a fresh one.
	 * Returning to INIT makes the guarded getters throw again.
	 */
	public synchronized void logoutUser() {
		// stop our periodic background functions
		timerQueue.shutdownNow();
		
		// clear all user-specific stuff
		owner = null;
		password = null;
		aggregateDBManager = null;
		activityDBManager = null;
		// Zeroed rather than reset to the field defaults.
		age = 0;
		heightMeters = weightKgs = 0;
		gender = null;
		state = LKLumoKitMgrState.INIT;
		
		// and in local stored off state, clear our the JSON representation
		SharedPreferences prefs = context.getSharedPreferences(getLoggedInUserSharedPrefsKey(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes synchronously, so the record is gone from disk when this method returns.
		editor.remove(USER_JSON);
		editor.commit();
	}
	
	/**
	 * Removes only the stored JSON and leaves owner, state and timers untouched.
	 */
	public synchronized void removeLoggedInUser() {
		String key = getLoggedInUserSharedPrefsKey();
		SharedPreferences preferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(USER_JSON);
		editor.commit();
	}

	/**
	 * Returns null when nothing is stored; otherwise Gson rebuilds the record from the JSON saved
	 * by storeLoggedInUser.
	 */
	public synchronized LKLoggedInUserDetails fetchLoggedInUser() {
		Timber.d("fetchLoggedInUser");
		
		LKLoggedInUserDetails ud = null;
		
		String key = getLoggedInUserSharedPrefsKey();
		SharedPreferences preferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		String json = preferences.getString(USER_JSON, null);
		if(json != null) {
			Gson gson = new Gson();
			ud = gson.fromJson(json, LKLoggedInUserDetails.class);
		}
		
		return ud;
	}
	
	/**
	 * Replays a stored login through setOwner, which returns early if that owner and password are
	 * already active; returns the record, or null if none is stored.
	 */
	public synchronized LKLoggedInUserDetails getLoggedInUserAndSetOwner() {
		Timber.d("getLoggedInUserAndSetOwner");
		
		LKLoggedInUserDetails ud = fetchLoggedInUser();
		if(ud != null) {
			setOwner(ud.getEmail(), ud.getPassword(), ud.getLoginResponse(), ud.getSensorMacAddr());
		}
		
		return ud;
	}
	
	/**
	 * Replaces any previous record under USER_JSON with the whole record, login response included,
	 * serialized by Gson.
	 */
	public synchronized void storeLoggedInUser(LKLoggedInUserDetails ud) {
		Timber.d("storeLoggedInUser");
		
		if(ud.getSensorMacAddr() == "") {
			throw new IllegalArgumentException(
					"storeLoggedInUser user details sensor MAC address is string of length 0 - should be null");
		}
		
		SharedPreferences prefs = context.getSharedPreferences(getLoggedInUserSharedPrefsKey(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String json = new Gson().toJson(ud);
		editor.putString(USER_JSON, json);
		editor.commit();
	}

	// Getters
	public synchronized LKAggregateDBManager getAggregateDBManager() {
		// Guarded on OWNER_SET, so this never returns a manager while logged out or before
		// setOwner.
		if(state != LKLumoKitMgrState.OWNER_SET) {
			throw new LKLumoKitMgrException(
					"you have to call setOwner() before calling getAggregateDBManager");
		}
		
		return aggregateDBManager;
	}
	
	public synchronized LKActivityDBManager getActivityDBManager() {
		if(state != LKLumoKitMgrState.OWNER_SET) {
			throw new LKLumoKitMgrException(
					"you have to call setOwner() before calling getActivityDBManager");
		}
		
		return activityDBManager;
	}
	
	public synchronized LKJudge getJudge() {
		return judge;
	}

	/**
	 * The judge is queried outside the lock so a slow fetch does not block other synchronized
	 * methods; only storing the result is locked.
	 */
	public LKJudge.LKJudgementParameters getJudgement(boolean bypassCache) {
		LKJudge.LKJudgementParameters params = judge.getJudgement(applicationId, bypassCache);
		synchronized (this) {
			judgement = params;
		}
		return judgement;
	}

	/**
	 * Built lazily on the first call, which must be on the UI thread. If stored user details load,
	 * a MAC is known and Bluetooth is on, auto-connect starts. Later calls return the same
	 * manager.
	 */
	public synchronized LKSensorMgr getSensorMgr()
			throws LKSensorException {
		if(sensorMgr == null) {
			LBUtil.assertRunningOnUIThread();
			sensorMgr = LKSensorMgr.getInstance(context, applicationId, platform);
			if(sensorMgr.loadUserDetails()) {
				if(sensorMgr.getUserDetails().getSensorMacAddr() != null && sensorMgr.isBluetoothOn()) {  // check Bluetooth state
					sensorMgr.startAutoConnectToSensor();
				}
			}
		}
		return sensorMgr;
	}

	public synchronized LKNotificationMgr getNotificationMgr() {
		return notificationMgr;
	}

	public LKGoalsManager getGoalsManager() {
		return goalsManager;
	}

	public synchronized LKCloudMgr getCloudMgr() {
		return cloudMgr;
	}

	public synchronized Context getContext() {
		return context;
	}
	
	private synchronized LKLumoKitMgrState getState() {
		return state;
	}

	public synchronized LKCommonConstants.LKPlatform getPlatform() {
		return platform;
	}
	
	public synchronized String getAppVersion() {
		return appVersion;
	}
	
	/**
	 * Each run schedules its successor in the finally block, so the loop goes on after errors and
	 * after a logged-out early return. The next interval is picked from isForegrounded when the
	 * run ends.
	 */
	public class LKLumoKitMgrTimerThread implements Runnable {

		@Override
		public void run() {
			try {
				LKUtil.logd(this, "LKLumoKitMgrTimerThread: starting data sync and data upload");
				
				String email = LKLumoKitMgr.getInstance().owner;
				String password = LKLumoKitMgr.getInstance().password;
				
				// No credentials means logged out; the finally block still schedules the next run,
				// so the loop keeps polling until an owner appears.
				if(email == null || password == null) {
					return;
				}
				
				// upload data (if necessary)
				LKLumoKitMgr.getInstance().getActivityDBManager().startActDataUpload();
				
				// upload goals (if necessary)
				LKGoalsManager.getInstance().uploadLocalGoalsToCloud();
				
				// ping the sensor imu
				final LKSensorMgr sensorMgr = LKLumoKitMgr.getInstance().sensorMgr;
				// The command is posted to the UI handler, and the connected sensor is looked up
				// again there because it may have disconnected in between.
				if(sensorMgr != null) {
					final LKSensor sensor = sensorMgr.getConnectedSensor();
					if(sensor != null) {
						// we need to send the command on the UI handler
						LBUtil.post(new Runnable() {
							public void run() {
								LKSensor sensor = sensorMgr.getConnectedSensor();
								if(sensor != null) {
									try {
										sensor.sendGetLiveCmd();
									} catch (LKSensorException e) {
										LKUtil.loge(this, "couldn't send get live", e);
									}
								}
							}
						});
					}
				}
			}
			catch(Throwable t) {
				// Logged and rethrown; the finally block still schedules the next run first.
				LKUtil.loge(this, "timer error", t);
				throw t;
			}
			
			finally {
				int interval;
				// For example, a run that ends while backgrounded schedules the next one 300
				// seconds later.
				if(isForegrounded) {
					interval = TIMER_FG_INTERVAL_IN_SECS;
				}
				else {
					interval = TIMER_BG_INTERVAL_IN_SECS;
				}
				LKLumoKitMgr.getInstance().getTimerQueue().schedule(
						new LKLumoKitMgrTimerThread(), interval, TimeUnit.SECONDS);
			}
		}
		
	}
	
	/**
	 * Queued on the serial executor, so switches apply in the order they were called; it does
	 * nothing if already backgrounded. isForegrounded turns false only after the new queue is in
	 * place.
	 */
	public void backgroundLumoKit() {
		serialExecutorQueue.execute(new LKRunnableWithErrorLogging() {
			@Override
			public void runAndLogErrors() {
				LKUtil.logi(this, "backgroundLumoKit():START");
				
				if(!isForegrounded) {
					return;
				}
				
				// let the sensor know we've backgrounded
				final Runnable sensorBgRunnable = new Runnable() {

					@Override
					public void run() {
						try {
							LKSensorMgr mgr = LKLumoKitMgr.getInstance().getSensorMgr();
							mgr.backgroundConnectedSensor();
						} catch (LKSensorException e) {
							LKUtil.loge(LKLumoKitMgr.this, "sensor mgr err", e);
						}
					}
					
				};
				// Posted to the UI thread because getSensorMgr asserts it is on that thread when
				// it creates the manager.
				LBUtil.post(sensorBgRunnable);
				
				// Replacing the queue drops the pending 60-second run, so the first background run
				// comes 300 seconds later.
				synchronized(LKLumoKitMgr.this) {
					timerQueue.shutdownNow();
					timerQueue = new ScheduledThreadPoolExecutor(2);
					timerQueue.schedule(new LKLumoKitMgrTimerThread(),
							TIMER_BG_INTERVAL_IN_SECS, TimeUnit.SECONDS);
					isForegrounded = false;
				}
			}
		});
	}
	
	/**
	 * Mirrors backgroundLumoKit: it restarts the 60-second loop, posts the sensor foreground step
	 * and firmware check, starts recovery when an owner is set, and schedules a one-time goal
	 * merge and judgement refresh.
	 */
	public void foregroundLumoKit() {
		LKUtil.logi(this, "foregroundLumoKit():START");
		
		serialExecutorQueue.execute(new LKRunnableWithErrorLogging() {
			@Override
			public void runAndLogErrors() {
				if(isForegrounded) {
					return;
				}
				
				synchronized(LKLumoKitMgr.this) {
					timerQueue.shutdownNow();
					timerQueue = new ScheduledThreadPoolExecutor(2);
					timerQueue.schedule(new LKLumoKitMgrTimerThread(),
							TIMER_FG_INTERVAL_IN_SECS, TimeUnit.SECONDS);
				}
				
				// let the sensor know we've foregrounded
				final Runnable sensorFgRunnable = new Runnable() {

					@Override
					public void run() {
						try {
							LKSensorMgr mgr = LKLumoKitMgr.getInstance().getSensorMgr();
							mgr.foregroundConnectedSensor();
							mgr.checkForFirmwareUpdate();
						} catch (LKSensorException e) {
							LKUtil.loge(LKLumoKitMgr.this, "sensor mgr err", 
									e);
						}
					}
					
				};
				LBUtil.post(sensorFgRunnable);
				
				// start data recovery
				if(state == LKLumoKitMgrState.OWNER_SET) {
					getAggregateDBManager().startDataRecovery(getOwner(), getPassword());
				}
				
				synchronized(LKLumoKitMgr.this) {
					// start one-time updates of goals and judgement
					timerQueue.schedule(new LKRunnableWithErrorLogging() {
						@Override
						public void runAndLogErrors() {
							// Reads owner, password and aggregateDBManager when the task runs, not
							// when it is scheduled; getJudgement(true) skips the judge's cache.
							LKGoalsManager.getInstance().mergeCloudGoalsWithDBGoals(
									owner, password, aggregateDBManager);
							getJudgement(true);
						}						
					},
					0, TimeUnit.SECONDS);
					
					// Set last, after the new queue and its one-time tasks exist.
					isForegrounded = true;
				}				
			}
		});
	}

	public synchronized LKCommonConstants.ApplicationId getApplicationId() {
		return applicationId;
	}

	/**
	 * Like the other body-metric getters, this throws until setOwner has run.
	 */
	public synchronized int getAge() {
		if(state != LKLumoKitMgrState.OWNER_SET) {
			throw new LKLumoKitMgrException("You have to call setOwner() first");
		}
		return age;
	}

	public synchronized double getHeightMeters() {
		if(state != LKLumoKitMgrState.OWNER_SET) {
			throw new LKLumoKitMgrException("You have to call setOwner() first");
		}
		return heightMeters;
	}

	public synchronized double getWeightKgs() {
		if(state != LKLumoKitMgrState.OWNER_SET) {
			throw new LKLumoKitMgrException("You have to call setOwner() first");
		}
		return weightKgs;
	}

	public synchronized LKCommonConstants.LKGender getGender() {
		if(state != LKLumoKitMgrState.OWNER_SET) {
			throw new LKLumoKitMgrException("You have to call setOwner() first");
		}
		return gender;
	}
	
	/**
	 * Key parts are the application id, then email, then sensor id, so each user and sensor pair
	 * has its own deltas file per application.
	 */
	public synchronized String getDeltasSharedPrefsKey(String sensorId, String email) {
		return LKUtil.format("lumokit.deltas.%s.%s.%s", applicationId.toString(), email, sensorId);
	}
	
	/**
	 * One logged-in-user file per application id, so apps with different ids keep separate stored
	 * logins.
	 */
	public synchronized String getLoggedInUserSharedPrefsKey() {
		return LKUtil.format("lumokit.loggedinuser.%s", applicationId.toString());
	}
	
	public synchronized String getJudgementParamsSharedPrefsKey() {
		return LKUtil.format("lumokit.judgementparams.%s", applicationId.toString());
	}

	public synchronized String getOwner() {
		if(state != LKLumoKitMgrState.OWNER_SET) {
			throw new LKLumoKitMgrException("you have to call setOwner() first");
		}
		return owner;
	}
	
	public synchronized String getPassword() {
		if(state != LKLumoKitMgrState.OWNER_SET) {
			throw new LKLumoKitMgrException("you have to call setOwner() first");
		}
		return password;
	}
	
	/**
	 * Returns null instead of throwing when no owner is set.
	 */
	public synchronized String getOwnerEvenIfNotSet() {
		return state == LKLumoKitMgrState.OWNER_SET ? owner : null;
	}
	
	/**
	 * Unchecked; thrown by the guarded getters and by changePassword when the owner does not
	 * match.
	 */
	public static class LKLumoKitMgrException extends RuntimeException {
		public LKLumoKitMgrException() {
		}

		public LKLumoKitMgrException(String detailMessage) {
			super(detailMessage);
		}

		public LKLumoKitMgrException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public LKLumoKitMgrException(Throwable throwable) {
			super(throwable);
		}
	}
	
	/**
	 * An immutable record that Gson writes to JSON in storeLoggedInUser and reads back in
	 * fetchLoggedInUser; the field names become JSON keys, so renaming them stops stored records
	 * from loading.
	 */
	public final static class LKLoggedInUserDetails {
		private final LKLoginResponse loginResponse;
		private final String email;
		private final String password;
		private final String sensorMacAddr;

		public LKLoggedInUserDetails(LKLoginResponse loginResponse, String email,
				String password, String sensorMacAddr) {
			this.loginResponse = loginResponse;
			this.email = email;
			this.password = password;
			this.sensorMacAddr = sensorMacAddr;
		}

		public LKLoginResponse getLoginResponse() {
			return loginResponse;
		}

		public String getEmail() {
			return email;
		}

		public String getPassword() {
			return password;
		}

		public String getSensorMacAddr() {
			return sensorMacAddr;
		}
	}

	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final LKLumoKitMgr s_instance = new LKLumoKitMgr();
}
