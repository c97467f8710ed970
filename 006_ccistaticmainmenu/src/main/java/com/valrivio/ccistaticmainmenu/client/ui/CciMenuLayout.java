/*
 * Works out where the menu title and the six menu buttons go, and how big they are, from the
 * screen size. rebuild does all of it in order. It derives uiScale from the screen compared with
 * an 854x480 reference, then sizes the metrics and title scales from it. It then picks a Profile,
 * shrinks the metrics once if the button stack does not fit, and places the title and buttons.
 * Renderers read the results through the accessors, so rebuild must run before those values mean
 * anything. syncTitleToRaster moves only the title, for example after the title raster's height
 * changes.
 */
package com.valrivio.ccistaticmainmenu.client.ui;

import com.valrivio.ccistaticmainmenu.client.config.CciClientConfig;

import net.minecraft.util.Mth;

public final class CciMenuLayout {
    /**
     * uiScale is min(w/854, h/480), clamped to 0.55..1.45. For example, 1708x960 gives 2.0 and is
     * clamped to 1.45, while 427x240 gives 0.5 and is raised to 0.55.
     */
    private static final float REF_WIDTH = 854.0f;
    private static final float REF_HEIGHT = 480.0f;

    /**
     * Slot numbers index btnX/btnY/btnW and are passed to CciClientConfig.showMenuSlot.
     */
    public static final int BUTTON_COUNT = 6;
    public static final int SLOT_JOIN = 0;
    public static final int SLOT_SINGLE = 1;
    public static final int SLOT_MULTI = 2;
    public static final int SLOT_MODS = 3;
    public static final int SLOT_OPTIONS = 4;
    public static final int SLOT_QUIT = 5;

    public enum Profile {
        SIDE_RAIL,
        WIDE,
        STACKED
    }

    /**
     * These initial values only apply until the first rebuild overwrites them.
     */
    private Profile profile = Profile.SIDE_RAIL;
    private float uiScale = 1.0f;
    private float titleScaleCreate = CciTheme.TITLE_SCALE_CREATE;
    private float titleScaleCapital = CciTheme.TITLE_SCALE_CAPITAL;
    private float titleScaleSubtitle = CciTheme.TITLE_SCALE_SUBTITLE;

    private int margin;
    private int railW = 240;
    private int standardButtonH = 38;
    private int joinButtonH = 46;
    private int buttonGap = 10;

    private int titleX;
    private int titleY;

    /**
     * Only x, y and width are stored per slot; buttonH derives the height from the slot number.
     */
    private final int[] btnX = new int[BUTTON_COUNT];
    private final int[] btnY = new int[BUTTON_COUNT];
    private final int[] btnW = new int[BUTTON_COUNT];

    private int screenW;
    private int screenH;

    /**
     * The order matters: scaled() reads uiScale, and chooseProfile and availableContentHeight read
     * the title scales through titleBlockHeight, so both must be set before the profile is chosen.
     */
    public void rebuild(int width, int height) {
        // The floor of 1 keeps the aspect ratio and scale divisions away from zero.
        screenW = Math.max(1, width);
        screenH = Math.max(1, height);
        uiScale = Mth.clamp(Math.min(screenW / REF_WIDTH, screenH / REF_HEIGHT), 0.55f, 1.45f);

        margin = scaled(CciTheme.CONTENT_MARGIN);
        // The rail is a third of the screen width, held to 200..280 before scaling; an 854-wide
        // screen gives 284, which becomes 280, which becomes 280 at scale 1.
        railW = scaled(Math.min(280, Math.max(200, screenW / 3)));
        standardButtonH = scaled(36);
        joinButtonH = scaled(44);
        buttonGap = scaled(8);

        titleScaleCreate = Mth.clamp(CciTheme.TITLE_SCALE_CREATE * uiScale, 1.5f, 2.6f);
        titleScaleCapital = Mth.clamp(CciTheme.TITLE_SCALE_CAPITAL * uiScale, 2.4f, 5.2f);
        titleScaleSubtitle = Mth.clamp(CciTheme.TITLE_SCALE_SUBTITLE * uiScale, 1.1f, 1.85f);

        // The profile is chosen from the unshrunk metrics, so a stack that overflows always
        // selects STACKED before fitButtonMetrics shrinks it.
        profile = chooseProfile();
        fitButtonMetrics(availableContentHeight());
        applyProfileLayout();
    }

    private Profile chooseProfile() {
        float aspect = (float) screenW / (float) screenH;
        int stackH = buttonStackHeight();
        int contentH = availableContentHeight();

        // The size thresholds scale with uiScale; at scale 1, a screen under 360 tall or 420 wide
        // is stacked.
        if (contentH < stackH || screenH < scaled(360) || screenW < scaled(420)) {
            return Profile.STACKED;
        }
        // For example, 2560x1080 has an aspect of about 2.37 and becomes WIDE if it is also at
        // least scaled(720) wide.
        if (aspect >= 2.15f && screenW >= scaled(720)) {
            return Profile.WIDE;
        }
        return Profile.SIDE_RAIL;
    }

    /**
     * This runs only when the stack is taller than availableHeight, and it shrinks a single time
     * without measuring again. A 264 px stack with 200 available gives a shrink of about 0.76,
     * which is applied to uiScale. A negative availableHeight makes the shrink negative, and the
     * clamp then sets uiScale to 0.5. The floors of 28, 34 and 5 px keep the buttons usable.
     */
    private void fitButtonMetrics(int availableHeight) {
        int stackH = buttonStackHeight();
        if (stackH <= availableHeight) {
            return;
        }
        float shrink = (float) availableHeight / (float) Math.max(1, stackH);
        uiScale = Mth.clamp(uiScale * shrink, 0.5f, 1.45f);
        margin = scaled(CciTheme.CONTENT_MARGIN);
        railW = scaled(Math.min(280, Math.max(190, screenW / 3)));
        standardButtonH = Math.max(28, scaled(36));
        joinButtonH = Math.max(34, scaled(44));
        buttonGap = Math.max(5, scaled(8));
        titleScaleCreate = Mth.clamp(CciTheme.TITLE_SCALE_CREATE * uiScale, 1.4f, 2.6f);
        titleScaleCapital = Mth.clamp(CciTheme.TITLE_SCALE_CAPITAL * uiScale, 2.2f, 5.2f);
        titleScaleSubtitle = Mth.clamp(CciTheme.TITLE_SCALE_SUBTITLE * uiScale, 1.05f, 1.85f);
    }

    private void applyProfileLayout() {
        switch (profile) {
            case WIDE -> layoutWide();
            case STACKED -> layoutStacked();
            default -> layoutSideRail();
        }
    }

    /**
     * The buttons hug the right margin and are centred vertically. The max(0, ...) pins them to
     * the top margin when the stack is taller than the usable height.
     */
    private void layoutSideRail() {
        placeTitleBottomLeft();
        int stackH = buttonStackHeight();
        int y = safeTop() + Math.max(0, (usableHeight() - stackH) / 2);
        int x = safeRight() - railW;
        layoutButtons(x, y, railW, SLOT_JOIN, joinButtonH);
    }

    private void layoutWide() {
        placeTitleBottomLeft();
        int stackH = buttonStackHeight();
        int y = safeTop() + Math.max(0, (usableHeight() - stackH) / 2);
        // Same as the side rail, but the buttons sit an extra scaled 12 px in from the right edge.
        int x = safeRight() - railW - scaled(12);
        layoutButtons(x, y, railW, SLOT_JOIN, joinButtonH);
    }

    private void layoutStacked() {
        titleX = safeLeft();
        titleY = safeTop();

        int stackH = buttonStackHeight();
        // The buttons are centred horizontally and bottom-aligned. They are pushed below the title
        // block plus margin if they would overlap it, which can carry them past the bottom margin.
        int w = Math.min(railW, usableWidth());
        int x = (screenW - w) / 2;
        int y = safeBottom() - stackH;
        int titleBottom = titleY + titleBlockHeight();
        int minY = titleBottom + margin;
        if (y < minY) {
            y = minY;
        }

        layoutButtons(x, y, w, SLOT_JOIN, joinButtonH);
    }

    private void placeTitleBottomLeft() {
        titleX = safeLeft();
        // The larger of the computed text height and the raster height is used. titleY never goes
        // above the top margin, even when the title is taller than the screen.
        int h = Math.max(titleBlockHeight(), CciTitleRaster.height());
        titleY = Math.max(safeTop(), safeBottom() - h);
    }

    public void syncTitleToRaster() {
        // In the stacked profile the title stays at the top, so the raster height does not affect
        // it.
        if (profile == Profile.STACKED) {
            return;
        }
        placeTitleBottomLeft();
    }

    /**
     * A hidden slot still gets the current cursor position and width but does not move the cursor,
     * so it shares a y with the next visible slot. primarySlot alone gets primaryH.
     */
    private void layoutButtons(int x, int y, int w, int primarySlot, int primaryH) {
        int cy = y;
        for (int i = 0; i < BUTTON_COUNT; i++) {
            if (!CciClientConfig.showMenuSlot(i)) {
                btnX[i] = x;
                btnY[i] = cy;
                btnW[i] = w;
                continue;
            }

            int h = i == primarySlot ? primaryH : standardButtonH;
            btnX[i] = x;
            btnY[i] = cy;
            btnW[i] = w;
            cy += h + buttonGap;
        }
    }

    private int titleBlockHeight() {
        // At title scales of 3.0 and 1.2, the parts are 27 + 16 + 11 + 10, plus scaled(20) = 20,
        // for 84 px.
        int capitalH = Math.round(9f * titleScaleCapital);
        int industriesH = Math.round(9f * titleScaleCapital * 0.58000004f);
        int seasonH = Math.round(9f * titleScaleSubtitle);
        int metaH = Math.round(8f * titleScaleSubtitle);
        return capitalH + industriesH + seasonH + metaH + scaled(20);
    }

    /**
     * The gaps are counted only between visible buttons: the trailing gap is removed, and the
     * result is 0 when every slot is hidden. With all six slots shown at scale 1, the total is 44
     * + 5*36 + 5*8 = 264.
     */
    private int buttonStackHeight() {
        int total = 0;
        int visible = 0;
        for (int i = 0; i < BUTTON_COUNT; i++) {
            if (!CciClientConfig.showMenuSlot(i)) {
                continue;
            }
            total += (i == SLOT_JOIN ? joinButtonH : standardButtonH) + buttonGap;
            visible++;
        }
        if (visible == 0) {
            return 0;
        }
        return total - buttonGap;
    }

    private int availableContentHeight() {
        // This is negative when the title block and margin exceed the usable height.
        return usableHeight() - titleBlockHeight() - margin;
    }

    /**
     * All four safe edges are inset by the same margin.
     */
    private int safeLeft() {
        return margin;
    }

    private int safeRight() {
        return screenW - margin;
    }

    private int safeTop() {
        return margin;
    }

    private int safeBottom() {
        return screenH - margin;
    }

    private int usableWidth() {
        return Math.max(1, safeRight() - safeLeft());
    }

    private int usableHeight() {
        return Math.max(1, safeBottom() - safeTop());
    }

    private int scaled(int px) {
        // Rounds to the nearest pixel with a floor of 1, so no scaled metric can reach zero.
        return Math.max(1, Math.round(px * uiScale));
    }

    public Profile profile() {
        return profile;
    }

    public float uiScale() {
        return uiScale;
    }

    public float titleScaleCreate() {
        return titleScaleCreate;
    }

    public float titleScaleCapital() {
        return titleScaleCapital;
    }

    public float titleScaleSubtitle() {
        return titleScaleSubtitle;
    }

    public int titleX() {
        return titleX;
    }

    public int titleY() {
        return titleY;
    }

    /**
     * The slot must be 0..BUTTON_COUNT-1, or the array access throws.
     */
    public int buttonX(int slot) {
        return btnX[slot];
    }

    public int buttonY(int slot) {
        return btnY[slot];
    }

    public int buttonW(int slot) {
        return btnW[slot];
    }

    public int buttonH(int slot) {
        return slot == SLOT_JOIN ? joinButtonH : standardButtonH;
    }

    public int screenW() {
        return screenW;
    }

    public int screenH() {
        return screenH;
    }

    public float buttonSlideOffset() {
        // The offset runs from scaled(28) down to 0 as the eased progress goes from 0 to 1; at an
        // eased progress of 0.5 and scale 1, it is 14 px.
        float p = CciAnimationClock.easeOutCubic(CciAnimationClock.menuProgress(CciTheme.BUTTON_SLIDE_MS));
        return (1f - p) * scaled(28);
    }

    /** Alias for {@link #buttonSlideOffset()}. */
    @Deprecated
    public float railSlideOffset() {
        return buttonSlideOffset();
    }
}
