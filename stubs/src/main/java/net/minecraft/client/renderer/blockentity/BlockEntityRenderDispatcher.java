// Stand-in for Minecraft's BlockEntityRenderDispatcher: hands each block entity of a frame to the
// renderer of its type (made on first use from the registered providers).
package net.minecraft.client.renderer.blockentity;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
	private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers;

	@SuppressWarnings("unchecked")
	public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
		if (renderers == null) {
			renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context());
		}
		return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
	}

	public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
		BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
		if (renderer != null) {
			poseStack.pushPose();
			// Always full light and overlay 0 here; Minecraft passes the light at the block's
			// position.
			renderer.render(blockEntity, partialTick, poseStack, bufferSource, LightTexture.FULL_BRIGHT, 0);
			poseStack.popPose();
		}
	}
}
