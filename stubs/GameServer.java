// Stand-in for the game server, which is not in this repo: it answers the MIDlet's HTTP
// commands (MainForm.baseUrl + command + "?" + query) from users and rooms kept in memory.
// Start: java stubs/GameServer.java <port>   (listens on 127.0.0.1)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
	static class Room {
		int id;
		String name;
		String creator;
		String rival;
		int white = -1; // 1: the creator plays red, 0: the rival does; -1: no side yet
		int status = 0; // 5 after a new game was asked for, until a side is set again
		List<String[]> moves = new ArrayList<String[]>(); // {userid, from, to}
	}

	private final List<String[]> users = new ArrayList<String[]>(); // {name, password}, netId = index + 1
	private final Map<Integer, Room> rooms = new HashMap<Integer, Room>();

	public static void main(String[] args) throws IOException {
		final GameServer game = new GameServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> game.handle(exchange));
		server.start();
		System.out.println("GameServer listening on 127.0.0.1:" + args[0]);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String command = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> q = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String reply;
		synchronized (this) {
			reply = answer(command, q);
		}
		byte[] body = reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String answer(String command, Map<String, String> q) {
		if (command.equals("reg")) {
			String name = q.get("name");
			for (String[] user : users)
				if (user[0].equals(name))
					return "nameTaken";
			users.add(new String[] { name, q.get("pass") });
			return users.size() + " " + name + " ";
		}
		if (command.equals("login")) {
			int id = number(q.get("id"));
			boolean ok = id >= 1 && id <= users.size() && users.get(id - 1)[1].equals(q.get("pw"));
			return ok ? "userLoginOK" : "userLoginFail";
		}
		if (command.equals("crea")) {
			Room room = new Room();
			room.id = rooms.size() + 1;
			room.name = q.get("name");
			room.creator = q.get("id");
			rooms.put(room.id, room);
			return "addRoomOk" + room.id;
		}
		if (command.equals("grl")) {
			StringBuilder list = new StringBuilder();
			for (Room room : rooms.values())
				if (room.rival == null && room.name.contains(q.get("name")))
					list.append(room.id).append('&').append(room.name).append(' ');
			return list.toString();
		}
		Room room = rooms.get(number(q.get("id")));
		if (room == null)
			return "noRoom";
		if (command.equals("jroom")) {
			if (room.rival != null)
				return "joinFail ";
			room.rival = q.get("rival");
			return "joinOk " + room.id + " ";
		}
		if (command.equals("setchess")) {
			room.white = number(q.get("white"));
			room.status = 0;
			return "true";
		}
		if (command.equals("chman"))
			return room.rival != null && room.white != -1 ? "OK" : "wait";
		if (command.equals("getchess")) {
			boolean major = "1".equals(q.get("ismajor"));
			return room.white != -1 && major == (room.white == 1) ? "true" : "false";
		}
		if (command.equals("dochess")) {
			String user = q.get("userid");
			// red moves first, then in turn
			String turn = (room.moves.size() % 2 == 0) == (room.white == 1) ? room.creator : room.rival;
			if (room.white == -1 || !user.equals(turn))
				return "NotYourTurn#";
			room.moves.add(new String[] { user, q.get("prepos"), q.get("newpos") });
			return "Do#" + user + " " + q.get("prepos") + " " + q.get("newpos") + " #";
		}
		if (command.equals("isdo")) {
			if (!room.moves.isEmpty()) {
				String[] last = room.moves.get(room.moves.size() - 1);
				if (!last[0].equals(q.get("userid")))
					return "true#" + last[0] + " " + last[1] + " " + last[2] + " #" + room.status + "#";
			}
			return "false#" + room.status + "#";
		}
		if (command.equals("newgame")) {
			room.moves.clear();
			room.white = -1;
			room.status = 5;
			return "OK";
		}
		return "unknownCommand";
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
