import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Запуск программы в MicroEmulator без экрана и нажатия клавиш, как у пользователя.
 */
class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	// программа с данным JAD, до первой заставки
	static void launch(String jad) throws Exception {
		launch(jad, "240", "320");
	}

	static void launch(String jad, String width, String height) throws Exception {
		final String[] args = { "--appclassloader", "system", "--resizableDevice", width, height,
				"--propertiesjad", jad, "Application" };
		new Thread(() -> Headless.main(args)).start();
		awaitScreen(0);
	}

	// программа с данным JAD, заставки пропущены: главное меню
	static void start(String jad) throws Exception {
		launch(jad);
		while (BaseScreen.screenId != 3) {
			press(Canvas.FIRE);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(Application.midlet).getDisplayAccess();
	}

	// клавиша по игровому действию или код подэкранной клавиши; ждет, пока кадр ее обработает
	static void press(int key) throws Exception {
		int code = key < 0 ? key : Application.screen.getKeyCode(key);
		display().keyPressed(code);
		display().keyReleased(code);
		waitFor("the key to be taken", () -> BaseScreen.keyCode == 0);
		Thread.sleep(250);
	}

	static void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	// строка row меню текста, курсор в начале
	static void select(int row) throws Exception {
		press(Canvas.DOWN, row);
		press(Canvas.FIRE);
	}

	// в меню или списке: курсор на строку с этой подписью и FIRE
	static void choose(String label) throws Exception {
		int row = indexOf(ImageMenuScreen.itemLabels, label);
		if (row < 0) {
			throw new AssertionError("no row " + label);
		}
		String cursor = BaseScreen.screenId == 3 ? "menuCursor" : "focusIndex";
		boolean grid = BaseScreen.screenId == 3 && get("menuId") == 0;
		for (int i = 0; grid && get(cursor) / 3 != row / 3 && i < 3; i++) {
			press(Canvas.DOWN);
		}
		for (int i = 0; get(cursor) != row && i < ImageMenuScreen.itemLabels.length; i++) {
			press(grid ? Canvas.RIGHT : Canvas.DOWN);
		}
		press(Canvas.FIRE);
	}

	// назад до главного меню; окно сообщения закрывается по OK
	static void home() throws Exception {
		for (int i = 0; BaseScreen.screenId != 3 || get("menuId") != 0; i++) {
			if (i > 20) {
				throw new AssertionError("no way back from screen " + BaseScreen.screenId);
			}
			press(((Boolean) field("showingPopup")).booleanValue() ? Canvas.FIRE : RIGHT_SOFT);
		}
	}

	// из главного меню по подписям пунктов
	static void open(String... labels) throws Exception {
		home();
		for (String label : labels) {
			choose(label);
		}
	}

	// закрытое поле экранов
	static Object field(String name) throws Exception {
		Field f = ImageMenuScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static int get(String name) throws Exception {
		return ((Integer) field(name)).intValue();
	}

	// строки окна сообщения
	static String[] lines() throws Exception {
		return (String[]) field("messageLines");
	}

	static int indexOf(String[] list, String s) {
		for (int i = 0; list != null && i < list.length; i++) {
			if (s.equals(list[i])) {
				return i;
			}
		}
		return -1;
	}

	// экран id открыт и прошел хотя бы один кадр
	static void awaitScreen(int id) throws Exception {
		waitFor("screen " + id, () -> BaseScreen.screenId == id && BaseScreen.nextScreen == -1
				&& BaseScreen.frameCount > 1);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition c) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !c.holds();) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
