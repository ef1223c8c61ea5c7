/*
 * Serves a live JPEG frame for "realtime" requests from a fixed grabber and quality; its start,
 * stop and value events do nothing.
 */
package unnamed;

import com.decision.rp.user.Adaptlet;

import java.util.Properties;

public class CaptureAdaptlet extends Adaptlet {

	public void start() {
	}

	public void stop() {
	}

	public void valueChanged(int card, int port, int line, int value) {
	}

	/**
	 * Request the real time jpeg image.
	 */
	public byte[] requestImage(String type, Properties property) {

		byte[] data = null;
		// Any other type returns null.
		if (type.equals("realtime")) {
			int grabberIndex = 2;
			int quality = 60;
			data = getJPEGImage(grabberIndex, quality);
		}
		return data;
	}
}
