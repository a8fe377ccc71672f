/**
 * Поток загрузки картинки, ожидающей в pendingImageId.
 */
public class DataLoader extends Thread {
	public void run() {
		// Runs until the exit screen 7 is current, sleeping 100 ms whenever nothing is pending.
		while (BaseScreen.screenId != 7) {
			int id = ImageMenuScreen.pendingImageId;
			if (id >= 0) {
				ImageMenuScreen.loadImage(id, false);
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
