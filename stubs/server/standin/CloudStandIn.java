// Plain stand-in for the sign-in/cloud service (response.php): one account, answers by the Action header.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

public class CloudStandIn {
	/**
	 * There is one fixed account with memberId "1": any other loginid gets ResultCode 1009, and a
	 * wrong loginpwd gets 1006.
	 */
	public final String loginId, password, memberId = "1";
	public volatile long free, total;
	/** every DSCcreateFile received: its query values plus "ResultCode" (and "PicId" when stored) */
	public final List<Map<String, String>> createdFiles = Collections.synchronizedList(new ArrayList<>());
	private final String ip;
	private final int port;
	private final String goodDate;
	private HttpServer server;
	private int picId;

	public CloudStandIn(String loginId, String password, long freeBytes) {
		this(loginId, password, freeBytes, "127.0.0.2", 80);
	}

	public CloudStandIn(String loginId, String password, long freeBytes, String ip, int port) {
		this.loginId = loginId; this.password = password; this.ip = ip; this.port = port;
		free = freeBytes;
		total = Math.max(freeBytes, 1L << 30);
		Calendar c = Calendar.getInstance(); c.add(Calendar.YEAR, 1);
		goodDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(ip, port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() { if (server != null) server.stop(0); }

	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new LinkedHashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		String action = String.valueOf(ex.getRequestHeaders().getFirst("Action"));
		String body;
		switch (action) {
		case "DSCcloudServiceLogin": body = login(q, false); break;
		case "DSCgetAccessToken": body = login(q, true); break;
		case "getSpaceInfo":
			body = !memberId.equals(q.get("memberid")) ? code(1009)
					: "{\"ResultCode\":1,\"TotalSpace\":" + total + ",\"FreeSpace\":" + free + "," + spaceInfo() + "}";
			break;
		case "DSCcreateFile": body = createFile(q); break;
		default: body = null;
		}
		byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(body == null ? 501 : 200, b.length == 0 ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(b); }
	}

	private String login(Map<String, String> q, boolean token) {
		if (!loginId.equals(q.get("loginid"))) return code(1009);
		if (!password.equals(q.get("loginpwd"))) return code(1006);
		if (!token)
			return "{\"ResultCode\":1,\"MemberId\":\"" + memberId + "\",\"TotalSpace\":" + total + ",\"FreeSpace\":" + free + "," + spaceInfo() + "}";
		long expire = q.containsKey("expiretime") ? Long.parseLong(q.get("expiretime")) : 129600;
		return "{\"ResultCode\":1,\"GetAccessTokenRsp\":{\"MemberId\":\"" + memberId + "\",\"SessionToken\":\"" + UUID.randomUUID()
				+ "\",\"AccessKeyId\":\"" + UUID.randomUUID().toString().replace("-", "").substring(0, 20).toUpperCase()
				+ "\",\"SecretAccessKey\":\"" + UUID.randomUUID().toString().replace("-", "")
				+ "\",\"Expiredate\":\"" + (System.currentTimeMillis() / 1000 + expire) + "\",\"BucketName\":\"dsc-" + memberId
				+ "\",\"Fullpath\":\"/" + memberId + "/\",\"Thumbnailpath\":\"/" + memberId + "/thumbnail/\"}}";
	}

	private String createFile(Map<String, String> q) {
		Map<String, String> rec = new LinkedHashMap<>(q);
		long size = (long) Double.parseDouble(q.getOrDefault("size", "0"));
		// Storing is bookkeeping only, and no file body is read. A create succeeds when the size
		// value fits in free, and free then drops by that size. When free is 0, even a size of 0
		// is refused with 1019.
		int rc = !memberId.equals(q.get("memberid")) ? 1009 : size > free || free == 0 ? 1019 : 1;
		rec.put("ResultCode", String.valueOf(rc));
		if (rc == 1) { free -= size; rec.put("PicId", String.valueOf(++picId)); }
		createdFiles.add(rec);
		return rc != 1 ? code(rc) : "{\"ResultCode\":1,\"PicId\":" + picId + "}";
	}

	private String spaceInfo() {
		return "\"SpaceInfo\":[{\"ProductType\":\"dsc\",\"Code\":\"free\",\"Space\":\"" + total + "\",\"GoodDate\":\"" + goodDate + "\"}]";
	}

	private static String code(int c) { return "{\"ResultCode\":" + c + "}"; }
}
