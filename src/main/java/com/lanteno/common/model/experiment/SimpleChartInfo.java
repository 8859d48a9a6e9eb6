/*
 * Mutable bean that pairs a chart image string with two rectangles of doubles, each given by x, y,
 * width and height, plus start and end rt values. Callers fill the image and the two rectangles
 * through setters and read them back through getters. The rt values can only be read.
 */
package com.lanteno.common.model.experiment;

public class SimpleChartInfo {

    /**
     * Kept as a plain string; this class never parses or checks its contents.
     */
    private String image;

    /**
     * First of four values giving a rectangle for the chart bounds, separate from the data range
     * rectangle below.
     */
    private double chartBoundsX;

    private double chartBoundsY;

    private double chartBoundsWidth;

    private double chartBoundsHeight;

    /**
     * First of four values giving a second rectangle for the data range. It is set independently
     * of the chart bounds, and nothing here keeps the two rectangles consistent.
     */
    private double dataRangeX;

    private double dataRangeY;

    private double dataRangeWidth;

    private double dataRangeHeight;

    /**
     * Only a getter exists for this field and startRt, so a new instance returns 0.0 from both
     * unless they are assigned by some means outside the setters.
     */
    private double endRt;

    private double startRt;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public double getChartBoundsX() {
        return chartBoundsX;
    }

    public void setChartBoundsX(double chartBoundsX) {
        this.chartBoundsX = chartBoundsX;
    }

    public double getChartBoundsY() {
        return chartBoundsY;
    }

    public void setChartBoundsY(double chartBoundsY) {
        this.chartBoundsY = chartBoundsY;
    }

    public double getChartBoundsWidth() {
        return chartBoundsWidth;
    }

    public void setChartBoundsWidth(double chartBoundsWidth) {
        this.chartBoundsWidth = chartBoundsWidth;
    }

    public double getChartBoundsHeight() {
        return chartBoundsHeight;
    }

    public void setChartBoundsHeight(double chartBoundsHeight) {
        this.chartBoundsHeight = chartBoundsHeight;
    }

    public double getDataRangeX() {
        return dataRangeX;
    }

    public void setDataRangeX(double dataRangeX) {
        this.dataRangeX = dataRangeX;
    }

    public double getDataRangeY() {
        return dataRangeY;
    }

    public void setDataRangeY(double dataRangeY) {
        this.dataRangeY = dataRangeY;
    }

    public double getDataRangeWidth() {
        return dataRangeWidth;
    }

    public void setDataRangeWidth(double dataRangeWidth) {
        this.dataRangeWidth = dataRangeWidth;
    }

    public double getDataRangeHeight() {
        return dataRangeHeight;
    }

    public void setDataRangeHeight(double dataRangeHeight) {
        this.dataRangeHeight = dataRangeHeight;
    }

    /**
     * Prints only the two rectangles. The image, startRt and endRt are left out.
     */
    @Override
    public String toString() {
        return "SimpleChartInfo{" +
                "chartBoundsX=" + chartBoundsX +
                ", chartBoundsY=" + chartBoundsY +
                ", chartBoundsWidth=" + chartBoundsWidth +
                ", chartBoundsHeight=" + chartBoundsHeight +
                ", dataRangeX=" + dataRangeX +
                ", dataRangeY=" + dataRangeY +
                ", dataRangeWidth=" + dataRangeWidth +
                ", dataRangeHeight=" + dataRangeHeight +
                '}';
    }

    public double getEndRt() {
        return endRt;
    }

    public double getStartRt() {
        return startRt;
    }
}
