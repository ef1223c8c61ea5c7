import com.decision.rp.user.Adaptlet;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * The tests' adaptlet: plays the box's input lines and records the events it is told of.
 */
public class Player extends Adaptlet {

	public final List<String> seen = new Vector<String>();

	public void start() {
	}

	public void stop() {
	}

	public byte[] requestImage(String type, Properties property) {
		return null;
	}

	public void valueChanged(int card, int port, int line, int value) {
		seen.add(card + " " + port + " " + line + " " + value);
	}

	public void press(int card, int port, int line, int value) {
		set(card, port, line, value);
	}

	public byte[] jpeg(int grabberIndex, int quality) {
		return getJPEGImage(grabberIndex, quality);
	}
}
