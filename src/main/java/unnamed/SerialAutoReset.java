package unnamed;

import com.decision.rp.ds.SystemResource;
import com.decision.rp.ps.SerialPortProcedure;
import com.decision.rp.user.Adaptlet;

import java.util.Properties;

public class SerialAutoReset extends Adaptlet implements Runnable
{
	protected Thread thread;

	public SerialAutoReset() throws Exception {
		super();
	}


	/**
	 * No images are served.
	 * @param type String
	 */
	public byte[] requestImage(String type, Properties prop) {
		return null;
	}

	/**
	 * Resets the serial port procedure every five minutes.
	 */
	public void run() {
		try { 
			// Resets at once on start, then every 300000 ms (5*60*1000).
			while ( true ) {
				SerialPortProcedure serial = (SerialPortProcedure) SystemResource.getSystemResource().procedures.get(7);
				serial.reset();
				System.out.println( "Try to reset serial port : " + toString() );
				// The catch is outside the loop, so any exception, including an interrupt, ends
				// the resets for good; stop() ends them by interrupting the thread.
				Thread.sleep(5*60*1000l);
			}
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}


	/**
	 * Called by a procedure service.
	 */
	public void start() {		
		thread = new Thread(this);
		thread.start();
	}
	
	
	/**
	 * Called by a procedure service.
	 */
	public void stop() {
		thread.interrupt();
	}


	/**
	 * An adaptlet is notified by an event change from the procedure service.
	 * @param card int
	 * @param port int
	 * @param value float
	 */
	public void valueChanged(int card, int port, float value) {}


	/**
	 * An adaptlet is notified by an event change from the procedure service.
	 * @param card int
	 * @param port int
	 * @param group int
	 * @param value int
	 */
	public void valueChanged(int card, int port, int group, int value) {
	}

}
