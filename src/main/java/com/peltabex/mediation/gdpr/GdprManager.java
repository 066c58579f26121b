package com.peltabex.mediation.gdpr;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.util.PersistentStorage;

public class GdprManager {

    @NonNull
    private GdprState gdprState;
    @NonNull
    private final FuseSDKListener mListener;
    @NonNull
    private final PersistentStorage mPersistentStorage;
    @NonNull
    private GdprStateChangeListener mStateChangeListener;
    @NonNull
    public Boolean mSentGDPRRequest;

    public GdprManager(@NonNull FuseSDKListener listener,
                       @NonNull PersistentStorage persistentStorage,
                       @NonNull GdprStateChangeListener gdprStateChangeListener,
                       @Nullable GdprState gdprStateOverride) {
        mListener = listener;
        mPersistentStorage = persistentStorage;
        mStateChangeListener = gdprStateChangeListener;
        mSentGDPRRequest = false;

        GdprState persistedState = GdprState.fromValue(mPersistentStorage.getInt(PersistentStorage.GDPR_STATE, GdprState.Undefined.getValue()));

        if (gdprStateOverride == null) {
            // Init to persisted or undefined
            gdprStateOverride = persistedState != null ? persistedState : GdprState.Undefined;
            // setGdprState to default or persisted
            setGdprState(gdprStateOverride);
        } else {
            // setGdprState to override initialization state
            setGdprState(gdprStateOverride);
        }
    }

    public interface GdprStateChangeListener {
        void onGdprStateChanged(@NonNull GdprState state);
    }

    public void setGdprState(@NonNull GdprState newGdprState) {
        boolean hasChanged = (gdprState != newGdprState);

        gdprState = newGdprState;
        mPersistentStorage.setValue(PersistentStorage.GDPR_STATE, gdprState.getValue());

        // If new state is pending, request consent.
        if (gdprState == GdprState.GDPR_PENDING_CONSENT) {
            mListener.requestGDPRConsent();
            mSentGDPRRequest = true;
        }

        // Notify the state change listener of the consent state change
        if (hasChanged) {
            mStateChangeListener.onGdprStateChanged(newGdprState);
        }
    }

    /**
     * Validates new GDPR state; for a valid state transition sets it and returns true.
     *
     * @param newState the requested state
     * @return true, if the state is unchanged or a valid state was set; false for an invalid transition
     */
    public boolean validateAndSetGdprState(@Nullable GdprState newState) {
        if(gdprState == newState) {
            // No state change
            return true;
        } else if(newState == null || newState == GdprState.Undefined) {
            return false;
        } else if(gdprState == GdprState.GDPR_PENDING_CONSENT && (newState != GdprState.GDPR_CONSENT_WITHDRAWN && newState != GdprState.GDPR_CONSENT_GIVEN)) {
            return false;
        } else if(gdprState == GdprState.GDPR_CONSENT_WITHDRAWN && (newState != GdprState.GDPR_CONSENT_GIVEN)) {
            return false;
        } else if(gdprState == GdprState.GDPR_CONSENT_GIVEN && (newState != GdprState.GDPR_CONSENT_WITHDRAWN)) {
            return false;
        }

        // If we got here, newState is valid, so set and return true.
        setGdprState(newState);
        return true;
    }

    @NonNull
    public GdprState getGdprState() {
        return gdprState;
    }
}
