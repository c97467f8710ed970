/*
 * Message levels; only ERROR affects validity, error checks and highlighting.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.validation;

public enum ValidationSeverity {
    INFO,
    WARNING,
    ERROR,
    SUCCESS
}
