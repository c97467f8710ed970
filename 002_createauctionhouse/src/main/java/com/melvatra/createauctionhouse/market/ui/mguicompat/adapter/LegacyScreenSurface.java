package com.melvatra.createauctionhouse.market.ui.mguicompat.adapter;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** Exposes the hosting screen's size, font, title and dirty marking to bridge nodes. */
public interface LegacyScreenSurface {

    /**
     * Size in the screen's scaled units, as used by the legacy tree.
     */
    int legacyScreenWidth();

    int legacyScreenHeight();

    Font legacyFont();

    Component legacyTitle();

    void markModernStructureDirty();

    void markModernLayoutDirty();
}
