// Stand-in for Minecraft's Entity: position, motion, a bounding box, attachments and removal;
// movement is plain (blocked by any non-air, non-fluid block), no physics beyond that.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;

/**
 * Holds the position, motion and removal state of the host's entities; a tick only copies the old
 * position and counts up, unlike Minecraft's full base tick.
 */
public abstract class Entity extends AttachmentHolder {
	private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
	private final EntityType<?> type;
	private Level level;
	private int id = ENTITY_COUNTER.incrementAndGet();
	protected UUID uuid = UUID.randomUUID();
	protected final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();
	private double x;
	private double y;
	private double z;
	public double xo;
	public double yo;
	public double zo;
	private float yRot;
	private float xRot;
	public float yHeadRot;
	private Vec3 deltaMovement = Vec3.ZERO;
	private boolean onGround;
	public int tickCount;
	private RemovalReason removalReason;
	private Component customName;
	private boolean noGravity;
	private boolean invulnerable;

	protected Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
	}

	public EntityType<?> getType() {
		return type;
	}

	public net.minecraft.util.RandomSource getRandom() {
		return random;
	}

	public net.minecraft.core.RegistryAccess registryAccess() {
		return level.registryAccess();
	}

	/** The horizontal direction the entity faces, from its yaw (0 is south, 90 west). */
	public net.minecraft.core.Direction getDirection() {
		return switch ((int) Math.floor(getYRot() / 90.0 + 0.5) & 3) {
			case 0 -> net.minecraft.core.Direction.SOUTH;
			case 1 -> net.minecraft.core.Direction.WEST;
			case 2 -> net.minecraft.core.Direction.NORTH;
			default -> net.minecraft.core.Direction.EAST;
		};
	}

	public Level level() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public MinecraftServer getServer() {
		return level == null ? null : level.getServer();
	}

	public int getId() {
		return id;
	}

	public UUID getUUID() {
		return uuid;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public int getBlockX() {
		return Mth.floor(x);
	}

	public int getBlockY() {
		return Mth.floor(y);
	}

	public int getBlockZ() {
		return Mth.floor(z);
	}

	public BlockPos blockPosition() {
		return new BlockPos(getBlockX(), getBlockY(), getBlockZ());
	}

	public Vec3 position() {
		return new Vec3(x, y, z);
	}

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setPos(Vec3 pos) {
		setPos(pos.x, pos.y, pos.z);
	}

	public void moveTo(double x, double y, double z, float yRot, float xRot) {
		setPos(x, y, z);
		this.xo = x;
		this.yo = y;
		this.zo = z;
		this.yRot = yRot;
		this.xRot = xRot;
	}

	public float getYRot() {
		return yRot;
	}

	public float getXRot() {
		return xRot;
	}

	public void setXRot(float xRot) {
		this.xRot = xRot;
	}

	public Vec3 getDeltaMovement() {
		return deltaMovement;
	}

	public void setDeltaMovement(Vec3 motion) {
		this.deltaMovement = motion;
	}

	public void setDeltaMovement(double dx, double dy, double dz) {
		setDeltaMovement(new Vec3(dx, dy, dz));
	}

	public boolean onGround() {
		return onGround;
	}

	public float getBbWidth() {
		return type.getWidth();
	}

	public float getBbHeight() {
		return type.getHeight();
	}

	public float getEyeHeight() {
		// Always 0.85 of the type's height here, whereas Minecraft takes each type's own eye
		// height, which differs for players.
		return getBbHeight() * 0.85f;
	}

	public double getEyeY() {
		return y + getEyeHeight();
	}

	public AABB getBoundingBox() {
		double half = getBbWidth() / 2.0;
		return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
	}

	public double distanceToSqr(Entity other) {
		return distanceToSqr(other.x, other.y, other.z);
	}

	public double distanceToSqr(double px, double py, double pz) {
		double dx = x - px, dy = y - py, dz = z - pz;
		return dx * dx + dy * dy + dz * dz;
	}

	public double distanceToSqr(Vec3 pos) {
		return distanceToSqr(pos.x, pos.y, pos.z);
	}

	/** One game tick of this entity. */
	public void tick() {
		baseTick();
	}

	public void baseTick() {
		xo = x;
		yo = y;
		zo = z;
		tickCount++;
	}

	/** Moves by the motion, stopping at a block that is neither air nor fluid. */
	public void move(MoverType type, Vec3 motion) {
		// Checks only the blocks at and just under the target point, not Minecraft's whole-box
		// collision; a blocked target cancels the whole move, with no sliding along walls.
		Vec3 target = position().add(motion);
		BlockState below = level.getBlockState(BlockPos.containing(target.x, target.y - 1.0E-4, target.z));
		if (motion.y < 0 && isSolid(below)) {
			target = new Vec3(target.x, Math.floor(target.y - 1.0E-4) + 1, target.z);
			onGround = true;
			deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
		} else {
			onGround = false;
		}
		if (!isSolid(level.getBlockState(BlockPos.containing(target.x, target.y, target.z)))) {
			setPos(target);
		}
	}

	private static boolean isSolid(BlockState state) {
		return !state.isAir() && !state.is(Blocks.WATER) && !state.is(Blocks.LAVA);
	}

	public boolean isInWater() {
		return getFluidHeight(FluidTags.WATER) > 0;
	}

	public boolean isInLava() {
		return getFluidHeight(FluidTags.LAVA) > 0;
	}

	/** How deep the entity stands in a fluid of the tag, from its feet to the top of that block. */
	public double getFluidHeight(TagKey<Fluid> fluid) {
		// Only the block at the feet counts, and as a full block, whereas Minecraft measures fluid
		// levels over the whole box.
		BlockState state = level.getBlockState(blockPosition());
		boolean matches = fluid == FluidTags.WATER ? state.is(Blocks.WATER) : fluid == FluidTags.LAVA && state.is(Blocks.LAVA);
		return matches ? getBlockY() + 1 - y : 0;
	}

	/** A player's right-click on the entity itself; PASS lets the held item act. */
	public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
		return net.minecraft.world.InteractionResult.PASS;
	}

	/** A player's right-click on a spot of the entity (local to its position). */
	public net.minecraft.world.InteractionResult interactAt(net.minecraft.world.entity.player.Player player, Vec3 localPos, net.minecraft.world.InteractionHand hand) {
		return net.minecraft.world.InteractionResult.PASS;
	}

	/** Previous position and rotation made equal to the current ones (no interpolation). */
	public void setOldPosAndRot() {
		// Minecraft also copies the rotation into yRotO and xRotO; only the position is copied
		// here.
		xo = x;
		yo = y;
		zo = z;
	}

	public void setNoGravity(boolean noGravity) {
		this.noGravity = noGravity;
	}

	public void setInvulnerable(boolean invulnerable) {
		this.invulnerable = invulnerable;
	}

	/**
	 * The flag is ignored here, whereas Minecraft stores it and mutes the entity's sounds.
	 */
	public void setSilent(boolean silent) {
	}

	public boolean isPassenger() {
		// Fixed false, as are vehicle and spectator below, whereas Minecraft answers from riding
		// state and game mode.
		return false;
	}

	public boolean isVehicle() {
		return false;
	}

	public boolean isSpectator() {
		return false;
	}

	public boolean isAlive() {
		return removalReason == null;
	}

	public boolean isRemoved() {
		return removalReason != null;
	}

	public void discard() {
		remove(RemovalReason.DISCARDED);
	}

	public void remove(RemovalReason reason) {
		setRemoved(reason);
	}

	public void setRemoved(RemovalReason reason) {
		if (removalReason == null) {
			removalReason = reason;
			if (level != null) {
				level.onEntityRemoved(this);
			}
		}
	}

	public Component getName() {
		return customName != null ? customName : getTypeName();
	}

	protected Component getTypeName() {
		return type.getDescription();
	}

	public Component getDisplayName() {
		return getName();
	}

	public enum RemovalReason {
		KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

		private final boolean destroy;

		RemovalReason(boolean destroy) {
			this.destroy = destroy;
		}
	}
}
