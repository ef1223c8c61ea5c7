/*
 * Base class for plug-in components. Each instance registers itself in a static list when it is
 * constructed and stays there until dispose, and set passes a line change to every registered
 * instance through valueChanged. Subclasses implement start, stop, requestImage and valueChanged.
 * The protected helpers give them a JPEG of a capture input found in the procedure table, a chart
 * to draw on, and an opened serial port.
 */
package com.decision.rp.user;

import com.decision.rp.ds.ProcedureTable;
import com.decision.rp.jo.GridChart;
import com.decision.rp.ps.CaptureAdapterProcedure;
import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

/**
 * The base class of every adaptlet, and the adaptlets' side of the procedure service:
 * each adaptlet created gets the events of the box's lines until it is disposed.
 */
public abstract class Adaptlet {

	/**
	 * Shared by all instances; Vector's methods are synchronized, so registrations and disposals
	 * from several threads do not corrupt the list.
	 */
	private static Vector adaptlets = new Vector();

	public Adaptlet() {
		adaptlets.add(this);
	}

	public abstract void start();

	public abstract void stop();

	public abstract byte[] requestImage(String type, Properties property);

	public abstract void valueChanged(int card, int port, int line, int value);

	public void dispose() {
		adaptlets.remove(this);
	}

	/**
	 * Sets a line of the box; every adaptlet, this one included, is told of it.
	 */
	protected void set(int card, int port, int line, int value) {
		// Iterates over a snapshot, so an adaptlet that disposes itself or creates another inside
		// valueChanged does not disturb the loop; an exception from one listener is printed and
		// the remaining ones still hear of the change.
		Object[] all = adaptlets.toArray();
		for (int i = 0; i < all.length; i++) {
			try {
				((Adaptlet)all[i]).valueChanged(card, port, line, value);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The frame of an input of the capture adapter as JPEG, quality in percent; null without one.
	 */
	protected byte[] getJPEGImage(int grabberIndex, int quality) {
		// Uses the first CaptureAdapterProcedure the table's iteration yields; Hashtable iteration
		// order is not defined, so if several entries qualify, which one is used is not fixed.
		Iterator procedures = ProcedureTable.getInstance().values().iterator();
		while (procedures.hasNext()) {
			Object procedure = procedures.next();
			if (procedure instanceof CaptureAdapterProcedure) {
				try {
					// next() throws NoSuchElementException if no JPEG writer is registered with
					// ImageIO.
					ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("jpeg").next();
					JPEGImageWriteParam param = new JPEGImageWriteParam(Locale.getDefault());
					param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					// Quality 80 becomes 0.8f; a value outside 0 to 100 gives a factor outside 0.0
					// to 1.0, which ImageWriteParam rejects with IllegalArgumentException.
					param.setCompressionQuality(quality / 100f);
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					ImageOutputStream output = ImageIO.createImageOutputStream(bytes);
					writer.setOutput(output);
					writer.write(null, new IIOImage(((CaptureAdapterProcedure)procedure).grab(grabberIndex), null, null), param);
					// Closing the image stream flushes the encoded bytes into the byte buffer
					// before the buffer is read.
					output.close();
					writer.dispose();
					return bytes.toByteArray();
				}
				catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
		// Reached only when no entry in the procedure table is a CaptureAdapterProcedure.
		return null;
	}

	protected GridChart createGridChart(String title, String label, int width, int height) {
		return new GridChart(title, label, width, height);
	}

	protected SerialPortClient getSerialPortClient(String port, int baudRate, int dataBits, int stopBits, int parity, int flowControl) throws IOException {
		return new SerialPortClient(port, baudRate, dataBits, stopBits, parity, flowControl);
	}

	/**
	 * An open serial port, read blocking.
	 */
	public static class SerialPortClient {

		private SerialPort serialPort;

		public SerialPortClient(String port, int baudRate, int dataBits, int stopBits, int parity, int flowControl) throws IOException {
			serialPort = SerialPort.getCommPort(port);
			serialPort.setComPortParameters(baudRate, dataBits, stopBits, parity);
			serialPort.setFlowControl(flowControl);
			// Blocking reads with a zero timeout make reads on the input stream wait until data
			// arrives instead of returning early.
			serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
			// If the port fails to open, the constructor throws, so any SerialPortClient that
			// exists holds an opened port.
			if (serialPort.openPort() == false) {
				throw new IOException("Cannot open the serial port : ".concat(port));
			}
		}

		public InputStream getInputStream() {
			return serialPort.getInputStream();
		}

		public void close() {
			serialPort.closePort();
		}
	}
}
