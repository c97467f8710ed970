/*
 * Adds an extra stress load from the exchange-node bridge to whatever calculateStressApplied
 * computed, on the server only. Injecting at RETURN keeps Create's own impact and sums the bridge
 * load on top.
 */
package com.melvatra.createauctionhouse.mixin;

import com.melvatra.createauctionhouse.integration.create.ExchangeNodeKineticBridge;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KineticBlockEntity.class)
public abstract class ExchangeNodeKineticStressLoadMixin {
    @Inject(method = "calculateStressApplied", at = @At("RETURN"), cancellable = true)
    private void create_auction_house$contractSupplyLoad(CallbackInfoReturnable<Float> cir) {
        KineticBlockEntity self = (KineticBlockEntity) (Object) this;
        if (self.getLevel() == null || self.getLevel().isClientSide) return;
        float load = ExchangeNodeKineticBridge.getInjectedStressLoad(self.getLevel(), self.getBlockPos());
        // Values of zero or below leave the result untouched. Example: an original 4.0 plus an
        // injected 8.0 returns 12.0.
        if (load > 0.0F) cir.setReturnValue(cir.getReturnValueF() + load);
    }
}
