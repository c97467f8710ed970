// Stand-in for Minecraft's EntityRenderDispatcher: draws nothing, but keeps the entities it was
// asked to draw in the current frame, with the yaw they were drawn at.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
	public record Drawn(Entity entity, float yaw) {
	}

	private final List<Drawn> drawn = new ArrayList<>();

	public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTicks, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		drawn.add(new Drawn(entity, rotationYaw));
	}

	/** What was drawn since the frame began. */
	public List<Drawn> drawn() {
		return drawn;
	}

	public void beginFrame() {
		drawn.clear();
	}
}
