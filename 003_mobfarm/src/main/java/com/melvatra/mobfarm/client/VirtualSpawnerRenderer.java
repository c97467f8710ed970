/*
 * Draws the bound mob's preview entity inside the farm block each frame. It centres the model on
 * the block, lifts it, shrinks it to fit, and turns it by the block entity's spin, interpolated
 * between the last and current tick; with no preview it draws nothing.
 */
package com.melvatra.mobfarm.client;

import com.melvatra.mobfarm.block.entity.VirtualSpawnerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Draws the bound mob's preview turning inside the farm, scaled down so large mobs fit the block.
 */
public class VirtualSpawnerRenderer implements BlockEntityRenderer<VirtualSpawnerBlockEntity> {
	private final EntityRenderDispatcher entityRenderer;

	public VirtualSpawnerRenderer(BlockEntityRendererProvider.Context context) {
		this.entityRenderer = context.getEntityRenderer();
	}

	@Override
	public void render(VirtualSpawnerBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
			int packedLight, int packedOverlay) {
		Entity preview = blockEntity.getRenderPreviewEntity(Minecraft.getInstance().level);
		if (preview == null) {
			return;
		}
		// The push and pop keep these transforms from leaking into other block entities drawn with
		// the same pose stack.
		poseStack.pushPose();
		poseStack.translate(0.5F, 0.0F, 0.5F);
		float scale = 0.53125F;
		float size = Math.max(preview.getBbWidth(), preview.getBbHeight());
		// The base scale is 0.53125; a mob whose larger box side is 2.0 is drawn at 0.53125 / 2 =
		// 0.265625, while boxes up to 1.0 keep the base.
		if (size > 1.0F) {
			scale /= size;
		}
		poseStack.translate(0.0F, 0.4F, 0.0F);
		poseStack.scale(scale, scale, scale);
		// Interpolating from the previous spin by partialTick smooths the turn between ticks.
		float spin = (float) Mth.lerp(partialTick, blockEntity.getPreviewOSpin(), blockEntity.getPreviewSpin());
		entityRenderer.render(preview, 0.0, 0.0, 0.0, spin, partialTick, poseStack, bufferSource, packedLight);
		poseStack.popPose();
	}
}
