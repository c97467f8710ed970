/*
 * Immutable validation message tied to a field id, or to the whole form when the id is null or
 * blank.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.validation;

import net.minecraft.network.chat.Component;

public record ValidationMessage(String fieldId, Component message, ValidationSeverity severity) {
    public ValidationMessage {
        // A null severity defaults to ERROR, so such messages count as errors everywhere.
        severity = severity == null ? ValidationSeverity.ERROR : severity;
    }

    public static ValidationMessage field(String fieldId, Component message) {
        return new ValidationMessage(fieldId, message, ValidationSeverity.ERROR);
    }

    public static ValidationMessage form(Component message) {
        return new ValidationMessage("", message, ValidationSeverity.ERROR);
    }

    public boolean isFormLevel() {
        return fieldId == null || fieldId.isBlank();
    }
}
