// Stand-in for Minecraft's ClientLevel: the client's view of the level its player is in. In this
// single-process host it reads the server level's blocks and block entities instead of a synced
// copy, and ticks their client tickers.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
	private final Minecraft minecraft;

	public ClientLevel(Minecraft minecraft, ServerLevel serverLevel) {
		super(serverLevel.dimension(), true);
		this.minecraft = minecraft;
	}

	private ServerLevel source() {
		return minecraft.player.serverPlayer().serverLevel();
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		return source().getBlockState(pos);
	}

	@Override
	public BlockEntity getBlockEntity(BlockPos pos) {
		return source().getBlockEntity(pos);
	}

	@Override
	public Collection<BlockEntity> blockEntities() {
		return source().blockEntities();
	}

	@Override
	public Entity getEntity(int id) {
		return source().getEntity(id);
	}

	@Override
	public List<Entity> getAllEntities() {
		return source().getAllEntities();
	}

	@Override
	public long getGameTime() {
		return source().getGameTime();
	}

	@Override
	public RegistryAccess registryAccess() {
		return source().registryAccess();
	}

	@Override
	public List<? extends Player> players() {
		return List.of(minecraft.player);
	}

	/** One client tick: the client tickers of the block entities in view. */
	public void tick() {
		tickBlockEntities();
	}
}
