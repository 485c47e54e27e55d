// Stand-in for the subscription server at https://api.streambox.example/faggu/, which can't be had
// here. It holds its accounts in memory and computes every answer from them and from the request.
// It serves HTTPS on this machine's loopback, port 443, with the self-signed certificate for
// api.streambox.example in stubs/server.p12; stubs/hosts points that name at it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class SubscriptionServer {

	private static final String BASE = "https://api.streambox.example/faggu/";
	// the one app that the link service serves
	private static final String APP = "com.fendato.minatv";
	private static final String NO_DEVICE = "no";
	private static final String CODE_SYMBOLS = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ";

	private static final class Account {
		final String id, user, pass;
		String status = "pending";
		String device = NO_DEVICE;
		String code;

		Account(String id, String user, String pass) {
			this.id = id;
			this.user = user;
			this.pass = pass;
		}
	}

	private final Map<String, Account> accounts = new HashMap<>();
	private final Set<String> issuedCodes = new HashSet<>();
	private final SecureRandom random = new SecureRandom();
	private final HttpsServer server;

	public SubscriptionServer() throws Exception {
		char[] password = "standin".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/faggu/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Opens an unpaid account and gives its id. */
	public synchronized String addAccount(String user, String pass) {
		String id = String.valueOf(accounts.size() + 1);
		accounts.put(id, new Account(id, user, pass));
		return id;
	}

	public synchronized void setStatus(String id, String status) {
		accounts.get(id).status = status;
	}

	/** The web site's step: the user enters a registration code that the box shows on the account. */
	public synchronized void enterCode(String id, String code) {
		if (!issuedCodes.contains(code)) {
			throw new IllegalArgumentException("no such registration code: " + code);
		}
		for (Account account : accounts.values()) {
			if (code.equals(account.code)) {
				account.code = null;
			}
		}
		accounts.get(id).code = code;
	}

	/** The device linked to the account, "no" while none. */
	public synchronized String device(String id) {
		return accounts.get(id).device;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
			}
		}
		String answer;
		synchronized (this) {
			answer = answer(path.substring(path.lastIndexOf('/') + 1), query);
		}
		byte[] body = answer == null ? new byte[0] : answer.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String answer(String page, Map<String, String> query) {
		switch (page) {
		case "show_info_abonne.php":
			return info(accounts.get(query.get("id")), "id_phone");
		case "getInfoPhone.php":
			for (Account account : accounts.values()) {
				if (account.user.equals(query.get("user")) && account.pass.equals(query.get("pass"))) {
					return info(account, "id_phone");
				}
			}
			return info(null, "id_phone");
		case "setPhone.php":
			return link(query.get("id"), query.get("id_phone"));
		case "getLink.php":
			return serviceLink(query);
		case "getCodeReg.php":
			String code;
			do {
				StringBuilder symbols = new StringBuilder();
				for (int i = 0; i < 6; i++) {
					symbols.append(CODE_SYMBOLS.charAt(random.nextInt(CODE_SYMBOLS.length())));
				}
				code = symbols.toString();
			} while (!issuedCodes.add(code));
			return json("codereg", code);
		case "checkCodeReg.php":
			String entered = query.get("code");
			for (Account account : accounts.values()) {
				if (entered != null && entered.equals(account.code)) {
					return info(account, "id_stb");
				}
			}
			return info(null, "id_stb");
		case "setSTB.php":
			return link(query.get("id"), query.get("id_stb"));
		default:
			return null;
		}
	}

	/** The link service: the address that each step of the box registration calls next. */
	private String serviceLink(Map<String, String> query) {
		String token = query.get("tok");
		if (APP.equals(query.get("app")) && token != null && !token.isEmpty()) {
			switch (String.valueOf(query.get("n"))) {
			case "2":
				return json("resultat", "success", "link", BASE + "getCodeReg.php");
			case "3":
				return json("resultat", "success", "link", BASE + "checkCodeReg.php?code=");
			case "4":
				return json("resultat", "success", "link", BASE + "setSTB.php?id=");
			}
		}
		return json("resultat", "failed", "link", "");
	}

	private String link(String id, String device) {
		Account account = accounts.get(id);
		if (account == null || device == null || device.isEmpty()) {
			return json("resultat", "failed");
		}
		account.device = device;
		return json("resultat", "success");
	}

	private static String info(Account account, String deviceField) {
		return account == null
				? json("id", null, "status", null, deviceField, null)
				: json("id", account.id, "status", account.status, deviceField, account.device);
	}

	private static String json(String... namesAndValues) {
		StringBuilder out = new StringBuilder("{");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			out.append(i == 0 ? "" : ",").append(quote(namesAndValues[i])).append(':').append(quote(namesAndValues[i + 1]));
		}
		return out.append('}').toString();
	}

	private static String quote(String text) {
		return text == null ? "null" : '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}
