/*
 * Describes a table by columns, density key and bulk actions, turning a null bulk-action list into
 * an empty one.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Dense data table with optional bulk actions. */
public record TableDescriptor(
        String id,
        Component title,
        List<ColumnDescriptor> columns,
        String densityKey,
        List<ActionDescriptor> bulkActions
) implements Descriptor {
    public TableDescriptor {
        if (bulkActions == null) {
            bulkActions = List.of();
        }
    }

    /**
     * Four-argument form for tables without bulk actions; columns are not normalized and stay null
     * if passed null.
     */
    public TableDescriptor(String id, Component title, List<ColumnDescriptor> columns, String densityKey) {
        this(id, title, columns, densityKey, List.of());
    }
}
