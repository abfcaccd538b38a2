package unnamed;

/**
 * Quest (task) record; state is the quest's progress and starts at 0.
 */
public final class ItemInfo {
    public short id;
    public String name;
    public String description;
    public byte state = 0;
}
