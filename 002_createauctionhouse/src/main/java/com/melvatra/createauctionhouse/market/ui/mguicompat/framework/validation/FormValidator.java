/*
 * Supplies a ValidationResult on demand for a whole form.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.validation;

@FunctionalInterface
public interface FormValidator {
    ValidationResult validate();
}
