import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashesLoadingThenMainMenuWhereArrowsMoveAndFireOpens() throws Exception {
		long start = System.currentTimeMillis();
		Phone.launch("Application.jad", "320", "240");
		// хранилище от прежней версии, где картинок было больше
		RecordStore.openRecordStore("Mix_il_2_6", true).closeRecordStore();
		Phone.awaitScreen(1);
		assertTrue("the first splash stays 3 s", System.currentTimeMillis() - start >= 2500);
		Phone.press(Canvas.FIRE);
		assertEquals(2, BaseScreen.screenId);
		Phone.awaitScreen(3);
		assertEquals("two rows of three fit 320 px across", 2, Phone.get("rows"));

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
