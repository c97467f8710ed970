/*
 * Replaces the stress capacity a kinetic block entity adds with a value from the exchange-node
 * bridge, on the server only. Unlike the load mixin it does not sum, so a positive injected
 * capacity discards the original result.
 */
package com.melvatra.createauctionhouse.mixin;

import com.melvatra.createauctionhouse.integration.create.ExchangeNodeKineticBridge;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KineticBlockEntity.class)
public abstract class ExchangeNodeKineticStressMixin {
    @Inject(method = "calculateAddedStressCapacity", at = @At("RETURN"), cancellable = true)
    private void create_auction_house$contractDemandStress(CallbackInfoReturnable<Float> cir) {
        KineticBlockEntity self = (KineticBlockEntity) (Object) this;
        if (self.getLevel() == null || self.getLevel().isClientSide) return;
        float injected = ExchangeNodeKineticBridge.getInjectedStress(self.getLevel(), self.getBlockPos());
        // Example: an original 16.0 with an injected 256.0 yields 256.0, while an injected 0 keeps
        // 16.0.
        if (injected > 0.0F) cir.setReturnValue(injected);
    }
}
