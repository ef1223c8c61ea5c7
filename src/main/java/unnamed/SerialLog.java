package unnamed;

import com.decision.rp.user.Adaptlet;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

public class SerialLog extends Adaptlet implements Runnable {

	protected SerialPortClient serial;
	protected FileOutputStream output = null;


	/**
	 * No images are served.
	 * @param type String
	 */
	public byte[] requestImage(String type, Properties prop) {
		return null;
	}

	synchronized protected void reset() throws Exception {
		if ( output != null )
			output.close();
		
		// Opening without append truncates the file to zero length; the append-mode stream opened
		// below then collects later bytes.
		FileOutputStream dat = new FileOutputStream("/server/webapps/serial.dat");
		dat.flush();
		dat.close();
		
		output = new FileOutputStream("/server/webapps/serial.dat", true);
	}
	
	public void run() {
		try { 
			serial = getSerialPortClient("/dev/ttyS0", 9600, 8, 3, 0, 0);
			
			InputStream in = serial.getInputStream();			
			// read() blocks until the next byte; stop() closes the port, which ends the stream and
			// the loop.
			while ( serial != null ) {
				int c = in.read();
				if ( c == -1 )
					break;
				write(c);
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
		try {
			output = new FileOutputStream("/server/webapps/serial.dat", true);
		
			(new Thread(this)).start();
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Called by a procedure service.
	 */
	synchronized public void stop() {
		try {
			if ( serial != null )
				serial.close();
			if ( output != null )
				output.close();
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
		serial = null;
		output = null;
	}


	public void valueChanged(int card, int port, int line, int value) {
		if ( card==4 && port==1 && line==4 && value==1 ) {
			try {
				reset();				
				// After two seconds the line is set back to 0, so a later value of 1 on it
				// triggers another reset.
				Thread.sleep(2000l);
				set(4, 1, 4, 0);
			}
			catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	synchronized protected void write(int b) throws Exception {
		if ( output != null ) {
			output.write(b);
		}
	}

}
