package csdk.gluads;

/**
 * A reward of a placement: amount of item, earned through mediationNetwork's advertisementType.
 */
public class Reward {
    public final String placement;
    public final String mediationNetwork;
    public final String advertisementType;
    public final String item;
    public final int amount;

    public Reward(String placement, String mediationNetwork, String advertisementType, String item, int amount) {
        this.placement = placement;
        this.mediationNetwork = mediationNetwork;
        this.advertisementType = advertisementType;
        this.item = item;
        this.amount = amount;
    }
}
