package twisstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the show's web server, which can't be had here: a small server of files, written
 * for this project. It serves the files of one folder by URL path, whatever host the URL names,
 * to requests sent to it directly or through it as the JVM's http proxy (http.proxyHost and
 * http.proxyPort naming this machine). A missing file answers 404.
 *
 * Run: java stubs/twisstub/StubServer.java stubs/site 8080
 */
public class StubServer 
{
	private final HttpServer mServer;
	private final Path mRoot;

	public StubServer(String root, int port) throws IOException 
	{
		mRoot = Paths.get(root).toAbsolutePath();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::serve);
		mServer.start();
	}

	public int getPort() 
	{
		return mServer.getAddress().getPort();
	}

	public void stop() 
	{
		mServer.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException 
	{
		Path file = mRoot.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		try (exchange) 
		{
			if (!file.startsWith(mRoot) || Files.isDirectory(file) || !Files.exists(file)) 
			{
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String name = file.getFileName().toString();
			exchange.getResponseHeaders().set("Content-Type",
					name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
			// A size of 0 (an empty file, or a pipe) is sent chunked, as it is read.
			exchange.sendResponseHeaders(200, Files.size(file));
			try (OutputStream out = exchange.getResponseBody()) 
			{
				Files.copy(file, out);
			}
		}
	}

	public static void main(String[] args) throws IOException 
	{
		StubServer server = new StubServer(args.length > 0 ? args[0] : "stubs/site", args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Serving " + server.mRoot + " on 127.0.0.1:" + server.getPort());
	}
}
