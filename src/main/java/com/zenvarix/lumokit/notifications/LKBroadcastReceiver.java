/*
 * Wraps each received intent in an LKBroadcastEvent tagged with the type given at construction,
 * which LKNotificationMgr also uses as the action this receiver registers for.
 */
package com.zenvarix.lumokit.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class LKBroadcastReceiver extends BroadcastReceiver {
    final LKBroadcastEvent.LKNotificationType type;

    protected LKBroadcastReceiver(LKBroadcastEvent.LKNotificationType type) {
        this.type = type;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        onReceive(context, new LKBroadcastEvent(this.type, intent));
    }

    public abstract void onReceive(Context context, LKBroadcastEvent evt);
}
