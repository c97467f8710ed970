/*
 * Holds the samples and styling of a line chart: one shared x array and one or more y series. Its
 * constructor checks that every per-series and per-sample array matches those lengths. Each static
 * of overload fills the options it lacks with null or false, and the fullest overload copies every
 * array before construction; the canonical constructor keeps whatever arrays it is given.
 * nearestIndexForCanvasX maps a mouse position back to a sample, and normalizedView derives a
 * second model whose y values are rescaled to the global range.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.plot;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * 笛卡尔折线模型：展示空间为 (x,y)。
 *
 * <p>折线 stroke 可为纯色、两色横向渐变，或按 {@link PlotGradient} 停靠色渐变（{@link PlotGradientSpace}）。</p>
 *
 * <p><strong>多序列</strong>：各 {@code double[]} 行长度须与 {@link #xs()} 一致。</p>
 *
 * @param hoverValueSuffix 悬停 HUD 中数值后缀；null 视为空串
 * @param seriesNames 与 {@link #seriesY()} 行一一对应的展示名；可空
 * @param seriesStrokeArgb 每条序列的 ARGB；可空
 * @param xTickLabels 横轴刻度文案（与 {@link #xs()} 等长）；可空
 * @param seriesStrokeGradientArgb 每条序列为 {@code null} 表示该条用 {@link #seriesStrokeArgb} 纯色，否则为两色 {@code [argb0, argb1]} 横向渐变；可空
 * @param seriesPlotGradients 每条序列为 {@code null} 表示该条不用停靠色渐变；否则按停靠色渐变（{@code POLYLINE_U} 沿折线、{@code DATA_Y} 沿数据 y）；可空
 * @param seriesStrokeThicknessDesign 每条序列的线宽（设计像素）；可空
 * @param gradientDataYMin DATA_Y 渐变采样下界，须与上界同时设置或同时为空；可空
 * @param gradientDataYMax DATA_Y 渐变采样上界，须大于下界；可空
 */
public record PlotCartesianModel(
        double[] xs,
        double[][] seriesY,
        String title,
        String xAxisLabel,
        String yAxisLabel,
        @Nullable String[] seriesNames,
        String hoverValueSuffix,
        boolean suppressPlotLegend,
        @Nullable int[] seriesStrokeArgb,
        @Nullable String[] xTickLabels,
        @Nullable int[][] seriesStrokeGradientArgb,
        @Nullable PlotGradient[] seriesPlotGradients,
        @Nullable int[] seriesStrokeThicknessDesign,
        @Nullable Double gradientDataYMin,
        @Nullable Double gradientDataYMax) {

    /**
     * Any optional array that is present must have one entry per series, or one per sample for
     * xTickLabels, so an index valid for seriesY or xs is valid for it too. A null xs, a null
     * seriesY or a null row inside seriesY fails here with a NullPointerException when its length
     * is read.
     */
    public PlotCartesianModel {
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(xAxisLabel, "xAxisLabel");
        Objects.requireNonNull(yAxisLabel, "yAxisLabel");
        // Null becomes the empty string here as well as in the factories, so direct construction
        // never stores a null suffix either.
        hoverValueSuffix = hoverValueSuffix == null ? "" : hoverValueSuffix;
        // Two samples is the minimum, so xs[0] and xs[xs.length - 1] are always different entries.
        if (xs.length < 2) {
            throw new IllegalArgumentException("need at least two samples");
        }
        if (seriesY.length == 0) {
            throw new IllegalArgumentException("need at least one series");
        }
        for (double[] s : seriesY) {
            if (s.length != xs.length) {
                throw new IllegalArgumentException("each series length must match xs");
            }
        }
        if (seriesNames != null && seriesNames.length != seriesY.length) {
            throw new IllegalArgumentException("seriesNames length must match series count");
        }
        if (seriesStrokeArgb != null && seriesStrokeArgb.length != seriesY.length) {
            throw new IllegalArgumentException("seriesStrokeArgb length must match series count");
        }
        if (xTickLabels != null && xTickLabels.length != xs.length) {
            throw new IllegalArgumentException("xTickLabels length must match xs");
        }
        if (seriesStrokeGradientArgb != null) {
            if (seriesStrokeGradientArgb.length != seriesY.length) {
                throw new IllegalArgumentException("seriesStrokeGradientArgb length must match series count");
            }
            // A row may be null, but a row that is present must hold exactly two colours, so rows
            // of length 1 or 3 are rejected.
            for (int i = 0; i < seriesStrokeGradientArgb.length; i++) {
                int[] g = seriesStrokeGradientArgb[i];
                if (g != null && g.length != 2) {
                    throw new IllegalArgumentException("seriesStrokeGradientArgb[" + i + "] must be null or int[2]");
                }
            }
        }
        // Only the length is checked here; entries may be null, and a non-null PlotGradient has
        // already passed its own constructor checks.
        if (seriesPlotGradients != null && seriesPlotGradients.length != seriesY.length) {
            throw new IllegalArgumentException("seriesPlotGradients length must match series count");
        }
        if (seriesStrokeThicknessDesign != null && seriesStrokeThicknessDesign.length != seriesY.length) {
            throw new IllegalArgumentException("seriesStrokeThicknessDesign length must match series count");
        }
        // The bounds come as a pair, so setting just one of them throws. Once both are set, the
        // maximum must be strictly above the minimum, so equal bounds such as 5 and 5 are
        // rejected.
        if ((gradientDataYMin == null) != (gradientDataYMax == null)) {
            throw new IllegalArgumentException("gradientDataYMin and gradientDataYMax must be both set or both null");
        }
        if (gradientDataYMin != null && gradientDataYMax <= gradientDataYMin) {
            throw new IllegalArgumentException("gradientDataYMax must be greater than gradientDataYMin");
        }
    }

    /** 第一条序列。 */
    public double[] ys() {
        // Returns the stored first row itself, not a copy. That row always exists because the
        // constructor rejects an empty seriesY.
        return seriesY[0];
    }

    public int seriesCount() {
        return seriesY.length;
    }

    public double[] series(int index) {
        // Indexes seriesY directly, so an index outside 0..seriesCount()-1 throws
        // ArrayIndexOutOfBoundsException.
        return seriesY[index];
    }

    /**
     * Single-series shortcut with an empty hover suffix; the six-argument overload does the
     * copying.
     */
    public static PlotCartesianModel of(double[] xs, double[] ys, String title, String xAxisLabel, String yAxisLabel) {
        return of(xs, ys, title, xAxisLabel, yAxisLabel, "");
    }

    public static PlotCartesianModel of(
            double[] xs,
            double[] ys,
            String title,
            String xAxisLabel,
            String yAxisLabel,
            String hoverSuffix) {
        // Clones xs and ys and wraps ys as the only row, then calls the constructor without going
        // through the full overload, so every option after the suffix is null or false.
        return new PlotCartesianModel(
                xs.clone(), new double[][] {ys.clone()}, title, xAxisLabel, yAxisLabel, null, hoverSuffix == null ? "" : hoverSuffix,
                false, null, null, null, null, null, null, null);
    }

    public static PlotCartesianModel of(
            double[] xs,
            double[][] seriesY,
            String title,
            String xAxisLabel,
            String yAxisLabel) {
        // From here on, each multi-series overload passes null or false for the options it lacks
        // and delegates to the fifteen-argument overload, which copies the arrays.
        return of(xs, seriesY, title, xAxisLabel, yAxisLabel, null, "", false, null, null, null, null, null, null, null);
    }

    public static PlotCartesianModel of(
            double[] xs,
            double[][] seriesY,
            String title,
            String xAxisLabel,
            String yAxisLabel,
            @Nullable String[] seriesNames,
            String hoverSuffix) {
        return of(xs, seriesY, title, xAxisLabel, yAxisLabel, seriesNames, hoverSuffix, false, null, null, null, null, null, null, null);
    }

    public static PlotCartesianModel of(
            double[] xs,
            double[][] seriesY,
            String title,
            String xAxisLabel,
            String yAxisLabel,
            @Nullable String[] seriesNames,
            String hoverSuffix,
            boolean suppressPlotLegend) {
        return of(xs, seriesY, title, xAxisLabel, yAxisLabel, seriesNames, hoverSuffix, suppressPlotLegend, null, null, null, null, null, null, null);
    }

    public static PlotCartesianModel of(
            double[] xs,
            double[][] seriesY,
            String title,
            String xAxisLabel,
            String yAxisLabel,
            @Nullable String[] seriesNames,
            String hoverSuffix,
            boolean suppressPlotLegend,
            @Nullable int[] seriesStrokeArgb) {
        return of(xs, seriesY, title, xAxisLabel, yAxisLabel, seriesNames, hoverSuffix, suppressPlotLegend, seriesStrokeArgb, null, null, null, null, null, null);
    }

    public static PlotCartesianModel of(
            double[] xs,
            double[][] seriesY,
            String title,
            String xAxisLabel,
            String yAxisLabel,
            @Nullable String[] seriesNames,
            String hoverSuffix,
            boolean suppressPlotLegend,
            @Nullable int[] seriesStrokeArgb,
            @Nullable String[] xTickLabels) {
        return of(xs, seriesY, title, xAxisLabel, yAxisLabel, seriesNames, hoverSuffix, suppressPlotLegend, seriesStrokeArgb, xTickLabels, null, null, null, null, null);
    }

    public static PlotCartesianModel of(
            double[] xs,
            double[][] seriesY,
            String title,
            String xAxisLabel,
            String yAxisLabel,
            @Nullable String[] seriesNames,
            String hoverSuffix,
            boolean suppressPlotLegend,
            @Nullable int[] seriesStrokeArgb,
            @Nullable String[] xTickLabels,
            @Nullable int[][] seriesStrokeGradientArgb) {
        return of(xs, seriesY, title, xAxisLabel, yAxisLabel, seriesNames, hoverSuffix, suppressPlotLegend, seriesStrokeArgb, xTickLabels, seriesStrokeGradientArgb, null, null, null, null);
    }

    public static PlotCartesianModel of(
            double[] xs,
            double[][] seriesY,
            String title,
            String xAxisLabel,
            String yAxisLabel,
            @Nullable String[] seriesNames,
            String hoverSuffix,
            boolean suppressPlotLegend,
            @Nullable int[] seriesStrokeArgb,
            @Nullable String[] xTickLabels,
            @Nullable int[][] seriesStrokeGradientArgb,
            @Nullable PlotGradient[] seriesPlotGradients) {
        return of(xs, seriesY, title, xAxisLabel, yAxisLabel, seriesNames, hoverSuffix, suppressPlotLegend, seriesStrokeArgb, xTickLabels, seriesStrokeGradientArgb, seriesPlotGradients, null, null, null);
    }

    public static PlotCartesianModel of(
            double[] xs,
            double[][] seriesY,
            String title,
            String xAxisLabel,
            String yAxisLabel,
            @Nullable String[] seriesNames,
            String hoverSuffix,
            boolean suppressPlotLegend,
            @Nullable int[] seriesStrokeArgb,
            @Nullable String[] xTickLabels,
            @Nullable int[][] seriesStrokeGradientArgb,
            @Nullable PlotGradient[] seriesPlotGradients,
            @Nullable int[] seriesStrokeThicknessDesign) {
        return of(xs, seriesY, title, xAxisLabel, yAxisLabel, seriesNames, hoverSuffix, suppressPlotLegend, seriesStrokeArgb, xTickLabels, seriesStrokeGradientArgb, seriesPlotGradients, seriesStrokeThicknessDesign, null, null);
    }

    public static PlotCartesianModel of(
            double[] xs,
            double[][] seriesY,
            String title,
            String xAxisLabel,
            String yAxisLabel,
            @Nullable String[] seriesNames,
            String hoverSuffix,
            boolean suppressPlotLegend,
            @Nullable int[] seriesStrokeArgb,
            @Nullable String[] xTickLabels,
            @Nullable int[][] seriesStrokeGradientArgb,
            @Nullable PlotGradient[] seriesPlotGradients,
            @Nullable int[] seriesStrokeThicknessDesign,
            @Nullable Double gradientDataYMin,
            @Nullable Double gradientDataYMax) {
        // Each row is cloned, not just the outer array, so later writes to the caller's arrays do
        // not reach the model. Gradient rows and PlotGradient entries are copied the same way,
        // with null entries kept as null. The boxed Double bounds are immutable, so they are
        // passed as they are.
        double[][] copy = java.util.Arrays.stream(seriesY).map(double[]::clone).toArray(double[][]::new);
        return new PlotCartesianModel(
                xs.clone(),
                copy,
                title,
                xAxisLabel,
                yAxisLabel,
                seriesNames == null ? null : seriesNames.clone(),
                hoverSuffix == null ? "" : hoverSuffix,
                suppressPlotLegend,
                seriesStrokeArgb == null ? null : seriesStrokeArgb.clone(),
                xTickLabels == null ? null : xTickLabels.clone(),
                seriesStrokeGradientArgb == null
                        ? null
                        : java.util.Arrays.stream(seriesStrokeGradientArgb)
                                .map(g -> g == null ? null : g.clone())
                                .toArray(int[][]::new),
                seriesPlotGradients == null
                        ? null
                        : java.util.Arrays.stream(seriesPlotGradients)
                                .map(g -> g == null ? null : g.copy())
                                .toArray(PlotGradient[]::new),
                seriesStrokeThicknessDesign == null ? null : seriesStrokeThicknessDesign.clone(),
                gradientDataYMin,
                gradientDataYMax);
    }

    /** 将一列 y 映射为 x=0..n-1 的等间距序列。 */
    public static PlotCartesianModel fromSequentialY(
            double[] ys,
            String title,
            String xAxisLabel,
            String yAxisLabel) {
        // For ys {4, 7, 5} this gives xs {0, 1, 2}; fewer than two values fail in the constructor.
        double[] xs = new double[ys.length];
        for (int i = 0; i < ys.length; i++) {
            xs[i] = i;
        }
        return of(xs, ys.clone(), title, xAxisLabel, yAxisLabel);
    }

    /**
     * 按画布横坐标选择 x 最近的采样下标。
     */
    public int nearestIndexForCanvasX(int contentX, int contentW, int mouseX) {
        // The content width is mapped linearly onto the range from the first to the last x, and
        // the nearest sample is then found by its actual x value, so unevenly spaced samples are
        // matched by where they lie.
        double xmin = xs[0];
        double xmax = xs[xs.length - 1];
        // Positions left or right of the content area clamp to the first or last end. Example:
        // contentX=10, contentW=100, mouseX=60 gives t=0.5; with xs {0, 1, 2, 4} that makes gx=2
        // and returns index 2.
        double t = (mouseX - contentX) / (double) contentW;
        t = Mth.clamp(t, 0, 1);
        double gx = xmin + t * (xmax - xmin);
        int best = 0;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < xs.length; i++) {
            double d = Math.abs(xs[i] - gx);
            // The strict less-than keeps the lower index on a tie; for example, gx=1.5 with xs {0,
            // 1, 2} returns 1.
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * 按 <strong>全局 y 范围</strong>（所有序列）映射到 [0,1]，x 不变。
     *
     * @param padFractionY 在 min/max 外各留多少留白比例；0 表示完全贴边
     */
    public PlotCartesianModel normalizedView(double padFractionY) {
        double ymin = globalMin(seriesY);
        double ymax = globalMax(seriesY);
        // The 1e-6 floor keeps a flat series from dividing by zero. If every value is 5 and there
        // is no padding, lo=5 and hi=5+1e-6, so every normalized value is 0.
        double span = Math.max(1e-6, ymax - ymin);
        double pad = span * padFractionY;
        double lo = ymin - pad;
        // hi equals ymax+pad whenever the floor is not used. Example: ymin=10, ymax=30 and
        // padFractionY=0.1 give span 20, pad 2, lo 8 and hi 32, so 10 maps to 2/24 ≈ 0.083 and 30
        // maps to 22/24 ≈ 0.917. With non-negative padding, every result stays inside [0,1].
        double hi = lo + span + 2 * pad;
        double[][] ny = new double[seriesY.length][];
        for (int s = 0; s < seriesY.length; s++) {
            ny[s] = new double[xs.length];
            for (int i = 0; i < xs.length; i++) {
                ny[s][i] = (seriesY[s][i] - lo) / (hi - lo);
            }
        }
        // The y-axis label gains a " (norm)" suffix and both gradient y bounds are reset to null.
        // seriesNames and seriesStrokeArgb are passed on as the same array references, while xs,
        // tick labels, gradient rows, PlotGradient entries and thicknesses are copied.
        return new PlotCartesianModel(
                xs.clone(), ny, title, xAxisLabel, yAxisLabel + " (norm)", seriesNames != null ? seriesNames : null, hoverValueSuffix, suppressPlotLegend,
                seriesStrokeArgb,
                xTickLabels == null ? null : xTickLabels.clone(),
                seriesStrokeGradientArgb == null
                        ? null
                        : java.util.Arrays.stream(seriesStrokeGradientArgb)
                                .map(g -> g == null ? null : g.clone())
                                .toArray(int[][]::new),
                seriesPlotGradients == null
                        ? null
                        : java.util.Arrays.stream(seriesPlotGradients)
                                .map(g -> g == null ? null : g.copy())
                                .toArray(PlotGradient[]::new),
                seriesStrokeThicknessDesign == null ? null : seriesStrokeThicknessDesign.clone(),
                null,
                null);
    }

    /**
     * Scans every value of every series, starting from positive infinity so that any finite value
     * replaces it; globalMax does the same from negative infinity.
     */
    private static double globalMin(double[][] ys) {
        double m = Double.POSITIVE_INFINITY;
        for (double[] s : ys) {
            for (double v : s) {
                m = Math.min(m, v);
            }
        }
        return m;
    }

    private static double globalMax(double[][] ys) {
        double m = Double.NEGATIVE_INFINITY;
        for (double[] s : ys) {
            for (double v : s) {
                m = Math.max(m, v);
            }
        }
        return m;
    }

    @Nullable
    public String[] seriesNames() {
        return seriesNames;
    }

    @Nullable
    public int[] seriesStrokeArgb() {
        return seriesStrokeArgb;
    }

    @Nullable
    public String[] xTickLabels() {
        return xTickLabels;
    }

    @Nullable
    public int[][] seriesStrokeGradientArgb() {
        return seriesStrokeGradientArgb;
    }

    @Nullable
    public PlotGradient[] seriesPlotGradients() {
        return seriesPlotGradients;
    }

    @Nullable
    public int[] seriesStrokeThicknessDesign() {
        return seriesStrokeThicknessDesign;
    }

    @Nullable
    public Double gradientDataYMin() {
        return gradientDataYMin;
    }

    @Nullable
    public Double gradientDataYMax() {
        return gradientDataYMax;
    }
}
