/*
 * Runs the admin validation service over the whole world state and turns the first ERROR-severity
 * issue into a MarketException with code CONFIG_INVALID, carrying that issue's message.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.ValidationIssue;

import java.util.List;
import java.util.Optional;

final class AdminHandlerSupport {
    final MarketRuntime runtime;

    AdminHandlerSupport(MarketRuntime runtime) {
        this.runtime = runtime;
    }

    void validateOrThrow() {
        List<ValidationIssue> issues = runtime.adminValidationService.validate(runtime.state);
        // Issues of any other severity never block. When several errors exist, only the first in
        // list order is reported.
        Optional<ValidationIssue> firstError = issues.stream().filter(v -> v.severity() == ValidationIssue.Severity.ERROR).findFirst();
        if (firstError.isPresent()) {
            throw new MarketException(MarketErrorCode.CONFIG_INVALID, firstError.get().message());
        }
    }
}
