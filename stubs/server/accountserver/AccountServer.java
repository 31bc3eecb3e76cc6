/*
 * Stand-in for the account server that the app reaches over HTTPS: registration, settings,
 * balance, billing, the rates list and the number-format file. A small HTTP server on 127.0.0.1
 * that keeps accounts in memory and answers each URL that the app names, by the last part of its
 * path, in the line format that its caller parses, the status first (0 for success). What it
 * answers comes from what it was sent and what it holds. The app reaches it through ServerApi's
 * serverapi.base setting; tests and the start example start it in-process.
 */
package accountserver;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class AccountServer {
	public static final int OK = 0;
	public static final int USER_NOT_FOUND = 2;
	public static final int PHONE_EXISTS = 3;
	/** change_num.php: the new number has an account. */
	public static final int NEW_NUMBER_EXISTS = 2;
	public static final int BILLING_ERROR = 6;
	public static final int BAD_PASSWORD = 8;
	public static final String BLOCKED_PRICE_PLAN = "999";

	public static class Account {
		public String phone;
		public String pwd;
		public long internalId;
		public double balance;
		public boolean playBeep;
		public boolean blockAni;
		public boolean numberChanged;
		public boolean paid;
		public String email = "";
	}

	/** One request as received: the last part of its path and its form or query parameters. */
	public static class Request {
		public final String name;
		public final Map<String, String> params;

		Request(String name, Map<String, String> params) {
			this.name = name;
			this.params = params;
		}
	}

	// What the operator sets; tests and the example set them too.
	public String promotion = "0";
	public String sipServer = "sip.callrecorder.example";
	public boolean showLocalPrice = false;
	public String message = "";
	public String messageUrl = "";
	public boolean offerTapjoy = false;
	public boolean offerSSads = false;
	public boolean offerTelestar = false;
	public final Set<String> blockedPrefixes = new HashSet<String>();
	/** The rates list: "country,prefix,price in cents". */
	public final List<String> rates = new ArrayList<String>();
	public String numFormatVersion = "1";
	/** The number-format rules that the downloaded file holds, by prefix. */
	public final Map<Long, String> formatRules = new LinkedHashMap<Long, String>();

	public final Map<String, Account> accounts = new HashMap<String, Account>();
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	private final HttpServer server;
	private final Random random = new Random();
	private final Set<String> transactions = new HashSet<String>();
	private long nextInternalId = 1000;
	private byte[] numFormatFile;
	private String numFormatFileVersion;

	public AccountServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		server.start();
	}

	/** The value for serverapi.base, e.g. http://127.0.0.1:40123 */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The last request of that name, or null. */
	public Request last(String name) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--)
				if (requests.get(i).name.equals(name))
					return requests.get(i);
		}
		return null;
	}

	public synchronized Account addAccount(String phone, String pwd, double balance) {
		Account a = new Account();
		a.phone = phone;
		a.pwd = pwd;
		a.balance = balance;
		a.internalId = nextInternalId++;
		accounts.put(phone, a);
		return a;
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> params = parseForm(query == null ? "" : query);
		params.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), "UTF-8")));
		requests.add(new Request(name, params));

		byte[] body;
		synchronized (this) {
			if (name.startsWith("format_rules") && name.endsWith(".sql")) {
				body = name.equals("format_rules" + numFormatVersion + ".sql") ? numFormatFile() : null;
			} else {
				List<String> lines = answer(name, params);
				body = lines == null ? null : lines.isEmpty() ? new byte[0] : (String.join("\n", lines) + "\n").getBytes("UTF-8");
			}
		}
		if (body == null || body.length == 0) {
			ex.sendResponseHeaders(body == null ? 404 : 200, -1);
		} else {
			ex.sendResponseHeaders(200, body.length);
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
		ex.close();
	}

	private List<String> answer(String name, Map<String, String> p) throws IOException {
		Account a = accounts.get(p.get("phone"));
		if (name.equals("rats.php"))
			return new ArrayList<String>(rates);
		if (name.equals("numformat_err.php"))
			return lines(OK);
		if (name.equals("new_user2.php"))
			return newUser(p, a);
		if (!Arrays.asList("init4.php", "get_balance.php", "play_beep.php", "block_ani.php",
				"change_num.php", "update_email.php", "billing_recharge_a.php").contains(name))
			return null;
		if (a == null)
			return lines(USER_NOT_FOUND);
		if (name.equals("init4.php"))
			return init(a, p.get("prefix"));
		if (name.equals("get_balance.php"))
			return lines(OK, String.valueOf(a.balance));
		if (name.equals("play_beep.php")) {
			a.playBeep = "1".equals(p.get("play_beep"));
			return lines(OK, flag(a.playBeep));
		}
		if (name.equals("block_ani.php")) {
			a.blockAni = "1".equals(p.get("block_ani"));
			return lines(OK, flag(a.blockAni));
		}
		if (name.equals("change_num.php")) {
			String newPhone = p.get("newphone");
			if (accounts.containsKey(newPhone))
				return lines(NEW_NUMBER_EXISTS);
			accounts.remove(a.phone);
			a.phone = newPhone;
			a.numberChanged = true;
			accounts.put(newPhone, a);
			return lines(OK, newPhone);
		}
		if (name.equals("update_email.php")) {
			a.email = p.get("email");
			return lines(OK);
		}
		// billing_recharge_a.php: each store transaction is credited once
		if (!transactions.add(p.get("TID")))
			return lines(BILLING_ERROR);
		a.balance += Double.parseDouble(p.get("amount"));
		a.paid = true;
		return lines(OK, String.valueOf(a.balance));
	}

	private List<String> newUser(Map<String, String> p, Account a) {
		if ("1".equals(p.get("newuser"))) {
			if (a != null)
				return lines(PHONE_EXISTS);
			a = addAccount(p.get("phone"), String.valueOf(100000 + random.nextInt(900000)),
					Double.parseDouble(promotion));
			return lines(OK, a.pwd, a.phone, String.valueOf(a.internalId), promotion);
		}
		if (a == null)
			return lines(USER_NOT_FOUND);
		if (!a.pwd.equals(p.get("pwd")))
			return lines(BAD_PASSWORD);
		return lines(OK, a.pwd, a.phone, String.valueOf(a.internalId), "0");
	}

	/** The 30 lines that getInitialSettings reads by index. */
	private List<String> init(Account a, String prefix) throws IOException {
		String[] l = new String[30];
		Arrays.fill(l, "");
		l[0] = String.valueOf(OK);
		l[3] = blockedPrefixes.contains(prefix) ? BLOCKED_PRICE_PLAN : "1";
		l[4] = String.valueOf(a.balance);
		l[5] = sipServer;
		l[6] = flag(showLocalPrice);
		l[7] = flag(a.blockAni);
		l[8] = flag(a.playBeep);
		l[9] = flag(message.length() > 0);
		l[10] = message;
		l[11] = messageUrl;
		l[12] = flag(offerTapjoy);
		l[13] = flag(offerSSads);
		l[14] = flag(offerTelestar);
		// 0: may correct the number, 1: already corrected
		l[15] = flag(a.numberChanged);
		// the app reads "0" as paid
		l[16] = a.paid ? "0" : "1";
		l[28] = numFormatVersion;
		l[29] = String.valueOf(numFormatFile().length);
		return Arrays.asList(l);
	}

	/** The SQLite file with the format_rules table, made again when the version changes. */
	private byte[] numFormatFile() throws IOException {
		if (numFormatFile == null || !numFormatVersion.equals(numFormatFileVersion)) {
			File f = File.createTempFile("format_rules", ".sql");
			f.delete();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
			db.execSQL("create table format_rules (prefix integer primary key, rule text not null)");
			for (Map.Entry<Long, String> r : formatRules.entrySet()) {
				ContentValues v = new ContentValues();
				v.put("prefix", r.getKey());
				v.put("rule", r.getValue());
				db.insert("format_rules", null, v);
			}
			db.close();
			numFormatFile = Files.readAllBytes(f.toPath());
			numFormatFileVersion = numFormatVersion;
			f.delete();
		}
		return numFormatFile;
	}

	private static List<String> lines(int status, String... values) {
		List<String> l = new ArrayList<String>();
		l.add(String.valueOf(status));
		l.addAll(Arrays.asList(values));
		return l;
	}

	private static String flag(boolean b) {
		return b ? "1" : "0";
	}

	private static Map<String, String> parseForm(String form) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String pair : form.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return m;
	}
}
