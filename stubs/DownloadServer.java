// Stand-in for the launcher's download server, which can't be had here.
// Serves the files of FOLDER at /<name> on 127.0.0.1 for GET and HEAD, with the file's hex MD5,
// computed at each request, in the x-amz-meta-md5 header; 404 for a file that isn't there.
// Run: java stubs/DownloadServer.java FOLDER PORT
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;

import com.sun.net.httpserver.HttpServer;

public class DownloadServer {

	public static void main(String[] args) throws Exception {
		File folder = new File(args[0]);
		int port = Integer.parseInt(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] bytes = Files.readAllBytes(file.toPath());
			try {
				byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
				exchange.getResponseHeaders().set("x-amz-meta-md5", String.format("%032x", new BigInteger(1, digest)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (exchange.getRequestMethod().equalsIgnoreCase("HEAD")) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream body = exchange.getResponseBody()) {
					body.write(bytes);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("Serving " + folder.getAbsolutePath() + " on http://127.0.0.1:" + port);
	}

}
