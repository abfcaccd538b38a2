package unnamed;

/**
 * Holds an entry of the map index: a code (the map id) and a label (the map name).
 */
public final class Attribute {
    public short code;
    public String label;
}
