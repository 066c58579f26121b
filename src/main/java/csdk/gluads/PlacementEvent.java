package csdk.gluads;

import android.support.annotation.Nullable;

import java.util.Map;

/**
 * One step of a placement (status "loadStarted", "loadFinished", "showStarted", "showFinished",
 * "clicked"); error is null on success. extra is the caller's map, not a copy.
 */
public class PlacementEvent {
    public final String advertisementType;
    public final String placement;
    public final String status;
    @Nullable
    public final Throwable error;
    @Nullable
    public final Map<String, Object> extra;

    public PlacementEvent(String advertisementType, String placement, String status, @Nullable Throwable error, @Nullable Map<String, Object> extra) {
        this.advertisementType = advertisementType;
        this.placement = placement;
        this.status = status;
        this.error = error;
        this.extra = extra;
    }
}
