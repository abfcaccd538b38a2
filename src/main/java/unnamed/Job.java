package unnamed;

/**
 * One boss projectile: its sprite, position, last checked frame, distance flown and status;
 * lastFrame starts at -1.
 */
public final class Job {
    public Sprite2 sprite;
    public int x;
    public int y;
    public int lastFrame = -1;
    public int distance;
    public int status;
}
