package com.valrivio.ccistaticmainmenu.mixin;

import net.minecraft.client.gui.components.AbstractSliderButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a slider's protected 0..1 value for the themed fill and handle. */
@Mixin(AbstractSliderButton.class)
public interface AbstractSliderButtonAccessorMixin {
    /**
     * The string must match the field name in AbstractSliderButton, or the accessor fails when the
     * mixin is applied.
     */
    @Accessor("value")
    double cci$getValue();
}
