// Stand-in for Firebase's FirebaseInstanceId: hands out one token per process (a random UUID) in a
// successful Task whose listeners are posted to the main looper.
package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;

    private final String mToken = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final InstanceIdResult result = new InstanceIdResult() {
            @Override
            public String getToken() {
                return mToken;
            }
        };
        return new Task<InstanceIdResult>() {
            @Override
            public Task<InstanceIdResult> addOnCompleteListener(final OnCompleteListener<InstanceIdResult> listener) {
                final Task<InstanceIdResult> task = this;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(task);
                    }
                });
                return this;
            }

            @Override
            public boolean isSuccessful() {
                // Always true in this stub, unlike Firebase, where the task can fail (for example
                // with no network), and getException then gives the cause.
                return true;
            }

            @Override
            public Exception getException() {
                return null;
            }

            @Override
            public InstanceIdResult getResult() {
                return result;
            }
        };
    }
}
