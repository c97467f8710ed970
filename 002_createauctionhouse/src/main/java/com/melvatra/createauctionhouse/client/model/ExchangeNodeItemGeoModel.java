/*
 * Gives GeckoLib the same geometry, texture and animation paths for an exchange node item as the
 * block model gives for the placed block. Both are keyed by the item's variant asset id, so a held
 * node looks like its placed form.
 */
package com.melvatra.createauctionhouse.client.model;

import com.melvatra.createauctionhouse.item.ExchangeNodeBlockItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class ExchangeNodeItemGeoModel extends GeoModel<ExchangeNodeBlockItem> {
    @Override
    public ResourceLocation getModelResource(ExchangeNodeBlockItem animatable) {
        // These paths must match ExchangeNodeGeoModel exactly, or the item and the placed block
        // will render from different files.
        return ResourceLocation.fromNamespaceAndPath("create_auction_house", "geo/block/" + animatable.variant().assetId() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ExchangeNodeBlockItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("create_auction_house", "textures/block/" + animatable.variant().assetId() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(ExchangeNodeBlockItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("create_auction_house", "animations/block/" + animatable.variant().assetId() + ".animation.json");
    }
}
