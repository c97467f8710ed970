/*
 * One validation finding: severity, the field it concerns, and a message.
 */
package com.melvatra.createauctionhouse.market.domain;

public record ValidationIssue(
        Severity severity,
        String field,
        String message
) {
    public enum Severity {
        ERROR,
        WARNING
    }
}
