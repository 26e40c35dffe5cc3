package com.zenvarix.lumokit.notifications;

import android.content.Intent;

/**
 * Wraps an Intent whose action is the notification type's string; parameters travel as string
 * extras keyed by the param type's name.
 */
public class LKBroadcastEvent {
    /**
     * Parameter keys; each constant's enum name becomes the extra key, so renaming a constant
     * breaks readers of older events.
     */
    public enum LKEventParamType {
        DATA_RECOVERY_UTC_TIME, DAILY_STEPS, DAILY_DISTANCE, DAILY_CALORIES, DAILY_POSTURE_SECONDS,
        DAILY_POSTURE_HOURS, HOURLY_POSTURE_SECONDS, HOURLY_TOTAL_SECONDS, BATTERY_CHARGE_LEFT,
        BATTERY_IS_CHARGING, COACH_TOTAL_SESSION_LENGTH, COACH_DURATION_ELAPSED, COACH_GOOD_SECS_IN_SESSION,
        PAGES_LEFT, FW_BASE_VERSION, FW_PRM_VERSION
    }

    /**
     * Notification types; each maps to an intent action prefixed with
     * com.zenvarix.lumokit.notifications.LKNotificationMgr.
     */
    public enum LKNotificationType {
        /** data sync. has finished */
        DATA_SYNC_OVER("com.zenvarix.lumokit.notifications.LKNotificationMgr.DATA_SYNC_OVER"),

        /** data recovery has finished */
        DATA_RECOVERY_OVER("com.zenvarix.lumokit.notifications.LKNotificationMgr.DATA_RECOVERY_OVER"),

        /** daily step count has been updated */
        DAILY_STEPS_UPDATED("com.zenvarix.lumokit.notifications.LKNotificationMgr.DAILY_STEPS_UPDATED"),

        /** daily posture number of hours has been updated */
        DAILY_POSTURE_HOURS_UPDATED("com.zenvarix.lumokit.notifications.LKNotificationMgr.DAILY_POSTURE_HOURS_UPDATED"),


        /** daily calorie burn has been updated */
        DAILY_CALORIES_UPDATED("com.zenvarix.lumokit.notifications.LKNotificationMgr.DAILY_CALORIES_UPDATED"),

        /** daily posture number of seconds has been updated */
        DAILY_POSTURE_SECS_UPDATED("com.zenvarix.lumokit.notifications.LKNotificationMgr.DAILY_POSTURE_SECS_UPDATED"),

        /** hourly posture seconds have been updated */
        HOURLY_POSTURE_SECS_UPDATED("com.zenvarix.lumokit.notifications.LKNotificationMgr.HOURLY_POSTURE_SECS_UPDATED"),

        /** daily distance traveled has been updated */
        DAILY_DISTANCE_UPDATED("com.zenvarix.lumokit.notifications.LKNotificationMgr.DAILY_DISTANCE_UPDATED"),

        /** battery status has changed */
        BATTERY_STATUS_CHANGE("com.zenvarix.lumokit.notifications.LKNotificationMgr.BATTERY_STATUS_CHANGE"),

        /** Coach vibration activity has started */
        COACH_VIBRATION_START("com.zenvarix.lumokit.notifications.LKNotificationMgr.COACH_VIBRATION_START"),

        /** Coach vibration activity has ended */
        COACH_VIBRATION_END("com.zenvarix.lumokit.notifications.LKNotificationMgr.COACH_VIBRATION_END"),

        /** LUMO has been calibrated */
        CALIBRATED("com.zenvarix.lumokit.notifications.LKNotificationMgr.CALIBRATED"),

        /** LUMO (ACT) sensor data sync. has started */
        SENSOR_ACT_SYNC_START("com.zenvarix.lumokit.notifications.LKNotificationMgr.SENSOR_ACT_SYNC_START"),

        /** LUMO (ACT) sensor data has been received */
        SENSOR_ACT_SYNC_RECVD("com.zenvarix.lumokit.notifications.LKNotificationMgr.SENSOR_ACT_SYNC_RECVD"),

        /** LUMO (ACT) sensor sync. has finished */
        SENSOR_ACT_SYNC_OVER("com.zenvarix.lumokit.notifications.LKNotificationMgr.SENSOR_ACT_SYNC_OVER"),

        /** firmware transfer has started */
        FW_XFER_START("com.zenvarix.lumokit.notifications.LKNotificationMgr.FW_XFER_START"),

        /** LUMO data flash is empty */
        FLASH_EMPTY("com.zenvarix.lumokit.notifications.LKNotificationMgr.FLASH_EMPTY");

        /**
         * Full intent action string; receivers filter on exactly this value, so changing it
         * disconnects registered receivers.
         */
        private final String value;

        private LKNotificationType(String value) {
            this.value = value;
        }

        /**
         * Returns the action string rather than the constant name, which is what the Intent
         * constructor and IntentFilter rely on.
         */
        @Override
        public String toString() {
            return value;
        }
    };

    final LKNotificationType eventType;
    final Intent intent;

    /**
     * Builds a fresh event for sending; the intent carries only the action until params are added.
     */
    LKBroadcastEvent(LKNotificationType eventType) {
        this.eventType = eventType;
        this.intent = new Intent(eventType.toString());
    }

    /**
     * Wraps an intent that was received, so its extras can be read through getParam.
     */
    LKBroadcastEvent(LKNotificationType eventType, Intent intent) {
        this.eventType = eventType;
        this.intent = intent;
    }

    /**
     * Values are stored as strings; numbers must be formatted by the sender and parsed by the
     * receiver. Returns this so calls can be chained.
     */
    public LKBroadcastEvent addParam(LKEventParamType type, String val) {
        this.intent.putExtra(type.toString(), val);
        return this;
    }

    /**
     * Returns null when the parameter was never added.
     */
    public String getParam(LKEventParamType type) {
        return this.intent.getStringExtra(type.toString());
    }

    @Override
    public String toString() {
        return "LKBroadcastEvent{" +
                "eventType=" + eventType +
                ", intent=" + intent +
                '}';
    }
}
