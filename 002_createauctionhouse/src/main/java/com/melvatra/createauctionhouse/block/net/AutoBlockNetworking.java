/*
 * Registers the two auto-buy block packets and handles their round trip. The server pushes a full
 * snapshot with sendConfigSync, and the client stores it. Apply requests from the client are
 * checked, passed to the block entity, and answered with a fresh snapshot. Both handlers defer
 * their work to the main thread through the payload context.
 */
package com.melvatra.createauctionhouse.block.net;

import com.melvatra.createauctionhouse.block.ServerBuyBlockEntity;
import com.melvatra.createauctionhouse.block.client.AutoBlockClientCache;
import com.melvatra.createauctionhouse.market.domain.AutoBlockIntervalUnit;
import com.melvatra.createauctionhouse.market.domain.AutoBlockSettings;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.ServerShopItem;
import com.melvatra.createauctionhouse.market.service.AutoBlockTradeService;
import com.melvatra.createauctionhouse.market.service.MarketManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class AutoBlockNetworking {
    private AutoBlockNetworking() {
    }

    /**
     * Needs the mod event bus, and must be called before the payload registration event fires.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(AutoBlockNetworking::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string "1" for these payloads to be accepted.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(AutoBlockConfigSyncPayload.TYPE, AutoBlockConfigSyncPayload.STREAM_CODEC, AutoBlockNetworking::handleConfigSync);
        registrar.playToServer(AutoBlockApplyConfigPayload.TYPE, AutoBlockApplyConfigPayload.STREAM_CODEC, AutoBlockNetworking::handleApplyConfig);
    }

    /**
     * Takes the catalog and limits from the server's auto-block trade service and the current
     * values from the block entity. Returns without sending when the player has no server.
     */
    public static void sendConfigSync(ServerPlayer player, ServerBuyBlockEntity be) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        AutoBlockTradeService service = MarketManager.marketRuntime(server).autoBlockTradeService;
        AutoBlockSettings cfg = service.settings();
        List<AutoBlockCatalogEntry> catalog = new ArrayList<>();
        for (ServerShopItem item : service.enabledShopCatalog()) {
            catalog.add(new AutoBlockCatalogEntry(item.id(), item.displayName(), item.itemKey().itemId()));
        }
        AutoBlockConfigSyncPayload payload = new AutoBlockConfigSyncPayload(
                be.getBlockPos(),
                catalog,
                be.shopItemId(),
                new AutoBlockConfigValues(
                        be.intervalUnit().wireName(),
                        be.intervalValue(),
                        be.quantity(),
                        be.moneyCutoffMills(),
                        be.running()),
                be.lastStatus(),
                new AutoBlockHint(
                        cfg.buyTaxPercent(),
                        cfg.buyMinIntervalTicks(),
                        cfg.buyMaxIntervalTicks(),
                        cfg.buyMaxQuantityPerCycle()));
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Runs on the client, where the payload is stored on the main thread rather than the network
     * thread.
     */
    private static void handleConfigSync(AutoBlockConfigSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> AutoBlockClientCache.store(payload));
    }

    private static void handleApplyConfig(AutoBlockApplyConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Every failed check below drops the request without any reply. The checks are: the
            // sender is not a server player, there is no server, no ServerBuyBlockEntity exists at
            // the position, or the sender is neither owner nor operator or fails stillValid.
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player)) {
                return;
            }
            MinecraftServer server = player.getServer();
            if (server == null) {
                return;
            }
            Level level = player.level();
            BlockEntity blockEntity = level.getBlockEntity(payload.pos());
            if (!(blockEntity instanceof ServerBuyBlockEntity be)) {
                return;
            }
            if (!be.isOwnerOrOp(player) || !be.stillValid(player)) {
                return;
            }
            AutoBlockConfigValues config = payload.config();
            MarketResult result = be.applyConfig(
                    server,
                    payload.shopId(),
                    AutoBlockIntervalUnit.fromWire(config.intervalUnit()),
                    config.intervalValue(),
                    config.quantity(),
                    config.moneyCutoffMills(),
                    config.running());
            // A rejection becomes the block's last status so the resync shows its message; on OK
            // the status is not set here.
            if (result.code() != MarketErrorCode.OK) {
                be.setLastStatus(result.userMessage());
            }
            // A snapshot is sent after every request that passes the checks, successful or not, so
            // the client sees the block's actual state.
            sendConfigSync(player, be);
        });
    }
}
