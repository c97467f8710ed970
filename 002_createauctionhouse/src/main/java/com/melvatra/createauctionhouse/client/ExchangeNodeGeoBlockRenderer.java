/*
 * Renders the exchange node block entity through GeckoLib. Whenever the entity has a level, the
 * incoming packed light is replaced by a brightened value computed from nearby blocks.
 */
package com.melvatra.createauctionhouse.client;

import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;
import com.melvatra.createauctionhouse.client.model.ExchangeNodeGeoModel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * GeckoLib block renderer for the exchange node.
 *
 * Lighting is raised by taking the brightest block and sky light in a box
 * around the block, with a floor so the display is never fully shadowed.
 */
public final class ExchangeNodeGeoBlockRenderer extends GeoBlockRenderer<ExchangeNodeBlockEntity> {
    public ExchangeNodeGeoBlockRenderer() {
        super(new ExchangeNodeGeoModel());
    }

    @Override
    public void render(
            ExchangeNodeBlockEntity entity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        Level level = entity.getLevel();
        int light = packedLight;

        // With no level there is nothing to sample, so the light passed in is used unchanged.
        if (level != null) {
            light = brighten(level, entity.getBlockPos());
        }

        super.render(entity, partialTick, poseStack, bufferSource, light, packedOverlay);
    }

    private static int brighten(Level level, BlockPos pos) {
        int maxB = 0;
        int maxS = 0;

        // Samples 18 positions: the 3x3 area on the block's own layer and on the layer above it,
        // the block's own position included.
        for (int dy = 0; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int p = LevelRenderer.getLightColor(level, pos.offset(dx, dy, dz));
                    maxB = Math.max(maxB, LightTexture.block(p));
                    // Sky light is capped at 15 so the packed value stays in range.
                    maxS = Math.max(maxS, Math.min(15, LightTexture.sky(p)));
                }
            }
        }

        final int floor = 9;
        // Each channel is raised to at least 9 and capped at 15, e.g. block 4 and sky 12 pack as
        // block 9 and sky 12.
        return LightTexture.pack(Math.min(15, Math.max(maxB, floor)), Math.min(15, Math.max(maxS, floor)));
    }
}
