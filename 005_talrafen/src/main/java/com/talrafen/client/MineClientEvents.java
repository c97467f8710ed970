/*
 * Client-only input and HUD wiring, split across two nested subscriber classes. The mod-bus class
 * registers the open-menu key. On the game bus, each client tick ages the pickup popups and sends
 * one open-menu request per queued key press. Login and logout wipe the synced state. Every GUI
 * frame draws pickup popups and a sidebar from MineClientState, but only after a first server
 * sync, and only while the mine menu screen is not open.
 */
package com.talrafen.client;

import com.talrafen.TalraFen;
import com.talrafen.client.screen.MineMenuScreen;
import com.talrafen.network.MineOpenMenuRequestPayload;
import com.talrafen.network.dto.PlayerStateDto;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Client-only input and HUD — kept out of {@link com.talrafen.TalraFen} so
 * dedicated servers never load keybind / Screen / ClientTickEvent classes.
 */
public final class MineClientEvents {
    /**
     * Defaults to the M key. The name and category are translation keys.
     */
    private static final KeyMapping OPEN_MENU =
            new KeyMapping("key.talrafen.open_menu", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, "key.categories.talrafen");

    private MineClientEvents() {}

    @EventBusSubscriber(modid = TalraFen.MOD_ID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {}

        @SubscribeEvent
        public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
            event.register(OPEN_MENU);
        }
    }

    @EventBusSubscriber(modid = TalraFen.MOD_ID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
    public static final class GameBus {
        private GameBus() {}

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            // Popups are aged every tick, whether or not a key was pressed.
            MineClientState.tickClient();
            // consumeClick drains one queued press per call, so two presses in a single tick send
            // two requests.
            while (OPEN_MENU.consumeClick()) {
                PacketDistributor.sendToServer(new MineOpenMenuRequestPayload());
            }
        }

        @SubscribeEvent
        public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
            // Resetting on both login and logout keeps data from a previous server from showing
            // before the new server syncs.
            MineClientState.reset();
        }

        @SubscribeEvent
        public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            MineClientState.reset();
        }

        @SubscribeEvent
        public static void onRenderHud(RenderGuiEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return;
            }
            // Nothing is drawn until MineClientState.apply has run at least once since the last
            // reset.
            if (!MineClientState.hasSyncedState()) {
                return;
            }

            GuiGraphics g = event.getGuiGraphics();
            // Popups and the sidebar use the same screen check. With the menu open, neither is
            // drawn.
            if (!(mc.screen instanceof MineMenuScreen)) {
                // Pickup popups are only drawn while the menu screen is closed.
                renderPickupOverlays(g, mc);
            }
            if (mc.screen instanceof MineMenuScreen) {
                return;
            }
            PlayerStateDto state = MineClientState.state();

            int x = 8;
            int y = 28;
            int lineHeight = mc.font.lineHeight + 2;
            int lines = 5 + state.chanceProcs().size();
            int boxW = 220;
            int boxH = 8 + lines * lineHeight;

            int bg = 0xCC0A0A0A;
            int border = 0xFFFFFF44;
            // Fills the background, then the next four fills draw 1-pixel top, bottom, left and
            // right border strips.
            g.fill(x - 4, y - 4, x - 4 + boxW, y - 4 + boxH, bg);
            g.fill(x - 4, y - 4, x - 3 + boxW, y - 3, border);
            g.fill(x - 4, y - 4 + boxH - 1, x - 4 + boxW, y - 4 + boxH, border);
            g.fill(x - 4, y - 4, x - 3, y - 4 + boxH, border);
            g.fill(x - 4 + boxW - 1, y - 4, x - 4 + boxW, y - 4 + boxH, border);

            g.drawString(mc.font, Component.literal("TalraFen"), x, y, 0xFFE0B16E, true);
            y += lineHeight;
            drawBagLine(g, mc, x, y, state.backpackUsed(), state.backpackCapacity());
            y += lineHeight;
            g.drawString(mc.font, Component.literal("$" + state.balance()), x, y, 0xFF63E078, true);

            // The tier text sits on the same line as the balance, placed after the balance's
            // rendered width plus a 12-pixel gap.
            int tierX = x + mc.font.width("$" + state.balance()) + 12;
            g.drawString(
                    mc.font,
                    Component.literal("Tier: " + state.rankTier()),
                    tierX,
                    y,
                    0xFFFFFFFF,
                    true);
            y += lineHeight;

            for (PlayerStateDto.ChanceProcRow row : state.chanceProcs()) {
                g.drawString(
                        mc.font,
                        Component.literal(row.enchantName() + ": " + row.counter() + " / " + row.target()),
                        x,
                        y,
                        0xFFFFFFFF,
                        true);
                y += lineHeight;
            }

            long target = state.mineStatus().resetTargetBlocks();
            // The broken count is capped at the target and forced to 0 when the target is not
            // positive. For example, target 2500 with 2700 broken shows 2500/2500.
            long broken = target <= 0L ? 0L : Math.min(target, state.mineStatus().broken());
            g.drawString(
                    mc.font,
                    Component.literal("Till reset: " + broken + "/" + target),
                    x,
                    y,
                    0xFFFFFFFF,
                    true);
            y += lineHeight;
            g.drawString(mc.font, Component.literal("/mine for UI"), x, y, 0xFF6CFF7D, true);
        }
    }

    private static void drawBagLine(GuiGraphics g, Minecraft mc, int x, int y, int used, int cap) {
        // A non-positive capacity gives ratio 0, which avoids dividing by zero and picks the
        // default color.
        double ratio = cap <= 0 ? 0.0 : (double) used / (double) cap;
        int color = 0xFF63E078;
        // There are four color bands, above 0.9, above 0.66, above 0.33 and the rest. For example,
        // 45/50 = 0.9 is not above 0.9, so it falls in the 0.66 band.
        if (ratio > 0.9) {
            color = 0xFFE46363;
        } else if (ratio > 0.66) {
            color = 0xFFEA9A50;
        } else if (ratio > 0.33) {
            color = 0xFFE7D263;
        }
        String prefix = "Bag: ";
        g.drawString(mc.font, Component.literal(prefix), x, y, 0xFFFFFFFF, true);
        // The cursor advances by each segment's rendered width, so the three pieces sit flush and
        // only the used count takes the band color.
        int cursor = x + mc.font.width(prefix);
        String usedText = String.valueOf(used);
        g.drawString(mc.font, Component.literal(usedText), cursor, y, color, true);
        cursor += mc.font.width(usedText);
        g.drawString(mc.font, Component.literal("/" + cap), cursor, y, 0xFFFFFFFF, true);
    }

    private static void renderPickupOverlays(GuiGraphics g, Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        java.util.List<MineClientState.PickupOverlay> rows = MineClientState.pickupOverlays();
        if (rows.isEmpty()) {
            return;
        }

        // The anchor is the screen center, moved 18 pixels up. Each popup is drawn upward from
        // there.
        int cx = g.guiWidth() / 2;
        int cy = g.guiHeight() / 2 - 18;
        // These must match MineClientState's PICKUP_HOLD_TICKS and PICKUP_TTL_TICKS, which control
        // merging and expiry.
        int hold = 5;
        int ttl = 24;
        int stackGap = 14;
        int lift = 18;

        int idx = 0;
        for (MineClientState.PickupOverlay row : rows) {
            int age = row.ageTicks();
            // Rise stays 0 for the first 5 ticks, then grows linearly to 1 at age 24. At age 14:
            // (14 - 5) / 19 ≈ 0.47.
            float rise = age <= hold ? 0f : Math.min(1f, (age - hold) / (float) (ttl - hold));
            // The offset is subtracted from cy, so later rows in the list stack 14 pixels higher,
            // and every row drifts up to 18 pixels as it ages.
            int yOffset = Math.round(lift * rise) + idx * stackGap;
            // Alpha fades from 255 toward 35. At age 14: 255 - round(220 × 0.4737) = 255 - 104 =
            // 151.
            int alpha = age <= hold ? 255 : 255 - Math.round(220.0F * rise);
            int color = pickupColor(row.amount(), alpha);
            String text = "+" + row.amount();

            // When the id cannot be parsed, the icon is skipped but the amount text is still
            // drawn.
            ResourceLocation id = ResourceLocation.tryParse(row.itemId());
            if (id != null) {
                Item item = BuiltInRegistries.ITEM.get(id);
                if (item != null) {
                    g.renderItem(item.getDefaultInstance(), cx - 20, cy - yOffset);
                }
            }

            g.drawString(mc.font, Component.literal(text), cx + 2, cy - yOffset + 4, color, true);
            idx++;
        }
    }

    private static int pickupColor(int amount, int alpha) {
        // Alpha is clamped to 0..255 and shifted into the top byte, then ORed with the 24-bit
        // color.
        int a = Math.max(0, Math.min(255, alpha)) << 24;
        // Amounts are clamped to 1..5, so 1 (and anything lower) uses the default color and 6 or
        // more share the color for 5.
        int rgb = switch (Math.max(1, Math.min(5, amount))) {
            case 2 -> 0x66DD66;
            case 3 -> 0x66A8FF;
            case 4 -> 0xB182FF;
            case 5 -> 0xFFAA44;
            default -> 0xB5B5B5;
        };
        return a | rgb;
    }
}
