import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashesLoadingThenMainMenuWhereArrowsMoveAndFireOpens() throws Exception {
		long start = System.currentTimeMillis();
		Phone.launch("Application.jad");
		Phone.awaitScreen(1);
		assertTrue("the first splash stays 3 s", System.currentTimeMillis() - start >= 2500);
		Phone.press(Canvas.FIRE);
		assertEquals(2, BaseScreen.screenId);
		Phone.awaitScreen(3);

		// шесть пунктов; третий - первый раздел картинок из ресурса 1
		assertArrayEquals(new String[] { "Еще картинки", "Тексты", "Цветы", "Помощь", "Еще", "Выход" },
				ImageMenuScreen.itemLabels);
		Phone.press(Canvas.DOWN);
		assertEquals(3, Phone.get("menuCursor"));
		Phone.press(Canvas.RIGHT);
		Phone.press(Canvas.UP);
		assertEquals(1, Phone.get("menuCursor"));
		Phone.press(Canvas.FIRE);
		assertArrayEquals(new String[] { "Праздники", "Просто так" }, ImageMenuScreen.itemLabels);
	}
}
