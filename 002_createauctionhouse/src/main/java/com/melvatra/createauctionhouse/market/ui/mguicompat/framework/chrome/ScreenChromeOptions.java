/*
 * Holds the on/off switches and the close callback read by ScreenHeaderControls.build. A fresh
 * instance shows only the settings button, and each setter returns the same object so options can
 * be chained.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chrome;

/**
 * Configuration for {@link ScreenHeaderControls}: which controls are
 * shown and what the close button does.
 */
public final class ScreenChromeOptions {
    private boolean showSettingsButton = true;
    private boolean showThemeSelector = false;
    private boolean showSizeSelector = false;
    private boolean showDensitySelector = false;
    private boolean showClose = false;
    /**
     * Left null, the header's close button falls back to clearing the current screen.
     */
    private Runnable onClose = null;

    /**
     * Each call returns a new instance, so chained changes on one screen's options never reach
     * another's.
     */
    public static ScreenChromeOptions defaults() {
        return new ScreenChromeOptions();
    }

    /**
     * Same as the defaults with the close button also enabled.
     */
    public static ScreenChromeOptions dashboard() {
        return defaults().showClose(true);
    }

    public boolean showSettingsButton() { return showSettingsButton; }
    public ScreenChromeOptions showSettingsButton(boolean v) { showSettingsButton = v; return this; }
    public boolean showThemeSelector() { return showThemeSelector; }
    public ScreenChromeOptions showThemeSelector(boolean v) { showThemeSelector = v; return this; }
    public boolean showSizeSelector() { return showSizeSelector; }
    public ScreenChromeOptions showSizeSelector(boolean v) { showSizeSelector = v; return this; }
    public boolean showDensitySelector() { return showDensitySelector; }
    public ScreenChromeOptions showDensitySelector(boolean v) { showDensitySelector = v; return this; }
    public boolean showClose() { return showClose; }
    public ScreenChromeOptions showClose(boolean v) { showClose = v; return this; }
    public Runnable onClose() { return onClose; }
    public ScreenChromeOptions onClose(Runnable r) { onClose = r; return this; }
}
