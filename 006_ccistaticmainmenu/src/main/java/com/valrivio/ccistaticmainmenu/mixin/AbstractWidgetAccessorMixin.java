package com.valrivio.ccistaticmainmenu.mixin;

import net.minecraft.client.gui.components.AbstractWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a widget's protected alpha, which themed renderers fade their paint by. */
@Mixin(AbstractWidget.class)
public interface AbstractWidgetAccessorMixin {
    /**
     * The string must match the field name in AbstractWidget, or the accessor fails when the mixin
     * is applied.
     */
    @Accessor("alpha")
    float cci$getAlpha();
}
