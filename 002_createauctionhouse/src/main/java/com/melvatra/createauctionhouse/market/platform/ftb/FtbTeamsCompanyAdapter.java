/*
 * Resolves the FTB Teams API reflectively once, in the constructor, and only when the ftbteams mod
 * is loaded, so the class still works without it. Each lookup first gets the team manager, which
 * is null until FTB reports it loaded, then reads team data by trying several candidate getter
 * names in turn. Reflective failures fall back to empty results or the next candidate name.
 * listTeams keeps party teams that have an id and members, estimates their value from bank
 * holdings and online wallet balances, and refreshes the color cache that teamColorArgb checks
 * first.
 */
package com.melvatra.createauctionhouse.market.platform.ftb;

import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.service.CentralExchangePricingService;
import com.melvatra.createauctionhouse.market.service.CurrencyService;
import com.melvatra.createauctionhouse.market.service.ExchangeBankService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/**
 * Reflection-backed FTB Teams adapter used as the company layer.
 */
public final class FtbTeamsCompanyAdapter {
    /**
     * True when the mod list reports ftbteams, even if resolving the API object later failed.
     */
    private final boolean modLoaded;
    /**
     * Result of FTBTeamsAPI.api(), or null when the mod is absent or that call failed; available()
     * depends only on this field.
     */
    private final Object api;
    /**
     * Concurrent cache of ARGB colors keyed by team id string, written by listTeams and
     * teamColorArgb; entries are never removed, and listTeams overwrites them on each run.
     */
    private final Map<String, Integer> teamColorById = new ConcurrentHashMap<>();

    public FtbTeamsCompanyAdapter() {
        this.modLoaded = ModList.get().isLoaded("ftbteams");
        Object resolved = null;
        if (modLoaded) {
            try {
                // Loaded by name so this class links without FTB Teams present; api() is static,
                // hence invoke(null).
                Class<?> apiClass = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI");
                Method apiMethod = apiClass.getMethod("api");
                resolved = apiMethod.invoke(null);
            } catch (ReflectiveOperationException ignored) {
                resolved = null;
            }
        }
        this.api = resolved;
    }

    public boolean available() {
        return api != null;
    }

    public Optional<String> teamIdForPlayer(ServerPlayer player) {
        return teamIdForPlayerId(player.getUUID());
    }

    /** Player's team display name. */
    public Optional<String> teamDisplayNameForPlayerId(UUID playerId) {
        if (!available() || playerId == null) return Optional.empty();
        try {
            Object manager = manager();
            if (manager == null) return Optional.empty();
            Method lookup = manager.getClass().getMethod("getTeamForPlayerID", UUID.class);
            Object result = lookup.invoke(manager, playerId);
            // optionalTeam accepts either a bare team or an Optional wrapper, and an empty lookup
            // yields an empty name.
            return optionalTeam(result).flatMap(this::readTeamName);
        } catch (ReflectiveOperationException ignored) {
            return Optional.empty();
        }
    }

    public Optional<String> teamIdForPlayerId(UUID playerId) {
        if (!available() || playerId == null) return Optional.empty();
        try {
            Object manager = manager();
            if (manager == null) return Optional.empty();
            Method lookup = manager.getClass().getMethod("getTeamForPlayerID", UUID.class);
            Object result = lookup.invoke(manager, playerId);
            // Same lookup as the display-name method but mapped to the id string, so both methods
            // identify the same team.
            return optionalTeam(result).flatMap(this::readTeamId);
        } catch (ReflectiveOperationException ignored) {
            return Optional.empty();
        }
    }

    public List<TeamCompanyInfo> listTeams(MinecraftServer server, ExchangeBankService exchangeBank, CurrencyService currency) {
        List<TeamCompanyInfo> out = new ArrayList<>();
        if (!available()) return out;
        Object manager = manager();
        if (manager == null) return out;
        // Skips any team that is not a party team, has no readable id, or has no member UUIDs, so
        // personal and empty teams never appear in the result.
        for (Object team : teamsFromManager(manager)) {
            if (!isPartyTeam(team)) continue;
            Optional<String> id = readTeamId(team);
            if (id.isEmpty()) continue;
            List<UUID> members = memberIds(team);
            if (members.isEmpty()) continue;
            String name = readTeamName(team).orElse(id.get());
            // Falls back to opaque grey when no color getter works, the same default as the
            // record's five-argument constructor.
            int color = readTeamColor(team).orElse(0xFFAAAAAA);
            teamColorById.put(id.get(), color);
            long value = estimateCompanyValue(server, members, exchangeBank, currency);
            out.add(new TeamCompanyInfo(id.get(), name, value, members.size(), members, color));
        }
        return out;
    }

    /** Team color as ARGB, cached after first FTB lookup. */
    public Optional<Integer> teamColorArgb(String teamId) {
        if (teamId == null || teamId.isBlank()) return Optional.empty();
        Integer cached = teamColorById.get(teamId);
        // A cache hit returns without touching FTB, even if the API is no longer available.
        if (cached != null) return Optional.of(cached);
        if (!available()) return Optional.empty();
        Object manager = manager();
        if (manager == null) return Optional.empty();
        for (Object team : teamsFromManager(manager)) {
            // Linear scan that returns on the first matching id; a matching team with no readable
            // color returns empty and is not cached, so it is scanned again on the next call.
            if (readTeamId(team).filter(teamId::equals).isEmpty()) continue;
            Optional<Integer> color = readTeamColor(team);
            color.ifPresent(argb -> teamColorById.put(teamId, argb));
            return color;
        }
        return Optional.empty();
    }

    private static Optional<Integer> readTeamColor(Object team) {
        // Getters are tried in this order; a non-numeric result or a missing method moves on to
        // the next name.
        for (String method : new String[] {"getColor", "getTeamColor", "getColorValue", "getRgbColor"}) {
            try {
                Object result = team.getClass().getMethod(method).invoke(team);
                if (result instanceof Integer color) {
                    // Forces full alpha and keeps the low 24 RGB bits, e.g. 0x123456 becomes
                    // 0xFF123456, and 0x80123456 also becomes 0xFF123456.
                    return Optional.of(0xFF000000 | (color & 0x00FFFFFF));
                }
                if (result instanceof Number number) {
                    int raw = number.intValue();
                    return Optional.of(0xFF000000 | (raw & 0x00FFFFFF));
                }
            } catch (ReflectiveOperationException ignored) {
                // try next
            }
        }
        return Optional.empty();
    }

    private Object manager() {
        if (api == null) return null;
        try {
            Method isLoaded = api.getClass().getMethod("isManagerLoaded");
            Object loaded = isLoaded.invoke(api);
            // Only an explicit false stops here; a non-Boolean result still goes on to getManager.
            if (loaded instanceof Boolean b && !b) return null;
            Method getManager = api.getClass().getMethod("getManager");
            return getManager.invoke(api);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private List<Object> teamsFromManager(Object manager) {
        List<Object> out = new ArrayList<>();
        try {
            Method method = manager.getClass().getMethod("getTeams");
            // getTeams may return any Collection or Iterable, and any other type leaves the list
            // empty.
            collectTeams(method.invoke(manager), out);
        } catch (ReflectiveOperationException ignored) {
        }
        return out;
    }

    private static boolean isPartyTeam(Object team) {
        // Four checks, any of which passes: isPartyTeam() returns true, getType() is an enum named
        // PARTY, the type's serialized name is "party", or the translation key contains "party".
        if (readBoolean(team, "isPartyTeam")) return true;
        try {
            Object type = team.getClass().getMethod("getType").invoke(team);
            if (type instanceof Enum<?> e) {
                if ("PARTY".equalsIgnoreCase(e.name())) return true;
            }
            if (type != null) {
                try {
                    Object serialized = type.getClass().getMethod("getSerializedName").invoke(type);
                    if ("party".equalsIgnoreCase(String.valueOf(serialized))) return true;
                } catch (ReflectiveOperationException ignored) {
                }
            }
        } catch (ReflectiveOperationException ignored) {
        }
        // A missing or blank key becomes an empty string, which fails the case-sensitive contains
        // check.
        String typeKey = invokeString(team, "getTypeTranslationKey").orElse("");
        return typeKey.contains("party");
    }

    private static boolean readBoolean(Object target, String methodName) {
        try {
            Object result = target.getClass().getMethod(methodName).invoke(target);
            return result instanceof Boolean b && b;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static void collectTeams(Object result, List<Object> out) {
        if (result == null) return;
        if (result instanceof Collection<?> col) {
            out.addAll(col);
            return;
        }
        if (result instanceof Iterable<?> it) {
            for (Object entry : it) out.add(entry);
        }
    }

    private static Optional<Object> optionalTeam(Object result) {
        if (result == null) return Optional.empty();
        // Unwraps an Optional result so both return shapes of getTeamForPlayerID are handled
        // alike.
        if (result instanceof Optional<?> opt) return opt.isEmpty() ? Optional.empty() : Optional.of(opt.get());
        return Optional.of(result);
    }

    private Optional<String> readTeamId(Object team) {
        // The first getter that returns non-null wins, e.g. if getId returns a UUID, getTeamId and
        // getShortId are never tried.
        for (String method : new String[] {"getId", "getTeamId", "getShortId"}) {
            try {
                Object id = team.getClass().getMethod(method).invoke(team);
                if (id instanceof UUID uuid) return Optional.of(uuid.toString());
                if (id != null) return Optional.of(String.valueOf(id));
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return Optional.empty();
    }

    private Optional<String> readTeamName(Object team) {
        // Priority order: plain String display name, then short name, then the plain text of the
        // getName and getColoredName components.
        Optional<String> display = invokeString(team, "getDisplayName");
        if (display.isPresent()) return display;

        Optional<String> shortName = invokeString(team, "getShortName");
        if (shortName.isPresent()) return shortName;

        Optional<String> fromName = invokeComponentText(team, "getName");
        if (fromName.isPresent()) return fromName;

        return invokeComponentText(team, "getColoredName");
    }

    private static Optional<String> invokeString(Object target, String methodName) {
        try {
            Object result = target.getClass().getMethod(methodName).invoke(target);
            // Rejects blank text and component toString dumps, so such a result makes the caller
            // fall through to its next candidate.
            if (result instanceof String text && !text.isBlank() && !looksLikeComponentDump(text)) {
                return Optional.of(text);
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return Optional.empty();
    }

    /** Reads a chat component's plain text rather than its string dump. */
    private static Optional<String> invokeComponentText(Object target, String methodName) {
        try {
            Object result = target.getClass().getMethod(methodName).invoke(target);
            return textFromChat(result);
        } catch (ReflectiveOperationException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<String> textFromChat(Object value) {
        // Component text is flattened with getString(); a blank result can still be rescued by
        // nothing else, since a Component is not a String.
        if (value instanceof Component component) {
            String plain = component.getString();
            if (!plain.isBlank()) return Optional.of(plain);
        }
        if (value instanceof String text && !text.isBlank() && !looksLikeComponentDump(text)) {
            return Optional.of(text);
        }
        return Optional.empty();
    }

    private static boolean looksLikeComponentDump(String text) {
        // Substring markers that distinguish a component's debug string from user-facing text.
        return text.contains("literal{") || text.contains("clickEvent=");
    }

    private List<UUID> memberIds(Object team) {
        List<UUID> ids = new ArrayList<>();
        // Tries each getter until one yields at least one UUID; non-UUID elements are ignored, so
        // a collection of other types counts as empty.
        for (String method : new String[] {"getMembers", "getMemberIds", "getPlayers"}) {
            try {
                Object result = team.getClass().getMethod(method).invoke(team);
                if (result instanceof Set<?> set) {
                    collectMemberUuids(set, ids);
                } else if (result instanceof Collection<?> col) {
                    collectMemberUuids(col, ids);
                }
                if (!ids.isEmpty()) return ids;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        // Falls back to MEMBER-rank players, then to the owner only if the list is still empty.
        collectRankedMembers(team, ids);
        if (ids.isEmpty()) {
            invokeUuid(team, "getOwner").ifPresent(ids::add);
        }
        // Removes nulls and new UUID(0, 0); if nothing remains, listTeams skips the team.
        ids.removeIf(id -> id == null || id.equals(new UUID(0L, 0L)));
        return ids;
    }

    private static void collectRankedMembers(Object team, List<UUID> ids) {
        try {
            Class<?> rankClass = Class.forName("dev.ftb.mods.ftbteams.api.TeamRank");
            Object memberRank = Enum.valueOf(rankClass.asSubclass(Enum.class), "MEMBER");
            Object result = team.getClass().getMethod("getPlayersByRank", rankClass).invoke(team, memberRank);
            if (result instanceof java.util.Map<?, ?> map) {
                // Only the map's keys are read, and non-UUID keys are skipped.
                for (Object key : map.keySet()) {
                    if (key instanceof UUID uuid) ids.add(uuid);
                }
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static Optional<UUID> invokeUuid(Object target, String methodName) {
        try {
            Object result = target.getClass().getMethod(methodName).invoke(target);
            if (result instanceof UUID uuid) return Optional.of(uuid);
        } catch (ReflectiveOperationException ignored) {
        }
        return Optional.empty();
    }

    private static void collectMemberUuids(Iterable<?> entries, List<UUID> ids) {
        for (Object entry : entries) {
            if (entry instanceof UUID uuid) {
                ids.add(uuid);
            }
        }
    }

    private long estimateCompanyValue(MinecraftServer server, List<UUID> members, ExchangeBankService exchangeBank, CurrencyService currency) {
        // Empty member lists get a flat 1000, though listTeams never passes one.
        if (members.isEmpty()) return 1_000L;
        long totalMills = 0L;
        for (UUID member : members) {
            if (exchangeBank != null) {
                // Bank holdings count for every member whether online or not; wallet balance
                // counts only for members currently online, converted to mills.
                totalMills += exchangeBank.heldMills(member);
            }
            if (server != null && currency != null) {
                ServerPlayer online = server.getPlayerList().getPlayer(member);
                if (online != null) {
                    totalMills += SpurMoney.toMills(currency.getSpurBalance(online));
                }
            }
        }
        // With no money found, the value is 1000 per member, e.g. three members with zero holdings
        // give max(1000, 3000) = 3000.
        if (totalMills <= 0L) {
            return Math.max(1_000L, members.size() * 1_000L);
        }
        // Otherwise the mill total is converted to whole spur, clamped to at least 1.
        return Math.max(1L, CentralExchangePricingService.wholeSpurFromMills(totalMills));
    }

    /**
     * Snapshot of one party team as a company; memberCount equals memberIds.size() when built by
     * listTeams.
     */
    public record TeamCompanyInfo(
            String teamId,
            String displayName,
            long totalCompanyValue,
            int memberCount,
            List<UUID> memberIds,
            int colorArgb) {

        /**
         * Defaults the color to the same opaque grey that listTeams uses when no color can be
         * read.
         */
        public TeamCompanyInfo(String teamId, String displayName, long totalCompanyValue, int memberCount, List<UUID> memberIds) {
            this(teamId, displayName, totalCompanyValue, memberCount, memberIds, 0xFFAAAAAA);
        }
    }
}
