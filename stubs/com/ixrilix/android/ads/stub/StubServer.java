// Stand-in for the ad server, the LBS server and the track URLs, which can't be had here.
package com.ixrilix.android.ads.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * HTTP server on 127.0.0.1 (a free port). /a.htm answers, gzipped, the ad JSON registered for the
 * requested ad space (first part of sp), or an empty body for an unknown one, with a cookie;
 * /lbs.htm answers type 2 with rt and gps, type 1 with et, lon and lat; registered files are
 * served; any other path (a track URL) answers 200 empty. Every request is recorded.
 */
public class StubServer {

	/** One request as received. */
	public static final class Req {
		public final String method, path, query, body;
		public final Map<String, String> queryParams, formParams;

		Req(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
			this.queryParams = parse(query);
			this.formParams = parse(body);
		}

		/** A form parameter, else a query parameter, else null. */
		public String param(String name) {
			String value = formParams.get(name);
			return value != null ? value : queryParams.get(name);
		}

		public String toString() {
			return method + " " + path + (query != null ? "?" + query : "")
					+ (body.length() > 0 ? " body: " + body : "");
		}
	}

	private HttpServer server;
	private final Map<String, String> ads = new ConcurrentHashMap<String, String>();
	private final Map<String, Object[]> files = new ConcurrentHashMap<String, Object[]>();
	private final List<Req> requests = new ArrayList<Req>();
	private volatile String lbsConfig = "{\"rt\":30,\"gps\":1}";
	private volatile String lbsLocation = "{\"et\":0,\"lon\":116.397,\"lat\":39.908}";

	public StubServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "StubServer");
				t.setDaemon(true);
				return t;
			}
		}));
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** @return http://127.0.0.1:port + path */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void putAd(String space, String json) {
		ads.put(space, json);
	}

	public void putFile(String path, byte[] data, String contentType) {
		files.put(path, new Object[] { data, contentType });
	}

	/** Sets the answer to LBS type 2. */
	public void setLbsConfig(int rt, int gps) {
		lbsConfig = "{\"rt\":" + rt + ",\"gps\":" + gps + "}";
	}

	/** Sets the answer to LBS type 1. */
	public void setLbsLocation(int et, double lon, double lat) {
		lbsLocation = "{\"et\":" + et + ",\"lon\":" + lon + ",\"lat\":" + lat + "}";
	}

	/** @return a copy of the requests so far, oldest first */
	public List<Req> requests() {
		synchronized (requests) {
			return new ArrayList<Req>(requests);
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Req req = new Req(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
				exchange.getRequestURI().getRawQuery(), body);
		synchronized (requests) {
			requests.add(req);
		}

		byte[] data = new byte[0];
		String type = "text/plain; charset=utf-8";
		if (req.path.equals("/a.htm")) {
			String sp = req.param("sp");
			String json = sp != null ? ads.get(sp.split(",")[0]) : null;
			if (json != null) {
				ByteArrayOutputStream gz = new ByteArrayOutputStream();
				GZIPOutputStream out = new GZIPOutputStream(gz);
				out.write(json.getBytes(StandardCharsets.UTF_8));
				out.close();
				data = gz.toByteArray();
			}
			type = "application/octet-stream";
			exchange.getResponseHeaders().add("Set-Cookie", "stubsid=" + req.param("cb") + "; Path=/");
		} else if (req.path.equals("/lbs.htm")) {
			String lbsType = req.param("type");
			if ("2".equals(lbsType)) {
				data = lbsConfig.getBytes(StandardCharsets.UTF_8);
			} else if ("1".equals(lbsType)) {
				data = lbsLocation.getBytes(StandardCharsets.UTF_8);
			}
		} else if (files.containsKey(req.path)) {
			Object[] file = files.get(req.path);
			data = (byte[]) file[0];
			type = (String) file[1];
		}
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			exchange.getResponseBody().write(data);
		}
		exchange.close();
	}

	/** Parses name=value pairs joined by '&'; values that are not URL-encoded are kept as they are. */
	private static Map<String, String> parse(String text) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (text == null || text.length() == 0) {
			return params;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				value = pair.substring(eq + 1); // not URL-encoded: the LBS body sends its JSON as it is
			}
			params.put(name, value);
		}
		return params;
	}
}
