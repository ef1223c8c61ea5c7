/*
 * Checks the login servlet and the file manager servlet through the shared web application. Login
 * must redirect to the manager on success and to /index.html on any refusal, and must never
 * redirect to another site. The file manager must escape markup in names, list folders before
 * files, upload, download and remove. It must answer with an empty body for paths that leave the
 * working folder and for requests without a login. Files and folders a test creates are removed in
 * finally blocks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.decision.rp.ds.SystemResource;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LoginFileManagerTest {

	@Test
	public void loginLetsAnAdministratorIn() throws Exception {
		Web web = Web.client();
		assertTrue(web.get("/servlet/RemotePowerLoginServlet").contains("<html>"));
		web.login("admin", "admin");
		assertTrue(web.location.endsWith("/servlet/AdaptletServlet"));
		assertTrue(web.get("/servlet/AdaptletServlet").contains("Adaptlet Manager"));
	}

	@Test
	public void loginRefusesWrongPasswordUnknownUserAndNoSetupPermission() throws Exception {
		// Gives a user named guest a password in the shared settings; without setup permission,
		// its login must still be refused.
		SystemResource.getSystemResource().getProperties().setProperty(".users.guest.password", "guest");
		Web web = Web.client();
		String[][] refused = {{"admin", "wrong"}, {"nobody", "admin"}, {"guest", "guest"}};
		for (String[] user : refused) {
			web.login(user[0], user[1]);
			assertTrue(web.location.endsWith("/index.html"));
		}
		// After three refusals, this client holds no logged-in session, so the manager answers
		// with an empty body.
		assertEquals("", web.get("/servlet/AdaptletServlet"));
	}

	@Test
	public void loginRedirectsOnlyWithinThisSite() throws Exception {
		Web web = Web.client();
		// redirect.pass names another host; the login must ignore it and send the user to this
		// site's root.
		web.post("/servlet/RemotePowerLoginServlet", "username=admin&password=admin&redirect.pass=http%3A%2F%2Fexample.com%2F");
		assertEquals(web.base + "/", web.location);
	}

	@Test
	public void fileManagerShowsMarkupInNamesAsText() throws Exception {
		Web web = Web.admin();
		File folder = new File("<i>fm");
		try {
			web.post("/servlet/FileManagerServlet?function=mkdir&folder=.", "file=%3Ci%3Efm");
			// The folder name <i>fm must appear as escaped text, both in the link and in the bold
			// path.
			assertTrue(web.get("/servlet/FileManagerServlet").contains(">&lt;i&gt;fm</a>"));
			assertTrue(web.get("/servlet/FileManagerServlet?folder=.%2F%3Ci%3Efm").contains("<b>./&lt;i&gt;fm</b>"));
		}
		finally {
			folder.delete();
		}
	}

	@Test
	public void fileManagerListsDownloadsUploadsMakesAndRemoves() throws Exception {
		Web web = Web.admin();
		File folder = new File("fm-test");
		try {
			web.post("/servlet/FileManagerServlet?function=mkdir&folder=.", "file=fm-test");
			assertTrue(folder.isDirectory());

			String boundary = "----fmtest";
			String upload = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"b.txt\"\r\n"
					+ "Content-Type: text/plain\r\n\r\nuploaded bytes\r\n--" + boundary + "--\r\n";
			web.request("/servlet/FileManagerServlet?function=upload&folder=.%2Ffm-test",
					"multipart/form-data; boundary=" + boundary, upload.getBytes("UTF-8"));
			assertEquals("uploaded bytes", new String(Files.readAllBytes(new File(folder, "b.txt").toPath()), "UTF-8"));
			new File(folder, "sub/inner").mkdirs();
			Files.write(new File(folder, "a.txt").toPath(), "a".getBytes("UTF-8"));
			Files.write(new File(folder, "sub/inner/c.txt").toPath(), "c".getBytes("UTF-8"));

			String list = web.get("/servlet/FileManagerServlet?folder=.%2Ffm-test");
			int sub = list.indexOf(">sub</a>"), a = list.indexOf(">a.txt</a>"), b = list.indexOf(">b.txt</a>");
			// The listing must offer an up link and show sub before a.txt, and a.txt before b.txt.
			assertTrue(list.contains(">up</a>") && sub > 0 && sub < a && a < b);
			// Skips the 7 characters of "href='." so the rest of the sub link is appended to
			// /servlet; following that link must list inner.
			String subLink = list.substring(list.lastIndexOf("href='.", sub) + 7, list.lastIndexOf("'>sub</a>"));
			assertTrue(web.get("/servlet" + subLink).contains(">inner</a>"));

			web.get("/servlet/FileManagerServlet?function=download&folder=.%2Ffm-test&file=b.txt");
			assertArrayEquals("uploaded bytes".getBytes("UTF-8"), web.body);

			web.get("/servlet/FileManagerServlet?function=remove&folder=.%2Ffm-test&file=a.txt");
			assertFalse(new File(folder, "a.txt").exists());
			web.get("/servlet/FileManagerServlet?function=remove&folder=.%2Ffm-test&file=sub");
			assertFalse(new File(folder, "sub").exists());
		}
		finally {
			// Cleanup runs the servlet's remove on the test folder whatever step failed.
			new FileManagerServlet().remove(folder);
		}
	}

	@Test
	public void fileManagerRefusesOutsideBasePathAndWithoutLogin() throws Exception {
		Web web = Web.client();
		assertEquals("", web.get("/servlet/FileManagerServlet"));
		web.login("admin", "admin");
		assertTrue(web.get("/servlet/FileManagerServlet").contains("pom.xml"));
		// Each way of leaving the working folder (through folder, through a download name climbing
		// with ../, or through mkdir) must get an empty body or leave nothing on disk.
		assertEquals("", web.get("/servlet/FileManagerServlet?folder=.."));
		assertEquals("", web.get("/servlet/FileManagerServlet?function=download&folder=.&file=../../../../../../../../../../etc/passwd"));
		web.get("/servlet/FileManagerServlet?function=mkdir&folder=.&file=../fm-outside");
		assertFalse(new File("../fm-outside").exists());
	}
}
