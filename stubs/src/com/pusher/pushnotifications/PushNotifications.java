/*
 * Stand-in for Pusher Beams' PushNotifications. The real library needs Firebase and Google
 * Play services on a device, which the JVM host lacks. This one only remembers the instance
 * id and the set of interests the device is subscribed to; it does no network work.
 */
package com.pusher.pushnotifications;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public final class PushNotifications {

    /** The interests this device is subscribed to, in subscription order. */
    public static final Set<String> interests = new LinkedHashSet<String>();

    /** The instance id given to start, or null before start. */
    public static String instanceId;

    /** The application context given to start, or null before start. */
    public static Context context;

    private PushNotifications() {
    }

    public static void start(Context ctx, String id) {
        Context app = ctx == null ? null : ctx.getApplicationContext();
        context = app != null ? app : ctx;
        instanceId = id;
    }

    public static void subscribe(String interest) {
        synchronized (interests) {
            interests.add(interest);
        }
    }

    public static void unsubscribe(String interest) {
        synchronized (interests) {
            interests.remove(interest);
        }
    }

    public static void unsubscribeAll() {
        synchronized (interests) {
            interests.clear();
        }
    }
}
