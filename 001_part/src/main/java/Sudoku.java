/*
 * A MIDlet that owns the game loop. Its first start creates the session, display, engine screen
 * and canvas, then starts a thread running run. Pause and resume go through Engine.handleCommand,
 * and startTime is shifted so that game time excludes paused spans. Each pass of run sleeps, or
 * waits on Engine.lock while suspended, then drains queued events. When not paused, it also ticks
 * the screen ticker with elapsed time and key repeats, pushes a repaint when there are dirty
 * rectangles, and advances pending resource loads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Sudoku extends MIDlet implements Runnable {
    /**
     * Set by GameCanvas.hideNotify; run clears it and calls startApp once the canvas is shown
     * again.
     */
    public boolean wasHidden;
    public int lastInputTime;
    /**
     * Millisecond origin for game time; startApp moves it forward by each paused span, so paused
     * at 10000 and resumed at 13000 adds 3000.
     */
    public int startTime = (int) System.currentTimeMillis();
    /**
     * Read and cleared by GameCanvas.paint, which then paints the screen sprite.
     */
    public boolean redrawRequested;
    public boolean hintsEnabled;
    public String statusText;
    /**
     * Read by the run loop from another thread; once set, the loop ends.
     */
    public volatile boolean destroyed;
    public boolean inputBusy;
    public boolean pendingStart;
    public boolean firstRun;
    public boolean pauseLatched;
    /**
     * Together with paused, makes run wait on Engine.lock rather than only sleeping.
     */
    public volatile boolean suspendRequested;
    public boolean skipFrame;
    public Thread thread;
    public volatile boolean paused;
    public boolean busy;
    // each entry packs the event type in the high word and its data in the low word
    public long[] pendingEvents;
    public int lastFrame;
    /**
     * Count of valid entries at the front of pendingEvents; run always removes from index 0.
     */
    public int queueSize;
    /**
     * -1 means no pause is being timed; otherwise this is the time of the first pauseApp since the
     * last startApp.
     */
    public int pauseTime = -1;

    public Sudoku() {
        pendingEvents = new long[8];
        inputBusy = false;
        busy = false;
        statusText = "";
        redrawRequested = false;
        wasHidden = false;
        suspendRequested = false;
        Thread thread = Thread.currentThread();
        // The constructing thread is recorded in Engine.workers, as is the game thread in
        // initGame.
        Engine.workers[Engine.threadCount] = thread;
        Engine.threadCount++;
        lastFrame = -1;
        firstRun = true;
        Engine.gameInstance = this;
        Engine.midlet = this;
    }

    public final void startApp() {
        if (pauseTime != -1) {
            startTime += (int) System.currentTimeMillis() - pauseTime;
            pauseTime = -1;
        }
        initGame();
    }

    public final void initGame() {
        // run clears firstRun, so once the thread exists, later calls only send resume command 4
        // when a start is pending or the game is paused.
        if (thread == null && firstRun) {
            thread = new Thread(this);
            Engine.workers[Engine.threadCount] = thread;
            Engine.threadCount++;
            Engine.cache = new Session();
            Engine.cache.midlet = this;
            Engine.display(Engine.makeTriple(240, 320, 16));
            Engine.screen = new Engine();
            Engine.canvas = new GameCanvas();
            Engine.repaintNeeded = true;
            Display.getDisplay(this).setCurrent(Engine.canvas);
            thread.start();
            return;
        }
        if (pendingStart || paused) {
            Engine.handleCommand(-1, 4, this);
        }
    }

    public final void pauseApp() {
        int currentTime = (int) System.currentTimeMillis();
        // Only the first pause since a resume sets pauseTime, so repeated pauseApp calls do not
        // shorten the measured pause.
        if (pauseTime == -1) {
            pauseTime = currentTime;
        }
        // No suspend is sent before the thread has run, after destroy, or while already paused.
        if (!paused && !firstRun && !destroyed) {
            suspendRequested = true;
            pauseLatched = true;
            Engine.handleCommand(-1, 2, this);
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (!destroyed) {
            destroyed = true;
            // Setting destroyed ends run at its next check, and onEnter on the engine screen runs
            // at most once.
            Engine.screen.onEnter();
        }
    }

    public void run() {
        Engine.canvas.paintEnabled = true;
        firstRun = false;
        while (!destroyed) {
            try {
                synchronized (Engine.lock) {
                    // The thread waits only when both flags are set; otherwise it just sleeps 10
                    // ms. Any exception, including an interrupt, is swallowed.
                    if (suspendRequested && paused) {
                        try {
                            Engine.lock.wait();
                        } catch (Exception e) {
                        }
                    }
                }
                Thread.sleep(10L);
            } catch (Exception e) {
            }
            Engine.updateFrame();
            while (queueSize > 0 && !inputBusy) {
                long[] events = pendingEvents;
                long event = events[0];
                // For example, an event of (2L << 32) | 5 decodes to type 2 with data 5.
                int data = (int) (event & 0xffffffffL);
                int type = (int) (event >> 32);
                // Removal shifts slots 1 to 7 down by one; slot 7 keeps its old value, but
                // queueSize no longer counts it.
                if (queueSize > 1) {
                    for (int index = 0; index < 7; index++) {
                        events[index] = events[index + 1];
                    }
                }
                queueSize--;
                switch (type) {
                    // Type 0 calls setScreenMode with false only when the mapped key differs from
                    // the current one, while type 1 always calls it with true.
                    case 0: {
                        int keyOrdinal = Engine.mapKeyCode(data, Engine.canvas);
                        if (Engine.screen.currentMode != keyOrdinal) {
                            Engine.setScreenMode(keyOrdinal, false, Engine.screen);
                        }
                        continue;
                    }
                    case 1: {
                        Engine.setScreenMode(Engine.mapKeyCode(data, Engine.canvas), true, Engine.screen);
                        continue;
                    }
                    // Type 2 pauses; paintSprite may set dirty itself, so dirty is checked again
                    // before it is set and refreshState is called.
                    case 2: {
                        pendingStart = false;
                        paused = true;
                        GameScreen screen = Engine.cache.screen;
                        if (!screen.dirty) {
                            Engine.paintSprite(screen);
                            if (!screen.dirty) {
                                screen.dirty = true;
                                Engine.refreshState(screen);
                            }
                        }
                        pauseLatched = true;
                        continue;
                    }
                    case 4: {
                        // Every type 4 resets lastInputTime, which makes the next 2 seconds
                        // repaint on each pass; the resume steps run only when paused.
                        lastInputTime = (int) System.currentTimeMillis();
                        skipFrame = false;
                        if (paused) {
                            Engine.paintSprite(Engine.cache.screen);
                            GameScreen screen = Engine.cache.screen;
                            if (screen.dirty) {
                                Engine.paintSprite(screen);
                                if (screen.dirty) {
                                    screen.dirty = false;
                                }
                            }
                            Engine.getOptions();
                            boolean enabled = hintsEnabled;
                            // The options' active flag follows hintsEnabled, and the options are
                            // applied only when it is true.
                            Engine.getOptions().active = enabled;
                            if (enabled) {
                                Engine.applyOptions(Engine.getOptions());
                            }
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                            }
                            paused = false;
                            // redrawRequested makes the next canvas paint repaint the screen
                            // sprite.
                            redrawRequested = true;
                        }
                        continue;
                    }
                    case 8: {
                        GameScreen screen = Engine.cache.screen;
                        // Type 8 carries a new size, with the width in the high 16 bits and the
                        // height in the low 16; data 0x00F00140 gives 240 by 320, and a size equal
                        // to the current shape is ignored.
                        int shapeX = data >>> 16;
                        int shapeY = data & 0xffff;
                        short[] shape = Engine.getShape(screen);
                        short[] oldShape = new short[2];
                        oldShape[0] = shape[0];
                        oldShape[1] = shape[1];
                        if (shapeX == oldShape[0] && shapeY == oldShape[1]) {
                            continue;
                        }
                        int[] oldShapeDimensions = Engine.makeTriple(shapeX, shapeY, Engine.drawContext.dimensions[2]);
                        int[] newShapeDimensions = Engine.makeTripleFrom(Engine.drawContext.dimensions);
                        newShapeDimensions[0] = shapeX;
                        newShapeDimensions[1] = shapeY;
                        Engine.display(oldShapeDimensions);
                        Engine.setSize((short) shapeX, (short) shapeY, (Widget) screen);
                        continue;
                    }
                    default:
                        continue;
                }
            }
            inputBusy = false;
            Engine.popWorker();
            // A canvas that is visible again after hideNotify restarts through startApp, which
            // also shifts startTime.
            if (wasHidden && Engine.canvas.isShown()) {
                wasHidden = false;
                startApp();
            }
            // While paused, the loop still drains events but runs no tick, paint or loading.
            if (paused) {
                continue;
            }
            int tickCounter = (int) System.currentTimeMillis();
            Engine.updateFrame();
            GameCanvas canvas = Engine.canvas;
            int elapsed;
            // While pauseTime is set, elapsed stays fixed at the moment of the pause until
            // startApp clears it.
            if (pauseTime == -1) {
                elapsed = (int) System.currentTimeMillis() - startTime;
            } else {
                elapsed = pauseTime - startTime;
            }
            int frameTime = elapsed;
            GameScreen screen = Engine.cache.screen;
            int delta = elapsed - canvas.lastFrame;
            int heldKey = screen.currentMode;
            int repeatTimer = screen.repeatTimer;
            // key repeat: first repeat after 350 ms, then every 150 ms
            if (heldKey != 0) {
                // Integer.MAX_VALUE marks a fresh hold, and that first tick only sets -350; the
                // timer must then climb past 150, so with 20 ms ticks the first repeat comes 26
                // ticks later, and each later one needs over 150 ms from 0.
                if (repeatTimer == Integer.MAX_VALUE) {
                    repeatTimer = -350;
                } else {
                    repeatTimer += delta;
                    if (repeatTimer > 150) {
                        Widget focus = screen.focus;
                        Widget target = screen.focus;
                        int key = heldKey;
                        // A non-zero keyRemap entry replaces the held key, and the repeat is sent
                        // to the focused widget as event -119.
                        if (screen.keyRemap[heldKey] != 0) {
                            key = screen.keyRemap[heldKey];
                        }
                        Engine.dispatchEvent(target, -119, key, focus);
                        repeatTimer = 0;
                    }
                }
            }
            screen.repeatTimer = repeatTimer;
            // The ticker gets elapsed game time and the time since the previous tick;
            // canvas.lastFrame then stores this tick's time for the next delta.
            screen.ticker.onTick(elapsed, delta);
            canvas.lastFrame = frameTime;
            Engine.repaintNeeded = true;
            Engine.popWorker();
            if (destroyed) {
                return;
            }
            // For 2 seconds after the last type 4 event, the screen sprite is repainted on every
            // pass.
            if (tickCounter - lastInputTime < 2000) {
                Engine.repaintNeeded = true;
                Engine.paintSprite(Engine.cache.screen);
            }
            // serviceRepaints blocks until GameCanvas.paint has run, so the frame is drawn before
            // loading resumes.
            if (Engine.repaintNeeded && Engine.drawContext.rectCount > 0) {
                Engine.canvas.repaint();
                try {
                    Engine.canvas.serviceRepaints();
                } catch (Exception e) {
                }
            }
            Engine.updateFrame();
            Vector loads = Engine.cache.pendingLoads;
            // Loads are advanced in order; the first one that is not finished stops the loop and
            // continues on the next pass, and finished ones are removed.
            while (!loads.isEmpty()) {
                ParseContext resource = (ParseContext) loads.elementAt(0);
                Engine.continueLoading(resource);
                if (!Engine.isLoaded(resource)) {
                    break;
                }
                loads.removeElement(resource);
            }
            Engine.popWorker();
        }
    }
}
