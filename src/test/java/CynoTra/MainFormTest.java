package CynoTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet headless in MicroEmulator against the stand-in game server and acts as the
 * player; the other player of a game is a second phone, played through plain HTTP calls.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainFormTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final RemoteScoreFetcher secondPhone = new RemoteScoreFetcher();
	static int names = 0;
	int cursor = 4; // where a new ChessCanvas puts its cursor

	@BeforeClass
	public static void start() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		Class.forName("GameServer").getMethod("main", String[].class)
				.invoke(null, (Object) new String[] { "" + port });
		File jad = File.createTempFile("cynotra", ".jad");
		Files.write(jad.toPath(), ("CynoTra-URL: http://127.0.0.1:" + port + "/CynoTra/\n").getBytes());
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
				"CynoTra.MainForm", "--propertiesjad", jad.getPath() });
		await(MainForm.SplashCanvas.class);
	}

	/** Stops the game's poll timer and clears requestPending, as a restart of the MIDlet would. */
	@After
	public void stopPolling() {
		MainForm.mainInstance.destroyApp(true);
	}

	// ---------------- the jobs, in the order a player meets them

	@Test
	public void test1StartAndMenu() throws Exception {
		((MainForm.SplashCanvas) await(MainForm.SplashCanvas.class)).keyPressed(53);
		MainForm.MenuCanvas menu = (MainForm.MenuCanvas) await(MainForm.mainInstance.menuCanvas);
		menu.keyPressed(UP); // item 1 wraps to 3, help
		menu.keyPressed(FIRE);
		Alert help = (Alert) await(Alert.class);
		assertTrue(help.getString().startsWith("操作说明"));
		assertSame(menu, afterAlert());
		MainForm.showDisplay(menu);
		await(menu);
		menu.keyPressed(DOWN); // item 3 wraps to 1, login
		menu.keyPressed(FIRE);
		await(field("loginForm"));
		MainForm.showDisplay(menu);
		await(menu);
		menu.keyPressed(DOWN);
		menu.keyPressed(FIRE);
		await(field("registerForm"));
	}

	@Test
	public void test2Register() throws Exception {
		String name = "player" + ++names + "&x"; // sent whole, not as an extra parameter
		Alert alert = register(name);
		assertEquals("注册成功", alert.getTitle());
		assertTrue(alert.getString().matches("NetID:\\d+\n 用户名:" + name));
		assertSame(MainForm.mainInstance.menuCanvas, afterAlert());
		assertEquals("注册失败", register(name).getTitle());
		assertSame(field("registerForm"), afterAlert());
	}

	@Test
	public void test3Login() throws Exception {
		login();
		List list = (List) await(field("createOrFindList"));
		assertEquals("创建房间", list.getString(0));
		assertEquals("查找房间", list.getString(1));
		type("passwordField", "pw&wrong"); // the password is "pw"
		fire("loginCommand");
		assertEquals("登陆失败", ((Alert) await(Alert.class)).getTitle());
		assertSame(field("loginForm"), afterAlert());
	}

	@Test
	public void test4CreateRoom() throws Exception {
		login();
		choose("createOrFindList", 0, "okCommand");
		Displayable form = await(field("createRoomForm"));
		String rooms = server("grl?name=&id=0");
		type("createRoomNameField", "");
		fire("confirmCreateCommand");
		Thread.sleep(300);
		assertSame(form, MainForm.currentDisplay().getCurrent());
		assertEquals(rooms, server("grl?name=&id=0"));
		type("createRoomNameField", "room" + ++names);
		fireUnreachable("confirmCreateCommand"); // a short reply
		assertSame(form, MainForm.currentDisplay().getCurrent());

		type("createRoomNameField", "room" + ++names);
		fire("confirmCreateCommand");
		List sides = (List) await(field("chessPieceList"));
		assertEquals("黑方", sides.getString(0));
		assertEquals("红方", sides.getString(1));
		choose("chessPieceList", 1, "chooseSideCommand");
		await(MainForm.WaitingCanvas.class);
		assertEquals("true", server("getchess?id=" + field("roomId") + "&ismajor=1"));
	}

	@Test
	public void test5FindAndJoin() throws Exception {
		joinBoard();
		MainForm.showDisplay((Displayable) field("findRoomForm"));
		Displayable form = await(field("findRoomForm"));
		type("roomNameField", "nosuchroom");
		fire("searchCommand");
		Thread.sleep(300);
		assertSame(form, MainForm.currentDisplay().getCurrent());

		List rooms = (List) field("roomList");
		MainForm.showDisplay(rooms);
		await(rooms);
		rooms.append("nosuchroom", null); // an entry with no "&", and a one-word reply to it
		rooms.setSelectedIndex(rooms.size() - 1, true);
		fire("joinCommand");
		rooms.setSelectedIndex(0, true);
		fireUnreachable("joinCommand");
		assertSame(rooms, MainForm.currentDisplay().getCurrent());
	}

	@Test
	public void test6Play() throws Exception {
		ChessCanvas canvas = boardAsRed();
		String room = (String) field("roomId");
		play(canvas, 19, 22); // red cannon to the centre
		assertEquals(6, board(canvas).getPiece(4, 2));
		assertEquals("true#" + field("netId") + " 19 22 #0#", server("isdo?id=" + room + "&userid=" + opponent));

		server("dochess?userid=" + opponent + "&prepos=70&newpos=67&id=" + room);
		paint(canvas);
		assertEquals(16, board(canvas).getPiece(4, 7));

		play(canvas, 0, 10); // a rook does not move diagonally
		play(canvas, 81, 72); // the opponent's rook
		assertEquals("false#0#", server("isdo?id=" + room + "&userid=" + opponent));
		assertEquals(5, board(canvas).getPiece(0, 0));
		assertEquals(15, board(canvas).getPiece(0, 9));

		canvas.keyPressed(-7); // the player leaves the game for the menu
		await(MainForm.mainInstance.menuCanvas);
		joinBoard(); // and plays in another room
	}

	@Test
	public void test7GameEndAndNewGame() throws Exception {
		ChessCanvas canvas = boardAsRed();
		String room = (String) field("roomId");
		int[] moves = { 31, 40, 58, 49, 40, 49, 54, 45, 49, 48, 45, 36 };
		for (int i = 0; i < moves.length; i += 4) { // pawns leave the generals facing each other
			play(canvas, moves[i], moves[i + 1]);
			server("dochess?userid=" + opponent + "&prepos=" + moves[i + 2] + "&newpos=" + moves[i + 3] + "&id=" + room);
			paint(canvas);
		}
		play(canvas, 4, 85); // the red general takes the black one
		paint(canvas);
		assertEquals(2, canvas.getState());

		// off the board first: resetGame clears isMajor, so a poll's repaint after F1 would send
		// the creator to the waiting screen
		MainForm.showDisplay((Displayable) field("loginForm"));
		await(field("loginForm"));
		canvas.keyPressed(-6);
		await(field("chessPieceList"));
		assertEquals(0, canvas.getState());
		assertEquals(1, board(canvas).getPiece(4, 0));
		assertEquals("false#5#", server("isdo?id=" + room + "&userid=0"));

		fire("backCommand"); // the player leaves instead of choosing a side
		await(MainForm.mainInstance.menuCanvas);
		server("setchess?id=" + room + "&white=0");
		Thread.sleep(3500); // one poll period and more
		assertSame(MainForm.mainInstance.menuCanvas, MainForm.currentDisplay().getCurrent());

		canvas = joinBoard(); // a second room in the same run
		server("newgame?id=" + field("roomId") + "&flag=1");
		paint(canvas);
		await(MainForm.WaitingCanvas.class);
	}

	@Test
	public void test8RemoteScoreFetcher() throws Exception {
		assertEquals(2, secondPhone.splitString("3,4,5", ',').length);
		assertEquals("4", secondPhone.splitString("3,4,5", ',')[1]);
		assertEquals(0, secondPhone.splitString("345", ',').length);
		assertEquals(secondPhone.getFallback(), secondPhone.fetchText(nobody()));
	}

	// ---------------- the player's steps

	String opponent;

	Alert register(String name) throws Exception {
		MainForm.mainInstance.showScreen(5);
		await(field("registerForm"));
		type("nameField", name);
		type("regPasswordField", "pw");
		type("phoneField", "123");
		type("emailField", "a@b.c");
		fire("registerCommand");
		return (Alert) await(Alert.class);
	}

	void login() throws Exception {
		String registered = register("player" + ++names).getString();
		String netId = registered.substring(6, registered.indexOf('\n'));
		MainForm.mainInstance.showScreen(1);
		await(field("loginForm"));
		type("netIdField", netId);
		type("passwordField", "pw");
		fire("loginCommand");
		await(field("createOrFindList"));
	}

	/** Creates a room on red's side; the second phone joins it. */
	ChessCanvas boardAsRed() throws Exception {
		test4CreateRoom();
		opponent = server("reg?name=rival" + ++names + "&pass=p&phone=1&email=e").split(" ")[0];
		server("jroom?id=" + field("roomId") + "&rival=" + opponent);
		return (ChessCanvas) await(ChessCanvas.class);
	}

	/** Finds and joins the second phone's room; the board shows once it sets its side. */
	ChessCanvas joinBoard() throws Exception {
		opponent = server("reg?name=host" + ++names + "&pass=p&phone=1&email=e").split(" ")[0];
		String name = "hall" + names;
		String room = server("crea?id=" + opponent + "&name=" + name).substring(9);
		login();
		choose("createOrFindList", 1, "okCommand");
		await(field("findRoomForm"));
		type("roomNameField", name);
		fire("searchCommand");
		List rooms = (List) await(field("roomList"));
		assertEquals(1, rooms.size()); // each search replaces the list
		assertEquals(room + "&" + name, rooms.getString(rooms.size() - 1));
		rooms.setSelectedIndex(rooms.size() - 1, true);
		fire("joinCommand");
		await(MainForm.WaitingCanvas.class);
		assertEquals(room, field("roomId"));
		server("setchess?id=" + room + "&white=1");
		return (ChessCanvas) await(ChessCanvas.class);
	}

	/** Moves the cursor to from, FIRE, to to, FIRE. */
	void play(ChessCanvas canvas, int from, int to) {
		for (int pos : new int[] { from, to }) {
			for (; cursor / 9 < pos / 9; cursor += 9)
				canvas.keyPressed(DOWN);
			for (; cursor / 9 > pos / 9; cursor -= 9)
				canvas.keyPressed(UP);
			for (; cursor < pos; cursor++)
				canvas.keyPressed(RIGHT);
			for (; cursor > pos; cursor--)
				canvas.keyPressed(LEFT);
			canvas.keyPressed(FIRE);
		}
	}

	// ---------------- helpers

	static String server(String query) {
		return secondPhone.fetchText(MainForm.baseUrl + query);
	}

	/** An address where nothing listens. */
	static String nobody() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	/** Fires a command while its request fails: the server address points where nothing listens. */
	static void fireUnreachable(String command) throws Exception {
		String url = MainForm.baseUrl;
		MainForm.baseUrl = nobody();
		try {
			fire(command);
		} finally {
			MainForm.baseUrl = url;
		}
	}

	static Object field(String name) throws Exception {
		Field f = MainForm.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(MainForm.mainInstance);
	}

	static void type(String name, String text) throws Exception {
		((TextField) field(name)).setString(text);
	}

	static void fire(String command) throws Exception {
		MainForm.mainInstance.commandAction((Command) field(command), MainForm.currentDisplay().getCurrent());
	}

	static void choose(String list, int index, String command) throws Exception {
		((List) field(list)).setSelectedIndex(index, true);
		fire(command);
	}

	static ChessBoard board(ChessCanvas canvas) throws Exception {
		Field f = ChessCanvas.class.getDeclaredField("board");
		f.setAccessible(true);
		return (ChessBoard) f.get(canvas);
	}

	/** What a repaint does: paint, which polls the server. */
	static void paint(ChessCanvas canvas) {
		canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
	}

	/** The screen an alert gives way to. */
	static Displayable afterAlert() throws Exception {
		Field f = Alert.class.getDeclaredField("nextDisplayable");
		f.setAccessible(true);
		return (Displayable) f.get(null);
	}

	/** Waits for a screen (a Displayable or a class of them): setCurrent takes effect on the emulator's thread. */
	static Displayable await(Object screen) throws InterruptedException {
		Displayable shown = null;
		for (int i = 0; i < 100; i++) { // 10 s; the poll timer first runs after 3 s
			shown = MainForm.currentDisplay().getCurrent();
			if (shown == screen || screen instanceof Class && ((Class<?>) screen).isInstance(shown))
				return shown;
			Thread.sleep(100);
		}
		throw new AssertionError("expected " + screen + ", shown " + shown);
	}
}
