/*
 * Stand-in for com.hellomoto.fullscreen.FullCn, the canvas of the Motorola phones
 * the text editor was ported to. It is not the vendor's code: it is written from its
 * callers (SplashScreen, ColorPicker, KeyScreen) only. A canvas that hands key
 * presses and repeats to the KEYPRESSED and KEYREPEATED hooks its subclasses
 * override. Its callers put commands on it, so it leaves the soft keys to them
 * rather than taking the whole screen.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    protected final void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        KEYREPEATED(keyCode);
    }

    public void KEYPRESSED(int keyCode) {
    }

    public void KEYREPEATED(int keyCode) {
    }
}
