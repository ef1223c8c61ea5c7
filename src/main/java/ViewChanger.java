import com.decision.rp.ds.ProcedureTable;
import com.decision.rp.ps.CaptureAdapterProcedure;
import com.decision.rp.user.Adaptlet;

import java.util.Properties;

public class ViewChanger extends Adaptlet implements Runnable {

	protected Thread thread;
	/**
	 * Fetched from ProcedureTable slot 2 and cast when the object is built; every layout change
	 * goes through it.
	 */
	protected CaptureAdapterProcedure captureAdapterProcedure = (CaptureAdapterProcedure)ProcedureTable.getInstance().get(2);
	
	// Lays out the four small views and shows the selected one enlarged.
	protected void changeplace(int position) throws Exception {
		// reset runs before the five place calls, and only the last call varies, taking position
		// first. Any exception is printed and swallowed, so the declared Exception never reaches
		// callers.
		try {
			captureAdapterProcedure.reset();
			captureAdapterProcedure.place(0, 0, 0, 0, 1, 1);
			captureAdapterProcedure.place(1, 1, 0, 1, 1, 1);
			captureAdapterProcedure.place(2, 2, 0, 2, 1, 1);
			captureAdapterProcedure.place(3, 3, 0, 3, 1, 1);
			captureAdapterProcedure.place(position, 4, 1, 0, 3, 4);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public byte[] requestImage(String format, Properties properties) {
		return null;
	}

	@Override
	public void run() {
	}

	@Override
	public void start() {
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void stop() {
		// Only drops the thread reference; the thread is not interrupted.
		thread = null;
	}

	@Override
	public void valueChanged(int card, int port, int line, int value) {
		if (card == 4 && port == 1 && line == 0 && value == 1) {
			try {
				changeplace(line);
				Thread.sleep(2000);
				set(4, 1, 0, 0);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		else if (card == 4 && port == 1 && line == 1 && value == 1) {
			try {
				changeplace(line);
				Thread.sleep(2000);
				set(4, 1, 1, 0);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		else if (card == 4 && port == 1 && line == 2 && value == 1) {
			try {
				changeplace(line);
				Thread.sleep(2000);
				set(4, 1, 2, 0);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		else if (card == 4 && port == 1 && line == 3 && value == 1) {
			try {
				changeplace(line);
				Thread.sleep(2000);
				set(4, 1, 3, 0);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
