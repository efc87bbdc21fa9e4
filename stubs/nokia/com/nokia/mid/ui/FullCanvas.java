/*
 * Stand-in for Nokia's UI API class FullCanvas, which no registry serves here: a plain
 * javax.microedition.lcdui.Canvas that the game draws on full screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Empty body, so no full-screen display, unlike Nokia's FullCanvas.
 */
public abstract class FullCanvas extends Canvas {
}
