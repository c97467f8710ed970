/*
 * Block item for exchange nodes that also acts as a GeckoLib animated item and remembers its node
 * variant. Only the SU variant registers an animation controller, a looping shaft spin played at
 * 0.35 speed; other variants register none and stay still. Each item instance keeps its own
 * GeckoLib instance cache.
 */
package com.melvatra.createauctionhouse.item;

import com.melvatra.createauctionhouse.block.ExchangeNodeVariant;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class ExchangeNodeBlockItem extends BlockItem implements GeoItem {
    private final ExchangeNodeVariant variant;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ExchangeNodeBlockItem(Block block, Item.Properties properties, ExchangeNodeVariant variant) {
        super(block, properties);
        this.variant = variant;
    }

    public ExchangeNodeVariant variant() {
        return variant;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        if (variant != ExchangeNodeVariant.SU) {
            return;
        }
        // The zero transition time starts the loop with no blending in.
        controllers.add(new AnimationController<>(this, "shaft", 0, ExchangeNodeBlockItem::suPreviewSpin));
    }

    /**
     * Played every frame while the controller is active; setAndContinue keeps the looping
     * "animation" clip running.
     */
    private static PlayState suPreviewSpin(AnimationState<ExchangeNodeBlockItem> state) {
        state.getController().setAnimationSpeed(0.35f);
        return state.setAndContinue(RawAnimation.begin().thenLoop("animation"));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
