/*
 * Overrides the speed a kinetic block entity reports as generated with an RPM that the
 * exchange-node bridge supplies for its position, on the server only.
 */
package com.melvatra.createauctionhouse.mixin;

import com.melvatra.createauctionhouse.integration.create.ExchangeNodeKineticBridge;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KineticBlockEntity.class)
public abstract class ExchangeNodeKineticSpeedMixin {
    @Inject(method = "getGeneratedSpeed", at = @At("HEAD"), cancellable = true)
    private void create_auction_house$contractDemandRpm(CallbackInfoReturnable<Float> cir) {
        KineticBlockEntity self = (KineticBlockEntity) (Object) this;
        // Client levels skip the bridge lookup and keep Create's own speed.
        if (self.getLevel() == null || self.getLevel().isClientSide) return;
        float rpm = ExchangeNodeKineticBridge.getInjectedRpm(self.getLevel(), self.getBlockPos());
        // Zero means no injection, so the original method runs; a negative value still overrides.
        if (rpm != 0.0F) cir.setReturnValue(rpm);
    }
}
