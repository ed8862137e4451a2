package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the handset's Nokia UI API, which no registry serves: drawing with a
 * manipulation, where 8192 flips the image horizontally.
 */
public interface DirectGraphics {
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
