/*
 * Stand-in for the picture server images.example, which can't be reached from here. The program
 * asks for http://images.example/free/-/<name>/17/img.jpg; run it behind
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> and this server answers with the file
 * <folder>/<name>.jpg, or 404 for a name it doesn't hold.
 * Use: java PictureServer <port> <folder>
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class PictureServer {
	private static final Pattern PATH = Pattern.compile("/free/-/([^/]+)/17/img\\.jpg");

	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
			File file = m.matches() ? new File(folder, m.group(1) + ".jpg") : null;
			if (file != null && file.isFile() && "GET".equals(exchange.getRequestMethod())) {
				byte[] data = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
				exchange.sendResponseHeaders(200, data.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(data);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("PictureServer on 127.0.0.1:" + args[0] + ", pictures from " + args[1]);
	}
}
