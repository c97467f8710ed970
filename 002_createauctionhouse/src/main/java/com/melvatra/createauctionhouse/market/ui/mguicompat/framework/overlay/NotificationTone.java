/*
 * Lists four notification tones: INFO, SUCCESS, WARNING and DANGER.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay;

public enum NotificationTone {
    INFO,
    SUCCESS,
    WARNING,
    DANGER
}
