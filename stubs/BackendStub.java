/*
 * Stand-in for the back end's servers, which cannot be had here: the query and handle web
 * services, the query and handle REST endpoints and the HDFS file web service. It is not the real
 * back end. Records live in memory by sid, files in a temporary directory, and any non-empty userid
 * and pwd are accepted. Start it by hand from the project's root with: java stubs/BackendStub.java
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendStub {

	/** Records by sid, shared by the web service and REST endpoints. */
	private static final Map<String, List<String>> RECORDS = new HashMap<>();

	private static Path files;

	/** Serves on the port that src/main/resources/hostport.properties names. */
	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("src/main/resources/hostport.properties")) {
			settings.load(in);
		}
		int port = new URL(settings.getProperty("queryWs")).getPort();
		start(port);
		System.out.println("stand-in back end on port " + port);
	}

	/** Starts the stand-in on port, 0 for a free one; each path is "/" plus its setting's name. */
	public static HttpServer start(int port) throws IOException {
		files = Files.createTempDirectory("hdfs");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		for (String name : new String[] { "queryWs", "queryRest" }) {
			server.createContext("/" + name, ex -> send(ex, query(form(ex)).getBytes(UTF_8)));
		}
		for (String name : new String[] { "handleWs", "handleRest" }) {
			server.createContext("/" + name, ex -> send(ex, handle(form(ex)).getBytes(UTF_8)));
		}
		server.createContext("/handleHDFSWs", BackendStub::hdfs);
		server.start();
		return server;
	}

	private static String query(Map<String, String> p) {
		if (missing(p, "userid", "pwd", "sid")) {
			return "";
		}
		synchronized (RECORDS) {
			return "{retmsg=查询成功, retcode=0, data=" + RECORDS.getOrDefault(p.get("sid"), List.of()) + "}";
		}
	}

	/** Takes the names as ReplaceHandleUtil renames them for the mod. */
	private static String handle(Map<String, String> p) {
		String mod = p.get("mod");
		String[] needed = "insert".equals(mod) ? new String[] { "userid1", "pwd1", "jsondata1" }
				: "update".equals(mod) ? new String[] { "userid2", "pwd2", "jsondata2", "term2" }
				: new String[] { "userid3", "pwd3", "term3" };
		if (missing(p, "sid") || missing(p, needed)) {
			return "";
		}
		int changed = 0;
		synchronized (RECORDS) {
			List<String> list = RECORDS.computeIfAbsent(p.get("sid"), k -> new ArrayList<>());
			if ("insert".equals(mod)) {
				list.add(p.get("jsondata1"));
				changed = 1;
			} else if ("update".equals(mod)) {
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).contains(p.get("term2"))) {
						list.set(i, p.get("jsondata2"));
						changed++;
					}
				}
			} else {
				changed = list.size();
				list.removeIf(r -> r.contains(p.get("term3")));
				changed -= list.size();
			}
		}
		return "{retmsg=操作成功, retcode=0, count=" + changed + "}";
	}

	/** Upload stores each fileName / file pair of the multipart body; download answers the bytes. */
	private static void hdfs(HttpExchange ex) throws IOException {
		Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		if (missing(p, "dataCode", "userid", "pwd")) {
			send(ex, new byte[0]);
			return;
		}
		Path dir = files.resolve(p.get("dataCode"));
		if (!"upload".equals(p.get("handle"))) {
			Path file = dir.resolve(String.valueOf(p.get("fileName")));
			send(ex, Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0]);
			return;
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.replaceAll(".*boundary=([^;]+).*", "$1");
		Files.createDirectories(dir);
		List<String> names = new ArrayList<>();
		String name = null;
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int at = part.indexOf("\r\n\r\n");
			if (at < 0) {
				continue;
			}
			byte[] content = part.substring(at + 4, part.length() - 2).getBytes(ISO_8859_1);
			if (part.substring(0, at).contains("name=\"fileName\"")) {
				name = new String(content, UTF_8);
			} else {
				Files.write(dir.resolve(name), content);
				names.add(name);
			}
		}
		send(ex, ("{retmsg=上传成功, retcode=0, files=" + names + "}").getBytes(UTF_8));
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		return parse(new String(ex.getRequestBody().readAllBytes(), UTF_8));
	}

	private static Map<String, String> parse(String text) {
		Map<String, String> p = new HashMap<>();
		for (String pair : String.valueOf(text).split("&")) {
			String[] kv = pair.split("=", 2);
			p.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		return p;
	}

	private static boolean missing(Map<String, String> p, String... names) {
		for (String name : names) {
			if (p.get(name) == null || p.get(name).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/** An empty body goes with Content-Length 0, as a name never stored needs. */
	private static void send(HttpExchange ex, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
