/*
 * STAND-IN, not Nokia's code: a minimal replacement for the Nokia UI API class
 * com.nokia.mid.ui.FullCanvas, which no package registry serves. It is a MIDP 2.0 Canvas that
 * puts itself in full-screen mode when it is made, which is all the game asks of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
