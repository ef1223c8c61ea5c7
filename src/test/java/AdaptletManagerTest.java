/*
 * Drives the adaptlet manager page over HTTP as the administrator. It checks that the page lists
 * class files from target/classes/unnamed, starts and stops them, refuses bad names, and installs
 * them for boot by editing conf/AdaptletServlet.ini. Each test has its own Player, registered when
 * constructed and disposed after the test, whose seen list shows which line events a started
 * adaptlet produced. Tests that change files or the ini file put them back in finally blocks.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Test;

public class AdaptletManagerTest {

	private static final String MANAGER = "/servlet/AdaptletServlet";

	private Player player = new Player();

	@After
	public void disposePlayer() {
		player.dispose();
	}

	@Test
	public void managerListsTheAdaptletClassFiles() throws Exception {
		String list = Web.admin().get(MANAGER);
		File file = new File("target/classes/unnamed/MyAdaptlet.class");
		// The file size must appear in bold, which ties the listing to the actual bytes on disk.
		assertTrue(list.contains("<b>MyAdaptlet.class</b>") && list.contains("<b>" + file.length() + "</b>"));
		assertTrue(list.contains("function=install&class=MyAdaptlet.class") && list.contains("function=start&class=MyAdaptlet.class"));
	}

	@Test
	public void startThenStopMyAdaptlet() throws Exception {
		Web web = Web.admin();
		assertTrue(web.get(MANAGER + "?function=start&class=MyAdaptlet.class").contains("startup successful"));
		assertTrue(web.get(MANAGER).contains("function=stop&class=MyAdaptlet.class"));

		player.press(0, 0, 1, 1);
		assertTrue(player.seen.contains("0 0 2 1"));

		assertTrue(web.get(MANAGER + "?function=stop&class=MyAdaptlet.class").contains("shutdown successful"));
		assertTrue(web.get(MANAGER).contains("function=start&class=MyAdaptlet.class"));
		// Cleared so the echo seen earlier cannot satisfy the check below.
		player.seen.clear();
		player.press(0, 0, 1, 1);
		assertFalse(player.seen.contains("0 0 2 1"));
	}

	@Test
	public void startRefusesNonAdaptletMissingAndOutsideNames() throws Exception {
		Web web = Web.admin();
		File notAdaptlet = new File("target/classes/unnamed/NotAdaptlet.class");
		// A servlet class file stored under the adaptlet's name must be refused as not an
		// Adaptlet. After that, MyAdaptlet's bytes under the same file name must start, because
		// AdaptletClassLoader defines the class from the bytes with a null name and ignores the
		// file name.
		Files.copy(new File("target/classes/LoginServlet.class").toPath(), notAdaptlet.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try {
			assertTrue(web.get(MANAGER + "?function=start&class=NotAdaptlet.class").contains("illegal Adaptlet implementation"));
			Files.copy(new File("target/classes/unnamed/MyAdaptlet.class").toPath(), notAdaptlet.toPath(), StandardCopyOption.REPLACE_EXISTING);
			assertTrue(web.get(MANAGER + "?function=start&class=NotAdaptlet.class").contains("startup successful"));
			web.get(MANAGER + "?function=stop&class=NotAdaptlet.class");
		}
		finally {
			notAdaptlet.delete();
		}
		assertTrue(web.get(MANAGER + "?function=start&class=Missing.class").contains("startup failed"));
		// An empty file with no extension is still listed, with the quote after NoDot showing
		// where the link ends, yet starting it must fail.
		File noDot = new File("target/classes/unnamed/NoDot");
		Files.write(noDot.toPath(), new byte[0]);
		try {
			assertTrue(web.get(MANAGER).contains("function=start&class=NoDot'"));
			assertTrue(web.get(MANAGER + "?function=start&class=NoDot").contains("startup failed"));
		}
		finally {
			noDot.delete();
		}
		// %2F decodes to a slash, so this asks for a class one folder above the adaptlet folder;
		// the manager must answer with a failure.
		assertTrue(web.get(MANAGER + "?function=start&class=..%2FLoginServlet.class").contains("startup failed"));
	}

	@Test
	public void setTellsEveryAdaptletWhenOneThrows() {
		// player, thrower and later register in that order, so later's listener is called after
		// thrower's throws and must still record the event.
		Player thrower = new Player() {
			public void valueChanged(int card, int port, int line, int value) {
				throw new IllegalStateException("thrown by the test");
			}
		};
		Player later = new Player();
		try {
			player.press(1, 2, 3, 4);
			assertTrue(player.seen.contains("1 2 3 4") && later.seen.contains("1 2 3 4"));
		}
		finally {
			thrower.dispose();
			later.dispose();
		}
	}

	@Test
	public void installedAdaptletStartsAtBoot() throws Exception {
		File ini = new File("conf/AdaptletServlet.ini");
		byte[] saved = Files.readAllBytes(ini.toPath());
		Server rebooted = null;
		try {
			Web web = Web.admin();
			assertTrue(web.get(MANAGER + "?function=install&class=MyAdaptlet.class").contains("will be started at booting time"));
			assertTrue(new String(Files.readAllBytes(ini.toPath()), "UTF-8").contains("MyAdaptlet.class,"));
			assertTrue(web.get(MANAGER).contains("function=uninstall&class=MyAdaptlet.class"));

			// A second server in the same JVM reads the edited ini file at start and must be
			// running MyAdaptlet without any start request.
			rebooted = Web.startServer();
			Web after = new Web(rebooted);
			after.login("admin", "admin");
			assertTrue(after.get(MANAGER).contains("function=stop&class=MyAdaptlet.class"));
			after.get(MANAGER + "?function=stop&class=MyAdaptlet.class");

			assertTrue(web.get(MANAGER + "?function=uninstall&class=MyAdaptlet.class").contains("will not be started"));
			assertFalse(new String(Files.readAllBytes(ini.toPath()), "UTF-8").contains("MyAdaptlet.class"));
		}
		finally {
			Files.write(ini.toPath(), saved);
			if (rebooted != null) {
				rebooted.stop();
			}
		}
	}
}
