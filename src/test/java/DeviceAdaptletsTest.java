/*
 * Starts the device-facing adaptlets through the manager and checks their effect on the capture
 * adapter's layout table (procedure 2) and on the serial port's reset counter (procedure 7). Line
 * presses come from a Player, and sources() turns the layout into a sorted string for comparison.
 * One test loads ViewChanger directly with AdaptletClassLoader and calls start, stop and dispose
 * itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.decision.rp.ds.ProcedureTable;
import com.decision.rp.ps.CaptureAdapterProcedure;
import com.decision.rp.ps.SerialPortProcedure;
import com.decision.rp.user.Adaptlet;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;

public class DeviceAdaptletsTest {

	private static final String MANAGER = "/servlet/AdaptletServlet";

	private Player player = new Player();
	/**
	 * Both procedures are taken from the table SystemResource builds; the casts throw
	 * ClassCastException if indexes 2 and 7 hold other types.
	 */
	private CaptureAdapterProcedure capture = (CaptureAdapterProcedure)ProcedureTable.getInstance().get(2);
	private SerialPortProcedure serial = (SerialPortProcedure)ProcedureTable.getInstance().get(7);

	@After
	public void disposePlayer() {
		player.dispose();
	}

	/** The sources of the layout by place, as "place=source ...". */
	private String sources() {
		StringBuilder sb = new StringBuilder();
		// TreeMap sorts the places in ascending order, so the string does not depend on Hashtable
		// order. Each value is {source, x, y, width, height} and only the source is kept, so place
		// 1 holding {3, ...} becomes "1=3".
		for (Object entry : new TreeMap<Object, Object>(capture.layout).entrySet()) {
			sb.append(((Map.Entry)entry).getKey()).append('=').append(((int[])((Map.Entry)entry).getValue())[0]).append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * Looks for any live thread with a frame in unnamed.SerialAutoReset, to tell whether the
	 * adaptlet's thread has ended after stop.
	 */
	private static boolean autoResetRuns() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals("unnamed.SerialAutoReset")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void viewChangerSwapsAPlaceWithTheLargeOne() throws Exception {
		Web web = Web.admin();
		web.get(MANAGER + "?function=start&class=ViewChanger.class");
		try {
			player.press(4, 1, 1, 1);
			assertEquals("0=0 1=3 2=2 3=1", sources());
			assertArrayEquals(new int[] {1, 1, 0, 3, 4}, (int[])capture.layout.get(3));
			assertTrue(player.seen.contains("4 1 1 0"));
		}
		finally {
			web.get(MANAGER + "?function=stop&class=ViewChanger.class");
		}
	}

	@Test
	public void defaultPackageViewChangerEnlargesAViewForTwoSeconds() throws Exception {
		Adaptlet viewChanger = (Adaptlet)AdaptletClassLoader.loadClass(new File("target/classes"), "ViewChanger").newInstance();
		viewChanger.start();
		try {
			long begin = System.currentTimeMillis();
			player.press(4, 1, 3, 1);
			// set calls valueChanged on this thread, so the elapsed time measures how long the
			// adaptlet's handler runs; it must take at least two seconds.
			assertTrue(System.currentTimeMillis() - begin >= 2000);
			assertEquals("0=0 1=1 2=2 3=3 4=3", sources());
			assertArrayEquals(new int[] {3, 1, 0, 3, 4}, (int[])capture.layout.get(4));
			assertTrue(player.seen.contains("4 1 3 0"));
		}
		finally {
			viewChanger.stop();
			viewChanger.dispose();
		}
	}

	@Test
	public void viewChanger8SwapsWithPlaceSevenAndStartRestores() throws Exception {
		Web web = Web.admin();
		web.get(MANAGER + "?function=start&class=ViewChanger8.class");
		player.press(4, 1, 2, 1);
		assertEquals("0=0 1=1 2=7 3=3 4=4 5=5 6=6 7=2", sources());
		assertArrayEquals(new int[] {2, 1, 1, 3, 3}, (int[])capture.layout.get(7));
		assertTrue(player.seen.contains("4 1 2 0"));

		web.get(MANAGER + "?function=stop&class=ViewChanger8.class");
		web.get(MANAGER + "?function=start&class=ViewChanger8.class");
		player.press(4, 1, 7, 1);
		assertEquals("0=0 1=1 2=2 3=3 4=4 5=5 6=6 7=7", sources());
		web.get(MANAGER + "?function=stop&class=ViewChanger8.class");
	}

	@Test
	public void resetSerialResetsOnceAfterStart() throws Exception {
		Web web = Web.admin();
		int before = serial.resets;
		web.get(MANAGER + "?function=start&class=ResetSerial.class");
		// Right after start no reset has happened yet; after 1.5 seconds exactly one must have
		// happened.
		assertEquals(before, serial.resets);
		Thread.sleep(1500);
		assertEquals(before + 1, serial.resets);
		web.get(MANAGER + "?function=stop&class=ResetSerial.class");
	}

	@Test
	public void serialAutoResetResetsAtStart() throws Exception {
		Web web = Web.admin();
		int before = serial.resets;
		web.get(MANAGER + "?function=start&class=SerialAutoReset.class");
		// Polls up to 50 times at 100 ms intervals, about five seconds, for the first reset; the
		// loop below polls the same way for the thread to end.
		for (int i = 0; i < 50 && serial.resets == before; i++) {
			Thread.sleep(100);
		}
		assertEquals(before + 1, serial.resets);
		web.get(MANAGER + "?function=stop&class=SerialAutoReset.class");
		for (int i = 0; i < 50 && autoResetRuns(); i++) {
			Thread.sleep(100);
		}
		assertFalse(autoResetRuns());
	}
}
