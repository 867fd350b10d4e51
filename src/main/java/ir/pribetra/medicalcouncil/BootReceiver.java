/*
 * Reschedules UpdateScheduler's work on every broadcast this receiver gets, whatever the intent's
 * action.
 */
package ir.pribetra.medicalcouncil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        UpdateScheduler.schedule(context);
    }
}
