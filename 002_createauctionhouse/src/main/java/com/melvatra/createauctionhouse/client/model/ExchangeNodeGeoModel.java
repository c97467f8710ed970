/*
 * Tells GeckoLib where to find the geometry, animation and texture files for a placed exchange
 * node. All three paths come from the block entity's variant asset id, so each variant needs its
 * own matching set of files in the mod's namespace.
 */
package com.melvatra.createauctionhouse.client.model;

import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class ExchangeNodeGeoModel extends GeoModel<ExchangeNodeBlockEntity> {
    @Override
    public ResourceLocation getModelResource(ExchangeNodeBlockEntity animatable) {
        // For an asset id "x", this resolves to create_auction_house:geo/block/x.geo.json. The
        // texture and animation paths below follow the same pattern.
        return ResourceLocation.fromNamespaceAndPath("create_auction_house", "geo/block/" + animatable.variant().assetId() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ExchangeNodeBlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("create_auction_house", "textures/block/" + animatable.variant().assetId() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(ExchangeNodeBlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("create_auction_house", "animations/block/" + animatable.variant().assetId() + ".animation.json");
    }
}
