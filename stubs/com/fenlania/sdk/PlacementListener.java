// Stand-in for the survey-wall SDK's placement callback (com.fenlania.sdk).
package com.fenlania.sdk;

public interface PlacementListener {
    void onPlacementReady(TRPlacement placement);
}
