package unnamed;

/**
 * Plain item record; flags starts at 0.
 */
public final class ItemInfo {
    public short itemId;
    public String name;
    public String description;
    public byte flags = 0;
}
