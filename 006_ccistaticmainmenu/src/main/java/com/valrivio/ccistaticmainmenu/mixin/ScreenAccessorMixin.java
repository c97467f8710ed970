/*
 * Exposes three protected members of the vanilla Screen so that code outside the screen can reach
 * them. The accessor returns the screen's own renderables list, and the two invokers call the
 * protected add and remove methods on the given screen.
 */
package com.valrivio.ccistaticmainmenu.mixin;

import java.util.List;

import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Lets the title screen controller list, add and remove a screen's widgets from outside. */
@Mixin(Screen.class)
public interface ScreenAccessorMixin {
    @Accessor("renderables")
    List<Renderable> cci$getRenderables();

    /**
     * Returns the widget it was given, so the caller can keep a typed handle to the widget it
     * added.
     */
    @Invoker("addRenderableWidget")
    <T extends GuiEventListener & Renderable> T cci$addRenderableWidget(T widget);

    /**
     * Removes the listener from the screen's children. This is also the way to take out a widget
     * added through the invoker above.
     */
    @Invoker("removeWidget")
    void cci$removeWidget(GuiEventListener listener);
}
