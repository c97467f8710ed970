/*
 * Renders the exchange node items through GeckoLib with one lazily created renderer shared by
 * every caller of instance(), shrinking the model on the pose stack before the parent's pre-render
 * step runs.
 */
package com.melvatra.createauctionhouse.client;

import com.melvatra.createauctionhouse.client.model.ExchangeNodeItemGeoModel;
import com.melvatra.createauctionhouse.item.ExchangeNodeBlockItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class ExchangeNodeItemRenderer extends GeoItemRenderer<ExchangeNodeBlockItem> {
    // Scales the model down to 1/16 before the standard item transforms apply.
    private static final float BLOCK_TO_ITEM_SCALE = 0.0625F;

    /**
     * Created on the first call to instance() and reused after that; creation is not synchronised.
     */
    private static ExchangeNodeItemRenderer instance;

    private ExchangeNodeItemRenderer() {
        super(new ExchangeNodeItemGeoModel());
    }

    public static ExchangeNodeItemRenderer instance() {
        if (instance == null) {
            instance = new ExchangeNodeItemRenderer();
        }
        return instance;
    }

    @Override
    public void preRender(
            PoseStack poseStack,
            ExchangeNodeBlockItem animatable,
            BakedGeoModel model,
            @Nullable MultiBufferSource bufferSource,
            @Nullable VertexConsumer buffer,
            boolean isReRender,
            float partialTick,
            int packedLight,
            int packedOverlay,
            int colour
    ) {
        // The scale is pushed onto the same pose stack that super.preRender then receives, so the
        // reduction holds for the whole model draw, e.g. a 16-unit model edge renders as 1 unit.
        poseStack.scale(BLOCK_TO_ITEM_SCALE, BLOCK_TO_ITEM_SCALE, BLOCK_TO_ITEM_SCALE);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }
}
