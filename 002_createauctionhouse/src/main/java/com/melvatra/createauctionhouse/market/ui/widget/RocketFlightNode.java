/*
 * Draws a crash-style round panel from a CompoundTag snapshot that is read again on every frame: a
 * sky gradient and parallax layers that follow the live multiplier, a rocket that climbs with the
 * square root of multiplier progress, a column of recent crash results, fading cash-out markers,
 * an intermission countdown bar, an optional status line and a scrollable card of seated players.
 * renderSelf first aligns a client clock to the snapshot's server time and syncs the crash column,
 * then paints the layers back to front. renderActivePlayersCard records the card's viewport,
 * content bounds and scroll range, and the Scrollable methods and onMouseScrolled read those
 * values afterwards. The crash-column animation and the marker fade timings live in static fields,
 * so every instance of this node shares them.
 */
package com.melvatra.createauctionhouse.market.ui.widget;

import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.ToTheMoonRound;
import com.melvatra.createauctionhouse.market.ui.compose.MarketUiCells;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Scrollable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The Scrollable contract applies only to the player card. Until the first frame has rendered, the
 * viewport is Bounds.EMPTY and the scroll range is 0, so every scroll call returns false.
 */
public final class RocketFlightNode extends GuiComponent implements Scrollable {

    /**
     * Sizes here are unscaled pixels that pass through ctx.px. STACK_CELL is both the side of a
     * crash chip and the width of the left strip that holds the chips.
     */
    private static final int PREF_H = 200;
    private static final int STACK_CELL = 25;
    /**
     * Sets how long a newly pushed crash chip takes to slide into place.
     */
    private static final long SLIDE_MS  = 1260;

    private static final int PLAYER_LIST_W = 128;
    private static final int PLAYER_LINE_H = 14;
    private static final int PLAYER_HEADER_H = 16;

    /**
     * Holds the crash multipliers that are currently shown, newest first, with at most five
     * entries. stackIncoming is NaN whenever no slide is running, and stackOutgoing holds the
     * sixth value that slides out during a push.
     */
    private static final List<Double> STACK_DISPLAYED = new ArrayList<>();
    private static long   stackAnimStartMs = 0L;
    private static double stackIncoming    = Double.NaN;
    private static double stackOutgoing    = Double.NaN;

    /**
     * The virtual sky height over which star, planet and meteor positions wrap. Each parallax
     * factor scales how far its layer scrolls for the same altitude pan, so meteors move the most
     * and stars the least.
     */
    private static final int    SKY_STRIP_H        = 4800;
    private static final float  PARALLAX_STARS     = 0.32f;
    private static final float  PARALLAX_PLANETS   = 0.78f;
    private static final float  PARALLAX_METEORS   = 1.15f;
    private static final long   MARKER_FADE_MS     = 2400L;
    private static final float  MARKER_DROP_PX     = 48f;
    /**
     * Used when the snapshot has no rocket_reset_ms entry.
     */
    private static final long   DEFAULT_ROCKET_RESET_MS = 2000L;

    /**
     * Maps a marker key to the client time at which that marker was first drawn. The map is
     * cleared whenever flight_started_ms changes, so each flight's markers begin a fresh fade.
     */
    private static final Map<String, Long> MARKER_FADE_START = new HashMap<>();
    private static long markerFadeFlightKey = Long.MIN_VALUE;

    public record Marker(String playerId, String name, double multiplier, boolean self) {
        String key() {
            return (playerId == null ? "" : playerId) + "@" + String.format(Locale.ROOT, "%.3f", multiplier);
        }

        /**
         * Self seats show "You". A null or blank name falls back to "Player".
         */
        String displayName() {
            if (self) {
                return "You";
            }
            return name == null || name.isBlank() ? "Player" : name;
        }
    }

    private static final int COUNTDOWN_BAR_H = 5;

    /**
     * moonState is queried on every frame. statusLine may be null, and in that case no status text
     * is drawn.
     */
    private final Supplier<CompoundTag> moonState;
    private final Supplier<Component> statusLine;

    /**
     * serverNow's anchor: a signature of the round's key fields, plus the client time and server
     * time captured when that signature last changed.
     */
    private long syncAnchorSig;
    private long syncClientMs;
    private long syncServerMs;

    /**
     * Written during rendering and read by the Scrollable methods. The content bounds sit shifted
     * up by the current scroll offset.
     */
    private Bounds playerListViewport = Bounds.EMPTY;
    private Bounds playerListContent  = Bounds.EMPTY;
    private int playerListScrollY;
    private int playerListMaxScroll;

    /**
     * A negative value means no pan is frozen. Otherwise it holds the altitude pan captured when
     * the rocket crashed, and the background keeps that view.
     */
    private float frozenScroll01 = -1f;

    public RocketFlightNode(String id, Supplier<CompoundTag> moonState) {
        this(id, moonState, null);
    }

    public RocketFlightNode(String id,
                              Supplier<CompoundTag> moonState,
                              Supplier<Component> statusLine) {
        super(id);
        // A null supplier is replaced by one that returns an empty tag. Its blank phase then
        // renders as WAITING.
        this.moonState  = moonState == null ? () -> new CompoundTag() : moonState;
        this.statusLine = statusLine;
        withConstraints(LayoutConstraints.builder().grow(0).minSize(-1, -1).prefSize(-1, -1).shrinkAllowed(false).build());
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // The height is fixed at the scaled preferred height. The width takes all the space
        // offered, or 280 scaled pixels when the width is unbounded (maxWidth of 0 or less).
        int h = ctx.px(PREF_H);
        int w = maxWidth > 0 ? maxWidth : ctx.px(280);
        return Size.of(w, h);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) { applyLayout(available); }

    @Override
    public void tick(GuiContext ctx) {
        super.tick(ctx);
        // Requests a relayout on every tick, whether or not the snapshot changed.
        markLayoutDirty();
    }

    @Override
    protected void renderSelf(GuiGraphics g, GuiContext ctx) {
        CompoundTag state = moonState.get();
        String phase = state.getString("phase");
        // A missing or blank phase, including the one in an empty tag, is drawn as WAITING.
        if (phase.isBlank()) phase = "WAITING";
        boolean crashed   = "CRASHED".equals(phase);
        boolean flying    = "FLYING".equals(phase);
        boolean waiting   = "WAITING".equals(phase);
        // liveMultiplier calls serverNow again. The signature is unchanged within the frame, so
        // both calls extrapolate from the same anchor.
        long nowServer = serverNow(state);
        long crashAtMs   = state.getLong("crash_at_ms");
        long launchAtMs   = state.getLong("launch_at_ms");
        // Negative values are clamped to 0. When the entry is missing, the reset delay is 2000 ms.
        long rocketResetMs = state.contains("rocket_reset_ms")
                ? Math.max(0L, state.getLong("rocket_reset_ms")) : DEFAULT_ROCKET_RESET_MS;
        // The crashed rocket stays at altitude until the reset delay has passed. For example, with
        // crash_at_ms 10000 and a delay of 2000, a server time of 11500 still shows the wreck,
        // while 12000 returns the scene to the ground.
        boolean rocketReset = crashed && crashAtMs > 0L && (nowServer - crashAtMs) >= rocketResetMs;
        // True while flying and during the crash hold. This flag controls the rocket's altitude,
        // its camera and the markers.
        boolean freezeAtAltitude = flying || (crashed && !rocketReset);
        double maxMult = state.contains("max_multiplier") ? state.getDouble("max_multiplier") : 10.0;
        // Flooring the maximum at 1 keeps the multiplier/maxMult ratio finite and at most the
        // multiplier itself.
        maxMult = Math.max(1.0, maxMult);
        double multiplier = liveMultiplier(state, maxMult);
        List<Double> serverCrashes = readRecentCrashes(state);
        syncCrashStack(serverCrashes);
        List<Marker> cashoutMarkers = readMarkers(state);
        Bounds b = bounds();
        // The left strip holds the crash chips. The flight area starts 6 scaled pixels after the
        // strip, and the rocket is centred in the flight area, while the status text is centred
        // across the whole panel.
        int pad = 6;
        int left   = b.x() + pad;
        int right  = b.right() - pad;
        int top    = b.y() + pad;
        int bottom = b.bottom() - pad;
        int stripCell = ctx.px(STACK_CELL);
        int flyLeft = left + stripCell + ctx.px(6);
        int flightCx = (flyLeft + right) / 2;
        int statusCx = (left + right) / 2;
        // The countdown appears only between rounds, and only while the launch time is still ahead
        // of the synced server time.
        boolean showCountdown = (crashed || waiting) && launchAtMs > nowServer;
        int statusLines = Math.max(1, scaledLineHeight(ctx));
        // Reserves space below the ground line for one status line and a margin, plus room for the
        // countdown bar when it is shown.
        int statusReserve = statusLines + ctx.px(6) + (showCountdown ? ctx.px(9) : 0);
        int travelH = Math.max(1, bottom - top);
        int groundY = bottom - statusReserve;
        // The altitude uses the square root of progress, so the rocket climbs quickly at first.
        // For example, a multiplier of 2.5 with a maximum of 10 gives 0.25, and the square root
        // places the rocket halfway up.
        float flightT = freezeAtAltitude ? (float) Mth.clamp(multiplier / maxMult, 0.0, 1.0) : 0f;
        float distT = (float) Math.sqrt(flightT);
        long timeMs = System.currentTimeMillis();
        float bob = 0f;
        float altitudePan01;
        // Crash hold: the pan is captured on the first crashed frame and then stays put, so the
        // sky does not jump while the wreck is shown.
        if (crashed && !rocketReset) {
            if (frozenScroll01 < 0f) {
                frozenScroll01 = distT;
            }
            altitudePan01 = frozenScroll01;
        } else if (rocketReset) {
            if (frozenScroll01 < 0f) {
                frozenScroll01 = distT > 0.01f ? distT : 0f;
            }
            altitudePan01 = frozenScroll01;
        } else {
            // Clearing the frozen pan lets the next crash capture a fresh one. While flying, the
            // rocket bobs by up to 1.5 px on a sine wave of about 1.5 s.
            frozenScroll01 = -1f;
            altitudePan01 = freezeAtAltitude ? distT : 0f;
            if (flying) {
                bob = (float) Math.sin(timeMs / 240.0) * 1.5f;
            }
        }
        // Uses the live multiplier while the rocket is aloft or after a reset, and 0.35 otherwise.
        // The value 0.35 maps to a blend of 0.0375, which leaves the sky almost at its daytime
        // colours.
        float spaceBlend = spaceBlend(freezeAtAltitude ? (float) multiplier : rocketReset ? (float) multiplier : 0.35f);
        int skyTop = lerpArgb(0xFF5BA3D9, 0xFF050816, spaceBlend);
        // The bottom colour moves toward space 15% faster than the top colour, capped at full
        // blend, which darkens the horizon first.
        int skyBot = lerpArgb(0xFFE8F4FC, 0xFF0A1028, Math.min(1f, spaceBlend * 1.15f));
        // The gradient covers the crash strip as well. Only the parallax layers below are clipped
        // to the flight area.
        fillVGradient(g, left, top, right - left, travelH, skyTop, skyBot);
        int flightW = Math.max(1, right - flyLeft);
        // The clip keeps stars, planets and meteors out of the crash strip and the margins. The
        // finally block pops it even if drawing throws.
        ctx.pushClip(g, new Bounds(flyLeft, top, flightW, travelH));
        try {
            if (spaceBlend > 0.12f) {
                // Stars begin to fade in once the blend passes 0.12 and reach full strength at
                // 0.62.
                float starAlpha = Mth.clamp((spaceBlend - 0.12f) / 0.50f, 0f, 1f);
                drawParallaxStars(g, flyLeft, top, flightW, travelH, altitudePan01, starAlpha);
            }
            if (spaceBlend > 0.35f && (freezeAtAltitude || rocketReset)) {
                // Planets and meteors start at a blend of 0.35 and reach full strength at 0.75.
                // Meteors are drawn at 90% of that alpha.
                float spaceAlpha = Mth.clamp((spaceBlend - 0.35f) / 0.40f, 0f, 1f);
                drawParallaxPlanets(g, flyLeft, top, flightW, travelH, altitudePan01, spaceAlpha);
                drawParallaxMeteors(g, flyLeft, top, flightW, travelH, altitudePan01, spaceAlpha * 0.9f);
            }
        } finally {
            ctx.popClip(g);
        }
        // The crash column is drawn over the sky and spans the full travel height of the left
        // strip.
        renderCrashStack(g, ctx, left, top, stripCell, travelH, timeMs);
        int rocketY;
        if (!freezeAtAltitude) {
            // On the ground, the rocket's anchor sits 10 px above the ground line.
            rocketY = groundY - 10;
        } else {
            // The lift range is travelH minus 22, clamped so the rocket never goes above top plus
            // 4. For example, with travelH 180 and distT 0.5 the rocket rises 79 px.
            rocketY = (int) (groundY - 10 - distT * (travelH - 22));
            rocketY = Math.max(top + 4, rocketY);
        }
        int rocketScreenY = rocketReset ? rocketY : rocketY;
        // Once the rocket climbs above the focus line, camY becomes negative and the rocket is
        // held at that line. For example, with top 10 and travelH 180 the focus line is at 46, and
        // a rocketY of 30 gives camY -16, so the rocket is drawn at 46.
        int altCamFocus = top + Math.max(28, travelH / 5);
        int camY = freezeAtAltitude && rocketY < altCamFocus ? rocketY - altCamFocus : 0;
        int rocketDrawY = rocketScreenY - camY + Math.round(bob);
        boolean crashVisual = crashed && !rocketReset;
        drawMiniRocket(g, ctx, flightCx, rocketDrawY, crashVisual);
        if (freezeAtAltitude) {
            // flight_started_ms identifies the flight. When it changes, the shared fade timings
            // from the previous flight are discarded.
            long flightKey = state.getLong("flight_started_ms");
            if (flightKey != markerFadeFlightKey) {
                markerFadeFlightKey = flightKey;
                MARKER_FADE_START.clear();
            }
            // Markers get the same lift range and camera offset as the rocket, so each one appears
            // where the rocket was at that multiplier.
            renderCashoutMarkers(g, ctx, cashoutMarkers, maxMult, groundY, top, travelH - 22,
                    camY, flightCx, timeMs);
        }
        if (showCountdown) {
            // The bar is a quarter of the panel width, at least 12 px, centred horizontally and
            // placed just below the ground line.
            int barW = Math.max(12, (right - left) / 4);
            int barX = left + ((right - left) - barW) / 2;
            int barY = groundY + 2;
            drawIntermissionBar(g, barX, barY, barW, ctx.px(COUNTDOWN_BAR_H), state, nowServer);
        }
        if (statusLine != null) {
            Component status = statusLine.get();
            if (status != null && !status.getString().isBlank()) {
                int statusColor = 0xFFFFFFFF;
                var style = status.getStyle();
                // A colour set in the style is used with full alpha forced on. Without one, the
                // text is white.
                if (style.getColor() != null) statusColor = 0xFF000000 | style.getColor().getValue();
                String line = status.getString();
                int sw = scaledTextWidth(ctx, line);
                drawScaled(g, ctx, line, statusCx - sw / 2, bottom - scaledLineHeight(ctx) - ctx.px(2), statusColor);
            }
        }
        // The player card is drawn last, so it covers the sky at the right edge.
        renderActivePlayersCard(g, ctx, state, right, top, bottom, pad);
    }

    /**
     * Draws the share of the wait that remains. The span is launch minus crash when both times are
     * known; otherwise it is intermission_ms, at least 1000, or 15000 when the entry is missing.
     * For example, with crash 10000, launch 25000 and now 19000, the ratio is 6000/15000, so 40%
     * of the bar is filled, and the fill shrinks to nothing at launch.
     */
    private static void drawIntermissionBar(GuiGraphics g, int x, int y, int w, int h, CompoundTag state, long nowServer) {
        if (w <= 0 || h <= 0) {
            return;
        }
        long launchAt = state.getLong("launch_at_ms");
        long crashAt = state.getLong("crash_at_ms");
        long intermissionMs = state.contains("intermission_ms") ? Math.max(1000L, state.getLong("intermission_ms")) : 15000L;
        long span = intermissionMs;
        if (crashAt > 0L && launchAt > crashAt) {
            span = launchAt - crashAt;
        }
        float left = Mth.clamp((launchAt - nowServer) / (float) span, 0f, 1f);
        RoundRects.fill(g, x, y, w, h, 2, 0x66000000);
        int filled = Math.max(0, Math.round(w * left));
        if (filled > 0) {
            RoundRects.fill(g, x, y, filled, h, 2, 0xFFE05050);
        }
    }

    /**
     * Lists the seats from the compound list "seats" (tag type 10). Cashed-out seats stay listed,
     * with their multiplier, only while flying and are dropped from the card at other times. The
     * total counts only listed seats, and negative bets count as 0.
     */
    private void renderActivePlayersCard(GuiGraphics g, GuiContext ctx, CompoundTag state,
                                          int right, int top, int bottom, int pad) {
        String phase = state.getString("phase");
        boolean flying = "FLYING".equals(phase);
        List<PlayerRow> players = new ArrayList<>();
        long totalBetMills = 0L;
        for (Tag t : state.getList("seats", 10)) {
            CompoundTag seat = (CompoundTag) t;
            boolean cashed = seat.getBoolean("cashed_out");
            if (cashed && !flying) {
                continue;
            }
            long betMills = Math.max(0L, seat.getLong("bet_mills"));
            totalBetMills += betMills;
            players.add(PlayerRow.from(seat, betMills));
        }

        int headSize = Math.max(ctx.px(10), Math.round(10 * textScale(ctx)));
        // The row height is the largest of the scaled minimum, the text height plus 2 and the head
        // icon size plus 2, so neither text nor icon is clipped.
        int rowH = Math.max(ctx.px(PLAYER_LINE_H), Math.max(scaledLineHeight(ctx) + ctx.px(2), headSize + ctx.px(2)));
        int headerH = Math.max(ctx.px(PLAYER_HEADER_H), scaledLineHeight(ctx) + ctx.px(6));
        int listW = ctx.px(PLAYER_LIST_W);
        // The card spans the panel height minus the padding, but is never shorter than the header,
        // one row and a margin.
        int listH = Math.max(headerH + rowH + ctx.px(8), bottom - top - pad);
        int lx = right - listW;
        int ly = top;
        int bodyY = ly + headerH + ctx.px(2);
        int bodyBottom = ly + listH - 4;
        int bodyH = Math.max(1, bodyBottom - bodyY);
        // Content is never shorter than the body, and an empty list counts as one row, so the
        // scroll range stays 0 until the rows overflow.
        int totalH = Math.max(bodyH, Math.max(1, players.size()) * rowH);
        playerListMaxScroll = Math.max(0, totalH - bodyH);
        // Re-clamping is needed because the seat count can shrink between frames and leave the old
        // offset past the new end.
        playerListScrollY = Mth.clamp(playerListScrollY, 0, playerListMaxScroll);
        playerListViewport = new Bounds(lx, ly, listW, listH);
        playerListContent = new Bounds(lx, bodyY - playerListScrollY, listW, totalH);
        RoundRects.fill(g, lx, ly, listW, listH, 4, 0x40000000);
        int headerColor = 0xE0FFFFFF;
        String playersLabel = "players: " + players.size();
        drawScaled(g, ctx, playersLabel, lx + 4, ly + 4, headerColor);
        ItemStack spurStack = MarketUiCells.spurStack();
        // Mills are converted by SpurMoney.toSpur and shown with digit grouping and no decimals.
        String totalBetText = String.format(Locale.ROOT, "%,.0f", SpurMoney.toSpur(totalBetMills));
        int totalBetW = scaledTextWidth(ctx, totalBetText);
        int totalIcon = Math.max(ctx.px(8), Math.round(8 * textScale(ctx)));
        int totalRight = lx + listW - 4;
        int totalTextX = totalRight - totalBetW;
        // The total is right-aligned in the header, with the currency icon placed 2 px to the left
        // of the text.
        int totalIconX = totalTextX - totalIcon - 2;
        renderScaledItem(g, ctx, spurStack, totalIconX, ly + 3, totalIcon);
        drawScaled(g, ctx, totalBetText, totalTextX, ly + 4, 0xE0FFD700);

        // Clips rows to the body, so rows that are partly scrolled out are cut at the edges
        // instead of overlapping the header.
        ctx.pushClip(g, new Bounds(lx + 2, bodyY, listW - 4, bodyH));
        try {
            if (players.isEmpty()) {
                // An empty list shows a single dash placeholder.
                drawScaled(g, ctx, "\u2014", lx + 4, bodyY + 2, 0x88FFFFFF);
            } else {
                for (int i = 0; i < players.size(); i++) {
                    int py = bodyY + i * rowH - playerListScrollY;
                    // Skips rows that lie entirely outside the body, so only visible rows are
                    // drawn.
                    if (py + rowH < bodyY || py > bodyBottom) {
                        continue;
                    }
                    PlayerRow row = players.get(i);
                    int hx = lx + 4;
                    int hy = py + (rowH - headSize) / 2;
                    ItemStack head = MarketUiCells.playerHeadStack(row.playerId(), row.rawName());
                    if (!head.isEmpty()) {
                        renderScaledItem(g, ctx, head, hx, hy, headSize);
                    }
                    int nameX = hx + headSize + 3;
                    // Lays the row out from right to left: the bet amount flush right, its icon 2
                    // px before it, an optional multiplier 3 px before the icon, and the name in
                    // whatever space is left, never less than 8 px.
                    String betText = String.format(Locale.ROOT, "%,.0f", SpurMoney.toSpur(row.betMills()));
                    int betW = scaledTextWidth(ctx, betText);
                    int betIconSize = Math.max(ctx.px(8), Math.round(8 * textScale(ctx)));
                    int rightEdge = lx + listW - 6;
                    int betTextX = rightEdge - betW;
                    int betIconX = betTextX - betIconSize - 2;
                    String cashText = "";
                    int cashW = 0;
                    // A multiplier appears only for a cashed-out seat whose recorded multiplier is
                    // positive, with one decimal, for example "2.4x".
                    if (row.cashedOut() && row.cashoutMult() > 0) {
                        cashText = String.format(Locale.ROOT, "%.1fx", row.cashoutMult());
                        cashW = scaledTextWidth(ctx, cashText);
                    }
                    int cashGap = cashW > 0 ? 3 : 0;
                    int cashX = betIconX - cashGap - cashW;
                    int nameMaxW = Math.max(8, (cashW > 0 ? cashX : betIconX) - 4 - nameX);
                    String shownName = trimToWidth(ctx, row.displayName(), nameMaxW);
                    // Names of cashed-out players are drawn in gold.
                    int nameCol = row.cashedOut() ? 0xE0FFD700 : 0xE0FFFFFF;
                    int textY = py + Math.max(0, (rowH - scaledLineHeight(ctx)) / 2);
                    drawScaled(g, ctx, shownName, nameX, textY, nameCol);
                    if (cashW > 0) {
                        drawScaled(g, ctx, cashText, cashX, textY, 0xE0FFD700);
                    }
                    renderScaledItem(g, ctx, spurStack, betIconX, py + (rowH - betIconSize) / 2, betIconSize);
                    drawScaled(g, ctx, betText, betTextX, textY, 0xE0FFD700);
                }
            }
        } finally {
            ctx.popClip(g);
        }
        if (playerListMaxScroll > 0) {
            int trackX = lx + listW - 3;
            // The thumb size is proportional to the visible share of the list, at least 10 px. For
            // example, with bodyH 100, totalH 250 and a scroll of 75 out of 150, the thumb is 40
            // px tall and sits 30 px down its 60 px of travel.
            int thumbH = Math.max(10, (int) ((float) bodyH / totalH * bodyH));
            int thumbTravel = Math.max(1, bodyH - thumbH);
            int thumbY = bodyY + (int) ((float) playerListScrollY / playerListMaxScroll * thumbTravel);
            g.fill(trackX, bodyY, trackX + 2, bodyY + bodyH, 0x44000000);
            g.fill(trackX, thumbY, trackX + 2, thumbY + thumbH, 0xAAFFFFFF);
        }
    }

    /**
     * One seat's display data. from() shows "You" for the player's own seat, then the raw name,
     * then "Player", and leaves the id empty when the seat has no UUID.
     */
    private record PlayerRow(String playerId, String rawName, String displayName, long betMills, boolean cashedOut, double cashoutMult) {
        static PlayerRow from(CompoundTag seat, long betMills) {
            String raw = seat.getString("name");
            if (raw == null) {
                raw = "";
            }
            String shown;
            if (seat.getBoolean("self")) {
                shown = "You";
            } else if (!raw.isBlank()) {
                shown = raw;
            } else {
                shown = "Player";
            }
            String id = "";
            if (seat.hasUUID("player_id")) {
                UUID pid = seat.getUUID("player_id");
                id = pid.toString();
            }
            return new PlayerRow(id, raw, shown, betMills, seat.getBoolean("cashed_out"), seat.getDouble("cashout_mult"));
        }
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it returns the longest prefix that fits
     * with ".." appended, shortening one character at a time, or ".." alone when even one
     * character is too wide.
     */
    private static String trimToWidth(GuiContext ctx, String text, int maxW) {
        if (scaledTextWidth(ctx, text) <= maxW) {
            return text;
        }
        String el = "..";
        for (int len = text.length(); len > 0; len--) {
            String cut = text.substring(0, len) + el;
            if (scaledTextWidth(ctx, cut) <= maxW) {
                return cut;
            }
        }
        return el;
    }

    /**
     * Item rendering has a 16 px base size, so a size of 10 scales by 0.625. Pushing and popping
     * the pose keeps the transform local to this item.
     */
    private static void renderScaledItem(GuiGraphics g, GuiContext ctx, ItemStack stack, int x, int y, int size) {
        if (stack == null || stack.isEmpty() || size <= 0) {
            return;
        }
        float scale = size / 16f;
        var pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0.0f);
        pose.scale(scale, scale, 1.0f);
        g.renderItem(stack, 0, 0);
        pose.popPose();
    }

    /**
     * Never below 1, so text is never drawn smaller than the font's own size.
     */
    private static float textScale(GuiContext ctx) {
        float s = ctx.scale().effectiveScale();
        return Math.max(1f, s);
    }

    /**
     * At least 1, so centring maths always gets a non-zero height.
     */
    private static int scaledLineHeight(GuiContext ctx) {
        return Math.max(1, Math.round(ctx.font().lineHeight * textScale(ctx)));
    }

    private static int scaledTextWidth(GuiContext ctx, String text) {
        return Math.max(1, Math.round(ctx.font().width(text) * textScale(ctx)));
    }

    /**
     * The pose translates first and scales second, so x and y remain in unscaled screen
     * coordinates. Text is drawn without a shadow.
     */
    private static void drawScaled(GuiGraphics g, GuiContext ctx, String text, int x, int y, int color) {
        float scale = textScale(ctx);
        var pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0.0);
        pose.scale(scale, scale, 1.0f);
        g.drawString(ctx.font(), text, 0, 0, color, false);
        pose.popPose();
    }

    /**
     * Takes the server list as newest first. An empty list clears everything; an empty display
     * takes the first five values without animating. If the server's newest value matches the
     * pending incoming value or the shown newest within 0.05, nothing changes. Otherwise that
     * value is pushed on top and starts a slide, and a sixth entry, if any, becomes the outgoing
     * chip.
     */
    private static void syncCrashStack(List<Double> serverNewestFirst) {
        if (serverNewestFirst.isEmpty()) {
            STACK_DISPLAYED.clear();
            stackIncoming = Double.NaN;
            stackOutgoing = Double.NaN;
            return;
        }
        if (STACK_DISPLAYED.isEmpty()) {
            STACK_DISPLAYED.addAll(serverNewestFirst);
            while (STACK_DISPLAYED.size() > 5) STACK_DISPLAYED.removeLast();
            return;
        }
        double serverNewest = serverNewestFirst.getFirst();
        double displayedNewest = STACK_DISPLAYED.getFirst();
        if (!Double.isNaN(stackIncoming) && Math.abs(serverNewest - stackIncoming) <= 0.05) {
            return;
        }
        if (Math.abs(serverNewest - displayedNewest) <= 0.05) {
            return;
        }
        stackIncoming = serverNewest;
        stackAnimStartMs = System.currentTimeMillis();
        STACK_DISPLAYED.addFirst(serverNewest);
        if (STACK_DISPLAYED.size() > 5) {
            stackOutgoing = STACK_DISPLAYED.removeLast();
        } else {
            stackOutgoing = Double.NaN;
        }
    }

    /**
     * Stacks chips upward from the bottom of the column, newest lowest, each one step of a cell
     * plus 3 px. Fade drops by 0.16 per index with a floor of 0.18, so index 3 is at 0.52. During
     * a slide the newest chip rises from step plus 10 px below and fades in from 0.2, and the
     * others settle up from one step lower. Reaching the end of the slide clears the shared
     * incoming and outgoing values.
     */
    private static void renderCrashStack(GuiGraphics g, GuiContext ctx,
                                          int rx, int ry, int cellSize, int lineH, long nowMs) {
        if (STACK_DISPLAYED.isEmpty() && Double.isNaN(stackOutgoing)) {
            return;
        }
        int cell = cellSize;
        int cellH = cell;
        int gap = 3;
        int step = cellH + gap;
        boolean animating = !Double.isNaN(stackIncoming);
        float anim01 = animating
                ? Mth.clamp((nowMs - stackAnimStartMs) / (float) SLIDE_MS, 0f, 1f)
                : 1f;
        if (animating && anim01 >= 1f) {
            stackIncoming = Double.NaN;
            stackOutgoing = Double.NaN;
            animating = false;
            anim01 = 1f;
        }
        float easedEnter = animating ? easeOutCubic(anim01) : 1f;
        float settleShift = animating ? (1f - easedEnter) * step : 0f;
        int n = STACK_DISPLAYED.size();
        for (int i = 0; i < n; i++) {
            float baseFade = Mth.clamp(1f - i * 0.16f, 0.18f, 1f);
            int finalY = ry + lineH - (i + 1) * step;
            int cy = finalY;
            float fade = baseFade;
            if (i == 0 && animating) {
                int dropFrom = step + 10;
                cy = finalY + Math.round((1f - easedEnter) * dropFrom);
                fade = Math.min(fade, 0.20f + 0.80f * easedEnter);
            } else {
                cy = finalY + Math.round(settleShift);
                if (animating) {
                    fade = baseFade * (0.45f + 0.55f * easedEnter);
                }
            }
            // Chips that lie entirely outside the column are skipped.
            if (cy + cellH < ry || cy > ry + lineH) continue;
            drawCrashChip(g, ctx, rx, cy, cell, cellH, STACK_DISPLAYED.get(i), fade);
        }
        if (animating && !Double.isNaN(stackOutgoing)) {
            // The outgoing chip starts one slot above the last chip, drifts up by half a step and
            // fades out from 0.6. It may sit up to one step above the column so it can leave
            // smoothly.
            int finalY = ry + lineH - (n + 1) * step;
            int cy = finalY + Math.round(settleShift) - Math.round(easedEnter * (step / 2));
            float fade = (1f - easedEnter) * 0.60f;
            if (fade > 0.02f && cy + cellH >= ry - step && cy <= ry + lineH) {
                drawCrashChip(g, ctx, rx, cy, cell, cellH, stackOutgoing, fade);
            }
        }
    }

    /**
     * Fill alpha reaches at most 220 and text alpha 255, both scaled by the clamped fade. The
     * label is centred in the chip with one decimal.
     */
    private static void drawCrashChip(GuiGraphics g, GuiContext ctx, int rx, int cy,
                                       int cell, int cellH, double mult, float fade) {
        int tone = crashTone(mult);
        fade = Mth.clamp(fade, 0f, 1f);
        int aByte = Math.round(220 * fade);
        int fillCol = (aByte << 24) | tone;
        RoundRects.fill(g, rx, cy, cell, cellH, 2, fillCol);
        String label = String.format(Locale.ROOT, "%.1fx", mult);
        int tw = scaledTextWidth(ctx, label);
        int tx = rx + Math.max(0, (cell - tw) / 2);
        int ty = cy + Math.max(0, (cellH - scaledLineHeight(ctx)) / 2);
        int tcolA = Math.round(255 * fade);
        int textCol = (tcolA << 24) | 0xFFFFFF;
        drawScaled(g, ctx, label, tx, ty, textCol);
    }

    /**
     * Shades linearly from red at 0.5x to green at 4.5x and above, so 2.5x is the midpoint. The
     * alpha byte is stripped so the caller can apply its own.
     */
    private static int crashTone(double mult) {
        float k = (float) Mth.clamp((mult - 0.5) / 4.0, 0.0, 1.0);
        int red       = 0xE05555;
        int green     = 0x55D75F;
        return lerpArgb(red, green, k) & 0xFFFFFF;
    }

    /**
     * Eases quickly at first: for example, t of 0.5 gives 0.875.
     */
    private static float easeOutCubic(float t) {
        t = Mth.clamp(t, 0f, 1f);
        float u = 1f - t;
        return 1f - u * u * u;
    }

    /**
     * Scales a pixel-art rocket by the rounded effective scale, at least 1, around (cx, cy): nose,
     * body, two fins, and a flame under the body only when the rocket is not destroyed. A
     * destroyed rocket also gets a different body colour.
     */
    private static void drawMiniRocket(GuiGraphics g, GuiContext ctx, int cx, int cy, boolean destroyed) {
        int s = Math.max(1, Math.round(Math.max(1f, ctx.scale().effectiveScale())));
        int body = destroyed ? 0xFFE53935 : 0xFFFF7043;
        int nose = 0xFFEEEEEE;
        g.fill(cx - 3 * s, cy - 8 * s, cx + 3 * s, cy - 4 * s, nose);
        g.fill(cx - 2 * s, cy - 10 * s, cx + 2 * s, cy - 7 * s, nose);
        RoundRects.fill(g, cx - 4 * s, cy - 4 * s, 8 * s, 10 * s, Math.max(2, s), body);
        g.fill(cx - 6 * s, cy + 2 * s, cx - 4 * s, cy + 6 * s, body);
        g.fill(cx + 4 * s, cy + 2 * s, cx + 6 * s, cy + 6 * s, body);
        if (!destroyed) {
            g.fill(cx - 2 * s, cy + 6 * s, cx + 2 * s, cy + 10 * s, 0xFFFFC107);
        }
    }

    /**
     * Re-anchors only when the XOR signature of the flight, launch and crash times and the phase
     * changes. It then pairs the client clock with now_ms, or with the client time if now_ms is
     * missing, and extrapolates from that pair. For example, if now_ms is 50000 when the client
     * clock reads 1000, a reading of 1300 gives 50300.
     */
    private long serverNow(CompoundTag state) {
        long anchorSig = state.getLong("flight_started_ms") ^ state.getLong("launch_at_ms") ^ state.getLong("crash_at_ms") ^ state.getString("phase").hashCode();
        if (anchorSig != syncAnchorSig) {
            syncAnchorSig = anchorSig;
            syncClientMs = System.currentTimeMillis();
            syncServerMs = state.contains("now_ms") ? state.getLong("now_ms") : syncClientMs;
        }
        return syncServerMs + (System.currentTimeMillis() - syncClientMs);
    }

    private double liveMultiplier(CompoundTag state, double maxMult) {
        long serverNow = serverNow(state);
        // The synced server time goes to ToTheMoonRound.liveClientMultiplier.
        return ToTheMoonRound.liveClientMultiplier(state, serverNow);
    }

    /**
     * Each marker fades over 2400 ms from the first frame it is seen, with alpha 1 - t² while it
     * sinks by up to 48 px. For example, at t of 0.5 the alpha is 0.75 and the drop is 12 px. The
     * height follows the rocket's square-root rule, clamped between top plus 2 and ground minus
     * 12, and then the camera offset is applied. Markers with non-positive multipliers, finished
     * fades or positions out of view are skipped.
     */
    private void renderCashoutMarkers(GuiGraphics g, GuiContext ctx,
                                       List<Marker> markers, double maxMult,
                                       int groundY, int top, int travelH, int camY,
                                       int centerX, long nowMs) {
        for (Marker m : markers) {
            if (m.multiplier() <= 0) {
                continue;
            }
            String key = m.key();
            MARKER_FADE_START.putIfAbsent(key, nowMs);
            long start = MARKER_FADE_START.get(key);
            float t = Mth.clamp((nowMs - start) / (float) MARKER_FADE_MS, 0f, 1f);
            if (t >= 1f) {
                continue;
            }
            float prog = t * t;
            float alpha = 1f - prog;
            float mp = (float) Mth.clamp(m.multiplier() / maxMult, 0.0, 1.0);
            float md = (float) Math.sqrt(mp);
            int my = (int) (groundY - 10 - md * travelH);
            my = Math.max(top + 2, Math.min(groundY - 12, my));
            int drop = Math.round(prog * MARKER_DROP_PX);
            my = my - camY + drop;
            if (my < top - 8 || my > groundY + 12) {
                continue;
            }
            String who = m.displayName();
            String text = String.format(Locale.ROOT, "--- %s @ %.1fx", who, m.multiplier());
            int base = m.self() ? 0x6699EE : 0xB0B8C0;
            int aByte = Math.round(alpha * 255);
            int col = (aByte << 24) | base;
            int tw = scaledTextWidth(ctx, text);
            drawScaled(g, ctx, text, centerX - tw / 2, my + 8, col);
        }
    }

    /**
     * Only seats marked cashed_out become markers. The id is the UUID string when present and the
     * name otherwise.
     */
    private static List<Marker> readMarkers(CompoundTag state) {
        List<Marker> out = new ArrayList<>();
        for (Tag t : state.getList("seats", 10)) {
            CompoundTag s = (CompoundTag) t;
            if (!s.getBoolean("cashed_out")) continue;
            String pid = s.hasUUID("player_id") ? s.getUUID("player_id").toString() : s.getString("name");
            out.add(new Marker(pid, s.getString("name"), s.getDouble("cashout_mult"), s.getBoolean("self")));
        }
        return out;
    }

    /**
     * Reads the double tags (tag type 6) in stored order, and syncCrashStack treats that order as
     * newest first.
     */
    private static List<Double> readRecentCrashes(CompoundTag state) {
        List<Double> out = new ArrayList<>();
        for (Tag t : state.getList("recent_crashes", 6)) {
            out.add(((DoubleTag) t).getAsDouble());
        }
        return out;
    }

    /**
     * A piecewise-linear blend: 0 up to 0.3x, 0.15 at 0.4x, 0.5 at 1x, 0.85 at 2.5x and 1 from
     * 6.5x. For example, 1.75x gives 0.675.
     */
    private static float spaceBlend(float multiplier) {
        if (multiplier <= 0.40f) return Math.max(0f, (multiplier - 0.30f) / 0.20f) * 0.15f;
        if (multiplier <  1.00f) return 0.15f + (multiplier - 0.40f) / 0.60f * 0.35f;
        if (multiplier <  2.50f) return 0.50f + (multiplier - 1.00f) / 1.50f * 0.35f;
        return Mth.clamp(0.85f + (multiplier - 2.50f) / 4.00f * 0.15f, 0f, 1f);
    }

    /**
     * Ninety stars are placed by hashing their index, so they sit at the same spots on every
     * frame. Positions lie on the 4800 px strip and scroll by pan × (strip − h) × 0.32. Each star
     * is wrapped back into view, then drawn 1–2 px in size as grey at brightness 160–249.
     */
    private static void drawParallaxStars(GuiGraphics g, int x, int y, int w, int h, float altitudePan01, float alpha) {
        if (w <= 0 || h <= 0 || alpha <= 0.01f) return;
        int a = Math.round(200 * alpha);
        int starSalt = 1301;
        int count = 90;
        float scrollPx = altitudePan01 * (SKY_STRIP_H - h) * PARALLAX_STARS;
        for (int i = 0; i < count; i++) {
            int seed = i * 97 + starSalt;
            int hl = mixStar(seed);
            int sx = x + Math.floorMod(hl, w);
            int yy = Math.floorMod(hl >> 8, SKY_STRIP_H);
            int sy = y + Math.round(yy + scrollPx);
            while (sy < y - 4) sy += SKY_STRIP_H;
            while (sy > y + h + 4) sy -= SKY_STRIP_H;
            if (sy < y - 2 || sy > y + h + 2) continue;
            int s = 1 + Math.floorMod(hl >> 16, 2);
            int b = 160 + Math.floorMod(hl >> 20, 90);
            int rgb = (a << 24) | (b << 16) | (b << 8) | b;
            g.fill(sx, sy, sx + s, sy + s, rgb);
        }
    }

    /**
     * Fourteen planets with radius 4–11 and one of four palette pairs, inset 8 px from the left. A
     * smaller highlight circle sits up and to the left at 55% alpha.
     */
    private static void drawParallaxPlanets(GuiGraphics g, int x, int y, int w, int h, float altitudePan01, float alpha) {
        if (w <= 0 || h <= 0 || alpha <= 0.01f) return;
        int[][] pal = {
            {0xC47B5A, 0x8B4513},
            {0x6FA8DC, 0x3D7EA6},
            {0xE8C547, 0xB8860B},
            {0xB39DDB, 0x7E57C2},
        };
        int salt = 9049;
        int count = 14;
        float scrollPx = altitudePan01 * (SKY_STRIP_H - h) * PARALLAX_PLANETS;
        for (int i = 0; i < count; i++) {
            int seed = i * 41 + salt;
            int hl = mixStar(seed);
            int px = x + 8 + Math.floorMod(hl, Math.max(1, w - 24));
            int yy = 40 + Math.floorMod(hl >> 6, SKY_STRIP_H - 80);
            int py = y + Math.round(yy + scrollPx);
            while (py < y - 40) py += SKY_STRIP_H;
            while (py > y + h + 40) py -= SKY_STRIP_H;
            if (py < y - 30 || py > y + h + 30) continue;
            int r = 4 + Math.floorMod(hl >> 14, 8);
            int[] cols = pal[Math.floorMod(hl >> 3, pal.length)];
            int a = Math.round(190 * alpha);
            fillCircle(g, px, py, r, (a << 24) | (cols[0] & 0xFFFFFF));
            fillCircle(g, px - r / 3, py - r / 3, Math.max(2, r / 3), (Math.round(a * 0.55f) << 24) | (cols[1] & 0xFFFFFF));
        }
    }

    /**
     * Eighteen diagonal streaks, each 3–7 px long and fading toward the tail. Every pixel is
     * checked against the area individually, on top of the caller's clip.
     */
    private static void drawParallaxMeteors(GuiGraphics g, int x, int y, int w, int h, float altitudePan01, float alpha) {
        if (w <= 0 || h <= 0 || alpha <= 0.01f) return;
        float scrollPx = altitudePan01 * (SKY_STRIP_H - h) * PARALLAX_METEORS;
        int salt = 2207;
        int count = 18;
        int a = Math.round(210 * alpha);
        for (int i = 0; i < count; i++) {
            int seed = i * 73 + salt;
            int hl = mixStar(seed);
            int mx = x + Math.floorMod(hl, w);
            int yy = Math.floorMod(hl >> 9, SKY_STRIP_H);
            int my = y + Math.round(yy + scrollPx);
            while (my < y - 20) my += SKY_STRIP_H;
            while (my > y + h + 20) my -= SKY_STRIP_H;
            if (my < y - 10 || my > y + h + 10) continue;
            int len = 3 + Math.floorMod(hl >> 18, 5);
            int color = (a << 24) | 0xE8E0C8;
            for (int t = 0; t < len; t++) {
                int px = mx + t;
                int py = my + t;
                if (px < x || px >= x + w || py < y || py >= y + h) continue;
                int fadeA = Math.round(a * (1f - t / (float) len));
                g.fill(px, py, px + 1, py + 1, (fadeA << 24) | 0xE8E0C8);
            }
        }
    }

    /**
     * Fills the disc one horizontal row at a time, with a half-width of floor(sqrt(r² − dy²)).
     */
    private static void fillCircle(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            int span = (int) Math.sqrt(Math.max(0, r * r - dy * dy));
            g.fill(cx - span, cy + dy, cx + span + 1, cy + dy + 1, color);
        }
    }

    /**
     * An integer bit mixer. The same seed always gives the same bits, which keeps the parallax
     * layout stable from frame to frame.
     */
    private static int mixStar(int v) {
        v ^= (v >>> 16);
        v *= 0x7feb352d;
        v ^= (v >>> 15);
        v *= 0x846ca68b;
        v ^= (v >>> 16);
        return v;
    }

    /**
     * Draws one 1 px row per line. A height of 1 uses only the top colour.
     */
    private static void fillVGradient(GuiGraphics g, int x, int y, int w, int h, int top, int bottom) {
        if (h <= 0 || w <= 0) return;
        for (int i = 0; i < h; i++) {
            float t = h <= 1 ? 0f : (float) i / (h - 1);
            int c = lerpArgb(top, bottom, t);
            g.fill(x, y + i, x + w, y + i + 1, c);
        }
    }

    /**
     * Interpolates all four channels, alpha included, with t clamped to 0..1 and each channel
     * rounded separately.
     */
    private static int lerpArgb(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int aa = (a >>> 24) & 0xFF, ar = (a >>> 16) & 0xFF, ag = (a >>> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >>> 16) & 0xFF, bg = (b >>> 8) & 0xFF, bb = b & 0xFF;
        return ((aa + Math.round((ba - aa) * t)) << 24)
                | ((ar + Math.round((br - ar) * t)) << 16)
                | ((ag + Math.round((bg - ag) * t)) << 8)
                | (ab + Math.round((bb - ab) * t));
    }

    @Override
    public boolean canScroll(double delta) {
        if (playerListMaxScroll <= 0) {
            return false;
        }
        // A positive delta moves toward offset 0 because scrollBy negates it, so this reports
        // whether there is room in that direction.
        return delta > 0 ? playerListScrollY > 0 : playerListScrollY < playerListMaxScroll;
    }

    @Override
    public boolean scrollBy(double delta, GuiContext ctx) {
        if (playerListMaxScroll <= 0) {
            return false;
        }
        // The row height here comes from the line height only. Each unit of delta moves two rows,
        // so with a delta of 1 and a rowH of 14 the offset changes by −28, clamped to the range.
        int rowH = Math.max(ctx.px(PLAYER_LINE_H), scaledLineHeight(ctx));
        int change = (int) Math.round(-delta * rowH * 2);
        int before = playerListScrollY;
        playerListScrollY = Mth.clamp(playerListScrollY + change, 0, playerListMaxScroll);
        // Returns true only when the offset actually changed, so a scroll at either end is left
        // for other handlers.
        if (playerListScrollY != before) {
            markLayoutDirty();
            return true;
        }
        return false;
    }

    @Override
    public int scrollY() {
        return playerListScrollY;
    }

    @Override
    public int maxScrollY() {
        return playerListMaxScroll;
    }

    @Override
    public Bounds viewportBounds() {
        return playerListViewport;
    }

    @Override
    public Bounds contentBounds() {
        return playerListContent;
    }

    @Override
    public boolean onMouseScrolled(GuiContext ctx, double mouseX, double mouseY, double deltaY) {
        // Uses the viewport from the last rendered frame, so wheel events outside the card, or
        // before any render, are not consumed.
        if (!playerListViewport.contains((int) mouseX, (int) mouseY)) {
            return false;
        }
        return scrollBy(deltaY, ctx);
    }
}
