package com.zenvarix.lumokit.notifications;

import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Notification manager, responsible for delegating any updates to UI listeners
 * within the app, using local broadcasts.
 */
public final class LKNotificationMgr {
    /**
     * Holds the application context, not the caller's, so a short-lived Activity is not kept alive
     * by the singleton.
     */
    private static LKNotificationMgr s_instance = null;

    /**
     * Get singleton instance.
     *
     * @param ctx context
     * @return singleton LKNotificationMgr instance
     */
    public static synchronized LKNotificationMgr getInstance(Context ctx) {
        // Synchronized method keeps two threads from creating two managers with separate state.
        if (s_instance==null) {
            s_instance = new LKNotificationMgr(ctx.getApplicationContext());
        }
        return s_instance;
    }

    private final Context ctx;

    private LKNotificationMgr(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Create a broadcast event
     * @param type event type
     */
    public LKBroadcastEvent createBroadcastEvent(LKBroadcastEvent.LKNotificationType type) {
        return new LKBroadcastEvent(type);
    }

    /**
     * Send a broadcast event
     * @param event event to send
     */
    public boolean sendBroadcastEvent(LKBroadcastEvent event) {
        // Local broadcast only reaches receivers in this process; returns false when no receiver
        // matched the action.
        return LocalBroadcastManager.getInstance(ctx).sendBroadcast(event.intent);
    }

    /**
     * Register receiver
     * @param receiver to register
     */
    public void registerReceiver(LKBroadcastReceiver receiver) {
        // Filters on the receiver's own type, so one receiver gets exactly one notification type.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter(receiver.type.toString()));
    }

    /**
     * Unregister receiver
     * @param receiver to unregister
     */
    public void unregisterReceiver(LKBroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
    }
}
