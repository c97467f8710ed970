// Stand-in for Minecraft's GameEvent: vibrations that sculk sensors hear (nothing hears them here).
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

public class GameEvent {
	public static final Holder<GameEvent> ENTITY_INTERACT = Holder.direct(new GameEvent());
	public static final Holder<GameEvent> BLOCK_PLACE = Holder.direct(new GameEvent());
}
