/*
 * Wires up the client side of the virtual spawner: render layer, menu screen, block entity
 * renderer and a HUD line. Client setup sets the layer and attaches the HUD handler. Once it is
 * attached, every finished GUI frame checks whether the crosshair is on a spawner and, if so,
 * draws that spawner's inspectText centered below the crosshair.
 */
package com.melvatra.mobfarm.client;

import com.melvatra.mobfarm.block.entity.VirtualSpawnerBlockEntity;
import com.melvatra.mobfarm.init.MobFarmBlockEntities;
import com.melvatra.mobfarm.init.MobFarmBlocks;
import com.melvatra.mobfarm.init.MobFarmMenus;
import com.melvatra.mobfarm.menu.VirtualSpawnerMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Registers on the mod event bus for the physical client only, so none of these handlers run on a
 * dedicated server. The HUD handler is added to the game event bus during client setup.
 */
@EventBusSubscriber(modid = "mob_farm", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MobFarmClient {
    private MobFarmClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the render layer change to the main thread, since setup events may
        // run in parallel; cutout discards fully transparent texels of the spawner model instead
        // of blending them.
        event.enqueueWork(() -> ItemBlockRenderTypes.setRenderLayer(MobFarmBlocks.VIRTUAL_SPAWNER.get(),
                RenderType.cutout()));
        NeoForge.EVENT_BUS.addListener(MobFarmClient::onRenderHud);
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // The factory's menu parameter is typed generically, so the cast narrows it to the spawner
        // menu the screen constructor needs.
        event.register(MobFarmMenus.VIRTUAL_SPAWNER.get(), (menu, inventory, title) ->
                new VirtualSpawnerScreen((VirtualSpawnerMenu) menu, inventory, title));
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(MobFarmBlockEntities.VIRTUAL_SPAWNER.get(),
                VirtualSpawnerRenderer::new);
    }

    public static void onRenderHud(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        // No player or level means no world is loaded, for example on the title screen, so there
        // is nothing to inspect.
        if (mc.player == null || mc.level == null) {
            return;
        }

        // The pattern match is false when hitResult is null or the crosshair is on an entity or
        // nothing.
        if (mc.hitResult instanceof BlockHitResult hit) {
            var be = mc.level.getBlockEntity(hit.getBlockPos());
            if (be instanceof VirtualSpawnerBlockEntity spawner) {
                var text = spawner.inspectText();
                var gfx = event.getGuiGraphics();
                // Centers the text horizontally: a 400-wide scaled window and 100-wide text give x
                // = 150.
                int x = (mc.getWindow().getGuiScaledWidth() - mc.font.width(text)) / 2;
                int y = mc.getWindow().getGuiScaledHeight() / 2 + 12;
                gfx.drawString(mc.font, text, x, y, 0xFFFFFF, true);
            }
        }
    }
}
