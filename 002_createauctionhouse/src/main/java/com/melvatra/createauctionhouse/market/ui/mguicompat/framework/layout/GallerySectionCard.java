/*
 * Wraps a section body in a card: a PanelNode around a 4-gap ColumnLayout of a title label, a hint
 * label and the body. A bodyHeight of 0 or more pins the body's preferred and minimum height to
 * it. A negative one, as from the shorter overload, makes the body grow instead.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Section wrapper (panel + title/hint + body).
 */
public final class GallerySectionCard {
    private GallerySectionCard() {
    }

    public static GuiComponent create(String id, Component title, Component hint, GuiComponent body) {
        return create(id, title, hint, body, GalleryBodyHeights.unspecified());
    }

    public static GuiComponent create(
            String id,
            Component title,
            Component hint,
            GuiComponent body,
            int bodyHeight
    ) {
        // For example, bodyHeight 120 gives prefSize(-1,120) and minSize(-1,120), leaving the
        // width unset.
        LayoutConstraints bodyConstraints = bodyHeight >= 0
                ? LayoutConstraints.builder().prefSize(-1, bodyHeight).minSize(-1, bodyHeight).build()
                : LayoutConstraints.builder().grow(1f).build();

        // A null or empty hint still yields a label, an empty hidden one, so the column always
        // holds three children; the passed body gets its constraints replaced through
        // withConstraints.
        ColumnLayout inner = new ColumnLayout(
                id + "_inner",
                4,
                List.of(
                        new LabelNode(id + "_title", title, false, false),
                        hint != null && !hint.getString().isEmpty()
                                ? new LabelNode(id + "_hint", hint, true, false)
                                : new LabelNode(id + "_hint_empty", Component.empty(), true, false).visible(false),
                        body.withConstraints(bodyConstraints)
                )
        );
        // The card has no preferred size in either axis and no grow.
        return new PanelNode(id + "_card", inner, false)
                .withConstraints(LayoutConstraints.builder().prefSize(-1, -1).build());
    }
}
