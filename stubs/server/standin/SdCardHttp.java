// Stand-in Wi-Fi SD card HTTP: command.cgi file list, thumbnail.cgi and the files, served from the camera's folder as /DCIM.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Unlike the real card's command.cgi, which takes many op codes, this answers only op=100 with DIR
 * first in the query. Any other command, like any path outside /DCIM, gets 404.
 */
public class SdCardHttp {
	private final StandInCamera cam;
	private HttpServer server;

	public SdCardHttp(StandInCamera cam) {
		this.cam = cam;
	}

	public void start(String ip, int port) {
		try {
			server = HttpServer.create(new InetSocketAddress(ip, port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) server.stop(0);
	}

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
		byte[] body = null;
		if (path.equals("/command.cgi") && query != null && query.startsWith("op=100&DIR=")) {
			body = list(query.substring("op=100&DIR=".length()));
		} else if (path.equals("/thumbnail.cgi") && query != null) {
			File f = card(query);
			if (f != null && f.isFile()) body = cam.thumbnail(f);
		} else {
			File f = card(path);
			if (f != null && f.isFile()) body = Files.readAllBytes(f.toPath());
		}
		if (body == null) {
			x.sendResponseHeaders(404, -1);
		} else {
			x.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);	// Content-Length (0 would mean chunked)
			try (OutputStream o = x.getResponseBody()) {
				o.write(body);
			}
		}
		x.close();
	}

	/** Card path /DCIM[/...] to a file under the camera's folder; null outside it. */
	private File card(String path) throws IOException {
		if (!path.equals("/DCIM") && !path.startsWith("/DCIM/")) return null;
		File root = cam.folder.getCanonicalFile(), f = new File(root, path.substring(5)).getCanonicalFile();
		return f.toPath().startsWith(root.toPath()) ? f : null;
	}

	/** Header line, then dir,name,size,attr,date,time with FAT date and time. */
	private byte[] list(String dir) throws IOException {
		File d = card(dir);
		if (d == null || !d.isDirectory()) return null;
		StringBuilder sb = new StringBuilder("WLANSD_FILELIST\r\n");
		File[] files = d.listFiles();
		Arrays.sort(files);
		Calendar c = Calendar.getInstance();
		for (File f : files) {
			c.setTimeInMillis(f.lastModified());
			int date = (c.get(Calendar.YEAR) - 1980) << 9 | (c.get(Calendar.MONTH) + 1) << 5 | c.get(Calendar.DAY_OF_MONTH);
			int time = c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) / 2;
			sb.append(dir).append(',').append(f.getName()).append(',').append(f.isDirectory() ? 0 : f.length())
					.append(',').append(f.isDirectory() ? 0x10 : 0x20).append(',').append(date).append(',').append(time).append("\r\n");
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}
}
