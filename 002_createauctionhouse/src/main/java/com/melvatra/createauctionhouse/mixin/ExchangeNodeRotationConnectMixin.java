/*
 * Widens Create's rotation propagation check so that two kinetic block entities also count as
 * connected when the bridge links them through an exchange node.
 */
package com.melvatra.createauctionhouse.mixin;

import com.melvatra.createauctionhouse.integration.create.ExchangeNodeKineticBridge;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RotationPropagator.class)
public abstract class ExchangeNodeRotationConnectMixin {
    @Inject(method = "isConnected", at = @At("RETURN"), cancellable = true)
    private static void create_auction_house$bridgeExchangeNodeShaft(KineticBlockEntity from, KineticBlockEntity to, CallbackInfoReturnable<Boolean> cir) {
        // This runs after isConnected, so an existing true is kept; the bridge is consulted only
        // when Create found no link and the source has a level.
        if (cir.getReturnValue() || from.getLevel() == null) return;
        if (ExchangeNodeKineticBridge.areConnectedThroughExchangeNode(from, to)) cir.setReturnValue(true);
    }
}
