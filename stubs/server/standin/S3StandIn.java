// Small S3 stand-in (path style, plain HTTP): keeps buckets and the bytes of each object put into it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class S3StandIn {
	/** object key (decoded, e.g. "/1/20240101120000_0.jpg") to its bytes */
	public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
	public final Set<String> buckets = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	/** binds 127.0.0.1:port (0 picks a free port, see getPort()) */
	public S3StandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public int getPort() { return server.getAddress().getPort(); }
	public void start() { server.start(); }
	public void stop() { server.stop(0); }

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		int i = path.indexOf('/');
		String bucket = i < 0 ? path : path.substring(0, i), key = i < 0 ? "" : path.substring(i + 1);
		byte[] body = ex.getRequestBody().readAllBytes();
		String m = ex.getRequestMethod();
		int status = 200;
		if (key.isEmpty() && m.equals("HEAD")) status = buckets.contains(bucket) ? 200 : 404;
		else if (key.isEmpty() && m.equals("PUT")) buckets.add(bucket);
		else if (m.equals("PUT") && !buckets.contains(bucket)) status = 404;
		else if (m.equals("PUT")) {
			String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
			byte[] data = sha != null && sha.startsWith("STREAMING-") ? unchunk(body) : body;
			// Keys are stored without their bucket, so equal keys put into two buckets share one
			// entry, unlike S3.
			objects.put(key, data);
			ex.getResponseHeaders().set("ETag", "\"" + md5Hex(data) + "\"");
		} else status = 501;
		ex.sendResponseHeaders(status, -1);
		ex.close();
	}

	/** aws-chunked: "<hex len>;chunk-signature=...\r\n<data>\r\n" ... until a 0-length chunk */
	static byte[] unchunk(byte[] b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int p = 0;
		while (p < b.length) {
			int eol = p;
			while (b[eol] != '\r') eol++;
			String head = new String(b, p, eol - p);
			int len = Integer.parseInt(head.split(";")[0].trim(), 16);
			if (len == 0) break;
			out.write(b, eol + 2, len);
			p = eol + 2 + len + 2;
		}
		return out.toByteArray();
	}

	private static String md5Hex(byte[] d) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(d)) sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) { throw new RuntimeException(e); }
	}
}
