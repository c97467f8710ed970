/*
 * One chart sample with an x position, a y value and an optional category label; index and labeled
 * take an int index as x and widen a float value to double.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

public record ChartPoint(double x, double y, String categoryLabel) {

    public ChartPoint(double x, double y) {
        this(x, y, null);
    }

    public static ChartPoint of(double x, double y) {
        return new ChartPoint(x, y);
    }

    public static ChartPoint index(int index, float value) {
        return new ChartPoint(index, value);
    }

    public static ChartPoint labeled(int index, float value, String label) {
        return new ChartPoint(index, value, label);
    }
}
