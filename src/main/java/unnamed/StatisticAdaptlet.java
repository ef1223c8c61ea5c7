package unnamed;

import com.decision.rp.jo.GridChart;
import com.decision.rp.user.Adaptlet;

import java.util.Properties;

public class StatisticAdaptlet extends Adaptlet {
	private long[][][][] ticks = new long[4][4][16][128];
	private double[][][][] values = new double[4][4][16][128];
	/**
	 * Next slot to write for each line; it stays at 127 once the buffer is full.
	 */
	private int[][][] indexs = new int[4][4][16];


	public StatisticAdaptlet() {
		super();
	}

	public void start() {
	}

	public void stop() {
	}

	private void shift(double[] value) {
		for ( int i=1; i<value.length; i++ ) {
			value[i-1] = value[i];
		}
	}

	private void shift(long[] value) {
		for ( int i=1; i<value.length; i++ ) {
			value[i-1] = value[i];
		}
	}

	public void valueChanged(int card, int port, int line, int value) {
		int index = indexs[card][port][line];
		ticks[card][port][line][index] = System.currentTimeMillis();
		values[card][port][line][index] = value;
		
		// once the last slot is used, drop the oldest sample instead of growing
		if ( index == 127 ) {
			// Slots 1 to 127 move down one place, dropping sample 0, and the next value overwrites
			// slot 127.
			shift(ticks[card][port][line]);
			shift(values[card][port][line]);
		}
		else {
			indexs[card][port][line]++;
		}
	}

	public byte[] requestImage(String type, Properties property) {
		byte[] data = null;
		
		if ( type.equals("state") ) {
			int card = Integer.parseInt(property.getProperty("card"));
			int port = Integer.parseInt(property.getProperty("port"));
			int line = Integer.parseInt(property.getProperty("line"));

			GridChart chart = createGridChart("Card Statistic","state",600,300);
			chart.setDateFormat("HH:mm:ss");
			
			long[] tick = ticks[card][port][line];
			double[] value = values[card][port][line];
			int num = indexs[card][port][line];
			// Each tick gets two points, first the previous value and then the new one, so the
			// line steps at each change.
			for ( int i=1; i<num; i++ ) {
				chart.insert(tick[i], value[i-1]);
				chart.insert(tick[i], value[i]);
			}
			
			data = chart.encodeAsPNG(2.0, -1.0);
		}
		
		return data;
	}
}
