// Stand-in for the survey-wall SDK's placement (com.fenlania.sdk): a placement id with its state;
// showing the wall opens it in the SDK (posted) until TapResearch.dismissSurveyWall().
package com.fenlania.sdk;

public class TRPlacement {
    public static final int PLACEMENT_CODE_SDK_NOT_READY = -1;

    private final String mIdentifier;
    private final int mCode;
    private final boolean mAvailable;
    private final String mErrorMessage;

    TRPlacement(String identifier, int code, boolean available, String errorMessage) {
        mIdentifier = identifier;
        mCode = code;
        mAvailable = available;
        mErrorMessage = errorMessage;
    }

    public boolean isSurveyWallAvailable() {
        return mAvailable;
    }

    public void showSurveyWall(SurveyListener listener) {
        TapResearch.getInstance().openSurveyWall(this, listener);
    }

    public int getPlacementCode() {
        return mCode;
    }

    public String getPlacementIdentifier() {
        return mIdentifier;
    }

    public String getPlacementErrorMessage() {
        return mErrorMessage;
    }
}
