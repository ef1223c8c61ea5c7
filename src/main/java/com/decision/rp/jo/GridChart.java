/*
 * Collects time/value points into one series and renders them as a PNG line chart of a fixed pixel
 * size, with time on the horizontal axis and a value range chosen by the caller on the vertical
 * one. Points are added with insert, optionally after setDateFormat has set the time labels.
 * encodeAsPNG can be called any number of times, and each call draws the points added so far.
 */
package com.decision.rp.jo;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * A line chart of values over time, on a grid, drawn as PNG.
 */
public class GridChart {

	private String title;
	private int width;
	private int height;
	private XYSeries series;
	private DateAxis timeAxis = new DateAxis();

	public GridChart(String title, String label, int width, int height) {
		this.title = title;
		this.width = width;
		this.height = height;
		// autoSort false keeps points in insert order, and allowDuplicateXValues true lets two
		// points share a time, which the line draws as a vertical step.
		series = new XYSeries(label, false, true);
	}

	public void setDateFormat(String pattern) {
		timeAxis.setDateFormatOverride(new SimpleDateFormat(pattern));
	}

	/**
	 * Adds a point after the others; the same time twice draws a step.
	 */
	public void insert(long time, double value) {
		series.add(time, value);
	}

	/**
	 * max comes before min in this signature, but setRange receives them as (min, max); the series
	 * label becomes the title of the value axis.
	 */
	public byte[] encodeAsPNG(double max, double min) {
		NumberAxis valueAxis = new NumberAxis(series.getKey().toString());
		valueAxis.setRange(min, max);
		XYPlot plot = new XYPlot(new XYSeriesCollection(series), timeAxis, valueAxis, new XYLineAndShapeRenderer(true, false));
		JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
		try {
			return ChartUtils.encodeAsPNG(chart.createBufferedImage(width, height));
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
