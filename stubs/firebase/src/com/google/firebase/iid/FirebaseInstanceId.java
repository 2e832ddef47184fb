// Stand-in for com.google.firebase.iid.FirebaseInstanceId of Firebase Instance ID (firebase-iid):
// the push service can't be had here, so each install makes its own token once (a random UUID),
// keeps it in the application's SharedPreferences and hands it, as a new token, to the app's
// messaging service.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFERENCES = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** The instance of the running application. */
    public static FirebaseInstanceId getInstance() {
        try {
            Context application = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return new FirebaseInstanceId(application);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
    }

    /** A finished task with this install's token; listeners hear of it on the main thread. */
    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String stored = preferences.getString(KEY_TOKEN, null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, stored).commit();
            deliverNewToken(stored);
        }
        final String token = stored;
        return Tasks.forResult(() -> token);
    }

    /** Starts the service the app registers for MESSAGING_EVENT with the new token, if it has one. */
    private void deliverNewToken(String token) {
        Intent messaging = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        ResolveInfo service = context.getPackageManager().resolveService(messaging, 0);
        if (service != null) {
            context.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                    .setClassName(service.serviceInfo.packageName, service.serviceInfo.name)
                    .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
        }
    }
}
