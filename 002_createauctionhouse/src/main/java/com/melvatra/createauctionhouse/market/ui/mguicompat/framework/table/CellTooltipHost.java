package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.TooltipTexts;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Interface implemented by card and screen surfaces that can show cell-content tooltips.
 */
public interface CellTooltipHost {
    void showCellTooltip(Component text, int screenX, int screenY);

    /**
     * Multi-line tooltips are folded into one component, so implementers only need to handle the
     * single-component overload.
     */
    default void showCellTooltip(List<Component> lines, int screenX, int screenY) {
        showCellTooltip(TooltipTexts.joinLines(lines), screenX, screenY);
    }

    void clearCellTooltip();
}
