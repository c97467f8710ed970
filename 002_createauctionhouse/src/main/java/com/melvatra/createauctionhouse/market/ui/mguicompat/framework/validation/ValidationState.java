/*
 * Mutable store of the current validation messages that form nodes read from. replace swaps in a
 * new ValidationResult wholesale, and the queries filter by field or by form level and return new
 * lists.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.validation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class ValidationState {
    private final List<ValidationMessage> messages = new ArrayList<>();

    public void clear() {
        messages.clear();
    }

    public void replace(ValidationResult result) {
        // Clearing first means messages from an earlier result never survive a replace; a null
        // result just leaves the state empty.
        clear();
        if (result != null) {
            messages.addAll(result.messages());
        }
    }

    public void add(ValidationMessage message) {
        if (message != null) {
            messages.add(message);
        }
    }

    public void addFieldError(String fieldId, Component message) {
        add(new ValidationMessage(fieldId, message, ValidationSeverity.ERROR));
    }

    public void addFormError(Component message) {
        add(ValidationMessage.form(message));
    }

    public List<ValidationMessage> all() {
        return List.copyOf(messages);
    }

    public List<ValidationMessage> forField(String fieldId) {
        // Form-level messages are excluded, so forField("") finds nothing, and a null fieldId
        // matches nothing because no field-level message has a null id.
        return messages.stream()
            .filter(m -> !m.isFormLevel() && m.fieldId().equals(fieldId))
            .toList();
    }

    public List<ValidationMessage> formMessages() {
        return messages.stream().filter(ValidationMessage::isFormLevel).toList();
    }

    public boolean hasErrors() {
        return messages.stream().anyMatch(m -> m.severity() == ValidationSeverity.ERROR);
    }

    public boolean hasFieldErrors(String fieldId) {
        return forField(fieldId).stream().anyMatch(m -> m.severity() == ValidationSeverity.ERROR);
    }

    public Component firstErrorOrNull() {
        // Searches all messages in insertion order, field and form alike, and returns null when no
        // ERROR exists.
        return messages.stream()
            .filter(m -> m.severity() == ValidationSeverity.ERROR)
            .map(ValidationMessage::message)
            .findFirst()
            .orElse(null);
    }
}
