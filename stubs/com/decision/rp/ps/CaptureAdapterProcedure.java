package com.decision.rp.ps;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Stand-in for the box's video capture adapter procedure, which cannot be had here.
 * The screen layout is kept in {@link #layout} (place to {source, x, y, width, height}),
 * and each input gives a test frame drawn with its number.
 */
public class CaptureAdapterProcedure {

	public Hashtable layout = new Hashtable();

	public void reset() {
		layout.clear();
	}

	public void place(int source, int place, int x, int y, int width, int height) {
		layout.put(place, new int[] {source, x, y, width, height});
	}

	public BufferedImage grab(int grabber) {
		BufferedImage frame = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = frame.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.BLUE, 320, 240, Color.ORANGE));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
		g.drawString("Input " + grabber, 60, 140);
		g.dispose();
		return frame;
	}
}
