package unnamed;

import com.decision.rp.user.Adaptlet;

import java.util.Properties;

public class MyAdaptlet extends Adaptlet {
	
	public MyAdaptlet() throws Exception {
}
	
	public void start() {
		System.out.println("start ...");
	}
	public void stop() {
		System.out.println("stop ...");
	}
	public void valueChanged(int card, int port, int line, int value) {
		if ( card==0 && port==0 && line==1 && value==1 )
			set(0, 0, 2, 1);
	}
	
	/**
	 * Request the real time jpeg image.
	 */
	public byte[] requestImage(String type, Properties property) {
		
		byte[] data = null;
		if ( type.equals("realtime") ) {
			// Missing "view" and "rate" fall back to grabber 0 and quality 80; a non-numeric value
			// throws NumberFormatException.
			int grabberIndex = Integer.parseInt( property.getProperty("view", "0"));
			int quality = Integer.parseInt( property.getProperty("rate", "80"));
			data = getJPEGImage(grabberIndex, quality);
		}
		return data;
	}
}
