/*
 * Requests images from started adaptlets through the manager's requestImage function. The results
 * are compared with what a Player gets from getJPEGImage, or checked through the properties of the
 * decoded image. grab draws the same frame for an input each time, so encoding the same input at
 * the same quality must give equal bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class ImagesTest {

	private static final String MANAGER = "/servlet/AdaptletServlet";

	private Player player = new Player();

	@After
	public void disposePlayer() {
		player.dispose();
	}

	private static BufferedImage image(byte[] bytes) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(bytes));
	}

	@Test
	public void myAdaptletServesTheChosenInputAtTheChosenRate() throws Exception {
		Web web = Web.admin();
		web.get(MANAGER + "?function=start&class=MyAdaptlet.class");
		try {
			Web viewer = Web.client();
			// With neither view nor rate given, the adaptlet must send input 0 at quality 80.
			viewer.get(MANAGER + "?function=requestImage&id=realtime");
			assertArrayEquals(player.jpeg(0, 80), viewer.body);
			viewer.get(MANAGER + "?function=requestImage&id=realtime&view=1&rate=90");
			byte[] high = viewer.body;
			assertArrayEquals(player.jpeg(1, 90), high);
			viewer.get(MANAGER + "?function=requestImage&id=realtime&view=1&rate=10");
			assertArrayEquals(player.jpeg(1, 10), viewer.body);
			// Quality 10 must compress more than quality 90, and the width of 320 matches the
			// grabbed frame, so the image is not scaled.
			assertTrue(viewer.body.length < high.length);
			assertEquals(320, image(viewer.body).getWidth());
		}
		finally {
			web.get(MANAGER + "?function=stop&class=MyAdaptlet.class");
		}
	}

	@Test
	public void captureAdaptletServesInputTwoAtQualitySixty() throws Exception {
		Web web = Web.admin();
		web.get(MANAGER + "?function=start&class=CaptureAdaptlet.class");
		try {
			web.get(MANAGER + "?function=requestImage&id=realtime");
			assertArrayEquals(player.jpeg(2, 60), web.body);
			// A JPEG stream begins with the marker bytes FF D8.
			assertEquals((byte)0xFF, web.body[0]);
			assertEquals((byte)0xD8, web.body[1]);
		}
		finally {
			web.get(MANAGER + "?function=stop&class=CaptureAdaptlet.class");
		}
	}

	@Test
	public void statisticAdaptletChartsALinesStates() throws Exception {
		Web web = Web.admin();
		web.get(MANAGER + "?function=start&class=StatisticAdaptlet.class");
		try {
			web.get(MANAGER + "?function=requestImage&id=state&card=3&port=2&line=5");
			// The chart drawn before any events is kept to show that the later presses change the
			// drawing.
			byte[] empty = web.body;
			player.press(3, 2, 5, 1);
			player.press(3, 2, 5, 0);
			player.press(3, 2, 5, 1);
			web.get(MANAGER + "?function=requestImage&id=state&card=3&port=2&line=5");
			// A PNG signature carries the letters PNG at bytes 1 to 3.
			assertEquals("PNG", new String(web.body, 1, 3, "US-ASCII"));
			BufferedImage chart = image(web.body);
			assertEquals(600, chart.getWidth());
			assertEquals(300, chart.getHeight());
			assertFalse(java.util.Arrays.equals(empty, web.body));
		}
		finally {
			web.get(MANAGER + "?function=stop&class=StatisticAdaptlet.class");
		}
	}
}
