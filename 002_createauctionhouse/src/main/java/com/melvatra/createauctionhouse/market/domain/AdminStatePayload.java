/*
 * Everything the admin screen shows in one payload: all settings groups, shop and exchange data,
 * ledger, mail and player lists, validation issues, diagnostics, the selected tab and target, tab
 * contents, and per-field error messages.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.List;
import java.util.Map;

public record AdminStatePayload(
    FeatureSettings featureSettings,
    AdminSettings adminSettings,
    AuctionSettings auctionSettings,
    OrderSettings orderSettings,
    List<ServerShopItem> serverShopItems,
    List<ServerSellItem> serverSellItems,
    List<CentralExchangeRule> centralExchangeRules,
    List<CentralExchangeItemState> centralExchangeStates,
    DynamicPricingSettings dynamicPricingSettings,
    List<LedgerEntry> ledgerEntries,
    List<MailboxEntry> mailboxEntries,
    List<PlayerSummary> playerSummaries,
    List<ValidationIssue> validationIssues,
    AdminDiagnostics diagnostics,
    String selectedTab,
    String selectedTargetId,
    List<AdminTabState> tabs,
    Map<String, String> fieldErrors
) {}
