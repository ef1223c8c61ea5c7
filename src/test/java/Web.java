/*
 * Runs the web application in Jetty and talks to it over HttpURLConnection for the tests. client()
 * starts one shared server on first use and returns a new client on it. Each client keeps the
 * name=value part of the last Set-Cookie it received, so login and later requests share a session.
 * After each request, the status, the Location header and the raw body stay in fields for the test
 * to check.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application from src/main/webapp in an embedded Jetty on a free loopback port,
 * and a client that keeps its session cookie.
 */
public class Web {

	private static Server shared;

	public final String base;
	private String cookie;
	public int status;
	public String location;
	public byte[] body;

	public Web(Server server) {
		// Port 0 in startServer lets the system choose a free port; after start, the connector's
		// local port gives the real one.
		base = "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	}

	/** A new client of the web application that all tests share. */
	public static synchronized Web client() throws Exception {
		if (shared == null) {
			shared = startServer();
		}
		return new Web(shared);
	}

	/** A new client, logged in as the shipped administrator. */
	public static Web admin() throws Exception {
		Web web = client();
		web.login("admin", "admin");
		return web;
	}

	public static Server startServer() throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading makes the web application use the classes from the test class path,
		// so static state such as SystemResource and the adaptlet list is shared with the tests.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		return server;
	}

	public String request(String path, String contentType, byte[] content) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL(base + path).openConnection();
		// Redirects are not followed, so a test can inspect the Location header that login sends.
		c.setInstanceFollowRedirects(false);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (content != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			OutputStream out = c.getOutputStream();
			out.write(content);
			out.close();
		}
		status = c.getResponseCode();
		location = c.getHeaderField("Location");
		String setCookie = c.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			// Keeps only name=value and drops attributes such as Path.
			cookie = setCookie.split(";")[0];
		}
		// HttpURLConnection throws from getInputStream on error statuses, so error bodies are read
		// from getErrorStream, which may be null, hence the check in the loop.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; in != null && (b = in.read()) >= 0;) {
			bytes.write(b);
		}
		body = bytes.toByteArray();
		return new String(body, "UTF-8");
	}

	public String get(String path) throws Exception {
		return request(path, null, null);
	}

	public String post(String path, String form) throws Exception {
		return request(path, "application/x-www-form-urlencoded", form.getBytes("UTF-8"));
	}

	public void login(String username, String password) throws Exception {
		// The manager is the success target and /index.html the refusal target, which the login
		// tests check through location.
		post("/servlet/RemotePowerLoginServlet", "username=" + username + "&password=" + password
				+ "&redirect.pass=/servlet/AdaptletServlet&redirect.reject=/index.html");
	}
}
