/*
 * Stand-in servers for the library, one small program on 127.0.0.1 port 80 (the code's URLs carry
 * no port; stubs/hosts points their host names here):
 * - the maker's ad server, a plain stand-in: GET /adsService.svc/Ads/{APPID}/... answers that
 *   app's ad list from {APPID}.xml in the ad folders (stubs/ads/ on its own); an unknown app gets
 *   an empty list. Every other GET (impressions, clicks) answers 200. Every GET is counted.
 * - the tracking server, a small working replacement: POST /TrackingService.svc/Tracking/2/ reads
 *   the sessions in the posted XML, keeps them and answers 200.
 * Tests start it in-process; on its own, from the project root: java stubs/server/StubServer.java
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StubServer {
	/** The GETs, by path and query as sent. */
	public final Map<String, Integer> hits = new ConcurrentHashMap<>();
	/** The sessions posted to the tracking server, each as its fields by name. */
	public final List<Map<String, String>> sessions = new CopyOnWriteArrayList<>();
	private final File[] adFolders;
	private final HttpServer server;

	public StubServer(File... adFolders) throws IOException {
		this.adFolders = adFolders;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String body = "OK";
		if (exchange.getRequestMethod().equals("GET"))
			hits.merge(exchange.getRequestURI().toString(), 1, Integer::sum);
		if (path.startsWith("/adsService.svc/Ads/")) {
			body = adList(path.split("/")[3]);
		} else if (path.equals("/TrackingService.svc/Tracking/2/") && exchange.getRequestMethod().equals("POST")) {
			try {
				keepSessions(exchange.getRequestBody().readAllBytes());
			} catch (Exception e) {
				status = 400;
				body = "Bad XML";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String adList(String appId) throws IOException {
		for (File folder : adFolders) {
			File file = new File(folder, appId + ".xml");
			if (appId.matches("[A-Za-z0-9_-]+") && file.isFile())
				return Files.readString(file.toPath());
		}
		return "<Ads></Ads>";
	}

	private void keepSessions(byte[] xml) throws Exception {
		NodeList sessionNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml)).getElementsByTagName("SessionData");
		for (int i = 0; i < sessionNodes.getLength(); i++) {
			Map<String, String> session = new HashMap<>();
			for (Node field = sessionNodes.item(i).getFirstChild(); field != null; field = field.getNextSibling())
				session.put(field.getNodeName(), field.getTextContent());
			sessions.add(session);
		}
	}

	public static void main(String[] args) throws IOException {
		new StubServer(new File("stubs/ads"));
		System.out.println("Ad and tracking stand-ins on http://127.0.0.1:80/");
	}
}
