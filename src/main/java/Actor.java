/*
 * Animated sprite built from tables read from a resource section. An animation row picks a frame
 * group and a transform, and each tick steps through the group's frame ids using per-frame tick
 * counts scaled by speed. A transition table chooses the next animation when a group ends or an
 * event is fired. Position is kept both in whole pixels and as a fixed-point pair. Drawing builds
 * each frame from image pieces under one of the eight MIDP Sprite transforms, with up to two child
 * actors placed at per-frame slots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
    public Image image;
    public short[] baseRect;
    /**
     * Source rectangles in the image, one per piece id, as x, y, width, height; draw passes them
     * straight to drawRegion.
     */
    public short[][] frames;
    /**
     * Per frame id, triples of piece id, x offset and y offset; pieces are drawn in row order.
     */
    public short[][] drawOrder;
    /**
     * Per frame id, width then height in the untransformed orientation.
     */
    public short[][] frameSize;
    /**
     * Per frame id, the x and y offset of the frame from the actor position, applied differently
     * for each transform in draw.
     */
    public short[][] frameOffset;
    /**
     * Per frame id, quadruples of child slot, child frame id, x and y; when drawn as a child, an
     * actor reads the third and fourth values of its own row as its anchor point.
     */
    public short[][] childSlots;
    /**
     * Rows hold frame ids rather than durations: row g lists the frames of group g in play order,
     * and its length decides when the group ends.
     */
    public short[][] frameDurations;
    /**
     * Tick counts matching frameDurations entry for entry; when null, frameDuration keeps its old
     * value, which is 0 for a new actor, so advance never moves frames.
     */
    public short[][] frameTicks;
    /**
     * One row per animation, mapping an event number to the next animation; column 0 is the
     * follow-up used when a group runs out, and a negative entry means no transition.
     */
    public short[][] nextFrames;
    /**
     * One row per animation: group index, then the Sprite transform to draw with.
     */
    public short[][] animTable;
    public int animGroup;
    public boolean childrenBehind = true;
    public boolean visible;
    public boolean alive;
    public int width;
    public int x;
    public int y;
    public long preciseX;
    public long preciseY;
    public int screenX;
    public int screenY;
    public int frameWidth;
    public int frameHeight;
    /**
     * Frame-rate scale where 1024 keeps the stored tick counts; 0 or less also leaves them
     * unscaled.
     */
    private int speed;
    public int minSpeed;
    public int orientation;
    public int velocityX;
    public int animIndex;
    public int frameIndex;
    public int frameTimer;
    public int frameDuration;
    public int frameCursor;
    public int cooldown;
    public Actor[] children;
    /**
     * Event column of nextFrames to follow instead of column 0 when the current group finishes;
     * set back to -1 after use.
     */
    public int pendingTransition = -1;
    /**
     * Position before the last setPosition, so revertPosition undoes exactly one move.
     */
    public int prevX;
    public int prevY;

    public Actor() {
        this.width = 40;
        this.frameIndex = -1;
        this.animIndex = -1;
        this.animGroup = -1;
        this.visible = true;
        this.alive = true;
        this.orientation = 0;
        this.children = new Actor[2];
    }

    // create from reader and image resources
    public static Actor create(int dataCode, int imageCode) {
        // Exceptions from seeking or loading the image are swallowed, so the caller may get an
        // actor without its image or tables.
        Actor actor = new Actor();
        try {
            GameEngine.reader.seek(dataCode);
            actor.loadData(GameEngine.reader);
            if (imageCode >= 0) {
                actor.image = GameEngine.reader.getSectionImage(imageCode);
            }
        } catch (Exception ignored) {
        }
        return actor;
    }

    /**
     * A negative id keeps the old frame, as when copyFrom reads a template that has never chosen
     * one.
     */
    private void applyFrame(int id) {
        if (id < 0) {
            return;
        }
        this.frameIndex = id;
        // Only transforms 4 to 7, the 90 and 270 degree rotations, swap width and height; the
        // leading tests do not change which values pass.
        if (this.orientation != 0 && this.orientation != 2 && (this.orientation == 5 || this.orientation == 6 || this.orientation == 7 || this.orientation == 4)) {
            this.frameWidth = this.frameSize[id][1];
            this.frameHeight = this.frameSize[id][0];
        } else {
            this.frameWidth = this.frameSize[id][0];
            this.frameHeight = this.frameSize[id][1];
        }
    }

    /**
     * Frame length is the tick count times 1024 divided by speed: 100 ticks at speed 2048 last 100
     * * 1024 / 2048 = 50 time units.
     */
    private void computeFrameDuration() {
        if (this.frameTicks != null) {
            this.frameDuration = this.frameTicks[this.animGroup][this.frameCursor];
            if (this.speed > 0) {
                this.frameDuration <<= 10;
                this.frameDuration /= this.speed;
            }
            this.frameTimer = 0;
        }
    }

    /**
     * Values below minSpeed are raised to it; the new speed only affects frames started after the
     * call.
     */
    public final void setSpeed(int vel) {
        if (vel < this.minSpeed) {
            vel = this.minSpeed;
        }
        this.speed = vel;
    }

    /**
     * Starts an animation at its first frame. -2 hides the actor, while other negative values only
     * stop advance and leave the last frame shown. A non-negative animation does not make a hidden
     * actor visible again.
     */
    public final void setAnimation(int anim) {
        this.animIndex = anim;
        if (this.animIndex >= 0) {
            this.animGroup = this.animTable[this.animIndex][0];
            this.frameCursor = 0;
            this.setOrientation(this.animTable[this.animIndex][1]);
            this.applyFrame(this.frameDurations[this.animGroup][0]);
            this.computeFrameDuration();
        } else if (this.animIndex == -2) {
            this.setVisible(false);
        }
    }

    private void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
        }
    }

    public final boolean tryEvent(int gen) {
        return this.tryEventOf(gen, false);
    }

    /**
     * Switches to nextFrames[animIndex][val] only if the actor is alive and playing, the row has
     * that column, and the entry is not negative. nextOf refuses a switch back into the current
     * animation; tryEvent passes false, so that case restarts it. Returns whether a switch
     * happened.
     */
    private boolean tryEventOf(int val, boolean nextOf) {
        if (!this.alive) {
            return false;
        }
        short nextAnim;
        if (this.animIndex >= 0
            && this.nextFrames[this.animIndex].length > val
            && (nextAnim = this.nextFrames[this.animIndex][val]) >= 0
            && (!nextOf || nextAnim != this.animIndex)) {
            this.setAnimation(nextAnim);
            return true;
        }
        return false;
    }

    /**
     * Counts cooldown down on every call, then moves at most one frame per call: the timer
     * restarts at zero instead of keeping the surplus, so a step of 120 against a 50-unit frame
     * still advances only one frame.
     */
    public final int advance(int step) {
        this.cooldown -= step;
        if (this.frameDuration > 0 && this.alive && this.animIndex >= 0) {
            this.frameTimer += step;
            if (this.frameTimer >= this.frameDuration) {
                this.frameTimer = 0;
                ++this.frameCursor;
                // Once the group has no frames left, the switch goes through pendingTransition
                // when it is set and its table entry is non-negative, and through column 0
                // otherwise.
                if (this.frameCursor >= this.frameDurations[this.animGroup].length) {
                    if (this.pendingTransition != -1) {
                        short transition;
                        if ((transition = this.nextFrames[this.animIndex][this.pendingTransition]) >= 0) {
                            this.setAnimation(transition);
                        } else {
                            this.setAnimation(this.nextFrames[this.animIndex][0]);
                        }
                        this.pendingTransition = -1;
                    } else {
                        this.setAnimation(this.nextFrames[this.animIndex][0]);
                    }
                } else {
                    this.applyFrame(this.frameDurations[this.animGroup][this.frameCursor]);
                    this.computeFrameDuration();
                }
            }
        }
        return this.animIndex;
    }

    /**
     * The reads must stay in this order to match the resource layout; an exception stops reading
     * and leaves the later tables null.
     */
    private void loadData(ResourceReader r) {
        try {
            this.baseRect = r.readShortArray(1);
            this.frames = r.readShortMatrix(2);
            this.drawOrder = r.readShortMatrix(2);
            this.frameSize = r.readShortMatrix(2);
            this.frameOffset = r.readShortMatrix(1);
            this.childSlots = r.readShortMatrix(1);
            this.frameDurations = r.readShortMatrix(1);
            this.frameTicks = r.readShortMatrix(2);
            this.animTable = r.readShortMatrix(1);
            this.nextFrames = r.readShortMatrix(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the other actor's tables and image by reference rather than reading them again; this
     * actor keeps its own position and animation state.
     */
    public final void copyFrom(Actor other) {
        this.baseRect = other.baseRect;
        this.frames = other.frames;
        this.drawOrder = other.drawOrder;
        this.frameSize = other.frameSize;
        this.frameOffset = other.frameOffset;
        this.childSlots = other.childSlots;
        this.frameDurations = other.frameDurations;
        this.frameTicks = other.frameTicks;
        this.animTable = other.animTable;
        this.nextFrames = other.nextFrames;
        this.width = other.width;
        this.image = other.image;
        this.applyFrame(other.frameIndex);
    }

    public final void revertPosition() {
        this.setPosition(this.prevX, this.prevY);
    }

    /**
     * dx and dy are in fixed-point units. setPosition replaces preciseX and preciseY with
     * truncated pixel values, so they are stored again afterwards to keep the fraction: at a scale
     * of 1000, two moves of 600 give x 0 and then 1.
     */
    public final void moveByPrecise(int dx, int dy) {
        long lx, ly;
        lx = this.preciseX + dx;
        ly = this.preciseY + dy;
        this.setPosition((int)(lx / GameEngine.fixedScale), (int)(ly / GameEngine.fixedScale));
        this.preciseX = lx;
        this.preciseY = ly;
    }

    /**
     * Saves the old position for revertPosition and snaps the fixed-point copy to whole pixels,
     * which drops any fraction.
     */
    public final void setPosition(int x, int y) {
        this.prevX = this.x;
        this.prevY = this.y;
        this.x = x;
        this.y = y;
        this.preciseX = this.x * GameEngine.fixedScale;
        this.preciseY = this.y * GameEngine.fixedScale;
    }

    public final void translate(int dx, int dy) {
        this.setPosition(this.x + dx, this.y + dy);
    }

    private void setOrientation(int orient) {
        if (this.orientation != orient) {
            this.orientation = orient;
        }
    }

    public static void drawRegion(Image src, Graphics g, int srcX, int srcY, int w, int h, int trans, int dstX, int dstY, int anchor) {
        g.drawRegion(src, srcX, srcY, w, h, trans, dstX, dstY, anchor);
    }

    public static void drawRegionRect(Image src, Graphics g, short[] rect, int trans, int dstX, int dstY, int anchor) {
        g.drawRegion(src, rect[0], rect[1], rect[2], rect[3], trans, dstX, dstY, anchor);
    }

    /**
     * Called only when childSlots is set. Each quadruple puts child slot ch[i] on frame ch[i+1] at
     * the parent's screen position plus the offset, mirrors the x offset against frameWidth under
     * transform 2, and passes the parent's transform to the child. Empty slots are skipped.
     */
    private void drawChildren(Graphics g, int ox, int oy, int px, int py, int x, int y) {
        short[] ch;
        if (this.frameIndex < this.childSlots.length && this.childSlots[this.frameIndex] != null) {
            ch = this.childSlots[this.frameIndex];
            for (int i = 0; i < ch.length; i += 4) {
                Actor child = this.children[ch[i]];
                if (child != null) {
                    child.applyFrame(ch[i + 1]);
                    child.y = this.screenY + ch[i + 3];
                    if (this.orientation == 2) {
                        child.x = this.screenX + this.frameWidth - ch[i + 2];
                    } else {
                        child.x = this.screenX + ch[i + 2];
                    }
                    child.orientation = this.orientation;
                    child.draw(g, ox, oy, px, py, x, y, true);
                }
            }
        }
    }

    /**
     * ox, oy, px, py are the clip rectangle, whose corner is also the screen origin, and x, y are
     * subtracted from world coordinates. onCanvas marks a child draw, where the parent has already
     * put the screen point in x and y.
     */
    public final void draw(Graphics g, int ox, int oy, int px, int py, int x, int y, boolean onCanvas) {
        if (!this.alive || !this.visible) {
            return;
        }
        short[] ch;
        // Starts from the unswapped sizes; for rotating transforms the swapped pair is restored at
        // the end, so the fields again match what applyFrame set.
        this.frameWidth = this.frameSize[this.frameIndex][0];
        this.frameHeight = this.frameSize[this.frameIndex][1];
        this.screenX = this.x + ox - x;
        this.screenY = this.y + oy - y;
        short nextX = this.frameOffset[this.frameIndex][0];
        short nextY = this.frameOffset[this.frameIndex][1];
        boolean flipped = false;
        if (onCanvas) {
            ch = this.childSlots[this.frameIndex];
            this.screenY = this.y - ch[3];
            if (this.orientation == 2) {
                this.screenX = this.x - this.frameWidth + ch[2];
            } else {
                this.screenX = this.x - ch[2];
            }
        } else if (this.orientation == 0) {
            this.screenY += nextY;
            this.screenX += nextX;
        } else if (this.orientation == 2) {
            this.screenY += nextY;
            // Under the mirror transform the offset is reflected inside the actor width: width 40,
            // frameWidth 30 and offset 5 put the frame 40 - 30 - 5 + 1 = 6 right of the position.
            this.screenX = this.screenX + this.width - this.frameWidth - nextX + 1;
        } else if (this.orientation == 5) {
            this.screenY = this.screenY + nextX;
            this.screenX = this.screenX - nextY - this.frameHeight + 1;
            flipped = true;
        } else if (this.orientation == 3) {
            this.screenY = this.screenY - nextY - this.frameHeight + 1;
            this.screenX = this.screenX - nextX - this.frameWidth + 1;
        } else if (this.orientation == 6) {
            this.screenY = this.screenY - nextX - this.frameWidth + 1;
            this.screenX = this.screenX + nextY;
            flipped = true;
        } else if (this.orientation == 7) {
            this.screenY = this.screenY - this.frameWidth - nextX + 1;
            this.screenX = this.screenX + this.width - nextY - this.frameHeight + 1;
            flipped = true;
        } else if (this.orientation == 1) {
            this.screenY = this.screenY - nextY - this.frameHeight + 1;
            this.screenX = this.screenX + this.width + nextX;
        } else if (this.orientation == 4) {
            this.screenY = this.screenY + nextX;
            this.screenX = this.screenX + this.width + nextY;
            flipped = true;
        }
        if (this.childSlots != null && this.childrenBehind) {
            this.drawChildren(g, ox, oy, px, py, x, y);
        }
        int dy = 0;
        g.setClip(ox, oy, px, py);
        for (int i = 0; i < this.drawOrder[this.frameIndex].length; i += 3) {
            int id = this.drawOrder[this.frameIndex][i];
            short[] fr = this.frames[id];
            dy = this.screenY + this.drawOrder[this.frameIndex][i + 2];
            // For any transform other than 0 the piece x is mirrored within the frame: frameWidth
            // 30, offset 4 and piece width 10 give 30 - 4 - 10 = 16. Anchor 20 is Graphics.TOP
            // plus LEFT.
            int dx = this.orientation == 0
                ? this.screenX + this.drawOrder[this.frameIndex][i + 1]
                : this.screenX + this.frameWidth - this.drawOrder[this.frameIndex][i + 1] - fr[2];
            g.drawRegion(this.image, fr[0], fr[1], fr[2], fr[3], this.orientation, dx, dy, 20);
        }
        if (this.childSlots != null && !this.childrenBehind) {
            this.drawChildren(g, ox, oy, px, py, x, y);
        }
        if (flipped) {
            this.frameWidth = this.frameSize[this.frameIndex][1];
            this.frameHeight = this.frameSize[this.frameIndex][0];
        }
    }
}
