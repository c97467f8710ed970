/*
 * Immutable alert entry holding a severity tag, a metric key and a message.
 */
package com.rensalin.analytics;

public record AlertItem(String severity, String metric, String message) {}
