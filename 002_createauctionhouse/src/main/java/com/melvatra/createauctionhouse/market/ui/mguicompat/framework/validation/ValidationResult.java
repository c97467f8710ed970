/*
 * Collects the messages of one validation run through chainable adders; a result is valid unless
 * it contains at least one ERROR message.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.validation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class ValidationResult {
    private final List<ValidationMessage> messages = new ArrayList<>();

    public static ValidationResult ok() {
        return new ValidationResult();
    }

    public static ValidationResult error(Component message) {
        return new ValidationResult().addFormError(message);
    }

    public ValidationResult add(ValidationMessage message) {
        // Nulls are dropped, which keeps List.copyOf in messages() from throwing.
        if (message != null) {
            messages.add(message);
        }
        return this;
    }

    public ValidationResult addFieldError(String fieldId, Component message) {
        return add(new ValidationMessage(fieldId, message, ValidationSeverity.ERROR));
    }

    public ValidationResult addFormError(Component message) {
        return add(ValidationMessage.form(message));
    }

    public List<ValidationMessage> messages() {
        return List.copyOf(messages);
    }

    public boolean isValid() {
        // WARNING, INFO and SUCCESS messages leave the result valid; an empty result is valid.
        return messages.stream().noneMatch(m -> m.severity() == ValidationSeverity.ERROR);
    }
}
