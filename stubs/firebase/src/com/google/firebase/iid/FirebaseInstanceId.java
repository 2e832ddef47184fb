// Stand-in for com.google.firebase.iid.FirebaseInstanceId of Firebase Instance ID (firebase-iid):
// the push service can't be had here, so each install makes its own token once (a random UUID)
// and keeps it in the application's SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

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
        }
        final String token = stored;
        return Tasks.forResult(() -> token);
    }
}
