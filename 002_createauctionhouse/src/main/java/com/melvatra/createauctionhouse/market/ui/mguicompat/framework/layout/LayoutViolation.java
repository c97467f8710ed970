/*
 * Immutable record of one layout problem, turned into a single log line by format().
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;

public record LayoutViolation(
        LayoutViolationType type,
        String componentId,
        String componentClass,
        String parentId,
        Bounds bounds,
        Size measuredSize,
        String detail
) {
    /**
     * The parent part is omitted when parentId is empty, the measured part when the size is null,
     * and the detail when it is null or empty. isEmpty is called on parentId, so it must be
     * non-null.
     */
    public String format() {
        return type + " [" + componentId + " (" + componentClass + ")"
                + (parentId.isEmpty() ? "" : " parent=" + parentId) + "] bounds=" + bounds
                + (measuredSize == null ? "" : " measured=" + measuredSize)
                + (detail == null || detail.isEmpty() ? "" : " — " + detail);
    }
}
