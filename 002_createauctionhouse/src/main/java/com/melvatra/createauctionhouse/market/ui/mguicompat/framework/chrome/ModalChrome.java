/*
 * Wraps a caller's body in a modal frame: a header row (optional leading node, then a growing
 * title or empty spacer, then a fixed-size X button) sits above the body in a padded column. The
 * body's own size limits move up to the outer column, with heights raised to fit the header. The
 * body is reset so it fills whatever space the column gives it. The two shorter overloads pass
 * null for the nodes they omit.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chrome;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Declarative modal chrome — caller builds the body and optional leading/title nodes, chrome adds the X button.
 */
public final class ModalChrome {
    private ModalChrome() {}

    public static GuiComponent withCloseX(GuiComponent body, Runnable onClose) {
        return withChrome(body, onClose, null, null);
    }

    public static GuiComponent withChrome(GuiComponent body, Runnable onClose, GuiComponent leading) {
        return withChrome(body, onClose, leading, null);
    }

    /**
     * @param centerTitle optional title node in the header band; grows to fill the space before the close button
     */
    public static GuiComponent withChrome(GuiComponent body, Runnable onClose, GuiComponent leading,
                                          GuiComponent centerTitle) {
        // A null body becomes an empty label, so the column always has a header and a content
        // child.
        GuiComponent content = body == null
                ? new LabelNode("modal_chrome_empty", Component.empty(), true, false)
                : body;
        // Read before the next line replaces the body's constraints, because the outer column's
        // sizes are built from these original values.
        LayoutConstraints bodyLc = content.constraints();
        content.withConstraints(fillBodyConstraints(bodyLc));
        ButtonNode close = new ButtonNode(
                "modal_chrome_close",
                Component.literal("X"),
                onClose == null ? () -> {} : onClose,
                ActionDescriptor.ActionStyle.DANGER)
                .compactChrome();
        close.centerLabel();
        // 28 px is both the close button's minimum width and height and the header's minimum
        // height.
        int side = 28;
        close.withConstraints(LayoutConstraints.builder()
                .minSize(side, side)
                .prefSize(-1, -1)
                .maxSize(-1, -1)
                .shrinkAllowed(false)
                .build());
        List<GuiComponent> headerKids = new ArrayList<>();
        if (leading != null) {
            headerKids.add(leading);
        }
        if (centerTitle != null) {
            // The title gets grow 1 and is pinned to the header height, so it takes the free width
            // before the close button.
            centerTitle.withConstraints(LayoutConstraints.builder()
                    .grow(1.0f)
                    .minSize(-1, side)
                    .prefSize(-1, side)
                    .build());
            headerKids.add(centerTitle);
        } else {
            // With no title, an empty growing label takes the same free width, so the close button
            // still sits last in the row.
            LabelNode spacer = new LabelNode("modal_chrome_spacer", Component.empty(), true, false);
            spacer.withConstraints(LayoutConstraints.builder().grow(1.0f).build());
            headerKids.add(spacer);
        }
        headerKids.add(close);
        // Extra height added to the body's heights, 28 + 28 = 56; for example, a preferred body
        // height of 200 gives the column 256.
        int headerExtra = side + 28;
        RowLayout header = new RowLayout("modal_chrome_header", 4, headerKids);
        header.withConstraints(LayoutConstraints.builder()
                .minSize(-1, side)
                .prefSize(-1, -1)
                .maxSize(-1, -1)
                .grow(0f)
                .shrinkAllowed(false)
                .build());
        int pad = 6;
        ColumnLayout stack = new ColumnLayout("modal_chrome", 2, List.of(header, content));
        // Width limits pass through unchanged, height limits gain headerExtra, and 6 px of padding
        // goes on every side.
        stack.withConstraints(LayoutConstraints.builder()
                .minSize(bodyLc.minWidth(), bump(bodyLc.minHeight(), headerExtra))
                .prefSize(bodyLc.prefWidth(), bump(bodyLc.prefHeight(), headerExtra))
                .maxSize(bodyLc.maxWidth(), bump(bodyLc.maxHeight(), headerExtra))
                .grow(0f)
                .shrinkAllowed(true)
                .paddingInsets(pad, pad, pad, pad)
                .build());
        return stack;
    }

    /**
     * Any negative size means unset and comes back as -1 rather than being bumped: bump(100, 56)
     * is 156, while bump(-1, 56) and bump(-5, 56) are both -1.
     */
    private static int bump(int size, int extra) {
        return size >= 0 ? size + extra : -1;
    }

    /**
     * Clears sizes and padding so the body fills the column. Grow is raised to at least 1, so 0.5
     * becomes 1 and 2 stays 2. Alignment and overflow are kept.
     */
    private static LayoutConstraints fillBodyConstraints(LayoutConstraints existing) {
        return LayoutConstraints.builder()
                .minSize(-1, -1)
                .prefSize(-1, -1)
                .maxSize(-1, -1)
                .grow(Math.max(1.0f, existing.grow()))
                .shrinkAllowed(true)
                .paddingInsets(0, 0, 0, 0)
                .align(existing.align())
                .overflow(existing.overflow())
                .build();
    }
}
