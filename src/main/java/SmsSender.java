/**
 * Поток отправки SMS.
 */
public class SmsSender extends Thread {
	public void run() {
		ImageMenuScreen.sendSms();
	}
}
