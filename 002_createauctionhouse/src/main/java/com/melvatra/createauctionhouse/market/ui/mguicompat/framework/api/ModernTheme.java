/*
 * Record that wraps ThemeTokens and exposes them under semantic color names for screen code. The
 * factories pick preset token sets from ThemeRegistry. Most accessors return a single token
 * directly, and several names map to the same token. borderSubtle is the only value derived from a
 * token.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeRegistry;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeTokens;

public record ModernTheme(ThemeTokens tokens) {

    public static ModernTheme of(ThemeTokens tokens) {
        return new ModernTheme(tokens);
    }

    public static ModernTheme defaults() {
        // The default theme is the EMBER preset.
        return of(ThemeRegistry.EMBER);
    }

    @Deprecated
    public static ModernTheme modernDark() {
        // The deprecated name returns the minimal flat preset, so modernDark and minimalFlat
        // produce equal records.
        return minimalFlat();
    }

    public static ModernTheme denseAdmin() {
        return of(ThemeRegistry.DENSE_ADMIN);
    }

    public static ModernTheme industrialGlass() {
        return of(ThemeRegistry.INDUSTRIAL);
    }

    public static ModernTheme highContrast() {
        return of(ThemeRegistry.HIGH_CONTRAST);
    }

    public static ModernTheme minimalFlat() {
        return of(ThemeRegistry.MINIMAL_FLAT);
    }

    public String id() {
        return tokens.id();
    }

    public int backgroundBase() {
        return tokens.background();
    }

    public int backgroundSubtle() {
        return tokens.backgroundSubtle();
    }

    public int surface() {
        return tokens.surface();
    }

    public int surfaceRaised() {
        return tokens.surfaceElevated();
    }

    public int surfaceSunken() {
        return tokens.surfaceSunken();
    }

    public int surfaceHover() {
        return tokens.hover();
    }

    public int surfaceActive() {
        return tokens.active();
    }

    public int borderSubtle() {
        // The normal border token passed through ThemeTokens.withAlpha with a factor of 0.45; how
        // that factor is applied is defined by withAlpha.
        return ThemeTokens.withAlpha(tokens.border(), 0.45f);
    }

    public int borderNormal() {
        return tokens.border();
    }

    public int borderStrong() {
        return tokens.borderStrong();
    }

    public int textPrimary() {
        return tokens.textPrimary();
    }

    public int textSecondary() {
        // Returns textMuted, the same token as textMuted below, so the two cannot be themed apart.
        return tokens.textMuted();
    }

    public int textMuted() {
        return tokens.textMuted();
    }

    public int textDisabled() {
        return tokens.textDisabled();
    }

    public int accent() {
        return tokens.accent();
    }

    public int accentHover() {
        return tokens.accentHover();
    }

    public int accentActive() {
        // Uses the shared active token, the same one as surfaceActive and rowSelected, not a
        // separate accent shade.
        return tokens.active();
    }

    public int success() {
        return tokens.success();
    }

    public int warning() {
        return tokens.warning();
    }

    public int danger() {
        return tokens.danger();
    }

    public int info() {
        return tokens.info();
    }

    public int focusRing() {
        return tokens.focusRing();
    }

    public int modalBackdrop() {
        return tokens.modalBackdrop();
    }

    public int[] chartPalette() {
        return tokens.chartPalette();
    }

    public int rowHover() {
        // Row hover and row selection reuse the general hover and active surface tokens.
        return tokens.hover();
    }

    public int rowSelected() {
        return tokens.active();
    }

    public int inputBackground() {
        return tokens.inputBackground();
    }

    public int inputBorder() {
        // The input border shares the normal border. The focused and invalid states reuse
        // focusRing and danger.
        return tokens.border();
    }

    public int inputBorderFocused() {
        return tokens.focusRing();
    }

    public int inputBorderInvalid() {
        return tokens.danger();
    }
}
