package unnamed;

import com.decision.rp.ds.SystemResource;
import com.decision.rp.ps.SerialPortProcedure;
import com.decision.rp.user.Adaptlet;

import java.util.Properties;

public class ResetSerial extends Adaptlet implements Runnable
{
	public ResetSerial() {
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
	 * Resets the serial port procedure after a short delay.
	 */
	public void run() {
		try { 
			// Runs on the thread from start(), so start() returns at once and the reset follows
			// 600 ms later.
			Thread.sleep(600l);
			// The cast fails if entry 7 is not a SerialPortProcedure; the catch below only prints
			// it.
			SerialPortProcedure serial = (SerialPortProcedure) SystemResource.getSystemResource().procedures.get(7);
			serial.reset();
			System.out.println( "ResetSerial............" + toString() );
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}


	/**
	 * Called by a procedure service.
	 */
	public void start() {		
		(new Thread(this)).start();
	}
	
	
	/**
	 * Called by a procedure service.
	 */
	public void stop() {
		// Only logs; the reset is one-shot and ends on its own.
		System.out.println( "ResetSerial is stop : " + toString() );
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
