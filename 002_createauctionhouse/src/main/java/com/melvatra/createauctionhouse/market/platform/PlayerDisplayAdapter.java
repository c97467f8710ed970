/*
 * Keeps a custom tab-list name for each player and applies it when the tab-list name event fires.
 */
package com.melvatra.createauctionhouse.market.platform;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class PlayerDisplayAdapter {
    private static final String ROLE_TEAM_PREFIX = "cah_role_";

    /**
     * Keyed by player UUID; an entry stays until updateTabDisplay is called for that player with a
     * null display.
     */
    private final Map<UUID, Component> tabDisplayNames = new ConcurrentHashMap<>();

    public void applyRoleDisplay(ServerPlayer player,
                                 Component tabDisplay,
                                 Component chatPrefix,
                                 boolean tabEnabled,
                                 boolean chatEnabled,
                                 String roleId) {
    }

    public void clearRoleDisplay(ServerPlayer player) {
    }

    /**
     * Stores the player's name, or removes it for a null display, then refreshes it. The refresh
     * fires the tab-list event that onTabListNameFormat handles.
     */
    public void updateTabDisplay(ServerPlayer player, Component display) {
        if (player == null || player.server == null) {
            return;
        }
        if (display == null) {
            tabDisplayNames.remove(player.getUUID());
        } else {
            tabDisplayNames.put(player.getUUID(), display);
        }
        player.refreshTabListName();
    }

    /**
     * Leaves the event untouched when no name is stored, so the default name shows.
     */
    public void onTabListNameFormat(PlayerEvent.TabListNameFormat event) {
        Component custom = tabDisplayNames.get(event.getEntity().getUUID());
        if (custom != null) {
            event.setDisplayName(custom);
        }
    }

    private static String sanitizeTeamName(String roleId) {
        return roleId.toLowerCase().replaceAll("[^a-z0-9_\\-]", "_");
    }
}
