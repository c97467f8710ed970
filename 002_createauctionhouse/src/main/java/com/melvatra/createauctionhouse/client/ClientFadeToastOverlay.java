/*
 * Draws a centred two-line toast near the top of the screen that fades in, holds, then fades out.
 * show stores the title and message in static fields and sets a deadline: the level's game time
 * plus 100 ticks, or the wall clock plus 5000 ms when no level is loaded. Each GUI frame, render
 * turns the time left into an alpha through fadeAlpha and draws a translucent backdrop with the
 * title above the body.
 */
package com.melvatra.createauctionhouse.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class ClientFadeToastOverlay {
    private static final int SHOW_TICKS = 100;
    private static final int FADE_TICKS = 20;

    private static Component title = Component.empty();
    private static Component message = Component.empty();
    /**
     * Deadline in game ticks when shown inside a level, otherwise in epoch milliseconds; -1 means
     * no toast is pending.
     */
    private static long hideAtGameTime = -1L;

    private ClientFadeToastOverlay() {
    }

    public static void show(Component toastTitle, Component toastMessage) {
        title = toastTitle;
        message = toastMessage;
        Minecraft minecraft = Minecraft.getInstance();
        hideAtGameTime = minecraft.level == null
                ? System.currentTimeMillis() + 5000L
                : minecraft.level.getGameTime() + SHOW_TICKS;
    }

    public static boolean isActive() {
        // Both conditions are needed because -1 marks "nothing shown" while a past deadline clamps
        // to zero remaining ticks.
        return hideAtGameTime >= 0L && remainingTicks() > 0L;
    }

    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        if (!isActive()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.font == null) {
            return;
        }

        long remaining = remainingTicks();
        float alpha = fadeAlpha(remaining);
        // Near-zero alpha is skipped so a fully faded frame draws nothing.
        if (alpha <= 0.01F) {
            return;
        }

        // Alpha goes in the top byte of an ARGB colour, e.g. alpha 0.5 gives 127 << 24 | 0xFFFFFF,
        // which is 0x7FFFFFFF.
        int color = ((int) (alpha * 255.0F) << 24) | 0xFFFFFF;
        int titleColor = ((int) (alpha * 255.0F) << 24) | 0xFFE066;
        int width = minecraft.getWindow().getGuiScaledWidth();
        int y = 24;

        String titleText = title.getString();
        String bodyText = message.getString();
        int titleW = minecraft.font.width(titleText);
        int bodyW = minecraft.font.width(bodyText);
        int boxW = Math.max(titleW, bodyW) + 16;
        int x = (width - boxW) / 2;

        // The black backdrop reaches at most 160/255 opacity and spans y-4 to y+24, covering the
        // title at y and the body at y+11.
        graphics.fill(x - 2, y - 4, x + boxW + 2, y + 24, (int) (alpha * 160.0F) << 24);
        graphics.drawString(minecraft.font, titleText, x + (boxW - titleW) / 2, y, titleColor, true);
        graphics.drawString(minecraft.font, bodyText, x + (boxW - bodyW) / 2, y + 11, color, true);
    }

    private static long remainingTicks() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            long msLeft = hideAtGameTime - System.currentTimeMillis();
            // One tick is 50 ms, so the 5000 ms deadline maps to 100 ticks, matching SHOW_TICKS.
            return Math.max(0L, msLeft / 50L);
        }
        return Math.max(0L, hideAtGameTime - minecraft.level.getGameTime());
    }

    private static float fadeAlpha(long remainingTicks) {
        if (remainingTicks <= 0L) {
            hideAtGameTime = -1L;
            return 0.0F;
        }
        // Fade-in covers remaining ticks 81 to 100, e.g. 95 remaining gives (100 - 95) / 20 =
        // 0.25.
        if (remainingTicks > SHOW_TICKS - FADE_TICKS) {
            float in = (SHOW_TICKS - remainingTicks) / (float) FADE_TICKS;
            return Mth.clamp(in, 0.0F, 1.0F);
        }
        // Fade-out covers the last 20 ticks, e.g. 10 remaining gives 10 / 20 = 0.5.
        if (remainingTicks <= FADE_TICKS) {
            return Mth.clamp(remainingTicks / (float) FADE_TICKS, 0.0F, 1.0F);
        }
        return 1.0F;
    }
}
