/*
 * Makes Create treat two kinetic block entities as custom-connected whenever the exchange-node
 * bridge reports them linked through an exchange node; otherwise the original isCustomConnection
 * runs unchanged.
 */
package com.melvatra.createauctionhouse.mixin;

import com.melvatra.createauctionhouse.integration.create.ExchangeNodeKineticBridge;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KineticBlockEntity.class)
public abstract class ExchangeNodeKineticConnectMixin {
    @Inject(method = "isCustomConnection", at = @At("HEAD"), cancellable = true)
    private void create_auction_house$bridgeExchangeNode(KineticBlockEntity other, BlockState state, BlockState otherState, CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object is needed because the mixin class is not a KineticBlockEntity at
        // compile time.
        KineticBlockEntity self = (KineticBlockEntity) (Object) this;
        // Only a positive bridge answer cancels the original check.
        if (ExchangeNodeKineticBridge.areConnectedThroughExchangeNode(self, other)) cir.setReturnValue(true);
    }
}
