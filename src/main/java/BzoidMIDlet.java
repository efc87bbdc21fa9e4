/*
 * Connects the MIDlet lifecycle to the game canvas: startApp shows and starts it, pauseApp stops
 * it and marks it paused, and destroyApp saves its state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BzoidMIDlet extends MIDlet {

	JRCanvas gameCanvas = null;
	Display display = null;

	public BzoidMIDlet() throws Exception {
		gameCanvas = new JRCanvas(this);
		display = Display.getDisplay(this);
	}

	public void startApp() {
		display.setCurrent(gameCanvas);
		gameCanvas.start();
		gameCanvas.isPaused = false;
	}

	public void pauseApp() {
		gameCanvas.stop();
		gameCanvas.isPaused = true;
	}

	public void destroyApp(boolean unconditional) {
		gameCanvas.saveState();
	}
}
