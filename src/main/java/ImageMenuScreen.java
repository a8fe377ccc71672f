import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ImageMenuScreen extends BaseScreen {
	private static boolean showingPopup = false; // показано окно сообщения
	public static String messageText; // текст сообщения
	private static String[] imageNames; // идентификаторы картинок для ссылок
	private static int[] submenuIds; // пункты всплывающего меню
	public static int pendingImageId = -1; // ид. картинки, ожидающей загрузки

	private static int loadingImageId = -1, currentImageId = -1, cachedImageId = -1;
	private static boolean[] imageCached;
	public static byte[] currentImage;
	private static byte[] cachedImageBytes;
	private static boolean loaderStarted = false;

	/**
	 * Starts empty so countFixedItems works before any recipient is added.
	 */
	public static String[] contactNames = new String[0], contactPhones, contactDetails; // список адресатов СМС
	public static int[] contactTypes; // вид значков адресатов
	public static boolean keepPosition;
	private static int hintTicks, neighbourTextId = -1;
	private static String[] neighbourLines; // текст соседнего пункта при прокрутке
	private static int topMargin = 54 + fontHeight(2); // отступ сверху под заголовок

	private static long startTime; // начало отображения заставки

	// структура меню: пары { номер строки заголовка, действие };
	// отрицательное действие - переход в подменю с этим номером

	private static int[][][] menuTree = {
			// главное меню
			{ { 21, -1 }, { 22, -2 }, { 23, 75 }, { 10, 5 }, { 43, -4 },
					{ 1, 8 } },
			{ { 0, 76 }, { 0, 77 } },
			{}, // заполняется при загрузке
			{}, // заполняется при загрузке
			{ { 44, 53 }, { 20, 52 }, { 11, 6 } },
	};
	private static int menuId, menuCursor; // текущее меню и текущая команда в
											// нем
	private static int savedMenuId = -1, savedCursor; // отодвинутое в сторону
														// меню и команда

	public static String[] itemLabels;
	public static int[] itemKinds;
	private static int rows; // число строк значков главного меню

	// поддержка асинхронной прокрутки влево вправо:
	private static String titleText; // Текст заголовка
	private static String[] messageLines;
	private static int scrollX, scrollY;
	private static int scrollTargetX, scrollTargetY;
	// переопределение кнопок для доп. экранов
	private static int popupOkAction, popupCancelAction;
	private static int focusIndex;

	private static TextBox textBox;
	private static CommandHandler commandListener = new CommandHandler();

	private static Command okCommand = new Command(getString(3), Command.OK, 0);
	private static Command backCommand = new Command(getString(0),
			Command.BACK, 1);
	/**
	 * The property is defined only where the PIM API is present.
	 */
	private static boolean pimSupported = System.getProperty("microedition.pim.version") != null;

	// Функции обработки экранов

	public final void enterState() {
		Application.tickRate = 10; // частота смены кадров
		showingPopup = false;
		messageLines = null;
		scrollX = 0;
		scrollTargetX = 0;
		scrollY = 0;
		scrollTargetY = 0;

		if (screenId == 8)
			showScreen(1, 16, 8, 7, 9, 3);

		if (screenId == 6) {
			// сообщение с номером версии
			String baseText = getString(14);
			String version = Application.midlet
					.getAppProperty("MIDlet-Version");
			// Falls back to a fixed version when the descriptor lacks MIDlet-Version.
			if (version == null) {
				version = "1.1.1";
			}
			String displayText = replace(baseText, "<num>", version);
			showMessage(getString(11), displayText, 3, 3, -1, -1);
		}

		if (screenId == 5)
			showScreen(10, 13, 3, 3, -1, -1);

		if (screenId == 9) // картинку загрузить не удалось
			showScreen(18, 19, 3, 11, -1, -1);

		if (screenId == 16) // неудачная отсылка SMS
			showScreen(18, 39, 3, 12, -1, -1);

		if (screenId == 17)
			showScreen(18, 40, 3, 12, -1, -1);
		if (screenId == 15) // SMS отправлены
			showScreen(38, 41, 3, 12, -1, -1);

		if (screenId == 19) {
			// нет адреса сайта (Site-URL)
			showScreen(43, 47, 3, 3, -1, -1);
		}

		if (screenId == 18) {
			// нет адреса Friend-URL
			showScreen(44, 46, 3, 3, -1, -1);
		}

		switch (screenId) {
		case 0:
		case 1:
			setCommands(-1, -1);
			break;
		case 2:
			startTime = System.currentTimeMillis();
			break;
		case 3:
			// Tries each row count and keeps the one whose smaller spare space, per icon across
			// and per row down, is largest. Computed only once.
			if (rows == 0) {
				// подбор числа строк значков главного меню
				int numItems = menuTree[0].length;
				int bestScore = 0;
				int itemWidth = iconWidth(28); // ширина пункта меню
				int itemHeight = iconSize(28) + 1 + fontHeight(2); // высота пункта меню
				for (int c = 1; c <= numItems; c++) {
					// число чистых мест по горизонтали
					int extraH = screenWidth - (numItems + c - 1) / c
							* itemWidth;
					// вертикаль
					int extraV = contentHeight - topMargin - itemHeight * c;
					int score = Math.min(extraH / ((numItems + c - 1) / c), extraV
							/ c);
					if (score > bestScore || rows == 0) {
						bestScore = score;
						rows = c;
					}
				}
			}

			// позиция могла сохраниться с прошлого меню
			if (menuCursor >= menuTree[menuId].length) {
				menuCursor = 0;
			}
			focusIndex = -1;
			loadMenuItems();
			break;
		case 10:
			// Returning from menu 3 restores the menu and item the text was shown from.
			if (savedMenuId >= 0) {
				// восстановить отложенное меню
				menuId = savedMenuId;
				menuCursor = savedCursor;
				savedMenuId = -1;
			}
			submenuIds = null;
			showMessage("", messageText, -1, -1, -1, -1);
			showingPopup = false;
			setCommands(6, 0);
			break;
		case 11:
			if (!loaderStarted) {
				loaderStarted = true;
				new DataLoader().start();
			}
			break;
		case 12:
			titleText = getString(25);

			// Rows are the first row only while recipients exist, then number entry, then phone
			// book search when PIM is present, then one row per recipient. Example: 2 recipients
			// with PIM give 3 fixed rows, with recipients at 3 and 4.
			itemLabels = new String[countFixedItems() + contactNames.length];
			itemKinds = new int[countFixedItems() + contactNames.length];
			int item = 0;

			if (contactNames.length > 0) {
				itemLabels[0] = getString(25);
				itemKinds[item] = -1;
				item++;
			}

			itemLabels[item] = getString(30);
			itemKinds[item] = -1;
			item++;

			if (pimSupported) {
				itemLabels[item] = getString(31);
				itemKinds[item] = 1;
			}

			for (int i = 0; i < contactNames.length; i++) {
				itemLabels[countFixedItems() + i] = contactNames[i];
				itemKinds[countFixedItems() + i] = contactTypes[i];
			}
			focusIndex = 0;
			break;
		case 13:
			titleText = getString(31);
			messageLines = null;

			itemLabels = new String[0];
			itemKinds = new int[0];

			contactDetails = null;
			try {
				RecordCleaner.readContacts();
			} catch (Throwable unused) {
			}

			// проверяем что список компонент не NULL и не пуст
			// в противном случае переходим к добавлению адресата СМС
			focusIndex = 0;
			if (itemLabels == null || itemLabels.length == 0) {
				showScreen(31, 35, 3, 12, -1, -1);
			}
			break;
		case 14:
			setCommands(-1, 4);
			break;
		}
	}

	public final void updateState() {
		if (showingPopup)
			handleMessageKeys();
		switch (screenId) {
		case 0:
		case 1:
			// заставка, просто экран
			if (keyCode == Canvas.FIRE
					|| frameCount >= 3 * Application.tickRate) {
				nextScreen = screenId + 1;
			}
			break;
		case 2:
			if (frameCount == 1) {
				// Parsed only once, on frame 1. Text resources 2 to 11 are joined and absent ones
				// skipped.
				String fullText = "";
				for (int i = 0; i < 10; i++) {
					byte[] chunk = loadResource(2 + i);
					if (chunk != null) {
						fullText += decodeText(chunk);
					}
				}

				int[][] menuLevel2 = null; // разделы, начинающиеся строкой "="
				int[][] leaf = null; // пункты текущего раздела
				int pos = 0;
				int next;
				while (pos < fullText.length()) {
					// пропустить разделители
					while (pos < fullText.length()
							&& (fullText.charAt(pos) == '\n' || fullText.charAt(pos) == '\r'))
						++pos;
					// The search starts at pos + 1 so the '=' opening the current section does not
					// end it. An entry ends at the nearer of the next '=' or "---".
					next = fullText.indexOf('=', pos + 1);
					int end = fullText.indexOf("---", pos);
					if (end < 0 || (next >= 0 && next <= end)) {
						end = next;
					}
					if (end < 0) {
						end = fullText.length();
					}
					if (end > pos) {
						if (fullText.charAt(pos) == '=') {
							// начало нового раздела: текущий добавить в
							// дерево
							if (leaf != null) {
								menuTree = appendMenu(menuTree, leaf);
								leaf = null;
							}
							// A section row is { id of the title appended next, -index the pending
							// leaf menu will take once appended }.
							menuLevel2 = appendRow(menuLevel2, new int[] {
									labelTexts.length, -menuTree.length });

							// добавить заголовок раздела в labelTexts, после
							// "|"
							int idx = fullText.indexOf('|', pos);
							labelTexts = appendString(labelTexts, fullText
									.substring(idx + 1, fullText.indexOf('\n',
											idx)));
						} else {
							int idx = end;
							while (idx > pos
									&& (fullText.charAt(idx - 1) == '\n' || fullText
											.charAt(idx - 1) == '\r'))
								--idx;
							// добавить строку в leaf, чтоб потом поместить в
							// дерево
							leaf = appendRow(leaf, new int[] {
									labelTexts.length + 1,
									200 + labelTexts.length });
							labelTexts = appendString(labelTexts, fullText
									.substring(pos, idx));
							// для вывода в списке его заранее многточим
							labelTexts = appendString(labelTexts,
									ellipsizeText(fullText.substring(pos, idx)));
						}
						pos = end;
					}
					while (pos < fullText.length() && fullText.charAt(pos) == '-') {
						++pos;
					}
				}
				if (leaf != null) {
					menuTree = appendMenu(menuTree, leaf);
				}
				menuTree[2] = menuLevel2;

				loadMenuData();
			}
			// Leaves after FIRE or 3000 ms. A start time in the future, as after a clock change,
			// also leaves at once.
			if ((frameCount > 0 && keyCode == Canvas.FIRE)
					|| startTime > System.currentTimeMillis()
					|| startTime + 3000 < System.currentTimeMillis()) {
				nextScreen = 3;
			}
			break;
		case 3:
			boolean action = false;
			focusIndex = menuCursor;
			if (menuId != 0) {
				action = moveFocus() >= 0;
			} else { // перемещение курсора по значкам
				int numItems = menuTree[0].length;
				// perRow rounds up: 6 items in 2 rows give 3 per row. A short last row has fewer;
				// with 5 items and perRow 3, item 3 gets min(3, 5 - 3 + 0) = 2.
				int perRow = (numItems + rows - 1) / rows; // значков в строке
				int columnsFinal = Math.min(perRow,
						numItems - focusIndex + focusIndex % perRow);

				switch (keyCode) {
				// Moving up wraps through the rows and is clamped past the last item. With 5
				// items, perRow 3 and 2 rows, up from 2 gives 5, clamped to 4.
				case Canvas.UP:
					if (focusIndex < 0)
						focusIndex = 0;
					else
						focusIndex = Math.min(numItems - 1,
								(focusIndex - perRow + perRow * rows)
										% (perRow * rows));
					break;
				case Canvas.LEFT:
					if (focusIndex < 0)
						focusIndex = 0;
					else
						focusIndex = focusIndex - focusIndex % columnsFinal
								+ (focusIndex + columnsFinal - 1) % columnsFinal;
					break;
				// Left and right wrap within the row: with 3 per row, right from 2 goes to 0.
				case Canvas.RIGHT:
					if (focusIndex < 0)
						focusIndex = 0;
					else
						focusIndex = focusIndex - focusIndex % columnsFinal
								+ (focusIndex + 1) % columnsFinal;
					break;
				case Canvas.DOWN:
					if (focusIndex < 0)
						focusIndex = 0;
					else
						focusIndex = Math.min(numItems - 1,
								(focusIndex + perRow) % (perRow * rows));
					break;
				case Canvas.FIRE:
					if (focusIndex < 0)
						focusIndex = 0;
					else {
						action = true;
					}
				}
			}
			if (action) {
				menuCursor = focusIndex;
				// Positive actions run. Zero or negative selects menu -action, so 0 leads to the
				// main menu.
				if (menuTree[menuId][menuCursor][1] > 0) {
					runAction(menuTree[menuId][menuCursor][1]);
				} else {
					// переходы по подменю
					menuId = -menuTree[menuId][menuCursor][1];
					menuCursor = 0; // переместить в самое начало
					loadMenuItems();
				}
			} else
				menuCursor = focusIndex;

			if (keyCode == -7) {
				// правая селекторная клавиша
				if (menuId == 0) {
					// In the main menu the right soft key moves to the last entry and opens screen
					// 8.
					menuCursor = menuTree[0].length - 1;
					nextScreen = 8;
				} else if (menuId == 3 && savedMenuId >= 0) {
					nextScreen = 10; // вернуться к отложенному тексту
				} else {
					selectMenuById(-menuId); // назад
				}
			}

			setCommands(menuCursor >= 0 ? 2 : -1,
					menuId == 0 ? 1 : 0);
			break;
		case 10:
			if (submenuIds == null) {
				handleMessageKeys();
				switch (keyCode) {
				case -7:
					if (isLeafItem())
						nextScreen = 11;
					else {
						currentImage = null;
						nextScreen = 3;
					}
					neighbourTextId = -1;
					neighbourLines = null;
					messageText = null;
					break;
				case Canvas.LEFT:
					if (!isLeafItem())
						scrollTargetX = Math.max(0, scrollTargetX) - screenWidth;
					break;
				case Canvas.RIGHT:
					if (!isLeafItem())
						scrollTargetX = Math.min(0, scrollTargetX) + screenWidth;
					break;
				case Canvas.FIRE:
					submenuIds = null;
					if (currentImage != null) {
						submenuIds = appendInt(submenuIds, 26);
						submenuIds = appendInt(submenuIds, 27);
						if (!isLeafItem()) {
							submenuIds = appendInt(submenuIds, 29);
						}
					} else {
						submenuIds = appendInt(submenuIds, 25);
						submenuIds = appendInt(submenuIds, 28);
					}
					submenuIds = appendInt(submenuIds, 32);
					focusIndex = 0;
					break;
				}

				if (!isLeafItem()
						&& Math.abs(scrollX) >= screenWidth && scrollX == scrollTargetX) {
					// пролистали к соседнему пункту
					int offset = scrollTargetX < 0 ? -1 : 1;
					// Wraps around the menu: with 5 items, cursor 0 and a swipe to the left give
					// (0 - 1 + 5) % 5 = 4.
					menuCursor = (menuCursor + offset + menuTree[menuId].length)
							% menuTree[menuId].length;
					runAction(menuTree[menuId][menuCursor][1]);
				}
			} else {
				switch (keyCode) {
				case -7:
					submenuIds = null;
					break;
				case Canvas.UP:
					focusIndex = (focusIndex - 1 + submenuIds.length)
							% submenuIds.length;
					break;
				case Canvas.DOWN:
					focusIndex = (focusIndex + 1) % submenuIds.length;
					break;
				case Canvas.FIRE:
					// Popup rows are submenuIds: with an image 26, 27, [29 for text items], 32;
					// without one 25, 28, 32. The branches below depend on these positions. The
					// last row edits the text, the next to last removes the image, and row 1
					// without an image opens menu 3. The others go to the recipients, with
					// keepPosition true for any row but 0.
					if (focusIndex == submenuIds.length - 1) {
						// правка текста сообщения
						openTextBox(false);
					} else if (currentImage != null && !isLeafItem()
							&& focusIndex == submenuIds.length - 2) {
						// убрать картинку
						currentImage = null;
					} else if (currentImage == null && focusIndex == 1) {
						// перейти в меню 3, запомнив текущее
						savedMenuId = menuId;
						savedCursor = menuCursor;
						menuId = 3;
						menuCursor = 0;
						nextScreen = 3;
						neighbourTextId = -1;
						neighbourLines = null;
					} else {
						// к списку адресатов
						keepPosition = focusIndex > 0;
						runAction(54);
						neighbourTextId = -1;
						neighbourLines = null;
					}
					submenuIds = null;
					break;
				}
			}
			setCommands(
					submenuIds == null ? 6
							: focusIndex < 0 ? -1 : 2, 0);
			break;
		case 11:
			switch (keyCode) {
			case -7:
				currentImage = null;
				nextScreen = 3;
				break;
			case Canvas.FIRE:
				// FIRE is ignored while a download is pending.
				if (pendingImageId < 0) {
					if (currentImage == null) {
						// начать загрузку рисунка
						pendingImageId = menuTree[menuId][menuCursor][1] - 100;
					} else {
						// A text item put aside keeps its edited messageText instead of taking the
						// image caption.
						if (!hasPendingItem()) {
							messageText = replace(
									getString(menuTree[menuId][menuCursor][0] - 1),
									"\r", "");
						}
						nextScreen = 10;
					}
				}
				break;
			case Canvas.LEFT:
				scrollTargetX = Math.max(0, scrollTargetX) - screenWidth;
				break;
			case Canvas.RIGHT:
				scrollTargetX = Math.min(0, scrollTargetX) + screenWidth;
				break;
			}
			smoothScroll();
			if (Math.abs(scrollX) >= screenWidth && scrollX == scrollTargetX) {
				// пролистали пункт меню на весь экран
				int offset = scrollTargetX < 0 ? -1 : 1;
				menuCursor = (menuCursor + offset + menuTree[menuId].length)
						% menuTree[menuId].length;
				runAction(menuTree[menuId][menuCursor][1]);
			} else {
				if (pendingImageId >= 0) {
					setCommands(-1, 0);
				} else {
					if (currentImage != null) {
						setCommands(hasPendingItem() ? 2 : 25, 0);
					} else {
						setCommands(24, 0);
					}
				}
			}
			break;
		case 12:
			if (moveFocus() >= 0) {
				if (focusIndex >= countFixedItems()) {
					// удаление адресата
					itemLabels = removeString(itemLabels, focusIndex);
					itemKinds = removeInt(itemKinds, focusIndex);

					// These indices use countFixedItems() while contactNames still has its old
					// length, so contactNames must shrink last. Removing it first would shift the
					// offset by one when the last recipient goes.
					contactPhones = removeString(contactPhones, focusIndex
							- countFixedItems());
					contactTypes = removeInt(contactTypes, focusIndex
							- countFixedItems());
					contactNames = removeString(contactNames, focusIndex
							- countFixedItems());
					focusIndex--;
					// With no recipients left the first row disappears, so focus moves back once
					// more.
					if (contactNames.length == 0) {
						itemLabels = removeString(itemLabels, 0);
						itemKinds = removeInt(itemKinds, 0);
						focusIndex--;
					}
				} else if (focusIndex == (contactNames.length == 0 ? 0 : 1)) {
					// Ввести номер
					openTextBox(true);
				} else if (focusIndex == (contactNames.length == 0 ? 1 : 2)) {
					// Найти в Телефонной книге
					nextScreen = 13;
				} else {
					// Отправить SMS указанным лицам
					nextScreen = 14;
				}

			}
			if (keyCode == -7) {
				// Recipients opened from action 53 lead back to the menu, otherwise back to the
				// text.
				if (menuTree[menuId][menuCursor][1] == 53) { // Друг URL - в
																// главное меню
					nextScreen = 3;
				} else
					nextScreen = 10;
			}
			setCommands(focusIndex < 0 ? -1
					: focusIndex >= countFixedItems() ? 5
							: 2, 0);
			break;
		case 13: // добавление адресатов из списка
			updatePhoneBook();
			break;
		case 14:
			// отправка SMS
			if (frameCount == 1) {
				new SmsSender().start();
			}
			if (keyCode == -7) {
				nextScreen = 12;
			}
			break;
		}
	}

	// Прорисовка текущего состояния на экране

	public final void paintState(Graphics g) {
		if (showingPopup) {
			drawBackground(g);
			drawTitle(g, titleText);
			int lineHeight = fontHeight(1) + 1;

			boolean scrolled = false;
			int l = 1 + messageLines.length * lineHeight;
			if (l > contentHeight - topMargin - 12) {
				scrolled = true;
				// n is how many whole lines fit; only they are shown, so l is recomputed from n.
				int n = ((contentHeight - 1 - topMargin - 12) / lineHeight);
				l = 1 + n * lineHeight;
				if (scrollTargetY < 0)
					scrollTargetY = 0;
				// The upper bound keeps the last page full: with 20 lines and n = 8 visible,
				// scrolling stops at 12 lines.
				scrollTargetY = Math.min(scrollTargetY, (messageLines.length - n)
						* lineHeight);
				// выравнивание по строкам
				scrollTargetY += lineHeight / 2
						- (scrollTargetY + lineHeight / 2) % lineHeight;
			} else {
				scrollY = scrollTargetY = 0;
			}
			int w = contentWidth();
			int y = (contentHeight - l + topMargin) / 2;
			drawPanel(g, (screenWidth - (scrolled ? 3 * 2 : 0) - w) / 2, y, w,
					l);
			if (scrolled) {
				drawScrollbar(g, screenWidth, y, l, scrollY, l,
						1 + messageLines.length * lineHeight);
				g.setClip(0, y, screenWidth, l);
			}
			g.setColor(0xffffff);
			int lineNum = Math.max(0, scrollY / lineHeight);
			y -= scrollY;
			y += lineNum * lineHeight; // смещение уже выведеннй
			while (y < (contentHeight - l + topMargin) / 2 + l
					&& lineNum < messageLines.length) {
				drawText(g, messageLines[lineNum],
						(screenWidth - (scrolled ? 3 * 2 : 0)) / 2, y,
						Graphics.TOP | Graphics.HCENTER, 1);
				y += lineHeight;
				++lineNum;
			}
		}

		switch (screenId) {
		case 0:
		case 1:
			// заставка, просто экран
			g.setColor(screenId == 0 ? 0xffffff : 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawIcon(g, screenId == 0 ? 19 : 20, screenWidth / 2,
					contentHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 2:
			drawIcon(g, 18, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
			break;
		case 3:
			if (menuId != 0) {
				drawItemList(g, titleText, itemLabels, itemKinds, menuCursor);
			} else {
				drawBackground(g);
				int deltaY = iconSize(28) + 1 + fontHeight(2);
				// Spare height is shared equally above, between and below the rows.
				int dy = (contentHeight - topMargin - deltaY * rows) / (rows + 1); // Расстояние между строками
				int y = topMargin + dy;
				int numItems = menuTree[0].length;
				for (int i = 0; i < numItems; i++) {
					int perRow = (numItems + rows - 1) / rows;
					int columnsFinal = Math.min(perRow,
							numItems - i + i % perRow);
					// Icon k sits in the middle of one of columnsFinal equal slots: width 240 and
					// 3 slots give 40, 120, 200.
					int x = (2 * (i % columnsFinal) + 1) * screenWidth
							/ (2 * columnsFinal);
					drawIcon(g, i == menuCursor ? 29 : 28, x, y,
							Graphics.TOP | Graphics.HCENTER);
					drawIcon(g, 30 + i, x, y + iconSize(28) / 2,
							Graphics.VCENTER | Graphics.HCENTER);
					g.setColor(i == menuCursor ? 0xffffff
							: textColor);
					String title = getString(menuTree[0][i][0]);
					drawText(g, title, Math.max(x - stringWidth(title,
							2) / 2, 0), y
							+ iconSize(28) + 1, Graphics.TOP | Graphics.LEFT, 2);
					if ((i + 1) % columnsFinal == 0) {
						y += deltaY + dy;
					}
				}
			}
			break;
		case 10:
			drawBackground(g);

			// текущий пункт и, при прокрутке, соседний
			for (int pass = 0; pass <= 1; pass++) {
				if (pass == 0 || scrollX != 0 && !isLeafItem()) {
					String[] text = messageLines;
					boolean scrolled = false;
					int y = 0, x = scrollX;
					if (pass == 0) {
						y = scrollY;
					}
					if (pass != 0) {
						// текст соседнего пункта меню
						int newCursor = scrollX < 0 ? -1 : 1;
						newCursor = (menuCursor + newCursor + menuTree[menuId].length)
								% menuTree[menuId].length;
						int lineNo = menuTree[menuId][newCursor][1] - 200;
						// Neighbour text is wrapped once and cached by its string id.
						// neighbourTextId is reset to -1 whenever the text screen is left.
						if (lineNo != neighbourTextId) {
							neighbourTextId = lineNo;
							neighbourLines = wrapText(getString(lineNo),
									contentWidth(), 1);
						}
						text = neighbourLines;
						x -= screenWidth * (scrollX < 0 ? -1 : 1);
					}

					int lineHeight = fontHeight(1) + 1;
					int l = 1 + text.length * lineHeight;
					if (l > contentHeight - topMargin - 12) {
						scrolled = true;
						int n = (contentHeight - 1 - topMargin - 12)
								/ lineHeight;
						l = 1 + n * lineHeight;
						if (pass == 0) {
							if (scrollTargetY < 0)
								scrollTargetY = 0;
							scrollTargetY = Math.min(scrollTargetY, (text.length - n)
									* lineHeight);
							// Rounds to the nearest whole line: with lineHeight 13, 20 becomes 26
							// and 18 becomes 13.
							scrollTargetY += lineHeight / 2
									- (scrollTargetY + lineHeight / 2)
									% lineHeight;
						}
					} else {
						if (pass == 0)
							scrollTargetY = 0;
						y = 0;
					}

					int w = contentWidth();
					int y1 = (contentHeight - l + topMargin) / 2;
					int h = l; // с картинкой плашка выше
					if (currentImage != null) {
						// With an image and a short text, the panel grows to 210, capped at
						// contentHeight - 12.
						if (l < 210) {
							h = Math.min(210, contentHeight - 12);
						}
					}
					int x1 = (screenWidth - (scrolled ? 6 : 0) - w) / 2 - x;
					int y2 = Math.min((contentHeight - h + topMargin) / 2,
							contentHeight - h - 6);
					drawPanel(g, x1, y2, w, h);
					if (currentImage != null) {
						clipFlag = 1;
						g.setClip(x1, y2, w, h);
						drawIcon(g, 37 + currentImageId, x1 + w / 2, y2 + h / 2,
								Graphics.HCENTER | Graphics.VCENTER);
						g.setClip(0, 0, screenWidth, screenHeight);
					}
					if (scrolled && pass == 0 && x == 0) {
						drawScrollbar(g, screenWidth, y1, l, y, l, 1
								+ text.length * lineHeight);
					}
					g.setColor(0xffffff);
					int lineNum = Math.max(0, y / lineHeight);
					g.setClip(0, y1, screenWidth, l);
					y1 -= y;
					y1 += lineNum * lineHeight; // смещение уже выведеннй
					while (y1 < (contentHeight - l + topMargin) / 2 + l
							&& lineNum < text.length) {
						drawText(g, text[lineNum], (screenWidth - (scrolled ? 6
								: 0)) / 2 - x, y1, Graphics.TOP | Graphics.HCENTER,
								1);
						y1 += lineHeight;
						lineNum++;
					}
					g.setClip(0, 0, screenWidth, screenHeight);
				}
			}

			if (!isLeafItem())
				drawPageIndicator(g);
			if (submenuIds != null) {
				int maxWidth = 0;
				for (int i = 0; i < submenuIds.length; i++) {
					maxWidth = Math.max(maxWidth, stringWidth(
							getString(submenuIds[i]), 2));
				}
				maxWidth += 8;
				int width = Math.min(screenWidth - 6 * 2 - 2, maxWidth);
				int ys = iconSize(23);
				int y0 = (iconSize(23) - fontHeight(2)) / 2;
				int l = ys * submenuIds.length;
				int y2 = contentHeight - l - 6 - 1;
				int x = 7;

				drawPanel(g, x, y2, width, l);

				g.setColor(textColor);
				for (int i = 0; i < submenuIds.length; i++) {
					if (focusIndex == i) {
						// выделение рисуется двумя половинами
						g.setClip(0, 0, x + width / 2, screenHeight);
						// The highlight icon is drawn twice, left-anchored in the left half and
						// right-anchored in the right half. It therefore fills any width up to
						// twice its own.
						drawIcon(g, 23, x, y2, Graphics.LEFT | Graphics.TOP);
						g.setClip(x + width / 2, 0, width, screenHeight);
						drawIcon(g, 23, x + width, y2, Graphics.RIGHT
								| Graphics.TOP);
						g.setClip(0, 0, screenWidth, screenHeight);
					}
					drawText(g, ellipsizeToWidth(
							getString(submenuIds[i]), width), x + 4, y2 + y0,
							Graphics.LEFT | Graphics.TOP, 2);
					y2 += ys;
				}
			}
			break;
		case 11:
			drawBackground(g);
			int y1 = Math.min((contentHeight - 210 - topMargin) / 2 + topMargin,
					contentHeight - 210 - 6 - 1);

			if (y1 < 0)
				y1 = 6;
			for (int pass = 0; pass <= 1; pass++) {
				// The neighbour image is drawn once the swipe is more than 4 pixels in.
				if (pass == 0 || Math.abs(scrollX) > 4) {
					int offset = pass * (scrollX < 0 ? -1 : 1);
					int x = scrollX - offset * screenWidth;
					int[] item = menuTree[menuId][(menuCursor + offset + menuTree[menuId].length)
							% menuTree[menuId].length];
					int imageId = item[1] - 100;

					clipFlag = 0;
					drawPanel(g, (screenWidth - 210) / 2 - x, y1, 210, 210);
					// A cached image, or one not being fetched, is drawn, with icon 36 when
					// absent. The one being fetched shows a two-frame animation that switches
					// every 5 frames.
					if (isImageCached(imageId)
							|| !(imageId == pendingImageId || imageId == loadingImageId)) {
						drawIcon(g, isImageCached(imageId) ? 37 + imageId : 36,
								(screenWidth - 210) / 2 - x, y1, Graphics.TOP
										| Graphics.LEFT);
					} else {
						// картинка загружается
						drawIcon(g, 25 + (frameCount / 5) % 2,
								screenWidth / 2 - x, y1 + 105, Graphics.HCENTER
								| Graphics.VCENTER);
					}
					int y2 = Math.min(topMargin, y1 - 6 - 1);
					// With no room above the panel, the caption goes below it unless the image is
					// present.
					if (y2 < fontHeight(2) && !isImageCached(imageId))
						y2 = y1 + 210;
					if (y2 >= fontHeight(2)) {
						if (y2 < topMargin) {
							int w = stringWidth(getString(item[0] - 1), 2);
							int h = fontHeight(2);
							if (y2 > h + 12)
								y2 -= 6;
							drawPanel(g, (screenWidth - w) / 2 - x, y2 - h, w,
									h);
						}
						g.setColor(textColor);
						drawText(g, getString(item[0] - 1), screenWidth / 2 - x, y2,
								Graphics.BOTTOM | Graphics.HCENTER, 2);
					}
				}
			}

			drawPageIndicator(g);
			break;
		case 12:
			drawItemList(g, titleText, itemLabels, itemKinds, focusIndex);
			break;
		case 13:
			if (!showingPopup) {
				drawItemList(g, titleText, itemLabels, itemKinds, focusIndex);
				if (messageLines != null) {
					int lineHeight = fontHeight(1) + 1;
					int lines = messageLines.length;
					int panelHeight = 1
							+ lines
							* lineHeight;

					// ширина по самой длинной строке
					int maxWidth = 0;
					for (int ln = 0; ln < lines; ln++) {
						maxWidth = Math.max(maxWidth, stringWidth(messageLines[ln],
								1));
					}
					int y = (contentHeight - panelHeight + topMargin) / 2;
					drawPanel(g, (screenWidth - maxWidth) / 2, y, maxWidth,
							panelHeight);
					g.setColor(0xffffff);
					for (int ln = 0; ln < lines; ln++) {
						drawText(g, messageLines[ln], screenWidth / 2, y,
								Graphics.TOP | Graphics.HCENTER, 1);
						y += lineHeight;
					}
				}
			}
			break;
		case 14:
			drawBackground(g);
			drawTitle(g, getString(38));
			drawIcon(g, 25 + (frameCount / 3) % 2, screenWidth / 2,
					(contentHeight + topMargin) / 2, Graphics.HCENTER
							| Graphics.VCENTER);
			break;
		}
	}

	private static void drawBackground(Graphics g) {
		drawIcon(g, 21, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	private static void drawTitle(Graphics g, String title) {
		if (title == null) {
			return;
		}
		g.setColor(textColor);
		drawText(g, title, screenWidth / 2, topMargin, Graphics.BOTTOM
				| Graphics.HCENTER, 2);
	}

	/**
	 * Moves half the remaining distance per tick and snaps within 1 pixel. From 0 to 240 it passes
	 * 120, 180, 210, 225, 232, 236, 238, 239, 240.
	 */
	private static void smoothScroll() {
		// плавная прокрутка
		if (Math.abs(scrollY - scrollTargetY) > 1) {
			scrollY += (scrollTargetY - scrollY) / 2;
		} else {
			scrollY = scrollTargetY;
		}
		if (Math.abs(scrollX - scrollTargetX) > 1) {
			scrollX += (scrollTargetX - scrollX) / 2;
		} else
			scrollX = scrollTargetX;
	}

	private static boolean runAction(int actionId) {
		if (actionId >= 200) {
			// показать текст
			messageText = replace(getString(actionId - 200), "\r", "");
			nextScreen = 10;
		} else if (actionId >= 100) {
			// открыть текущее изображение
			nextScreen = 11;
			pendingImageId = -1;
			currentImageId = actionId - 100;
			currentImage = null;
			if (isImageCached(currentImageId)) {
				currentImage = loadImage(currentImageId, true);
			}
		} else {
			switch (actionId) {
			case 50:
				menuId = 0;
				menuCursor = menuTree[0].length - 1;
				loadMenuItems();
				break;
			case 52:
				if (Application.midlet.getAppProperty("Site-URL") != null
						&& Application.midlet.getAppProperty("Site-URL")
								.length() > 0) {
					String url = Application.midlet.getAppProperty("Site-URL");
					try {
						if (Application.midlet.platformRequest(url))
							nextScreen = 7;
					} catch (Exception ignored) {
					}
				} else
					nextScreen = 19;
				break;
			case 53:
				if (Application.midlet.getAppProperty("Friend-URL") != null
						&& Application.midlet.getAppProperty("Friend-URL")
								.length() > 0) {
					messageText = replace(
							getString(45),
							"%1",
							Application.midlet
									.getAppProperty("Friend-URL"));
					currentImage = null;
					keepPosition = false;
					runAction(54);
				} else {
					nextScreen = 18;
				}
				break;
			case 54:
				// список адресатов
				nextScreen = 12;
				break;
			default:
				// переход на экран
				nextScreen = actionId;
				break;
			}
		}
		return true;
	}

	// заполняет заголовки и значки пунктов текущего меню
	private static void loadMenuItems() {
		itemLabels = new String[menuTree[menuId].length];
		for (int i = 0; i < itemLabels.length; i++) {
			// Actions below -50 take the label of the menu -50 - action entry chosen by
			// variantIndex, e.g. -53 reads menu 3.
			if (menuTree[menuId][i][1] < -50) {
				int moreMenuId = -50 - menuTree[menuId][i][1];
				itemLabels[i] = getString(menuTree[moreMenuId][variantIndex[menuTree[moreMenuId][0][1]]][0]);
			} else {
				itemLabels[i] = getString(menuTree[menuId][i][0]);
			}
		}
		itemKinds = new int[menuTree[menuId].length];
		for (int i = 0; i < itemKinds.length; i++) {
			int index = menuTree[menuId][i][1];
			// Submenu links are followed to each nested menu's first entry, so the icon shows what
			// the branch holds. 200 and up is frame 9, images are frame 6 if present else 5, and
			// anything else gets no icon.
			while (index < 0 && -index < menuTree.length) {
				index = menuTree[-index][0][1];
			}
			if (index >= 200) {
				itemKinds[i] = 9;
			} else if (index >= 100) {
				itemKinds[i] = isImageCached(index - 100) ? 6 : 5;
			} else {
				itemKinds[i] = -1;
			}
		}

		if (menuId == 0) {
			titleText = getString(6);
		} else {
			// заголовок - пункт, ведущий в это меню
			int row = 0, col = 0;
			// The title is the label of the first entry whose action is -menuId.
			while (row < menuTree.length
					&& (menuTree[row] == null || (col < menuTree[row].length && menuTree[row][col][1] != -menuId))) {
				col++;
				if (menuTree[row] != null && col < menuTree[row].length)
					continue;
				row++;
				col = 0;
			}
			if (row < menuTree.length && col < menuTree[row].length) {
				titleText = getString(menuTree[row][col][0]);
			}
		}
		scrollTargetY = scrollY = 0;
	}

	// найти пункт с действием id и сделать его текущим
	private static void selectMenuById(int id) {
		// Called with -menuId, so it finds the entry linking to the current menu and makes it
		// current, one level up.
		int row = 0, col = 0;
		while (row < menuTree.length && col < menuTree[row].length
				&& menuTree[row][col][1] != id) {
			if (++col >= menuTree[row].length) {
				row++;
				col = 0;
			}
		}
		if (row < menuTree.length && col < menuTree[row].length) {
			menuId = row;
			menuCursor = col;

			loadMenuItems();
		}
	}

	private static int moveFocus() {
		int res = -1;
		switch (keyCode) {
		case Canvas.UP:
			if (focusIndex < 0) {
				focusIndex = 0;
			} else {
				focusIndex = (focusIndex + itemLabels.length - 1)
						% itemLabels.length;
			}
			break;
		case Canvas.DOWN:
			if (focusIndex < 0) {
				focusIndex = 0;
			} else {
				focusIndex = (focusIndex + 1) % itemLabels.length;
			}
			break;
		case Canvas.FIRE:
			if (focusIndex < 0) {
				focusIndex = 0;
			} else {
				res = focusIndex;
			}
		}
		smoothScroll();
		return res;
	}

	private static void drawItemList(Graphics g, String title, String[] items,
			int[] kinds, int highlight) {
		int lineHeight;
		int listHeight;
		drawBackground(g);
		if (title != null) {
			drawTitle(g, title);
		}
		lineHeight = iconSize(23);
		int textPadding = (iconSize(23) - fontHeight(2)) / 2;

		listHeight = lineHeight * items.length;
		boolean listScrolled = false;
		if (topMargin + listHeight > contentHeight) {
			listScrolled = true;
			listHeight = lineHeight * ((contentHeight - topMargin) / lineHeight);

			scrollTargetY = Math.max(scrollTargetY, 0);
			scrollTargetY = Math.min(scrollTargetY, items.length * lineHeight
					- listHeight);
			// Keeps the highlighted row inside the window: scroll is at most its top and at least
			// its bottom minus listHeight.
			if (highlight >= 0) {
				scrollTargetY = Math.min(scrollTargetY, highlight * lineHeight);
				scrollTargetY = Math.max(scrollTargetY, (highlight + 1) * lineHeight
						- listHeight);
			}
			// выравнивания по сетке
			scrollTargetY += lineHeight / 2
					- (scrollTargetY + lineHeight / 2) % lineHeight;
		} else {
			scrollY = scrollTargetY = 0;
		}
		int y = (contentHeight - listHeight + topMargin) / 2;
		if (listScrolled) {
			drawScrollbar(g, screenWidth, y, listHeight, scrollY,
					listHeight, items.length * lineHeight);
			g.setClip(0, y, screenWidth, listHeight);
		}
		int iconX = (screenWidth - 2 * 3 - iconSize(27) - iconWidth(23)) / 3;
		int textX = iconSize(27) + 2 * iconX;
		// Rows above the scroll offset are skipped, and drawing stops at the window bottom.
		int lineNum = Math.max(0, scrollY / lineHeight);
		y -= scrollY;
		y += lineNum * lineHeight; // смещение уже выведеннй
		while (y < (contentHeight - listHeight + topMargin) / 2 + listHeight
				&& lineNum < items.length) {
			if (kinds != null && kinds[lineNum] >= 0) {
				// значок пункта
				drawLittleIcon(g, 27, kinds[lineNum], iconX, y + lineHeight / 2);
			}
			if (lineNum == highlight) {
				drawIcon(g, 23, textX, y,
						Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(textColor);
			drawText(g, items[lineNum], textX + 4, y + textPadding,
					Graphics.TOP | Graphics.LEFT, 2);
			y += lineHeight;
			++lineNum;
		}
	}

	// кадр frame из ленты значков iconId, по центру строки centerY
	private static void drawLittleIcon(Graphics g, int iconId, int frame,
			int x, int centerY) {
		int size = iconSize(iconId);
		int top = centerY - size / 2;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, top, size, size);
		// Frame k of the strip is shifted left by k * size, e.g. frame 2 of 16-pixel icons is
		// drawn at x - 32. The old clip is saved and restored because clipRect only narrows it.
		drawIcon(g, iconId, x - size * frame, top, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void showScreen(int titleId, int textId, int okLabel,
			int okAction, int cancelLabel, int cancelAction) {
		showMessage(getString(titleId), getString(textId), okLabel, okAction,
				cancelLabel, cancelAction);
	}

	// окно сообщения поверх текущего экрана
	private static void showMessage(String title, String text, int okLabel,
			int okAction, int cancelLabel, int cancelAction) {
		titleText = title;
		messageLines = wrapText(text, contentWidth(), 1);
		scrollY = 0;
		popupOkAction = okAction;
		popupCancelAction = cancelAction;
		// A negative action also hides its soft key label.
		if (okAction < 0) {
			okLabel = -1;
		}
		if (cancelAction < 0) {
			cancelLabel = -1;
		}
		showingPopup = true;
		setCommands(okLabel, cancelLabel);
	}

	// клавиши окна сообщения
	private static void handleMessageKeys() {
		smoothScroll();
		switch (keyCode) {
		case -7:
			runAction(popupCancelAction);
			break;
		case Canvas.UP:
			// Pages by the number of whole lines that fit.
			scrollTargetY -= (contentHeight - topMargin - 12) / (1 + fontHeight(1))
					* (1 + fontHeight(1));
			return;
		case Canvas.DOWN:
			scrollTargetY += (contentHeight - topMargin - 12) / (1 + fontHeight(1))
					* (1 + fontHeight(1));
			return;
		case Canvas.FIRE:
			runAction(popupOkAction);
			return;
		}
	}

	/**
	 * Example: 240 pixels wide leaves 220.
	 */
	private static int contentWidth() {
		return screenWidth - 2 - 12 - 6;
	}

	// разбивка текста на строки не шире width
	private static String[] wrapText(String text, int width, int font) {
		char[] breakChars = { '-', '.', '@' };
		String[] lines = null;
		int end;
		for (int start = 0; start < text.length(); start = end + 1) {
			end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length() - 1;
			}
			if (stringWidth(text.substring(start, end + 1), 1) > width) {
				int space;
				for (space = start; space >= 0
						&& stringWidth(text.substring(start, space + 1), 1) <= width; space = text
						.indexOf(' ', space + 1)) {
				}
				if (space < 0) {
					end = text.lastIndexOf(' ');
				} else {
					end = text.lastIndexOf(' ', space - 1);
				}
				if (end <= start) {
					// нет пробела: перенос после '-', '.' или '@'
					int breakPos = -1;
					for (end = start + 1; stringWidth(text.substring(start, end + 2), 1) <= width; end++) {
						for (int k = 0; k < breakChars.length; k++) {
							if (text.charAt(end) == breakChars[k]) {
								breakPos = end;
							}
						}
					}
					if (breakPos > 0) {
						end = breakPos;
					}
				}
			}
			String line;
			if (text.charAt(end) == '\n') {
				line = text.substring(start, end);
			} else {
				line = text.substring(start, end + 1);
			}
			String trimmed = line.replace('\r', ' ').trim();
			if (lines == null) {
				lines = new String[1];
			} else {
				String[] old = lines;
				lines = new String[lines.length + 1];
				System.arraycopy(old, 0, lines, 0, old.length);
			}
			lines[lines.length - 1] = trimmed;
		}
		return lines;
	}

	private static void drawPageIndicator(Graphics g) {
		// 1-based, e.g. "3/7".
		String s = "" + (menuCursor + 1) + "/" + menuTree[menuId].length;
		int h = fontHeight(1);
		int w = stringWidth(s, 1);
		int y = contentHeight + (screenHeight - contentHeight - h) / 2;
		drawPanel(g, (screenWidth - w) / 2 - 2, y, w + 4, h);
		g.setColor(textColor);
		drawText(g, s, (screenWidth - w) / 2, y,
				Graphics.TOP | Graphics.LEFT, 1);
	}

	private static void openTextBox(boolean phoneNumber) {
		if (phoneNumber) {
			// Phone numbers take up to 20 characters and start as "+7"; message text takes up to
			// 500.
			textBox = new TextBox(getString(33), "+7", 20, TextField.PHONENUMBER);
		} else {
			textBox = new TextBox(getString(34), messageText, 500, TextField.ANY);
		}
		textBox.setCommandListener(commandListener);
		textBox.addCommand(okCommand);
		textBox.addCommand(backCommand);
		Display.getDisplay(Application.midlet).setCurrent(textBox);
	}

	/**
	 * True for any current action below 200, i.e. anything but a text item. Only text items allow
	 * swiping to neighbours and the remove-image entry.
	 */
	private static boolean isLeafItem() {
		if (menuTree[menuId][menuCursor][1] < 200) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean hasPendingItem() {
		if (savedMenuId > 0) {
			if (menuTree[savedMenuId][savedCursor][1] >= 200) {
				return true;
			}
		}
		return false;
	}

	private static int countFixedItems() {
		return 1 + (pimSupported ? 1 : 0) + (contactNames.length > 0 ? 1 : 0);
	}

	private static void updatePhoneBook() {
		if (showingPopup) {
			return;
		}
		if (messageLines != null) {
			// подсказка гаснет по клавише или через 20 тактов
			hintTicks++;
			// Any key or 20 ticks hide the hint, 2 seconds at tickRate 10. The key that hides it
			// does nothing else.
			if (keyCode != 0 || hintTicks >= 20) {
				messageLines = null;
			}
		} else {
			if (moveFocus() >= 0) {
				int i = 0;
				// A recipient is added only when no entry has the same name and number; labelId
				// then tells new from already present.
				while (i < contactNames.length
						&& ((contactNames[i].compareTo(itemLabels[focusIndex]) != 0) || (contactPhones[i]
								.compareTo(contactDetails[focusIndex]) != 0))) {
					i++;
				}
				int labelId = 37;
				if (i >= contactNames.length) {
					labelId = 36;
					contactNames = appendString(contactNames,
							itemLabels[focusIndex]);
					contactPhones = appendString(contactPhones,
							contactDetails[focusIndex]);
					contactTypes = appendInt(contactTypes, itemKinds[focusIndex]);
				}
				messageLines = wrapText(getString(labelId), contentWidth(),
						1);
				hintTicks = 0;
			}
			if (keyCode == -7) {
				nextScreen = 12;
			}
		}
		setCommands(focusIndex < 0 ? -1 : 2, 0);
	}

	private static String buildImageUrl(int idx) {
		return "http://images.example/free/-/"
				+ imageNames[idx]
				+ "/"
				+ "17"
				+ "/img.jpg";
	}

	private static byte[] downloadBytes(String url) {
		System.out.println(url);
		byte[] data;
		HttpConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod(HttpConnection.GET);
			is = conn.openInputStream();
			byte[] buf = new byte[1024];
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			// Reads in 1 KB chunks until read returns 0 or -1.
			for (int i = 1; i > 0;) {
				i = is.read(buf);
				if (i > 0) {
					output.write(buf, 0, i);
				}
			}
			data = output.toByteArray();
		} catch (Exception ee) {
			ee.printStackTrace();
			data = null;
		}

		// The closes also run after a failure; the NullPointerException from a stream or
		// connection never opened is swallowed.
		try {
			is.close();
		} catch (Exception ignored) {
		}
		try {
			conn.close();
		} catch (Exception ignored) {
		}
		return data;
	}

	/**
	 * An image counts as present if its resource or record store exists, it was the last one
	 * loaded, or it is the current one in memory.
	 */
	private static boolean isImageCached(int index) {
		if (imageCached[index] || index == cachedImageId
				|| (index == currentImageId && currentImage != null))
			return true;
		else
			return false;
	}

	// загрузить 1 изображение с выбранной ссылкой
	public static byte[] loadImage(int index, // индекс картинки в
												// imageNames
			boolean cachedOnly // только из памяти и ресурсов, без
									// скачивания
	) {
		// loadingImageId marks a fetch in progress for the loading animation and is cleared at the
		// end.
		if (!cachedOnly) {
			loadingImageId = index;
		}
		byte[] data = null;
		// текущая картинка
		if (index == currentImageId) {
			// Sources are tried in order: current image, last loaded bytes, resource 37 + index,
			// its record store, then the network only when cachedOnly is false. Empty arrays
			// count as missing.
			data = currentImage;
		}
		// изображение из последней загрузки
		if (index == cachedImageId) {
			data = cachedImageBytes;
		}

		// картинка в ресурсах приложения
		if (data == null || data.length == 0) {
			data = loadResource(37 + index);
		}
		boolean wasDownloaded = false;
		if (data == null || data.length == 0) {
			data = loadImageFromStore(index);
		}
		// скачать из сети
		if (data == null || data.length == 0) {
			if (!cachedOnly) {
				data = downloadBytes(buildImageUrl(index));
				wasDownloaded = true;
			}
		}

		if (data != null) {
			try {
				// Only downloaded data is parsed and stored. On failure memory is freed and the
				// decode retried once; a second failure reaches the outer catch and yields null.
				if (wasDownloaded) {
					// сохраняется только то, что удалось разобрать как
					// картинку
					Image testImage = null;
					try {
						testImage = Image.createImage(data, 0, data.length);
					} catch (Throwable t) {
						// освободить память и попробовать снова
						freeMemory();
						testImage = Image.createImage(data, 0, data.length);
					}
					if (testImage != null) {
						String recordName = "Mix_il_2_" + index;
						RecordStore rs = null;
						try {
							rs = RecordStore.openRecordStore(recordName, true);
							// One record per store: the newest record id is overwritten, otherwise
							// a record is added.
							if (rs.getNumRecords() > 0) {
								int recordId = rs.getNextRecordID() - 1;
								rs.setRecord(recordId, data, 0, data.length);
							} else {
								rs.addRecord(data, 0, data.length);
							}
							imageCached[index] = true;
						} catch (Throwable t) {
						}
						if (rs != null) {
							try {
								rs.closeRecordStore();
							} catch (Throwable t) {
							}
						}
						// не сохранилось - удалить хранилище
						if (!imageCached[index]) {
							try {
								RecordStore.deleteRecordStore(recordName);
							} catch (Throwable t) {
							}
						}
					} else {
						data = null;
					}
				}
				if (data != null && !cachedOnly) {
					cachedImageBytes = data;
					cachedImageId = index;
				}
			} catch (Throwable t) {
				data = null;
			}
		}
		if (index == currentImageId) {
			currentImage = data;
		}
		// The failure screen appears only if this index is still the pending request.
		if (data == null
				&& (!cachedOnly && pendingImageId == index)) {
			// экран "картинка не загружена"
			nextScreen = 9;
		}
		if (!cachedOnly) {
			pendingImageId = -1;
			loadingImageId = -1;
		}
		return data;
	}

	// прочитать картинку из RecordStore
	private static byte[] loadImageFromStore(int index) {
		byte[] data = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("Mix_il_2_" + index,
					false);
			// The record is taken as the one before getNextRecordID(). A missing store or record
			// gives null.
			int recordId = rs.getNextRecordID();
			data = rs.getRecord(recordId - 1);
		} catch (Exception ignored) {
		}
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
		return data;
	}

	// разбор списка картинок из ресурса 1
	private static void loadMenuData() {
		byte[] data = loadResource(1);
		String menuData = decodeText(data);

		menuData = replace(menuData, "\r", "");
		imageNames = new String[0];

		int section = 0, titleId = 0;
		int[][] leaf = null;
		int[][] submenu = null;

		int pos = 0;
		int end;
		while (pos < menuData.length()) {

			while (pos < menuData.length() && menuData.charAt(pos) == '\n') {
				++pos;
			}
			end = menuData.indexOf('\n', pos);
			if (end < 0) {
				end = menuData.length();
			}
			if (end > pos) {
				// A line starting with '=' opens a section whose title follows '|'. Any other line
				// is "name|caption", and the name goes into the image URL.
				if (menuData.charAt(pos) == '=') {
					if (submenu != null) {
						// mergeMenu already appends the submenu. The leaf row then takes
						// -menuTree.length, the slot of the copy appended two lines below, so menu
						// 3 links to that copy.
						mergeMenu(section, titleId, submenu);
						leaf = appendRow(leaf,
								new int[] { titleId, -menuTree.length });
						++section;
						menuTree = appendMenu(menuTree, submenu);
						submenu = null;
					}
					titleId = labelTexts.length;
					int idx = menuData.indexOf('|', pos);
					labelTexts = appendString(labelTexts, menuData.substring(
							idx + 1, menuData.indexOf('\n', idx)));

				} else {
					int idx = menuData.indexOf('|', pos);

					// Each image adds two strings: the full caption at id L and its ellipsized
					// copy at L + 1. The row shows L + 1 and acts with 100 + image index. Example:
					// L = 40 and the third image give { 41, 102 }, and the image screen reads the
					// full caption as 41 - 1.
					submenu = appendRow(submenu, new int[] {
							labelTexts.length + 1, 100 + imageNames.length });

					imageNames = appendString(imageNames, menuData.substring(
							pos, idx));
					labelTexts = appendString(labelTexts, menuData.substring(
							idx + 1, end));

					// для вывода в списке его заранее многточим
					labelTexts = appendString(labelTexts,
							ellipsizeText(menuData.substring(idx + 1, end)));
				}
				pos = end;
			}
		}
		if (submenu != null) {
			mergeMenu(section, titleId, submenu);
			leaf = appendRow(leaf, new int[]{ titleId, -menuTree.length });
			menuTree = appendMenu(menuTree, submenu);
		}
		// Menu 3 lists the image sections, one row { section title id, -submenu index } each.
		menuTree[3] = leaf;

		// какие картинки уже есть в ресурсах или в RecordStore
		imageCached = new boolean[imageNames.length];
		for (int i = 0; i < imageCached.length; i++) {
			byte[] item = loadResource(i + 37);
			imageCached[i] = (item != null && item.length > 0);
		}
		// Every record store named with the prefix marks its suffix as a cached index, so
		// "Mix_il_2_7" marks image 7. A suffix that is not a number throws here; one not below
		// imageNames.length, left by a version with more images, is skipped.
		String[] storeNames = RecordStore.listRecordStores();
		if (storeNames != null) {
			String prefix = "Mix_il_2_";
			for (int i = 0; i < storeNames.length; i++) {
				if (storeNames[i].startsWith(prefix)) {
					int index = Integer.parseInt(storeNames[i].substring(prefix
							.length()));
					if (index < imageCached.length) {
						imageCached[index] = true;
					}
				}
			}
		}
	}

	/**
	 * Links each placeholder entry whose action equals section + 75 to the submenu being appended.
	 * It gets the section title titleId and action -menuTree.length, which is the slot the appended
	 * menu takes. Example: with 8 menus the section becomes menu 8, and the entry with action 75
	 * (section 0) gets action -8.
	 */
	private static void mergeMenu(int section, int titleId, int[][] newMenu) {
		for (int j = 0; j < menuTree.length; j++) {
			for (int k = 0; k < menuTree[j].length; k++) {
				if (menuTree[j][k][1] == section + 75) {
					menuTree[j][k][0] = titleId; // заголовок
					menuTree[j][k][1] = -menuTree.length; // id подменю
				}
			}
		}
		menuTree = appendMenu(menuTree, newMenu);
	}

	public static String ellipsizeText(String text) {
		return ellipsizeToWidth(text, iconWidth(23));
	}

	/**
	 * Only the first line is measured. The width loses 8 for the margins and then the width of
	 * "...".
	 */
	private static String ellipsizeToWidth(String text, int width) {
		width -= 4 * 2; // поля
		int cut = text.indexOf('\n');
		if (cut < 0) {
			cut = text.length();
		}
		if (stringWidth(text.substring(0, cut), 2) > width) {
			int pos = 0;
			width -= stringWidth("...", 2);
			while (width > 0) {
				width -= charWidth(text.charAt(pos), 2)
						+ charSpacing[2];
				pos++;
			}
			// последний символ не влез; хвостовые пробелы убрать
			while (--pos > 0 && text.charAt(pos - 1) == ' ') {
			}
			return text.substring(0, pos) + "...";
		} else {
			return text.substring(0, cut);
		}
	}

	public static void sendSms() {
		String[] destinations = contactPhones;
		String message = messageText;
		// An attached image is sent as its URL on a new line after the text.
		if (currentImage != null) {
			message += "\n" + buildImageUrl(currentImageId);
		}
		boolean success = false;
		MessageConnection conn = null;
		try {
			// One connection per recipient; the first failure stops the rest and reports failure.
			for (int i = 0; i < destinations.length; i++) {
				String part = message;
				while (part != null && part.length() > 0) {
					String text = part;
					part = null;
					System.out.println("Sending SMS to: " + destinations[i]
							+ " Text: " + message);
					String url = "sms://" + destinations[i];
					conn = (MessageConnection) Connector.open(url);
					TextMessage msg = (TextMessage) conn.newMessage("text");
					msg.setAddress(url);
					msg.setPayloadText(text);
					conn.send(msg);
					conn.close();
					conn = null;
				}
			}
			success = true;
		} catch (Throwable t) {
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (Throwable t) {
			}
		}
		// The result screen is set only if screen 14 is still shown, since back may have left it
		// meanwhile.
		if (screenId == 14) {
			if (success) {
				nextScreen = 15;
			} else {
				nextScreen = 16;
			}
		}
	}

	public static byte[] tintPng(byte[] src) {
		try {
			byte[] dst = new byte[src.length];
			System.arraycopy(src, 0, dst, 0, dst.length);

			// Chunks start after the 8-byte PNG signature. Each chunk is length, type, data and a
			// 4-byte CRC, so one step is length + 12: 8 inside the loop body plus length + 4 in
			// the update.
			int pos = -1;
			int size = -1;
			int plteType = 0x504C5445;
			// поиск блока палитры "PLTE" в PNG
			int chunkSize;
			for (int p = 8; p < dst.length && pos < 0; p += chunkSize + 4) { // данные и CRC
				chunkSize = readInt32(dst, p);
				p += 4;

				int chunkType = readInt32(dst, p);
				p += 4;

				if (chunkType == plteType) {
					pos = p;
					size = chunkSize;
				}
			}

			// Returns null when there is no PLTE chunk, or on any exception such as truncated
			// data.
			if (pos <= 0)
				return null;
			int[] tint = new int[] { (tintColor >> 16) & 0xff,
					(tintColor >> 8) & 0xff, tintColor & 0xff };
			// Each palette entry becomes grey and is then scaled by the tint: (30, 60, 90)
			// averages to 60, and tint 0xFF8000 gives (60, 30, 0).
			for (int i = pos; i < pos + size; i += 3) {
				int c = ((dst[i] & 0xff) + (dst[i + 1] & 0xff) + (dst[i + 2] & 0xff)) / 3;
				for (int j = 0; j < 3; j++) {
					dst[i + j] = (byte) (tint[j] * c / 0xff);
				}
			}
			// The PNG chunk CRC covers type and data, hence the start 4 bytes before the data. It
			// is stored big-endian after the data.
			crcUpdate(dst, pos - 4, size + 4);
			int crc = crcValue();
			dst[pos + size] = (byte) (crc >> 24);
			dst[pos + size + 1] = (byte) (crc >> 16);
			dst[pos + size + 2] = (byte) (crc >> 8);
			dst[pos + size + 3] = (byte) crc;
			return dst;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Big-endian, as PNG stores integers.
	 */
	private static int readInt32(byte[] data, int pos) {
		return (((data[pos] & 0xff) << 24) | (data[pos + 1] & 0xff) << 16
				| (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff));
	}

	static Command getOkCommand() {
		return okCommand;
	}

	static TextBox getTextBox() {
		return textBox;
	}

	static Command getBackCommand() {
		return backCommand;
	}

}
