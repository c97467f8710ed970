/*
 * Maps a user chart preference onto a chart kind. The preferred kind replaces the current one only
 * when both belong to the same family (line/bar, or pie/donut); otherwise the kind is left
 * unchanged. Null arguments become AUTO, EMPTY, an empty model or default options. An AUTO
 * preference or empty data returns the input unchanged. resolve works on a whole model using its
 * cartesian and polar checks, can also rewrite the smoothLines option, and builds a new model only
 * when the kind actually changes.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import net.minecraft.network.chat.Component;

public final class ChartPreferenceResolver {
    private ChartPreferenceResolver() {
    }

    public static ChartKind resolveRequestedKind(ChartKind requested, ChartPreferenceKind preference) {
        ChartKind safeRequested = requested == null ? ChartKind.EMPTY : requested;
        ChartPreferenceKind safePreference = preference == null ? ChartPreferenceKind.AUTO : preference;
        if (safePreference == ChartPreferenceKind.AUTO || safeRequested == ChartKind.EMPTY) {
            return safeRequested;
        }

        return switch (safePreference) {
            case AUTO -> safeRequested;
            // Example: SMOOTH_LINE turns a requested BAR into LINE but leaves a requested PIE
            // unchanged; this method does not set smoothing itself.
            case LINE, SMOOTH_LINE -> isLineFamily(safeRequested) || safeRequested == ChartKind.BAR
                    ? ChartKind.LINE
                    : safeRequested;
            case MULTI_LINE -> isLineFamily(safeRequested) || safeRequested == ChartKind.BAR
                    ? ChartKind.MULTI_LINE
                    : safeRequested;
            case BAR -> isLineFamily(safeRequested) || safeRequested == ChartKind.BAR
                    ? ChartKind.BAR
                    : safeRequested;
            case PIE -> isPolarFamily(safeRequested) ? ChartKind.PIE : safeRequested;
            case DONUT -> isPolarFamily(safeRequested) ? ChartKind.DONUT : safeRequested;
            // A DUAL_AXIS preference never converts another kind into DUAL_AXIS.
            case DUAL_AXIS -> safeRequested == ChartKind.DUAL_AXIS ? ChartKind.DUAL_AXIS : safeRequested;
        };
    }

    public static ResolvedChart resolve(ChartModel model, ChartOptions options, ChartPreferenceKind preference) {
        ChartModel safeModel = model == null ? ChartModel.empty(Component.empty()) : model;
        ChartOptions safeOptions = options == null ? ChartOptions.defaults() : options;
        ChartPreferenceKind safePreference = preference == null ? ChartPreferenceKind.AUTO : preference;
        if (safePreference == ChartPreferenceKind.AUTO || safeModel.isEmpty()) {
            return new ResolvedChart(safeModel, safeOptions);
        }

        ChartKind nextKind = resolveModelKind(safeModel, safePreference);
        ChartOptions nextOptions = applySmoothingPreference(safeOptions, safePreference, nextKind);

        // The model instance is reused when its kind is unchanged, but the options may still
        // differ because of the smoothing preference.
        if (nextKind == safeModel.kind()) {
            return new ResolvedChart(safeModel, nextOptions);
        }

        return new ResolvedChart(
                new ChartModel(
                        safeModel.title(),
                        nextKind,
                        safeModel.series(),
                        safeModel.xAxis(),
                        safeModel.leftYAxis(),
                        safeModel.rightYAxis()
                ),
                nextOptions
        );
    }

    private static ChartKind resolveModelKind(ChartModel model, ChartPreferenceKind preference) {
        return switch (preference) {
            case AUTO -> model.kind();
            // DUAL_AXIS models keep their kind even though they are cartesian.
            case LINE, SMOOTH_LINE -> model.isCartesian() && model.kind() != ChartKind.DUAL_AXIS
                    ? ChartKind.LINE
                    : model.kind();
            case MULTI_LINE -> model.isCartesian() && model.kind() != ChartKind.DUAL_AXIS
                    ? ChartKind.MULTI_LINE
                    : model.kind();
            case BAR -> model.isCartesian() && model.kind() != ChartKind.DUAL_AXIS
                    ? ChartKind.BAR
                    : model.kind();
            case PIE -> model.isPolar() ? ChartKind.PIE : model.kind();
            case DONUT -> model.isPolar() ? ChartKind.DONUT : model.kind();
            case DUAL_AXIS -> model.kind() == ChartKind.DUAL_AXIS ? ChartKind.DUAL_AXIS : model.kind();
        };
    }

    private static ChartOptions applySmoothingPreference(
            ChartOptions options,
            ChartPreferenceKind preference,
            ChartKind kind
    ) {
        // Example: SMOOTH_LINE on a DUAL_AXIS model keeps DUAL_AXIS as the kind, but that kind is
        // line-capable, so smoothLines becomes true.
        boolean lineCapable = kind == ChartKind.LINE || kind == ChartKind.MULTI_LINE || kind == ChartKind.DUAL_AXIS;
        if (!lineCapable) {
            return options;
        }
        if (preference == ChartPreferenceKind.SMOOTH_LINE) {
            return options.toBuilder().smoothLines(true).build();
        }
        // MULTI_LINE and BAR preferences leave smoothing as configured.
        if (preference == ChartPreferenceKind.LINE) {
            return options.toBuilder().smoothLines(false).build();
        }
        return options;
    }

    private static boolean isLineFamily(ChartKind kind) {
        return kind == ChartKind.LINE || kind == ChartKind.MULTI_LINE;
    }

    private static boolean isPolarFamily(ChartKind kind) {
        return kind == ChartKind.PIE || kind == ChartKind.DONUT;
    }

    public record ResolvedChart(ChartModel model, ChartOptions options) {
    }
}
