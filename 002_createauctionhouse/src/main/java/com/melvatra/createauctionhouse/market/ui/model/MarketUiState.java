/*
 * Holds UI state decoded from one NBT compound. fromTag reads the title, message, tabs, lines and
 * admin actions, and keeps a copy of the whole tag as raw, which the other methods query for extra
 * keys. sameChrome compares two states on the admin flag, the selected tab, the tab list, a hash
 * of the mailbox rows, two tab notification flags and the number-format setting. It returns true
 * only when every one of these matches.
 */
package com.melvatra.createauctionhouse.market.ui.model;

import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionOption;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record MarketUiState(
    boolean admin,
    String title,
    String message,
    String notificationCode,
    long notificationSeq,
    String selectedTab,
    List<String> tabs,
    List<String> lines,
    List<AdminActionOption> actions,
    CompoundTag raw) {

  /**
   * Missing keys read as defaults (empty string, false, 0, empty list).
   * AdminActionCategory.valueOf and AdminActionType.valueOf throw IllegalArgumentException on an
   * empty or unknown name, so every action entry needs a valid category and type.
   */
  public static MarketUiState fromTag(CompoundTag tag) {
    List<String> tabs = decodeStrings(tag.getList("tabs", Tag.TAG_STRING));
    List<String> lines = decodeStrings(tag.getList("lines", Tag.TAG_STRING));
    List<AdminActionOption> actions = new ArrayList<>();
    for (Tag raw : tag.getList("actions", Tag.TAG_COMPOUND)) {
      // getList with TAG_COMPOUND yields an empty list when the stored list holds another tag
      // type, so each entry reached here is a compound.
      CompoundTag actionTag = (CompoundTag) raw;
      actions.add(
          new AdminActionOption(
              actionTag.getString("id"),
              actionTag.getString("label"),
              AdminActionCategory.valueOf(actionTag.getString("category")),
              AdminActionType.valueOf(actionTag.getString("type")),
              actionTag.getString("target"),
              actionTag.getString("value"),
              actionTag.getLong("long_value"),
              actionTag.getBoolean("enabled"),
              actionTag.getString("disabled_reason"),
              actionTag.getBoolean("destructive")));
    }
    // raw receives a copy, so later changes to the incoming tag do not reach this state.
    return new MarketUiState(
        tag.getBoolean("admin"),
        tag.getString("title"),
        tag.getString("message"),
        tag.getString("notification_code"),
        tag.contains("notification_seq") ? tag.getLong("notification_seq") : 0L,
        tag.getString("selected_tab"),
        tabs,
        lines,
        actions,
        tag.copy());
  }

  public boolean silentSync() {
    return raw.getBoolean("silent_sync");
  }

  public boolean sameChrome(MarketUiState other) {
    if (other == null || admin != other.admin || !selectedTab.equals(other.selectedTab)) {
      return false;
    }
    if (!tabs.equals(other.tabs)) {
      return false;
    }
    // The mailbox hash, both tab notification flags and the compact-format setting are read from
    // raw. A change in any of them makes the frames differ.
    return mailboxSignature(raw) == mailboxSignature(other.raw())
        && raw.getBoolean("tab_notify_mailbox") == other.raw().getBoolean("tab_notify_mailbox")
        && raw.getBoolean("tab_notify_daily_rewards")
            == other.raw().getBoolean("tab_notify_daily_rewards")
        && playerCompactFormat(raw) == playerCompactFormat(other.raw());
  }

  /**
   * Compact format defaults to on: true when there are no admin settings or the key is absent, and
   * otherwise the stored flag.
   */
  private static boolean playerCompactFormat(CompoundTag raw) {
    if (raw == null || !raw.contains("admin_settings")) {
      return true;
    }
    CompoundTag settings = raw.getCompound("admin_settings");
    return !settings.contains("compactNumberFormat") || settings.getBoolean("compactNumberFormat");
  }

  /**
   * Order-sensitive hash of the pending count, the row count and each row's id and created_at,
   * each cast to int; int overflow wraps. With pending count 2 and no rows, the result is 2*31+0 =
   * 62. A null tag gives 0.
   */
  private static int mailboxSignature(CompoundTag raw) {
    if (raw == null) {
      return 0;
    }
    CompoundTag[] rows = raw.getList("mailbox_rows", Tag.TAG_COMPOUND).toArray(new CompoundTag[0]);
    int sig = raw.getInt("mailbox_pending_count") * 31 + rows.length;
    for (CompoundTag entryTag : rows) {
      sig = sig * 31 + (int) entryTag.getLong("id");
      sig = sig * 31 + (int) entryTag.getLong("created_at");
    }
    return sig;
  }

  /**
   * Converts each entry with getAsString, keeping list order.
   */
  private static List<String> decodeStrings(ListTag tag) {
    List<String> values = new ArrayList<>();
    for (Tag raw : tag) {
      values.add(raw.getAsString());
    }
    return values;
  }
}
