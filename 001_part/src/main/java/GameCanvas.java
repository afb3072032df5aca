/*
 * A full-screen MIDP canvas that reports a fixed 240 by 320 size, turns key presses and releases
 * into Engine.handleCommand calls, and draws every frame into the shared offscreen image
 * Engine.logo. paint sets the stored viewport and the offscreen graphics on the renderer. It then
 * merges drawContext's dirty rectangles and paints the current screen once for each one, clipped
 * to it. Afterwards it empties the list and copies the offscreen image to the display. Hide and
 * show notifications pause the MIDlet and resume it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    /**
     * The four bounds fields hold the viewport copied from drawContext on the first painted frame;
     * that viewport is reapplied on every later frame.
     */
    public short boundsW;
    public short boundsX;
    public boolean initialised;
    /**
     * paint does nothing until this is set; Sudoku.run sets it when its thread starts.
     */
    public boolean paintEnabled = false;
    public short boundsY;
    /**
     * Holds the elapsed game time of the previous tick, which Sudoku.run writes and subtracts to
     * get each tick's delta.
     */
    public int lastFrame;
    public PaintSurface renderer;
    public short boundsH;

    /**
     * Width and height are fixed at 240 by 320, the same size as the offscreen image.
     */
    public final int getWidth() {
        return 240;
    }

    public GameCanvas() {
        setFullScreenMode(true);
        if (Engine.logo == null) {
            // The offscreen image is created only once and shared; every frame is drawn into it
            // and then copied to the display.
            Engine.logo = Image.createImage(240, 320);
        }
        this.renderer = (PaintSurface) Engine.drawContext;
    }

    public final int getHeight() {
        return 320;
    }

    /**
     * Size changes are ignored because the drawing surface has a fixed size.
     */
    public final void sizeChanged(int w, int h) {
    }

    public final void keyPressed(int n) {
        // The second argument tells a press (0) apart from a release (1).
        Engine.handleCommand(n, 0, Engine.midlet);
    }

    public final void keyReleased(int n) {
        Engine.handleCommand(n, 1, Engine.midlet);
    }

    public final void paint(Graphics g) {
        if (this.paintEnabled) {
            Graphics cg = Engine.logo.getGraphics();
            Engine.updateFrame();
            // The viewport is read only once, so later changes to drawContext.viewport are not
            // picked up here.
            if (!this.initialised) {
                short[] temp = Engine.drawContext.viewport;
                this.boundsX = temp[0];
                this.boundsY = temp[1];
                this.boundsW = temp[2];
                this.boundsH = temp[3];
                this.initialised = true;
            }
            Engine.setViewport(this.boundsX, this.boundsY, this.boundsW, this.boundsH, this.renderer);
            this.renderer.graphics = cg;
            MovingSprite entry = Engine.drawContext;
            // Without partial redraw, the rectangle list is reset to one rectangle covering the
            // whole surface, so the full frame repaints.
            if (!entry.partialRedraw) {
                entry.rectCount = 0;
                Engine.addDirtyRect((short) 0, (short) 0, (short) entry.dimensions[0], (short) entry.dimensions[1], entry);
            }
            int[] areas = entry.rectArea;
            // merge pairs of dirty rectangles whose bounding box wastes little extra area
            for (int i = 0; i < entry.rectCount - 1; i++) {
                short startX = entry.rectX[i];
                short startY = entry.rectY[i];
                short rectWidth = entry.rectWidth[i];
                short rectHeight = entry.rectHeight[i];
                for (int j = i + 1; j < entry.rectCount; j++) {
                    short otherStartX = entry.rectX[j];
                    short otherStartY = entry.rectY[j];
                    short otherWidth = entry.rectWidth[j];
                    short otherHeight = entry.rectHeight[j];
                    short newX = otherStartX;
                    if (startX < otherStartX) {
                        newX = startX;
                    }
                    short newY = otherStartY;
                    if (startY < otherStartY) {
                        newY = startY;
                    }
                    short right = (short) (startX + rectWidth);
                    short maxX = (short) (otherStartX + otherWidth);
                    if (right > maxX) {
                        maxX = right;
                    }
                    short width = (short) (maxX - newX);
                    short bottom = (short) (startY + rectHeight);
                    short maxY = (short) (otherStartY + otherHeight);
                    if (bottom > maxY) {
                        maxY = bottom;
                    }
                    short height = (short) (maxY - newY);
                    int area = width * height;
                    // Two rectangles merge when their bounding box exceeds their stored areas by
                    // at most mergeSlack; for example, two 10x10 rectangles at (0,0) and (10,0)
                    // give a 20x10 box of 200, which wastes 0, so they merge.
                    if (area - (areas[i] + areas[j]) <= entry.mergeSlack) {
                        entry.rectX[i] = newX;
                        entry.rectY[i] = newY;
                        entry.rectWidth[i] = width;
                        entry.rectHeight[i] = height;
                        areas[i] = area;
                        // remove j
                        for (int k = j + 1; k < entry.rectCount; k++) {
                            entry.rectX[k - 1] = entry.rectX[k];
                            entry.rectY[k - 1] = entry.rectY[k];
                            entry.rectWidth[k - 1] = entry.rectWidth[k];
                            entry.rectHeight[k - 1] = entry.rectHeight[k];
                            areas[k - 1] = areas[k];
                        }
                        // Rectangle i is reloaded because it grew, and j is decremented so the
                        // rectangle shifted into slot j is tested next.
                        startX = entry.rectX[i];
                        startY = entry.rectY[i];
                        rectWidth = entry.rectWidth[i];
                        rectHeight = entry.rectHeight[i];
                        entry.rectCount--;
                        j--;
                    }
                }
            }
            entry.rectIndex = 0;
            short savedX = entry.clipX;
            short savedY = entry.clipY;
            short savedWidth = entry.clipWidth;
            short savedHeight = entry.clipHeight;
            // paint each dirty rectangle clipped to the saved clip area
            while (true) {
                boolean cont;
                if (entry.rectIndex >= entry.rectCount) {
                    cont = false;
                } else {
                    int index = entry.rectIndex;
                    short rectX = entry.rectX[index];
                    short rectY = entry.rectY[index];
                    int rectRight = rectX + entry.rectWidth[index];
                    int clipRight = entry.clipX + entry.clipWidth;
                    int rectBottom = rectY + entry.rectHeight[index];
                    int clipBottom = entry.clipY + entry.clipHeight;
                    // The clip becomes the intersection of the current rectangle and the saved
                    // clip; for example, a rectangle at x 200 with width 100 against a 0 to 240
                    // clip gives x 200 and width 40.
                    if (rectX > entry.clipX) {
                        entry.clipX = rectX;
                    }
                    if (rectY > entry.clipY) {
                        entry.clipY = rectY;
                    }
                    if (rectRight < clipRight) {
                        clipRight = rectRight;
                    }
                    if (rectBottom < clipBottom) {
                        clipBottom = rectBottom;
                    }
                    entry.clipWidth = (short) (clipRight - entry.clipX);
                    entry.clipHeight = (short) (clipBottom - entry.clipY);
                    entry.rectIndex++;
                    cont = true;
                }
                if (!cont) {
                    break;
                }
                // Empty intersections skip painting, but the clip is restored either way, so each
                // rectangle is intersected with the saved clip and not with the previous result.
                if (entry.clipWidth > 0 && entry.clipHeight > 0) {
                    Engine.cache.screen.paint(entry);
                    Engine.setClip(savedX, savedY, savedWidth, savedHeight, entry);
                    continue;
                }
                Engine.setClip(savedX, savedY, savedWidth, savedHeight, entry);
            }
            // Clearing the list after painting means the next frame starts with no dirty
            // rectangles.
            entry.rectIndex = -1;
            entry.rectCount = 0;
            Engine.popWorker();
            Engine.repaintNeeded = false;
            // A redraw requested by the game thread is served here by flagging a repaint and
            // painting the screen sprite, after which the request is cleared.
            if (Engine.midlet.redrawRequested) {
                Engine.repaintNeeded = true;
                Engine.paintSprite(Engine.cache.screen);
                Engine.midlet.redrawRequested = false;
            }
            // Anchor 20 is TOP|LEFT, so the offscreen image is copied with its top-left corner at
            // the display origin.
            g.drawImage(Engine.logo, 0, 0, 20);
            return;
        }
    }

    /**
     * wasHidden lets Sudoku.run call startApp once the canvas is shown again.
     */
    public final void hideNotify() {
        Engine.midlet.pauseApp();
        Engine.midlet.wasHidden = true;
    }

    /**
     * Resumes through startApp and then asks for the screen sprite to be painted.
     */
    public final void showNotify() {
        Engine.midlet.startApp();
        Engine.paintSprite(Engine.cache.screen);
    }
}
