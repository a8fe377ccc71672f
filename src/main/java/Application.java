/*
 * Runs the MIDlet: the first start creates the one menu canvas and a frame thread, and every start
 * shows that canvas. The thread switches screens when BaseScreen.nextScreen is set, updates and
 * repaints once per frame at tickRate, and ends the MIDlet once screen 7 is current.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet: показывает экраны и ведет цикл кадров.
 */
public class Application extends MIDlet implements Runnable {
	public static Application midlet;
	public static int tickRate = 10; // кадров в секунду
	static ImageMenuScreen screen;

	protected void startApp() {
		// startApp also runs on resume, so only the first call creates the canvas and the thread.
		boolean first = midlet == null;
		if (first) {
			midlet = this;
			screen = new ImageMenuScreen();
		}
		Display.getDisplay(this).setCurrent(screen);
		if (first) {
			new Thread(this).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void run() {
		// экран 7 - выход
		while (BaseScreen.screenId != 7) {
			long start = System.currentTimeMillis();
			if (BaseScreen.nextScreen != -1) {
				BaseScreen.frameCount = 0;
				BaseScreen.screenId = BaseScreen.nextScreen;
				BaseScreen.nextScreen = -1;
				screen.enterState();
			}
			screen.updateState();
			BaseScreen.frameCount++;
			// Clearing keyCode after the update means each press is handled by exactly one frame.
			BaseScreen.keyCode = 0;
			screen.repaint();
			screen.serviceRepaints();
			// At 10 frames per second a frame gets 100 ms: 30 ms of work leaves 70 ms of sleep,
			// and a slower frame gets no sleep.
			long wait = 1000 / tickRate - (System.currentTimeMillis() - start);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			}
		}
		notifyDestroyed();
	}
}
