// Stand-in for the survey-wall SDK's survey wall callback (com.fenlania.sdk).
package com.fenlania.sdk;

public interface SurveyListener {
    void onSurveyWallOpened();

    void onSurveyWallDismissed();
}
