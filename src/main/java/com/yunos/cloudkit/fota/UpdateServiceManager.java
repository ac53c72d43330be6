/*
 * Starts and stops UpdateService: binding passes the watch address as the "address" extra and
 * creates the service when it is not running, and stopping ends it.
 */
package com.yunos.cloudkit.fota;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class UpdateServiceManager {

    /**
     * Binds UpdateService for the watch at address, creating the service if needed.
     */
    public static boolean bindUpdateService(Context context, ServiceConnection connection, String address) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra("address", address);
        // Returns bindService's result, which is false when the service cannot be bound.
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public static void stopUpdateService(Context context) {
        context.stopService(new Intent(context, UpdateService.class));
    }
}
