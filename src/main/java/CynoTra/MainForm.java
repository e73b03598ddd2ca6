/*
 * Runs a networked two-player board game on a MIDP phone. A splash canvas leads to an image menu,
 * and the menu's choice opens login, registration or a help alert through showScreen. After login,
 * commandAction walks the player through creating or finding a room, picking a side and joining
 * it, each step an HTTP request built on baseUrl and sent through the one shared
 * RemoteScoreFetcher. Once a side is set or a room is joined, a Timer runs PollTask every three
 * seconds: it asks the server whether play can start and, on "OK", shows a fresh ChessCanvas,
 * after which it only repaints that canvas. netId, roomId and isCreator are written by the dialogs
 * and read by the poller and the game canvas, and the static ChessCanvas.requestPending must be -1
 * for the poller to send its start check.
 */
package CynoTra;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MainForm extends MIDlet implements CommandListener {
	/**
	 * Set by the constructor so the static helpers and the nested canvases can reach the running
	 * MIDlet; exitApp clears it after notifyDestroyed.
	 */
	static MainForm mainInstance = null;

	private Form loginForm = new Form("用户登录");
	private TextField netIdField = new TextField("NetID", "1", 16,
			TextField.ANY);
	private TextField passwordField = new TextField("密码", "123", 16,
			TextField.PASSWORD);
	private Command backCommand = new Command("返回", Command.EXIT, 1);
	private Command loginCommand = new Command("登录", Command.OK, 1);

	private List createOrFindList = new List("创建或查找房间", List.EXCLUSIVE);
	private Command okCommand = new Command("确定", Command.OK, 1);

	private Form findRoomForm = new Form("查找房间");
	private TextField roomNameField = new TextField("房间名称", "", 16,
			TextField.ANY);
	private Command searchCommand = new Command("搜索", Command.OK, 1);

	private Form createRoomForm = new Form("创建房间");
	private TextField createRoomNameField = new TextField("房间名称", "", 16,
			TextField.ANY);
	private Command confirmCreateCommand = new Command("确定", Command.OK, 1);

	private List roomList = new List("房间列表", List.EXCLUSIVE);
	private Command joinCommand = new Command("确定", Command.OK, 1);

	public List chessPieceList = new List("选择棋子", List.EXCLUSIVE);
	private Command chooseSideCommand = new Command("确定", Command.OK, 1);

	/**
	 * Captured from the login form and reused in the room creation, search and join requests, and
	 * handed to PollTask and ChessCanvas.
	 */
	private String netId = null;
	/**
	 * Set from the server's reply when a room is created (the text after "addRoomOk") or joined
	 * (the second reply word); used by setchess, newgame, chman and the game canvas.
	 */
	private String roomId = null;
	private String password;
	/**
	 * One fetcher serves every request here, and is passed on to PollTask and ChessCanvas.
	 */
	private RemoteScoreFetcher client = new RemoteScoreFetcher();

	private Command newGameCommand = new Command("新游戏", Command.OK, 1);
	private Command exitCommand = new Command("退出", Command.OK, 1);

	private SplashCanvas splashCanvas;
	private Command alertOkCommand = new Command("确定", Command.OK, 1);
	public MenuCanvas menuCanvas;
	private ChessCanvas gameCanvas = null;

	/**
	 * startApp replaces this with the CynoTra-URL application property when that property exists;
	 * every request appends an endpoint name and query directly, so the value must end with a
	 * slash.
	 */
	public static String baseUrl = "http://203.0.113.27:99/CynoTra/";
	/**
	 * Set true when "create room" is chosen and false on a successful join; PollTask turns it into
	 * major 1 or 0, and ChessCanvas receives it too.
	 */
	private boolean isCreator = false;
	/**
	 * A new Timer is made for each wait, because cancelTimer stops the old one first and a
	 * cancelled java.util.Timer cannot schedule again.
	 */
	private Timer timer;
	private TimerTask timerTask;
	private Form registerForm = new Form("注册");
	private TextField nameField = new TextField("名字", null, 12, TextField.ANY);
	private TextField phoneField = new TextField("手机", null, 15,
			TextField.NUMERIC);
	private TextField emailField = new TextField("Email", null, 24,
			TextField.EMAILADDR);
	private TextField regPasswordField = new TextField("密码", null, 12,
			TextField.ANY);
	private Command registerCommand = new Command("注册", Command.OK, 1);
	private Command backRegCommand = new Command("返回", Command.BACK, 1);

	public MainForm() {
		mainInstance = this;
	}

	public void startApp() {
		// The property is read before any request is built, so all URLs use the configured server.
		String url = getAppProperty("CynoTra-URL");
		if (url != null)
			baseUrl = url;
		loginForm.append(netIdField);
		loginForm.append(passwordField);
		loginForm.addCommand(loginCommand);
		loginForm.addCommand(backCommand);
		loginForm.setCommandListener(this);

		registerForm.append(nameField);
		registerForm.append(regPasswordField);
		registerForm.append(phoneField);

		registerForm.append(emailField);
		registerForm.addCommand(registerCommand);
		registerForm.addCommand(backRegCommand);
		registerForm.setCommandListener(this);

		createRoomForm.append(createRoomNameField);
		findRoomForm.append(roomNameField);
		splashCanvas = new SplashCanvas(this, "/icons/lgjm-x.png");
		// Index 0 is the menu backdrop; indices 1 to 3 are the selectable entries, matching
		// MenuCanvas's selected range.
		String[] menuImages = { "/icons/zgxq.png", "/icons/menu1.png",
				"/icons/menu2.png", "/icons/menu3.png" };
		menuCanvas = new MenuCanvas(this, menuImages, this);
		Display.getDisplay(this).setCurrent(splashCanvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// Stops polling and puts the shared request flag back to -1.
		cancelTimer();
		ChessCanvas.requestPending = -1;
		gameCanvas = null;
	}

	public static Display currentDisplay() {
		return Display.getDisplay(mainInstance);
	}

	public static void showDisplay(Displayable d) {
		currentDisplay().setCurrent(d);
	}

	/**
	 * Commands are told apart by object identity, not label, so the several commands labelled 确定
	 * each lead to their own step; each network call below returns its reply before the next
	 * screen is chosen.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == backCommand)
			Display.getDisplay(this).setCurrent(menuCanvas);
		else if (c == backRegCommand)

			Display.getDisplay(this).setCurrent(menuCanvas);
		else if (c == registerCommand) {
			// The reply is split on spaces; success is exactly two words, NetID then user name,
			// e.g. "1001 bob" gives {"1001", "bob"}, and any other word count counts as failure.
			String[] regStr = client.fetchAndSplit(baseUrl + "reg?name="
					+ client.urlEncode(nameField.getString()) + "&pass="
					+ client.urlEncode(regPasswordField.getString()) + "&phone="
					+ client.urlEncode(phoneField.getString()) + "&email="
					+ client.urlEncode(emailField.getString()), ' ');
			if (regStr.length == 2) {
				Alert alert = new Alert("注册成功", "NetID:" + regStr[0]
						+ "\n 用户名:" + regStr[1], null, AlertType.INFO);
				alert.setTimeout(Alert.FOREVER);
				// After the alert is dismissed the display moves to the menu; on failure it
				// returns to the registration form instead.
				Display.getDisplay(this).setCurrent(alert, menuCanvas);
			} else {
				Alert alert = new Alert("注册失败", "该用户名可能已经注册,或者网络连接失败", null,
						AlertType.INFO);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(this).setCurrent(alert, registerForm);
			}
		} else if (c == newGameCommand) {
			// a new game may only start once one side has won (state 1 or 2)
			if (gameCanvas.getState() == 1
					|| gameCanvas.getState() == 2) {
				// Moving requestPending off -1 makes PollTask skip its chman request while newgame
				// runs; it is set back to -1 whatever the reply.
				ChessCanvas.requestPending = 0;
				String ret = client.fetchText(baseUrl + "newgame?id=" + roomId
						+ "&flag=1");
				if (ret.equals("OK")) {
					// Only an exact "OK" reply resets the board and reopens side selection;
					// otherwise the game canvas stays on screen.
					gameCanvas.resetGame();
					Display.getDisplay(this).setCurrent(chessPieceList);
				}
				ChessCanvas.requestPending = -1;
			} else {
				Alert alert = new Alert("错误",
						"当有人胜利时才可以重新开局", null,
						AlertType.INFO);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(this).setCurrent(alert, gameCanvas);
			}
		} else if (c == exitCommand) {
			Display.getDisplay(this).setCurrent(menuCanvas);
		} else if (c == alertOkCommand) {
			Display.getDisplay(this).setCurrent(menuCanvas);
		} else if (c == loginCommand) {
			netId = netIdField.getString();
			password = passwordField.getString();
			if (client.fetchText(baseUrl + "login?id=" + client.urlEncode(netId) + "&pw="
					+ client.urlEncode(password)).equals("userLoginOK")) {
				// The list outlives each login, so its two entries are appended only the first
				// time.
				if (createOrFindList.size() < 2) {
					createOrFindList.append("创建房间", null);
					createOrFindList.append("查找房间", null);
				}
				createOrFindList.addCommand(okCommand);
				createOrFindList.addCommand(backCommand);
				createOrFindList.setCommandListener(this);
				Display.getDisplay(this).setCurrent(createOrFindList);
			} else {
				Alert alert = new Alert("登陆失败", "用户名密码错误,或者网络连接失败", null,
						AlertType.INFO);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(this).setCurrent(alert, loginForm);
			}

		} else if (c == okCommand) {
			// okCommand is attached only to createOrFindList, so the source screen is that list.
			List list = (List) d;
			if (list.getString(list.getSelectedIndex()).equals("创建房间")) {

				createRoomForm.addCommand(backCommand);
				createRoomForm.addCommand(confirmCreateCommand);
				createRoomForm.setCommandListener(this);

				// Marks this player as creator before any room exists; a later successful join
				// sets it back to false.
				isCreator = true;
				Display.getDisplay(this).setCurrent(createRoomForm);

			} else if (list.getString(list.getSelectedIndex()).equals("查找房间")) {
				findRoomForm.addCommand(backCommand);
				findRoomForm.addCommand(searchCommand);
				findRoomForm.setCommandListener(this);
				Display.getDisplay(this).setCurrent(findRoomForm);
			}
		} else if (c == confirmCreateCommand) {
			String roomName = createRoomNameField.getString();
			// An empty room name is ignored and the form stays on screen.
			if (roomName.length() > 0) {
				String ret = client
						.fetchText(baseUrl + "crea?id=" + netId + "&name="
								+ client.urlEncode(roomName));
				// The success reply is "addRoomOk" followed directly by the room id, e.g.
				// "addRoomOk42" gives roomId "42"; the length check keeps prefix from throwing on
				// shorter replies.
				if (ret.length() >= 9 && prefix(ret, 9).equals("addRoomOk")) {
					roomId = ret.substring(9);
					// Deleting from the last index down keeps the indices still to visit valid;
					// the list is rebuilt with both sides each time.
					for (int i = chessPieceList.size() - 1; i >= 0; i--) {
						chessPieceList.delete(i);
					}
					chessPieceList.append("黑方", null);
					chessPieceList.append("红方", null);
					chessPieceList.addCommand(chooseSideCommand);
					chessPieceList.addCommand(backCommand);
					chessPieceList.setCommandListener(this);
					Display.getDisplay(this).setCurrent(chessPieceList);
				}
			}
		} else if (c == chooseSideCommand) {
			String chessPieces = chessPieceList.getString(chessPieceList
					.getSelectedIndex());
			// 黑方 sends white=0 and 红方 sends white=1; the value stays -1 only if the selected label
			// matches neither.
			int white = -1;
			if (chessPieces.equals("黑方")) {
				white = 0;
			} else if (chessPieces.equals("红方")) {
				white = 1;
			}
			String ret = client.fetchText(baseUrl + "setchess?id=" + roomId
					+ "&white=" + white);

			// Only the reply "true" starts the wait; any other reply leaves the side list shown.
			if (ret.equals("true")) {
				String[] msg = { "正与服务器通讯", "请等待" };
				WaitingCanvas myCanvas = new WaitingCanvas(this, msg);
				Display.getDisplay(this).setCurrent(myCanvas);
				cancelTimer();
				timer = new Timer();
				timerTask = new PollTask(this, client, netId, isCreator);
				// The first poll runs after 3000 ms and then every 3000 ms until cancelled.
				timer.schedule(timerTask, 3000, 3000);
			}

		} else if (c == searchCommand) {
			// Each space-separated word of the reply becomes one room entry; an empty result
			// leaves the search form on screen.
			String[] ret = client.fetchAndSplit(baseUrl + "grl?name="
					+ client.urlEncode(roomNameField.getString()) + "&id=" + netId, ' ');
			if (ret.length > 0) {
				roomList.deleteAll();
				for (int i = 0; i < ret.length; i++) {
					roomList.append(ret[i], null);
				}
				roomList.addCommand(joinCommand);
				roomList.setCommandListener(this);
				Display.getDisplay(this).setCurrent(roomList);
			}

		} else if (c == joinCommand) {
			String entry = roomList.getString(roomList.getSelectedIndex());
			// an entry is "id&name"; one without "&" is the id alone
			String entryId = entry.indexOf("&") < 0 ? entry : entry.substring(0, entry.indexOf("&"));
			String[] joinResults = client.fetchAndSplit(
					MainForm.baseUrl + "jroom?id=" + entryId + "&rival=" + netId,
					' ');
			// Success needs at least two words, "joinOk" and the room id, e.g. "joinOk 42" sets
			// roomId to "42".
			if (joinResults.length > 1 && joinResults[0].equals("joinOk")) {
				isCreator = false;
				roomId = joinResults[1];
				String[] msg = { "正在开局", "请等待" };
				WaitingCanvas myCanvas = new WaitingCanvas(this, msg);
				Display.getDisplay(this).setCurrent(myCanvas);
				cancelTimer();
				timer = new Timer();
				timerTask = new PollTask(this, client, netId, isCreator);
				timer.schedule(timerTask, 3000, 3000);

			}
		}
	}

	public static void exitApp() {
		// destroyApp runs first so the timer is stopped before the MIDlet reports itself
		// destroyed.
		mainInstance.destroyApp(true);
		mainInstance.notifyDestroyed();
		mainInstance = null;
	}

	// ------------------------------------------
	static class PollTask extends TimerTask {

		/**
		 * These values are copied when the task is built, so later changes to the MIDlet's
		 * isCreator do not reach a running task, while roomId is read from outer at each poll.
		 */
		private RemoteScoreFetcher client;
		private String netId;
		private boolean isCreator;
		private final MainForm outer;

		public PollTask(final MainForm outer, RemoteScoreFetcher client,
				String netId, boolean isCreator) {
			this.outer = outer;
			this.client = client;
			this.netId = netId;
			this.isCreator = isCreator;

		}

		/**
		 * Runs on the Timer thread: until the game canvas is on screen it checks whether play can
		 * start, and afterwards it only asks that canvas to repaint.
		 */
		public void run() {
			if (!outer.isCurrentGameCanvas()) {
				startGameIfReady();

			} else {
				outer.gameCanvas.repaint();
			}
		}

		private void startGameIfReady() {
			// The start check is skipped while another request holds requestPending away from -1.
			if (ChessCanvas.requestPending == -1) {
				int major;
				if (isCreator) {
					major = 1;
				} else {
					major = 0;
				}
				String ret = client.fetchText(MainForm.baseUrl + "chman?id="
						+ outer.roomId + "&major=" + major);
				// On "OK", showScreen(3) makes the game canvas current, so later runs stop sending
				// chman and only repaint.
				if (ret.equals("OK")) {
					outer.showScreen(3);
				}

			}

		}

	}

	// ------------------------------------------
	static class WaitingCanvas extends FullCanvas {
		private final MainForm outer;
		String[] messages;
		/**
		 * The screen size is read once in the constructor and reused by every paint.
		 */
		private int screenWidth;
		private int screenHeight;

		WaitingCanvas(MainForm outer, String[] messages) {
			this.outer = outer;
			this.messages = messages;
			this.screenWidth = getWidth();
			this.screenHeight = getHeight();
		}

		protected void drawMessages(Graphics g) {
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

			int fontHeight = font.getHeight();
			g.setColor(0xffffff);
			for (int i = 0; i < messages.length; i++) {
				int width = font.stringWidth(messages[i]);
				// Each line is centred and then shifted 7 pixels left, and lines stack from the
				// top one font height apart, e.g. a 14-pixel font puts them at y 0 and 14.
				g.drawString(messages[i], (screenWidth - width) / 2 - 7,
						i * fontHeight, Graphics.TOP | Graphics.LEFT);
			}
		}

		protected void paint(Graphics g) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawMessages(g);
		}
	}

	// ------------------------------------------
	static class SplashCanvas extends FullCanvas {
		private Image splashImage;
		private final MainForm outer;

		public SplashCanvas(MainForm outer, String splashImageFileName) {
			this.outer = outer;
			try {
				splashImage = Image.createImage(splashImageFileName);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		protected void paint(Graphics g) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			// Centres the image, e.g. a 176-pixel-wide screen and a 120-pixel image give x = 28.
			g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2,
					(getHeight() - splashImage.getHeight()) / 2, Graphics.TOP
							| Graphics.LEFT);
		}

		public final void keyPressed(int keyCode) {
			// any of these keys leaves the splash screen for the menu
			if (keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -10) {

				// Drops the MIDlet's reference to the splash once it is left.
				MainForm.mainInstance.splashCanvas = null;

				MainForm.showDisplay(outer.menuCanvas);

			}
		}
	}

	// ------------------------------------------
	static class MenuCanvas extends FullCanvas {
		private Image[] images;
		private MainForm owner;
		/**
		 * Index into images of the highlighted entry, kept between 1 and 3; it starts at 1.
		 */
		private int selected;
		private final MainForm outer;

		public MenuCanvas(MainForm outer, String[] imageFileName, MainForm owner) {
			this.outer = outer;
			this.selected = 1;
			this.owner = owner;
			images = new Image[imageFileName.length];
			try {
				for (int i = 0; i < imageFileName.length; i++) {
					images[i] = Image.createImage(imageFileName[i]);

				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		protected void showNotify() {
			// the menu leaves any game: its polling stops, as at destroyApp
			outer.cancelTimer();
			ChessCanvas.requestPending = -1;
		}

		protected void paint(Graphics g) {

			g.setColor(0x669966);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(images[0], (getWidth() - images[0].getWidth()) / 2,
					(getHeight() - images[0].getHeight()) / 2, Graphics.TOP
							| Graphics.LEFT);
			drawSelection(g);

		}

		protected void drawSelection(Graphics g) {
			// The entry is left-aligned with the backdrop and its bottom sits 40 pixels above the
			// backdrop's bottom, e.g. a 200-pixel backdrop at y 20 and a 30-pixel entry give y =
			// 20 + 200 - 30 - 40 = 150.
			g.drawImage(images[selected], (getWidth() - images[0].getWidth())
					/ 2, (getHeight() - images[0].getHeight()) / 2
					+ images[0].getHeight() - images[selected].getHeight()
					- 40, Graphics.TOP | Graphics.LEFT);
		}

		protected void keyPressed(int keyCode) {
			// UP and LEFT step back and DOWN and RIGHT step forward, wrapping within 1 to 3: from
			// 1, UP goes to 3, and from 3, DOWN goes to 1.
			switch (getGameAction(keyCode)) {

			case Canvas.UP:
				if (selected > 1) {
					selected--;
					repaint();

				} else {
					selected = 3;
					repaint();
				}
				break;
			case Canvas.LEFT:
				if (selected > 1) {
					selected--;
					repaint();

				} else {
					selected = 3;
					repaint();
				}
				break;
			case Canvas.DOWN:
				if (selected < 3) {
					selected++;
					repaint();

				} else {
					selected = 1;
					repaint();
				}
				break;
			case Canvas.RIGHT:
				if (selected < 3) {
					selected++;
					repaint();

				} else {
					selected = 1;
					repaint();
				}
				break;
			case Canvas.FIRE:
				// Entry 1 opens login, entry 2 registration and entry 3 the help alert, through
				// showScreen numbers 1, 5 and 2.
				switch (selected) {
				case 1:
					owner.showScreen(1);
					System.gc();
					return;
				case 2:
					owner.showScreen(5);
					System.gc();
					return;
				case 3:
					owner.showScreen(2);
					System.gc();
					return;
				default:
					System.gc();
					return;

				}

			default:
			}
			System.gc();
		}
	}

	private boolean isCurrentGameCanvas() {
		// Called from PollTask on the Timer thread; it is false while gameCanvas is null, because
		// Object.equals(null) is false.
		return Display.getDisplay(this).getCurrent().equals(gameCanvas);
	}

	private void cancelTimer() {
		// The field keeps the cancelled timer; a later cancel on it has no further effect.
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Returns the first index characters; the caller must make sure str has at least that many.
	 */
	private String prefix(String str, int index) {
		return str.substring(0, index);
	}

	/**
	 * Each number selects a screen: 1 login, 2 help alert, 3 new game canvas, 4 waiting screen, 5
	 * registration; any other number does nothing.
	 */
	public void showScreen(int number) {
		switch (number) {
		// ------------------------------------------
		case 1:
			loginForm.setCommandListener(this);
			Display.getDisplay(this).setCurrent(loginForm);
			break;
		// ------------------------------------------
		case 2: {
			Image icon = null;
			try {
				icon = Image.createImage("/icons/zgxq.png");
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			Alert alert = new Alert(
					null,
					"操作说明:方向键或者2,8,4,6,控制光标的上下左右移动.5键确定选择.一步棋的操作步骤如下:将光标移动到要移动的棋子上,按5,然后再将光标移动到棋子的目标位置,再按5,选中的棋子就会移动到该处.\nE-Mail:webmaster@mail.example",
					icon, AlertType.INFO);
			// The help alert closes by itself after 40000 ms, that is 40 seconds, and then shows
			// the menu.
			alert.setTimeout(40000);
			Display.getDisplay(this).setCurrent(alert, menuCanvas);
		}
			break;
		// ------------------------------------------
		case 3: {
			// A new canvas is built on each call from the current roomId, netId and isCreator,
			// replacing any earlier one.
			gameCanvas = new ChessCanvas(this, client, roomId, netId,
					isCreator);

			if (Display.getDisplay(this).getCurrent() != gameCanvas) {
				Display.getDisplay(this).setCurrent(gameCanvas);
			}
		}
			break;
		// ------------------------------------------
		case 4: {
			String[] msg = { "正在开局", "请等待" };
			WaitingCanvas myCanvas = new WaitingCanvas(this, msg);
			Display.getDisplay(this).setCurrent(myCanvas);
		}
			break;
		// ------------------------------------------
		case 5:
			Display.getDisplay(this).setCurrent(registerForm);
			break;
		// ------------------------------------------
		default:
			break;
		}
	}

}
