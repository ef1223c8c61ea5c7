import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SerialLogTest {

	@Test
	public void lineFourEmptiesTheLogAndIsSetBack() throws Exception {
		File log = new File("/server/webapps/serial.dat");
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), "logged bytes".getBytes("UTF-8"));
		Web web = Web.admin();
		Player player = new Player();
		web.get("/servlet/AdaptletServlet?function=start&class=SerialLog.class");
		try {
			// "logged bytes" is 12 bytes in UTF-8, so the log is still untouched after the start.
			assertEquals(12, log.length());
			player.press(4, 1, 4, 1);
			assertEquals(0, log.length());
			assertTrue(player.seen.contains("4 1 4 0"));
		}
		finally {
			player.dispose();
			web.get("/servlet/AdaptletServlet?function=stop&class=SerialLog.class");
		}
	}
}
