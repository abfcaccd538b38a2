package unnamed;

/**
 * Plain data holder; target starts at -1.
 */
public final class Job {
    public Sprite2 button;
    public int index;
    public int count;
    public int target = -1;
    public int delay;
    public int priority;
}
