/*
 * One admin tab: its id, title, summary lines and available actions.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.List;

public record AdminTabState(String tabId, String title, List<String> summaryLines, List<AdminActionOption> actions) {}
