package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in, for the tests, of the two outside sites that the app asks over HTTP: the ID number query site
 * (/idsearch/index.asp) and the update server (/android/index.php, /android/app/NAME).
 * One HTTP server on 127.0.0.1; proxy() points the JVM's proxy settings at it, so the app's URLs stay as written
 * and each request arrives with its absolute URI. The query page is computed from the number, with the region
 * names of the china-area-data package that the build fetches; the update server serves what publish() was given.
 */
public class WebStandIn {
	private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private final HttpServer server;
	private final JSONObject areas;
	private final Map<String, Integer> versions = new ConcurrentHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	public WebStandIn() throws Exception {
		areas = new JSONObject(new String(Files.readAllBytes(Paths.get("target/npm/package/data.json")), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/idsearch/index.asp", exchange -> send(exchange, 200, idPage(param(exchange, "userid")).getBytes("GBK"), "text/html; charset=GBK"));
		server.createContext("/android/index.php", exchange -> {
			Integer version = versions.get(param(exchange, "package"));
			send(exchange, version == null ? 404 : 200, (version == null ? "" : "{\"versionCode\": " + version + "}").getBytes(StandardCharsets.UTF_8), "application/json");
		});
		server.createContext("/android/app/", exchange -> {
			byte[] file = files.get(exchange.getRequestURI().getPath().substring("/android/app/".length()));
			send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, "application/octet-stream");
		});
		server.start();
	}

	/** Points the JVM's HTTP proxy settings at this server. */
	public void proxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Publishes versionCode for packageName on the update server, with its file under fileName. */
	public void publish(String packageName, int versionCode, String fileName, byte[] file) {
		versions.put(packageName, versionCode);
		files.put(fileName, file);
	}

	public void stop() {
		server.stop(0);
	}

	private static String param(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return "";
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String idPage(String id) {
		StringBuilder rows = new StringBuilder();
		if (id.length() == 18 && Character.toUpperCase(id.charAt(17)) != checkDigit(id)) {
			rows.append(row("验证结果", "校验位错误，这是一个无效的身份证号码"));
		} else {
			String birth = id.length() == 18 ? id.substring(6, 14) : "19" + id.substring(6, 12);
			int sex = id.charAt(id.length() == 18 ? 16 : 14) - '0';
			rows.append(row("性别", sex % 2 == 1 ? "男" : "女"));
			rows.append(row("出生日期", birth.substring(0, 4) + "年" + birth.substring(4, 6) + "月" + birth.substring(6) + "日"));
			rows.append(row("发证地", region(id.substring(0, 6))));
			if (id.length() == 15) {
				rows.append("<tr><td colspan=\"2\">15位号码没有校验位，您可以使用我们的15位升18位的小工具来验证</td></tr>\n");
			}
		}
		return "<html><head><title>身份证号码查询</title></head><body>\n<table width=\"100%\">\n"
			+ "<tr><td><table width=\"100%\"><tr><td colspan=\"2\" bgcolor=\"#eeeeee\">您查询的公民身份号码查询结果：" + id + "</td></tr>\n"
			+ rows + "</table></td></tr>\n</table>\n</body></html>\n";
	}

	private static String row(String label, String value) {
		return "<tr><td width=\"165\">" + label + "</td><td>" + value + "</td></tr>\n";
	}

	private static char checkDigit(String id) {
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * WEIGHTS[i];
		}
		return "10X98765432".charAt(sum % 11);
	}

	private String region(String code) {
		String province = code.substring(0, 2) + "0000", city = code.substring(0, 4) + "00";
		return name("86", province) + name(province, city) + name(city, code);
	}

	private String name(String parent, String code) {
		JSONObject children = areas.optJSONObject(parent);
		return children == null ? "" : children.optString(code);
	}
}
