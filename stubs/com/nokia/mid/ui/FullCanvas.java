package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset's Nokia UI API, which no registry serves: a Canvas that takes the
 * whole screen, so the soft keys reach keyPressed.
 */
public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFT1 = -6;
    public static final int KEY_SOFT2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
