package unnamed;

/**
 * One entry of a sprite-reference list: the sprite id, the type and index keys that findItemRef
 * matches, and the resolved sprite, which may be filled in later.
 */
public final class Animation2 {
    public short id;
    public byte type;
    public byte index;
    public Sprite2 sprite;

    public Animation2() {
    }

    /**
     * Same id, type and index, with its own copy of the sprite so each copy keeps its own playback.
     */
    public final Animation2 copy() {
        Animation2 copy = new Animation2();
        copy.id = this.id;
        copy.type = this.type;
        copy.index = this.index;
        copy.sprite = this.sprite == null ? null : this.sprite.copy();
        return copy;
    }

    /**
     * Does nothing while the sprite is unresolved, as with readItemRefsPlain entries before
     * findItemRef matches them.
     */
    public final void release() {
        if (this.sprite != null)
            this.sprite.release();
    }

    /**
     * Like release, this skips an entry that has no sprite.
     */
    public final void update() {
        if (this.sprite != null)
            this.sprite.resume();
    }
}
