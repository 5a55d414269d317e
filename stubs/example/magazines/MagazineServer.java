/*
 * Stand-in for the magazine server behind http://magazines.example/version4/, which can't be reached
 * from here: a small working replacement, on loopback only. It answers the app's calls (getMagazines,
 * authenticateUser, logout, updateSubscription, updateDownloadCount, productPurchase) and serves files/
 * and the covers, from a data folder (stubs/server-data): catalogue.json holds the editions and the
 * texts, users.txt the users as user:password lines, files/ the editions and their previews,
 * thumbnails/ the covers. Logins, subscriptions, purchases and download counts are kept while it runs.
 * It prints each request with its result.
 *
 * Run: java example.magazines.MagazineServer [port] [data folder]
 */
package example.magazines;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class MagazineServer {

	/** The covers' call: the app writes it after the base URL with a slash of its own. */
	private static final String THUMBNAILS = "/pdf/45f0df33f4d0d51cd23cae6a07faa5b4/thumbnail/android/";

	private final File dataDir;
	private final HttpServer server;
	private final String baseUrl;
	/** The guids of users who logged in or subscribed: their catalogue opens subscriber-only editions. */
	private final Set<String> subscribers = ConcurrentHashMap.newKeySet();
	private final List<String> subscriptions = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> purchases = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, Integer> downloads = new ConcurrentHashMap<String, Integer>();

	public MagazineServer(File dataDir, int port) throws IOException, URISyntaxException {
		this.dataDir = dataDir;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
		baseUrl = new URI("http", null, loopback.getHostAddress(), server.getAddress().getPort(), "/version4/", null, null).toString();
		server.createContext("/version4/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/server-data");
		System.out.println("Magazine server at " + new MagazineServer(dataDir, port).baseUrl() + " serving " + dataDir);
	}

	/** The URL the app's Constants.SERVER_URL is set to. */
	public String baseUrl() {
		return baseUrl;
	}

	public void stop() {
		server.stop(0);
	}

	public int downloadCount(String fileName) {
		return downloads.getOrDefault(fileName, 0);
	}

	/** The purchases recorded, as "identifier guid". */
	public List<String> purchases() {
		return purchases;
	}

	/** The subscription receipts recorded, as "guid receipt". */
	public List<String> subscriptions() {
		return subscriptions;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring("/version4/".length());
		Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		int status = 200;
		byte[] body;
		boolean served = call.startsWith("files/") || call.startsWith(THUMBNAILS);
		if (served) {
			File file = new File(dataDir, call.startsWith(THUMBNAILS) ? "thumbnails/" + call.substring(THUMBNAILS.length()) : call);
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			} else {
				status = 404;
				body = "not found".getBytes(StandardCharsets.UTF_8);
			}
		} else {
			String response;
			try {
				response = answer(call, params);
			} catch (RuntimeException e) {
				response = null;
			}
			if (response == null) {
				status = 400;
				response = "bad request";
			}
			body = response.getBytes(StandardCharsets.UTF_8);
		}
		params.replace("password", "***");
		System.out.println("[magazine server] " + call + " " + params + " -> " + status + " " + (body.length > 80 || served ? body.length + " bytes" : new String(body, StandardCharsets.UTF_8)));
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The response to one of the app's calls, or null where the call or its values are wrong. */
	private String answer(String call, Map<String, String> params) throws IOException {
		String guid = params.get("guid");
		switch (call) {
		case "getMagazines":
			return catalogue(subscribers.contains(guid));
		case "authenticateUser":
			if (!users().contains(params.get("username") + ":" + params.get("password"))) {
				return "invalid";
			}
			subscribers.add(guid);
			return "{\"status\":\"success\",\"username\":\"" + params.get("username") + "\"}";
		case "logout":
			subscribers.remove(guid);
			return "{\"status\":\"success\"}";
		case "updateSubscription":
			JsonElement receipt = JsonParser.parseString(params.get("receipt"));
			if (receipt.isJsonArray() ? receipt.getAsJsonArray().size() == 0 : !receipt.isJsonObject()) {
				return null;
			}
			subscriptions.add(guid + " " + receipt);
			subscribers.add(guid);
			return "{\"status\":\"success\"}";
		case "updateDownloadCount":
			String url = params.get("url");
			return String.valueOf(downloads.merge(url.substring(url.lastIndexOf('/') + 1), 1, Integer::sum));
		case "productPurchase":
			purchases.add(params.get("identifier") + " " + guid);
			return "{\"status\":\"success\"}";
		default:
			return null;
		}
	}

	/** catalogue.json with its file names made URLs of this server; a subscriber's editions are all open. */
	private String catalogue(boolean subscriber) throws IOException {
		JsonObject catalogue = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "catalogue.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject texts = catalogue.getAsJsonObject("dynamicText");
		texts.addProperty("forgotPasswordUrl", baseUrl + texts.get("forgotPasswordUrl").getAsString());
		JsonArray magazines = catalogue.getAsJsonArray("magazines");
		for (JsonElement element : magazines) {
			JsonObject magazine = element.getAsJsonObject();
			magazine.addProperty("pdfFileServerPath", baseUrl + magazine.get("pdfFileServerPath").getAsString());
			magazine.addProperty("previewURL", baseUrl + magazine.get("previewURL").getAsString());
			if (subscriber) {
				magazine.addProperty("isSubscribeOnly", "0");
			}
		}
		return catalogue.toString();
	}

	private List<String> users() throws IOException {
		return Files.readAllLines(new File(dataDir, "users.txt").toPath(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
