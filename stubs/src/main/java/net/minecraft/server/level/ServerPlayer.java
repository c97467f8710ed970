// Stand-in for Minecraft's ServerPlayer: a logged-in player on the stand-in server; messages it
// receives are kept and printed to standard output.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
	public final MinecraftServer server;
	public ServerGamePacketListenerImpl connection;
	private final List<Component> receivedMessages = new ArrayList<>();
	public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
	private int containerCounter;

	public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
		super(level, profile);
		this.server = server;
		this.connection = new ServerGamePacketListenerImpl(server, this);
	}

	@Override
	public MinecraftServer getServer() {
		return server;
	}

	public ServerLevel serverLevel() {
		return (ServerLevel) level();
	}

	@Override
	public boolean hasPermissions(int level) {
		return server.getProfilePermissions(getGameProfile()) >= level;
	}

	@Override
	public void sendSystemMessage(Component message) {
		receivedMessages.add(message);
		System.out.println("[" + getGameProfile().getName() + "] " + message.getString());
	}

	/** The source of commands this player runs: their own permission level and position. */
	public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
		return net.minecraft.commands.CommandSourceStack.forPlayer(this);
	}

	/** A system message; with overlay it goes to the action bar (here kept and printed all the same). */
	public void sendSystemMessage(Component message, boolean overlay) {
		sendSystemMessage(message);
	}

	/**
	 * Throws the selected stack (all of it, or one) out of the inventory, as the drop key does; the
	 * toss event may stop the item entity from entering the level. Returns whether it did.
	 */
	public boolean drop(boolean fullStack) {
		net.minecraft.world.item.ItemStack selected = getInventory().getSelected();
		if (selected.isEmpty()) {
			return false;
		}
		net.minecraft.world.item.ItemStack thrown = selected.split(fullStack ? selected.getCount() : 1);
		net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), thrown);
		item.setDefaultPickUpDelay();
		item.setThrower(this);
		if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.item.ItemTossEvent(item, this)).isCanceled()) {
			return false;
		}
		level().addFreshEntity(item);
		return true;
	}

	/** Works the tab-list name out again through the format event (null: the plain name). */
	public void refreshTabListName() {
		tabListDisplayName = NeoForge.EVENT_BUS.post(new PlayerEvent.TabListNameFormat(this)).getDisplayName();
	}

	private Component tabListDisplayName;

	/** Opens a menu with the block position as the extra data its client menu reads. */
	public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider, net.minecraft.core.BlockPos pos) {
		return openMenu(provider, buffer -> buffer.writeBlockPos(pos));
	}

	/**
	 * Opens the provider's menu on the server and sends it to the player's client with the extra
	 * data, where the client builds its own menu from that data and shows its screen.
	 */
	public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
		if (containerMenu != inventoryMenu) {
			closeContainer();
		}
		containerCounter = containerCounter % 100 + 1;
		net.minecraft.world.inventory.AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
		if (menu == null) {
			return java.util.OptionalInt.empty();
		}
		net.minecraft.network.RegistryFriendlyByteBuf buffer = new net.minecraft.network.RegistryFriendlyByteBuf(server.registryAccess());
		extraData.accept(buffer);
		containerMenu = menu;
		net.neoforged.neoforge.network.NetworkRegistry.openMenu(this, menu, provider.getDisplayName(), buffer);
		return java.util.OptionalInt.of(containerCounter);
	}

	/** Every message this player was sent, oldest first. */
	public List<Component> receivedMessages() {
		return receivedMessages;
	}

	public void teleportTo(double x, double y, double z) {
		moveTo(x, y, z, getYRot(), getXRot());
	}

	/** Moves the player, into another dimension if the level differs (firing the change event). */
	public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
		ServerLevel from = serverLevel();
		if (target != from) {
			from.onEntityRemoved(this);
			target.addFreshEntity(this);
		}
		moveTo(x, y, z, yRot, xRot);
		if (target != from) {
			NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), target.dimension()));
		}
	}

	public Level getLevel() {
		return level();
	}
}
