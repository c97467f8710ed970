/*
 * Draws a dark filled frame with an outline behind themed text boxes, skipping any box whose
 * message is a translatable key that names a search field.
 */
package com.valrivio.ccistaticmainmenu.client.theme;

import com.melvatra.moderngui.scale.LogicalGuiScale;
import com.valrivio.ccistaticmainmenu.client.ui.CciHiResScale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class CciEditBoxThemeRenderer {
    private CciEditBoxThemeRenderer() {
    }

    /**
     * False whenever global menu theming is off; otherwise any box not recognized as a search
     * field is themed.
     */
    public static boolean shouldTheme(EditBox box) {
        if (!CciGlobalScreenTheme.useMenuTheming()) {
            return false;
        }
        return !isSearchField(box);
    }

    public static void renderFrame(EditBox box, GuiGraphics g) {
        if (!shouldTheme(box)) {
            return;
        }
        LogicalGuiScale scale = CciHiResScale.current();
        CciHiResScale.paintScaled(
                g,
                scale,
                box.getX(),
                box.getY(),
                box.getWidth(),
                box.getHeight(),
                (gg, x, y, w, h) -> {
                    // The fill comes first so the outline is drawn over its edge.
                    gg.fill(x, y, x + w, y + h, 0xCC1A16F4);
                    gg.renderOutline(x, y, w, h, 0xFFE878E0);
                });
    }

    private static boolean isSearchField(EditBox box) {
        return translationKeyContains(box.getMessage(), "search");
    }

    /**
     * Only translatable messages are checked, by lower-casing the key; a literal text message or a
     * null one never counts as a match.
     */
    private static boolean translationKeyContains(Component component, String needle) {
        if (component == null) {
            return false;
        }
        ComponentContents contents = component.getContents();
        if (contents instanceof TranslatableContents translatable) {
            return translatable.getKey().toLowerCase().contains(needle);
        }
        return false;
    }
}
