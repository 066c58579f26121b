// Stand-in for the MoPub SDK's impression-data dispatcher: the stand-in ads send one impression (no paid
// demand, so no revenue: 0.0) when they are shown.
package com.mopub.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImpressionsEmitter {
    private static final List<ImpressionListener> sListeners = new CopyOnWriteArrayList<>();

    public static void addListener(ImpressionListener listener) {
        sListeners.add(listener);
    }

    public static void removeListener(ImpressionListener listener) {
        sListeners.remove(listener);
    }

    public static void send(String adUnitId) {
        ImpressionData data = new ImpressionData(0.0);
        for (ImpressionListener listener : sListeners) {
            listener.onImpression(adUnitId, data);
        }
    }
}
