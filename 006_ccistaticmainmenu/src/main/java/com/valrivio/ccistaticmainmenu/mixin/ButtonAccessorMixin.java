package com.valrivio.ccistaticmainmenu.mixin;

import net.minecraft.client.gui.components.Button;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a vanilla button's action, so the menu's own buttons can run it. */
@Mixin(Button.class)
public interface ButtonAccessorMixin {
    /**
     * The string must match the field name in Button, or the accessor fails when the mixin is
     * applied.
     */
    @Accessor("onPress")
    Button.OnPress cci$getOnPress();
}
