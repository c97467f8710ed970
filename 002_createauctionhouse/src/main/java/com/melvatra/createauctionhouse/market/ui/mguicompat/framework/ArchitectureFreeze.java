package com.melvatra.createauctionhouse.market.ui.mguicompat.framework;

/**
 * Architecture freeze markers for the Modern GUI platform.
 *
 * <p><b>Extension boundaries:</b> external mods may only extend the descriptor,
 * view-model and composition layers.
 */
public final class ArchitectureFreeze {
    /**
     * Integration-contract version number for the Modern GUI platform.
     */
    public static final int API_VERSION = 1;

    public enum Layer {
        HOST,
        COMPONENTS,
        DESCRIPTORS,
        VIEWMODEL,
        OVERLAY,
        THEME,
        COMPOSITION
    }

    private ArchitectureFreeze() {
    }

    /**
     * Throws IllegalStateException for any layer other than DESCRIPTORS, VIEWMODEL or COMPOSITION,
     * including null.
     */
    public static void assertModIntegrationLayer(Layer layer) {
        if (layer != Layer.DESCRIPTORS && layer != Layer.VIEWMODEL && layer != Layer.COMPOSITION) {
            throw new IllegalStateException("External mods may only extend DESCRIPTORS, VIEWMODEL, or COMPOSITION — not " + layer);
        }
    }
}
