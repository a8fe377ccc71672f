/*
 * Runs with a descriptor that lacks the site and friend address properties. The site item then
 * shows message screen 19 with string 47 as its first line, and tell-a-friend shows screen 18 with
 * string 46; FIRE returns to menu 3.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// JAD без Site-URL и Friend-URL
public class NoUrlsTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start("src/test/resources/no-urls.jad");
	}

	@Test
	public void webSiteWithoutSiteUrlSaysSo() throws Exception {
		Phone.open("Еще", "Сайт");
		Phone.awaitScreen(19);
		assertEquals(BaseScreen.getString(47), Phone.lines()[0]);
		Phone.press(Canvas.FIRE);
		Phone.awaitScreen(3);
	}

	@Test
	public void tellAFriendWithoutFriendUrlSaysSo() throws Exception {
		Phone.open("Еще", "Рассказать другу");
		Phone.awaitScreen(18);
		assertEquals(BaseScreen.getString(46), Phone.lines()[0]);
		Phone.press(Canvas.FIRE);
		Phone.awaitScreen(3);
	}
}
