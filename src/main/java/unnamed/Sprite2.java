/*
 * Plays a frame-based animation, either loaded from a resource or copied from another sprite. The
 * id constructor reads /ani/<id>.act, skips a leading short and builds one SpriteFrame per entry.
 * Playback starts with play or playRepeated and moves on only when resume or playRepeated is
 * called again, since elapsed time is checked only there. advanceFrame then steps the index and
 * ends or repeats passes. The part getters read offsets and sizes of numbered parts from frame 0
 * or the current frame, and refCount controls when release frees frame parts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Sprite2 {
    
    public short animId;
    
    /**
     * Filled by readFrames or copy; dispose sets it to null.
     */
    private SpriteFrame[] frames;
    
    /**
     * Index into frames; set to 0 on start and by reset, and left on the last frame when a pass
     * ends without repeating.
     */
    public int frameIndex;
    
    public boolean playing;
    
    /**
     * Passes still to play, with -1 meaning endless; advanceFrame sets it to 0 whenever playback
     * stops.
     */
    public int repeatCount;
    
    /**
     * Time the current frame began, reset to the current time on each advance rather than moved
     * forward by the frame duration.
     */
    public long frameStartTime;
    
    /**
     * Passed to SpriteFrame.draw; play stores -1, and getX mirrors offsets only when it is 0.
     */
    public int flipMode;
    
    /**
     * Subtracted from every frame duration, so a larger value makes playback faster.
     */
    public int timeAdjust;
    
    /**
     * Both constructors set this to 1, including the one used by copy.
     */
    public int refCount;
    
    public static Hashtable images;
    
    public static Hashtable frameTables;
    
    public static Hashtable refCounts;

    static {
    	images = new Hashtable();
        frameTables = new Hashtable();
        refCounts = new Hashtable();
    }
    
    /**
     * Leaves frames null; copy fills them after calling this.
     */
    public Sprite2() {
        this.playing = false;
    	this.repeatCount = 0;
        this.refCount = 1;
    }
    
    /**
     * Stops playback and clears timing and flip state, but keeps frames and refCount.
     */
    public final void reset() {
        this.playing = false;
        this.repeatCount = 0;
        this.frameStartTime = 0L;
        this.frameIndex = 0;
        this.timeAdjust = 0;
        this.flipMode = 0;
    }

    public Sprite2(short id) {
        this.playing = false;
        this.repeatCount = 0;
        this.refCount = 1;
        this.animId = id;
        // For id 12 the path is /ani/12.act.
        StringBuffer sb = new StringBuffer();
        sb.append("/ani/");
        sb.append(this.animId);
        sb.append(".act");
        DataInputStream in = null;
        try {
            in = new DataInputStream(this.getClass().getResourceAsStream(sb.toString()));
            in.readShort();
            readFrames(in);
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {}
        }
    }
    
 
    
    /**
     * Deep-copies each frame and keeps timeAdjust, but the copy starts stopped with flipMode 0 and
     * refCount 1.
     */
    public final Sprite2 copy() {
        Sprite2 sprite = new Sprite2();
        sprite.animId = this.animId;
        sprite.timeAdjust = this.timeAdjust;
        int length = this.frames.length;
        sprite.frames = new SpriteFrame[length];
        for (int i = 0; i < length; i++) {
            sprite.frames[i] = this.frames[i].copy();
        }
        return sprite;
    }
    
    /**
     * The null check makes a second call do nothing.
     */
    public final void dispose() {
        if (this.frames != null) {
            int length = this.frames.length;
            for (int i = 0; i < length; ++i) {
                this.frames[i].release();
            }
            this.frames = null;
        }
    }
    
    private void readFrames(DataInputStream in) throws IOException {
        // The count byte is signed, so the file can hold 0 to 127 frames.
        this.frames = new SpriteFrame[in.readByte()];
        for (int i = 0; i < this.frames.length; ++i) {
            this.frames[i] = new SpriteFrame();
            this.frames[i].read(in);
        }
    }
    
    public final void resume() {
        // Continues with the stored repeat count; once playback has ended repeatCount is 0, so
        // this does not restart it.
        playRepeated(this.repeatCount, this.flipMode);
    }

    public final void play(int repeat) {
        playRepeated(repeat, -1);
    }

    /**
     * flipMode is updated on every call, even mid-playback. Starting needs a nonzero repeat, and
     * -1 loops forever. While playing, at most one frame advances per call, once the frame's
     * duration minus timeAdjust has passed. With duration 100 and timeAdjust 20, the frame
     * advances after 80 ms.
     */
    public final void playRepeated(int repeat, int flipMode) {
        this.flipMode = flipMode;
        if (!this.playing) {
            if (repeat != 0) {
                this.repeatCount = repeat;
                this.playing = true;
                this.frameIndex = 0;
                this.frameStartTime = System.currentTimeMillis();
                // Returning here means the starting call never advances a frame.
                return;
            }
        } else if (System.currentTimeMillis() - this.frameStartTime >= this.frames[this.frameIndex].duration - this.timeAdjust) {
            this.frameStartTime = System.currentTimeMillis();
            advanceFrame();
        }
    }
    
    public final void draw(Graphics g, int x, int y) {
        frames[frameIndex].draw(g, x, y, flipMode);
    }
    
    public final void goToLastFrame() {
        this.frameIndex = this.frames.length - 1;
    }
    
    /**
     * When not playing this also resets frameIndex, flipMode and timeAdjust to 0, so calling it
     * has side effects.
     */
    public final boolean isFinished() {
        if (!this.playing) {
            reset();
        }
        if (!this.playing) {
            return true;
        }
        return false;
    }
    
    /**
     * Slots 0 and below read frame 0, positive slots read the current frame. A slot missing from
     * the frame gives 0. flipMode 0 mirrors the offset: partX 10 with width 6 gives -16.
     */
    public final short getX(int slot) {
        int frameIdx = 0;
        int offset = 0;
        if (slot > 0) {
            frameIdx = this.frameIndex;
        }
        int i = 0;
        // The first part whose id matches the slot is used.
        while (i < this.frames[frameIdx].partIds.length) {
            if (this.frames[frameIdx].partIds[i] == slot) {
                if (this.flipMode == 0) {
                    // Mirrored: flip the x offset around the part's width
                    offset = (short)(-this.frames[frameIdx].partX[i] - this.frames[frameIdx].partW[i]);
                    break;
                }
                offset = this.frames[frameIdx].partX[i];
                break;
            }
            else {
                ++i;
            }
        }
        return (short)offset;
    }

    /**
     * Same frame choice as getX, returning partY without mirroring.
     */
    public final short getY(int slot) {
        int frameIdx = 0;
        int offset = 0;
        if (slot > 0) {
            frameIdx = this.frameIndex;
        }
        int i = 0;
        while (i < this.frames[frameIdx].partIds.length) {
            if (this.frames[frameIdx].partIds[i] == slot) {
                offset = this.frames[frameIdx].partY[i];
                break;
            }
            else {
                ++i;
            }
        }
        return (short)offset;
    }
    
    /**
     * Only slot 1 reads the current frame; every other slot, including 2, reads frame 0, unlike
     * getX and getY, which use any positive slot.
     */
    public final short getWidth(int slot) {
        int frameIdx = 0;
        int offset = 0;
        if (slot == 1) {
            frameIdx = this.frameIndex;
        }
        int i = 0;
        while (i < this.frames[frameIdx].partIds.length) {
            if (this.frames[frameIdx].partIds[i] == slot) {
                offset = this.frames[frameIdx].partW[i];
                break;
            }
            else {
                ++i;
            }
        }
        return (short)offset;
    }
    
    /**
     * Same frame choice as getWidth, returning the part height.
     */
    public final short getHeight(int slot) {
        int frameIdx = 0;
        int offset = 0;
        if (slot == 1) {
            frameIdx = this.frameIndex;
        }
        int i = 0;
        while (i < this.frames[frameIdx].partIds.length) {
            if (this.frames[frameIdx].partIds[i] == slot) {
                offset = this.frames[frameIdx].partH[i];
                break;
            }
            else {
                ++i;
            }
        }
        return (short)offset;
    }
    
    /**
     * Keeps the frames array; each frame's parts fetch their images from the cache again.
     */
    public final void reload() {
        int length = this.frames.length;
        int i = 0;
        while (i < length) {
            this.frames[i].restoreParts();
            ++i;
        }
    }
    
    /**
     * releaseParts runs once refCount reaches 0, and again on every further release.
     */
    public final void release() {
        // Each call lowers the count, including calls made after it has reached 0.
        this.refCount--;
        if (this.refCount <= 0) {
            int length = this.frames.length;
            for (int i = 0; i < length; ++i) {
                this.frames[i].releaseParts();
            }
        }
    }
    
    /**
     * With 3 frames and repeat 2, the index runs 0, 1, 2 and then repeatCount drops to 1 and the
     * index returns to 0. On the second pass it runs 0, 1, 2 and playback stops with the index
     * left on 2. The final else is reached only if frameIndex is past the end, and it rewinds to
     * 0.
     */
    private void advanceFrame() {
        if (this.frameIndex == this.frames.length - 1) {
            if (this.repeatCount == 1) {
                this.playing = false;
                this.repeatCount = 0;
            }
            else if (this.repeatCount > 1) {
                this.repeatCount--;
                this.frameIndex = 0;
            }
            else if (this.repeatCount == -1) {
                this.frameIndex = 0;
            }
            else {
                this.playing = false;
                this.repeatCount = 0;
            }
        }
        else if (this.frameIndex < this.frames.length - 1) {
            this.frameIndex++;
        }
        else {
            this.playing = false;
            this.repeatCount = 0;
            this.frameIndex = 0;
        }
    }
}
