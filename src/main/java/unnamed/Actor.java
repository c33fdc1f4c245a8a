/*
 * Models one board piece: it keeps a position in fixed point, a color state, a connection value
 * and an animation mode, and draws itself by clipping a cell-sized window over a horizontal sprite
 * strip. The first constructed instance fixes shared timing and speed values from
 * QuadraPop.themeId and the screen-size flags. place() records the piece in QuadraPop.poppedPieces
 * and starts the pop animation through setMode(2). After that, each drawActor call advances the
 * frame counters and switches modes when a cycle ends, so the animation advances per draw call,
 * not per unit of time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import eltanor.QuadraPop;

public class Actor
{

    /**
     * Backs getSide and setSide; the constructor sets it true only for kind 0.
     */
    private boolean active;
    public boolean running;
    /**
     * Values 0 to 4 pick the sprite strips images[17] to images[21]; 5 marks an inactive piece
     * drawn with images[4].
     */
    private int state;
    private int connections;
    // positions are kept in fixed point with 5 fractional bits
    private int posX;
    private int posY;
    public boolean placed;
    /**
     * Shared tuning, written once by the first constructor call and read by every instance
     * afterwards.
     */
    private static short maxDelay = 0;
    private static short pauseDelay = 0;
    private static short stepDelay = 0;
    private static short minPhase = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * In setMode(2) the horizontal offset is speedBase plus randomInt(speedRange).
     */
    private static int speedBase = 0;
    private static int speedRange = 0;
    public boolean canWander = true;
    /**
     * Frames per animation cycle; drawActor also multiplies it by mode to find the strip column.
     */
    public int frameLimit;
    /**
     * Number of draw calls counted by frameCounter before animFrame advances.
     */
    private int phaseLimit;
    public int frameCounter = 0;
    public int animFrame = 0;
    public int mode = 0;
    /**
     * Cleared after the first construction, so later changes to themeId or the screen flags do not
     * alter the static values.
     */
    private static boolean needsInit = true;

    public Actor(int kind, int connections)
    {
        if(needsInit)
        {
            if(QuadraPop.themeId == 0)
            {
                maxDelay = 8;
                pauseDelay = 4;
                stepDelay = 4;
                minPhase = 2;
                // Speeds grow with the screen class, e.g. theme 0 gives 40/20 on tiny or small
                // screens, 66/33 on medium or large, 100/50 otherwise.
                if(QuadraPop.tinyScreen || QuadraPop.smallScreen)
                {
                    speedBase = 40;
                    speedRange = 20;
                } else
                if(QuadraPop.mediumScreen || QuadraPop.largeScreen)
                {
                    speedBase = 66;
                    speedRange = 33;
                } else
                {
                    speedBase = 100;
                    speedRange = 50;
                }
            } else
            if(QuadraPop.themeId == 1)
            {
                maxDelay = 16;
                pauseDelay = 12;
                stepDelay = 2;
                minPhase = 1;
                if(QuadraPop.tinyScreen || QuadraPop.smallScreen)
                {
                    speedBase = 20;
                    speedRange = 15;
                } else
                if(QuadraPop.mediumScreen || QuadraPop.largeScreen)
                {
                    speedBase = 33;
                    speedRange = 25;
                } else
                {
                    speedBase = 50;
                    speedRange = 37;
                }
            } else
            if(QuadraPop.themeId == 2)
            {
                maxDelay = 16;
                pauseDelay = 12;
                stepDelay = 2;
                minPhase = 1;
                if(QuadraPop.tinyScreen || QuadraPop.smallScreen)
                {
                    speedBase = 0;
                    speedRange = 5;
                } else
                if(QuadraPop.mediumScreen || QuadraPop.largeScreen)
                {
                    speedBase = 0;
                    speedRange = 8;
                } else
                {
                    speedBase = 0;
                    speedRange = 13;
                }
            } else
            {
                // Any theme other than 0, 1 or 2 zeroes both speeds; setMode does not read them
                // for theme ids above 1.
                maxDelay = 16;
                pauseDelay = 12;
                stepDelay = 2;
                minPhase = 1;
                if(QuadraPop.mediumScreen || QuadraPop.largeScreen)
                {
                    speedBase = 0;
                    speedRange = 0;
                } else
                {
                    speedBase = 0;
                    speedRange = 0;
                }
            }
            needsInit = false;
        }
        frameLimit = maxDelay;
        phaseLimit = stepDelay;
        // QuadraPop.nextX and nextY are pixels, so a nextX of 10 becomes 320 here.
        posX = QuadraPop.nextX << 5;
        posY = QuadraPop.nextY << 5;
        // Kind 0 makes an active piece with a random color; any other kind makes an inactive
        // state-5 piece.
        if(kind == 0)
        {
            active = true;
            randomizeState();
        } else
        {
            active = false;
            state = 5;
        }
        setConnections(connections);
        running = true;
        placed = false;
    }

    public int getState()
    {
        return state;
    }

    public int getConnections()
    {
        return connections;
    }

    /**
     * Returns the shared QuadraPop.nextY, not this piece's position, so every Actor gives the same
     * value.
     */
    public int getGridTop()
    {
        return QuadraPop.nextY;
    }

    /**
     * Takes pixels; getPosX returns the same value as long as only whole-pixel moves follow.
     */
    public void setPosX(int x)
    {
        posX = x << 5;
    }

    public int getPosX()
    {
        return posX >> 5;
    }

    public int getPosY()
    {
        return posY >> 5;
    }

    public void setPosY(int y)
    {
        posY = y << 5;
    }

    /**
     * Raw fixed-point value, 32 units per pixel.
     */
    public int getPosYFine()
    {
        return posY;
    }

    /**
     * Side 0 means active, and setSide(0) restores it.
     */
    public int getSide()
    {
        if(active)
            return 0;
        else
            return 1;
    }

    public void moveLeft()
    {
        // Moves one cell; cellSize is shifted so the fixed-point scale stays consistent.
        posX -= QuadraPop.cellSize << 5;
    }

    public void moveRight()
    {
        posX += QuadraPop.cellSize << 5;
    }

    public void moveUp()
    {
        posY -= QuadraPop.cellSize << 5;
    }

    public void moveDown()
    {
        posY += QuadraPop.cellSize << 5;
    }

    /**
     * Takes fixed-point units: a dy of 32 moves one pixel, and smaller steps build up below the
     * pixel level.
     */
    public void shiftY(int dy)
    {
        posY += dy;
    }

    public void shiftX(int dx)
    {
        posX += dx;
    }

    public void randomizeState()
    {
        // Returns 0 to 3 map to the same state; any other value gives 4.
        int roll = QuadraPop.randomInt(4);
        if(roll == 0)
            state = 0;
        else
        if(roll == 1)
            state = 1;
        else
        if(roll == 2)
            state = 2;
        else
        if(roll == 3)
            state = 3;
        else
            state = 4;
    }

    public void setMode(int newMode)
    {
        mode = newMode;
        // Mode 2 starts the pop animation with a theme-specific speed and frame rate.
        if(mode == 2)
        {
            frameLimit = pauseDelay;
            if(QuadraPop.themeId == 0)
            {
                // Theme 0 always drifts left; the roll picks the frame rate, e.g. with speedRange
                // 20 a roll below 6 gives phaseLimit 1, below 10 gives 2, otherwise 3.
                int roll = QuadraPop.randomInt(speedRange);
                offsetX = -(speedBase + roll);
                if(roll < speedRange / 3)
                    phaseLimit = minPhase - 1;
                else
                if(roll < speedRange / 2)
                    phaseLimit = minPhase;
                else
                    phaseLimit = minPhase + 1;
                offsetY = 0;
                animFrame = 0;
                // Starting the counter at roll % phaseLimit means pieces popped together do not
                // all step on the same call.
                frameCounter = roll % phaseLimit;
            } else
            if(QuadraPop.themeId == 1)
            {
                int roll = QuadraPop.randomInt(speedRange);
                // Theme 1 picks a random sign for offsetX and a random vertical offset within plus
                // or minus speedBase + speedRange.
                if(QuadraPop.randomInt(1) == 0)
                    offsetX = speedBase + roll;
                else
                    offsetX = -(speedBase + roll);
                if(roll < speedRange / 2)
                    phaseLimit = minPhase;
                else
                    phaseLimit = minPhase + 1;
                if(QuadraPop.randomInt(1) == 0)
                    offsetY = QuadraPop.randomInt(speedBase + speedRange);
                else
                    offsetY = -QuadraPop.randomInt(speedBase + speedRange);
                animFrame = 0;
                frameCounter = roll % phaseLimit;
            } else
            {
                // Themes above 1 have no movement; only the frame rate varies, by randomInt(2).
                phaseLimit = minPhase + QuadraPop.randomInt(2);
                offsetY = 0;
                offsetX = 0;
                animFrame = 0;
                frameCounter = 0;
            }
        } else
        if(mode == 4)
        {
            // Mode 4 zeroes all animation values; a placed piece in mode 4 draws nothing.
            frameLimit = 0;
            offsetX = 0;
            offsetY = 0;
            phaseLimit = 0;
            animFrame = 0;
            frameCounter = 0;
        } else
        {
            // Every other mode cycles over maxDelay frames.
            frameLimit = maxDelay;
        }
    }

    public void setState(int newState)
    {
        state = newState;
    }

    public void setSide(int side)
    {
        if(side == 0)
            active = true;
        else
            active = false;
    }

    public void setConnections(int bits)
    {
        connections = bits;
    }

    public void place()
    {
        // Takes the first free slot among 60; if all are full the piece is not recorded but is
        // still marked placed and animated.
        for(int i = 0; i < 60; i++)
            if(QuadraPop.poppedPieces[i] == null)
            {
                QuadraPop.poppedPieces[i] = this;
                break;
            }

        placed = true;
        setMode(2);
    }

    public void drawActor(Graphics g)
    {
        int x = getPosX();
        int y = getPosY();
        int anchor = Graphics.LEFT | Graphics.TOP;
        int clipX = x;
        int clipY = y;
        int clipW = QuadraPop.cellSize;
        int clipH = clipW;
        // Themes 2 and 3 pop with a larger image centred on the cell, e.g. cellSize 16 and height
        // 32 move x and y 8 pixels up-left and widen the window to 32 by 32.
        if((QuadraPop.themeId == 2 || QuadraPop.themeId == 3) && mode == 2)
        {
            int size = QuadraPop.images[6].getHeight();
            x -= (size >> 1) - (QuadraPop.cellSize >> 1);
            clipX = x;
            y -= (size >> 1) - (QuadraPop.cellSize >> 1);
            clipY = y;
            clipW = size;
            clipH = clipW;
        }
        // With phaseLimit 2 the counter goes 0, 1, 2 and animFrame advances on the third call,
        // then the count restarts.
        if(frameCounter >= phaseLimit)
        {
            animFrame++;
            // At the end of a cycle: a pop goes to mode 3 in theme 0 or 4 otherwise, mode 3
            // repeats, mode 1 returns to 0.
            if(animFrame >= frameLimit)
            {
                if(mode == 2)
                {
                    if(QuadraPop.themeId == 0)
                        setMode(3);
                    else
                        setMode(4);
                } else
                if(mode == 3)
                    setMode(3);
                else
                if(mode == 1)
                    setMode(0);
                else
                if(QuadraPop.themeId == 0 && !canWander && QuadraPop.randomInt(10) == 0)
                    setMode(1);
                // With mode 4's frameLimit of 0, every advance ends the cycle and resets the frame
                // here.
                animFrame = 0;
            }
            frameCounter = 0;
        } else
        {
            frameCounter++;
        }
        // clip away the part above the board
        if(y < QuadraPop.boardY)
            if(y + clipH < QuadraPop.boardY)
            {
                clipH = 0;
            } else
            {
                // E.g. boardY 20, y 12, clipH 16: the window shrinks to 8 pixels starting at y 20.
                clipH -= QuadraPop.boardY - y;
                clipY = QuadraPop.boardY;
            }
        // Moving pops in themes 1 to 3 are clipped to an area sized from images[14], [15] and [16]
        // around the board origin.
        if(mode == 2 && QuadraPop.themeId != 0)
        {
            int bottom = QuadraPop.boardY + QuadraPop.images[14].getHeight();
            int left = QuadraPop.boardX - QuadraPop.images[14].getWidth();
            int right = QuadraPop.boardX + QuadraPop.images[16].getWidth() + QuadraPop.images[15].getWidth();
            if(y + clipH > bottom)
            {
                if(y > bottom)
                    clipH = 0;
                else
                    clipH = bottom - y;
            }
            if(x < left)
            {
                if(x + clipW < left)
                {
                    clipW = 0;
                } else
                {
                    clipW -= left - x;
                    clipX = left;
                }
            } else
            if(x + clipW > right)
            {
                if(x > right)
                    clipW = 0;
                else
                    clipW = right - x;
            }
        }
        // The clip limits each drawImage to one frame of the strip.
        g.setClip(clipX, clipY, clipW, clipH);
        if(!placed)
        {
            switch(state)
            {
            case 0:
                // The strip column is animFrame + mode * frameLimit, e.g. cellSize 16, mode 1,
                // frameLimit 8, animFrame 3 gives column 11, so the strip is drawn 176 pixels
                // left.
                g.drawImage(QuadraPop.images[17], x - QuadraPop.cellSize * (animFrame + mode * frameLimit), y, anchor);
                // The connection overlay takes column connections - 1 and row state from image 22.
                if(connections != 0 && QuadraPop.themeId == 0)
                    g.drawImage(QuadraPop.images[22], x - QuadraPop.cellSize * (connections - 1), y - QuadraPop.cellSize * state, anchor);
                break;

            case 1:
                g.drawImage(QuadraPop.images[18], x - QuadraPop.cellSize * (animFrame + mode * frameLimit), y, anchor);
                if(connections != 0 && QuadraPop.themeId == 0)
                    g.drawImage(QuadraPop.images[22], x - QuadraPop.cellSize * (connections - 1), y - QuadraPop.cellSize * state, anchor);
                break;

            case 2:
                g.drawImage(QuadraPop.images[19], x - QuadraPop.cellSize * (animFrame + mode * frameLimit), y, anchor);
                if(connections != 0 && QuadraPop.themeId == 0)
                    g.drawImage(QuadraPop.images[22], x - QuadraPop.cellSize * (connections - 1), y - QuadraPop.cellSize * state, anchor);
                break;

            case 3:
                g.drawImage(QuadraPop.images[20], x - QuadraPop.cellSize * (animFrame + mode * frameLimit), y, anchor);
                if(connections != 0 && QuadraPop.themeId == 0)
                    g.drawImage(QuadraPop.images[22], x - QuadraPop.cellSize * (connections - 1), y - QuadraPop.cellSize * state, anchor);
                break;

            case 4:
                g.drawImage(QuadraPop.images[21], x - QuadraPop.cellSize * (animFrame + mode * frameLimit), y, anchor);
                if(connections != 0 && QuadraPop.themeId == 0)
                    g.drawImage(QuadraPop.images[22], x - QuadraPop.cellSize * (connections - 1), y - QuadraPop.cellSize * state, anchor);
                break;

            case 5:
                // Themes 0 and 3 draw the inactive image without animation; other themes step
                // through its strip.
                if(QuadraPop.themeId == 0 || QuadraPop.themeId == 3)
                    g.drawImage(QuadraPop.images[4], x, y, anchor);
                else
                    g.drawImage(QuadraPop.images[4], x - QuadraPop.cellSize * (animFrame + mode * frameLimit), y, anchor);
                break;
            }
        } else
        if(mode != 4)
            if(mode == 2)
            {
                // Frames here are as wide as image 6 is tall, matching the enlarged clip set
                // above.
                if(QuadraPop.themeId == 2 || QuadraPop.themeId == 3)
                    g.drawImage(QuadraPop.images[6], x - QuadraPop.images[6].getHeight() * animFrame, y, anchor);
                else
                    g.drawImage(QuadraPop.images[6], x - QuadraPop.cellSize * animFrame, y, anchor);
            } else
            {
                // Placed pieces in modes other than 2 and 4 use images[5], stepped by cell.
                g.drawImage(QuadraPop.images[5], x - QuadraPop.cellSize * animFrame, y, anchor);
            }
    }
}
