package unnamed;

/**
 * Plain item record; state starts at 0.
 */
public final class ItemInfo {
    public short id;
    public String name;
    public String description;
    public byte state = 0;
}
