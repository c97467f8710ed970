/*
 * Facade that screen code uses for modals, tooltips and toast notifications on an OverlayStack.
 * The stack is fetched through the supplier on every call rather than held, so each call acts on
 * whatever stack the supplier returns at that moment. The notification overloads all funnel into
 * the four-argument form, which fills in an empty title, the INFO tone and the default duration as
 * needed. The notify methods are plain aliases of showNotification.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.NotificationTone;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.OverlayEntry;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.OverlayStack;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.OverlayType;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.TooltipTexts;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.layer.NotificationToastLayer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.layer.TooltipOverlayLayer;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class ModernOverlayController {

    private final Supplier<OverlayStack> stack;

    /**
     * Package-private, so only code in this package can create it; ModernScreenHost builds one
     * from its own overlays.
     */
    ModernOverlayController(Supplier<OverlayStack> stack) {
        this.stack = stack;
    }

    public void showBlockingModal(String id, GuiComponent body, Runnable onClose) {
        // The backdrop flag defaults to false, so a backdrop click does not dismiss this modal.
        showBlockingModal(id, body, onClose, false);
    }

    public void showBlockingModal(String id, GuiComponent body, Runnable onClose, boolean dismissOnBackdropClick) {
        stack.get().openModal(id, body, onClose, dismissOnBackdropClick);
    }

    public void showConfirmation(String id, GuiComponent body, Runnable onConfirm) {
        stack.get().openModal(id, body, onConfirm);
    }

    public void showTooltip(Component text, int screenX, int screenY) {
        // Tooltips are dropped while a modal is open or when TooltipTexts reports the text blank,
        // so callers need not check either condition first.
        if (!stack.get().hasModal() && !TooltipTexts.isBlank(text)) {
            stack.get().showTooltip(new TooltipOverlayLayer(text, screenX, screenY));
        }
    }

    public void clearTooltip() {
        stack.get().clearTooltip();
    }

    public void showNotification(Component message) {
        // A message-only notification gets an empty title.
        showNotification(Component.empty(), message, NotificationTone.INFO, NotificationToastLayer.DEFAULT_DURATION_MS);
    }

    public void showNotification(Component title, Component message) {
        showNotification(title, message, NotificationTone.INFO, NotificationToastLayer.DEFAULT_DURATION_MS);
    }

    public void showNotification(Component title, Component message, NotificationTone tone) {
        showNotification(title, message, tone, NotificationToastLayer.DEFAULT_DURATION_MS);
    }

    public void showNotification(Component title, Component message, NotificationTone tone, long durationMs) {
        var toast = new NotificationToastLayer(title, message, tone, durationMs);
        // Every toast shares the id "notification_toast", so the id does not tell individual
        // toasts apart.
        stack.get().addToast(new OverlayEntry(
                "notification_toast",
                OverlayType.TOAST,
                toast,
                false,
                false,
                null));
    }

    public void notify(Component message) {
        showNotification(message);
    }

    public void notify(Component title, Component message) {
        showNotification(title, message);
    }

    public void notify(Component title, Component message, NotificationTone tone) {
        showNotification(title, message, tone);
    }

    public void pop() {
        // Which entry is removed is decided by OverlayStack.pop.
        stack.get().pop();
    }

    public boolean hasModal() {
        return stack.get().hasModal();
    }

    public boolean isEmpty() {
        return stack.get().isEmpty();
    }
}
