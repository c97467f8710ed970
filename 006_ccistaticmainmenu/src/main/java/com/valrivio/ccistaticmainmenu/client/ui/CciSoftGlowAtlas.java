/*
 * Builds a 512x512 white texture on first use. Its alpha falls off radially from the centre. The
 * texture is registered with the texture manager under a fixed id. blit draws the texture tinted
 * by the given RGB and alpha, then resets the colour.
 */
package com.valrivio.ccistaticmainmenu.client.ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Procedural soft-glow sprite with smooth alpha falloff.
 */
public final class CciSoftGlowAtlas {
    private static final int SIZE = 512;
    private static final ResourceLocation TEXTURE_ID = ResourceLocation.fromNamespaceAndPath("cci_static_mainmenu", "dynamic/soft_glow");
    private static DynamicTexture texture;
    private static boolean ready;

    private CciSoftGlowAtlas() {
    }

    public static void ensure() {
        if (ready && texture != null) {
            return;
        }

        NativeImage image = new NativeImage(SIZE, SIZE, true);
        // The centre is at 255.5 so the falloff is symmetric. maxR is 255.5, so pixels beyond the
        // inscribed circle, including the corners, get alpha 0.
        float cx = (SIZE - 1) * 0.5f;
        float cy = (SIZE - 1) * 0.5f;
        float maxR = Math.min(cx, cy);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                float dx = x - cx;
                float dy = y - cy;
                float r = (float) Math.sqrt(dx * dx + dy * dy) / maxR;
                float t = 1f - Mth.clamp(r, 0f, 1f);
                // Smootherstep falloff, squared.
                float s = t * t * t * (t * (t * 6f - 15f) + 10f);
                // Squaring steepens the edge: at half radius, t=0.5, smootherstep gives 0.5,
                // squaring gives 0.25, and the alpha is 63.
                s *= s;
                int a = Mth.clamp((int) (s * 255f), 0, 255);
                image.setPixelRGBA(x, y, (a << 24) | 0x00FFFFFF);
            }
        }

        // Any earlier texture is closed before the new one is registered under the same id.
        if (texture != null) {
            texture.close();
        }
        texture = new DynamicTexture(image);
        Minecraft.getInstance().getTextureManager().register(TEXTURE_ID, texture);
        ready = true;
    }

    public static void blit(GuiGraphics g, int x, int y, int w, int h, int argbRgb, float alpha) {
        if (w <= 0 || h <= 0 || alpha <= 0.01f) {
            return;
        }
        ensure();
        // Only the low three bytes are read for the tint; the opacity comes from the alpha
        // parameter.
        float r = ((argbRgb >> 16) & 0xFF) / 255f;
        float gr = ((argbRgb >> 8) & 0xFF) / 255f;
        float b = (argbRgb & 0xFF) / 255f;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.setColor(r, gr, b, Mth.clamp(alpha, 0f, 1f));
        // The whole texture is stretched to w by h.
        g.blit(TEXTURE_ID, x, y, w, h, 0f, 0f, SIZE, SIZE, SIZE, SIZE);
        // Resetting to white stops later draws from inheriting the tint.
        g.setColor(1f, 1f, 1f, 1f);
    }

    public static int size() {
        return SIZE;
    }
}
