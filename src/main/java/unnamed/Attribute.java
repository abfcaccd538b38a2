package unnamed;

/**
 * Holds a code, which self-cast skills read to choose their effect sprite, and a label.
 */
public final class Attribute {
    public short code;
    public String label;
}
