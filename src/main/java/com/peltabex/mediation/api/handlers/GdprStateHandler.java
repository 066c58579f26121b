/*
 * Applies the GDPR value carried in a server response to the GdprManager given at construction,
 * with no work after handling.
 */
package com.peltabex.mediation.api.handlers;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.gdpr.GdprManager;
import com.peltabex.mediation.gdpr.GdprState;

public class GdprStateHandler implements ResponseHandler {
    private static final String TAG = "GdprStateHandler";

    @NonNull
    private final GdprManager mGdprManager;

    public GdprStateHandler(@NonNull GdprManager gdprManager) {
        mGdprManager = gdprManager;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        if (response.setGdprState != null) {
            // If the response lacks the value or `fromValue` yields null, the manager is left
            // untouched.
            GdprState state = GdprState.fromValue(response.setGdprState);
            if (state != null) {
                mGdprManager.setGdprState(state);
            }
        }
        // Returns false in every case, whether or not a state was applied.
        return false;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {

    }
}
