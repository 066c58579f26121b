package csdk.gluads.util;

import android.support.annotation.Nullable;

import csdk.gluads.Reward;

import java.util.Map;

public class RewardUtil {
    /**
     * Reads {placement: {"item": String, "amount": Number}}; "*" is the fallback placement. Entries
     * without a string item or a numeric amount are skipped. Network and type stay null: the
     * manager that hands out the reward fills them.
     */
    public static Map<String, Reward> parseRewardListFromConfig(@Nullable Map<String, Object> config) {
        Map<String, Reward> rewards = Common.createMap();
        if (config == null) {
            return rewards;
        }
        for (Map.Entry<String, Object> entry : config.entrySet()) {
            if (!(entry.getValue() instanceof Map)) {
                continue;
            }
            Object item = ((Map<?, ?>) entry.getValue()).get("item");
            Object amount = ((Map<?, ?>) entry.getValue()).get("amount");
            if (item instanceof String && amount instanceof Number) {
                rewards.put(entry.getKey(), new Reward(entry.getKey(), null, null, (String) item, ((Number) amount).intValue()));
            }
        }
        return rewards;
    }
}
