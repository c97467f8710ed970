/*
 * Wires up client rendering on the mod event bus: a GeckoLib renderer for the exchange node block
 * entity and one custom item renderer shared by the three node block items. The fade toast
 * listener goes on the game event bus instead and is added only when init is called, after which
 * it draws the toast once the GUI has rendered.
 */
package com.melvatra.createauctionhouse.client;

import com.melvatra.createauctionhouse.init.AHBlockEntities;
import com.melvatra.createauctionhouse.init.AHBlocks;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

@EventBusSubscriber(modid = "create_auction_house", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientModEvents {
    private ClientModEvents() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(ClientModEvents::renderFadeToast);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The context is unused; each call of the factory builds a new renderer.
        event.registerBlockEntityRenderer(
                AHBlockEntities.EXCHANGE_NODE.get(),
                ctx -> new ExchangeNodeGeoBlockRenderer()
        );
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // One extension object serves all three items, and its getCustomRenderer returns the same
        // singleton renderer each time.
        IClientItemExtensions geoItem = new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return ExchangeNodeItemRenderer.instance();
            }
        };

        event.registerItem(
                geoItem,
                AHBlocks.EXCHANGE_ITEM_NODE_ITEM.get(),
                AHBlocks.EXCHANGE_FLUID_NODE_ITEM.get(),
                AHBlocks.EXCHANGE_SU_NODE_ITEM.get()
        );
    }

    private static void renderFadeToast(RenderGuiEvent.Post event) {
        // The overlay's own render repeats this check and also skips frames with no font or
        // near-zero alpha.
        if (ClientFadeToastOverlay.isActive()) {
            ClientFadeToastOverlay.render(event.getGuiGraphics(), event.getPartialTick());
        }
    }
}
