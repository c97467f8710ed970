// Stand-in for Minecraft's client: one window, its open screen, the font, and (once a world is
// joined) the local player and level of the single-player server in this process. The host drives
// it: tick, renderFrame into an image, and mouse, key and text input to the open screen. Each of
// these first delivers the payloads waiting in the network stand-in.
package net.minecraft.client;

import java.awt.image.BufferedImage;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.NetworkRegistry;

public class Minecraft {
	private static Minecraft instance;
	public final Font font = new Font();
	public final MouseHandler mouseHandler = new MouseHandler();
	private final TextureManager textureManager = new TextureManager();
	private boolean running = true;
	private final Window window = new Window(1280, 720, 2);
	public Screen screen;
	public LocalPlayer player;
	public ClientLevel level;
	/** What the crosshair points at, worked out each frame from the player's eyes and look. */
	public net.minecraft.world.phys.HitResult hitResult;
	private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();
	private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher = new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();
	private MinecraftServer singleplayerServer;
	private User user;

	public static Minecraft getInstance() {
		if (instance == null) {
			instance = new Minecraft();
		}
		return instance;
	}

	/** The account the client plays as; null until a world is joined. */
	public User getUser() {
		return user;
	}

	public Window getWindow() {
		return window;
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	/** Quits the game: the host sees isRunning() turn false. */
	public void stop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	public DeltaTracker getTimer() {
		// Always the fixed tracker; the game gives the running frame's timing.
		return DeltaTracker.ZERO;
	}

	public boolean hasSingleplayerServer() {
		return singleplayerServer != null;
	}

	/** Joins the world as the given player of the server in this process (the open screen closes). */
	public void joinWorld(MinecraftServer server, ServerPlayer serverPlayer) {
		setScreen(null);
		singleplayerServer = server;
		user = new User(serverPlayer.getGameProfile().getName(), serverPlayer.getUUID());
		level = new ClientLevel(this, serverPlayer.serverLevel());
		player = new LocalPlayer(level, serverPlayer);
		NetworkRegistry.setClient(() -> serverPlayer, target -> target == serverPlayer ? player : null);
		NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
	}

	/**
	 * Clearing the screen outside a world leaves none open; the game opens its title screen.
	 */
	public void setScreen(Screen newScreen) {
		if (screen != null) {
			screen.removed();
		}
		screen = newScreen;
		if (newScreen != null) {
			newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
			newScreen.added();
		}
	}

	/** One client tick: the tick events around the open screen's and the level's tick. */
	public void tick() {
		NetworkRegistry.deliver();
		NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
		if (screen != null) {
			screen.tick();
		}
		if (player != null) {
			player.tick();
			level.tick();
		}
		NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
	}

	/** Paints one frame: the in-game HUD (when in a world) and the open screen on top. */
	public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() {
		return entityRenderDispatcher;
	}

	public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
		return blockEntityRenderDispatcher;
	}

	/** The first block within 4.5 blocks along the player's look, or a miss. */
	private net.minecraft.world.phys.HitResult pick() {
		double yaw = Math.toRadians(player.getYRot()), pitch = Math.toRadians(player.getXRot());
		net.minecraft.world.phys.Vec3 look = new net.minecraft.world.phys.Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
		net.minecraft.world.phys.Vec3 eye = new net.minecraft.world.phys.Vec3(player.getX(), player.getEyeY(), player.getZ());
		net.minecraft.core.BlockPos last = net.minecraft.core.BlockPos.containing(eye.x, eye.y, eye.z);
		// Samples the ray every 0.05 blocks and takes any non-air block as a full cube; the game
		// traces exact block shapes and reads its reach from the player's interaction range rather
		// than a fixed 4.5.
		for (double d = 0; d <= 4.5; d += 0.05) {
			net.minecraft.world.phys.Vec3 at = eye.add(look.x * d, look.y * d, look.z * d);
			net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(at.x, at.y, at.z);
			if (!level.getBlockState(pos).isAir()) {
				net.minecraft.core.Direction face = net.minecraft.core.Direction.getNearest(last.getX() - pos.getX(), last.getY() - pos.getY(), last.getZ() - pos.getZ());
				return new net.minecraft.world.phys.BlockHitResult(at, face, pos, false);
			}
			last = pos;
		}
		return net.minecraft.world.phys.BlockHitResult.miss(eye.add(look.x * 4.5, look.y * 4.5, look.z * 4.5), net.minecraft.core.Direction.UP, last);
	}

	public BufferedImage renderFrame() {
		NetworkRegistry.deliver();
		BufferedImage image = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_ARGB);
		GuiGraphics graphics = new GuiGraphics(image, (int) window.getGuiScale());
		graphics.fill(0, 0, window.getGuiScaledWidth(), window.getGuiScaledHeight(), player != null ? 0xFF6C8FB8 : 0xFF202020);
		int mouseX = (int) (mouseHandler.xpos / window.getGuiScale());
		int mouseY = (int) (mouseHandler.ypos / window.getGuiScale());
		if (player != null) {
			hitResult = pick();
			entityRenderDispatcher.beginFrame();
			level.blockEntities().forEach(be -> blockEntityRenderDispatcher.render(be, 0.0f, new com.mojang.blaze3d.vertex.PoseStack(), null));
			if (!NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, getTimer())).isCanceled()) {
				NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, getTimer()));
			}
		}
		if (screen != null) {
			screen.render(graphics, mouseX, mouseY, 0.0f);
		}
		return image;
	}

	/** A left click (press and release) at gui coordinates. */
	public void click(double x, double y) {
		NetworkRegistry.deliver();
		mouseHandler.xpos = x * window.getGuiScale();
		mouseHandler.ypos = y * window.getGuiScale();
		if (screen != null) {
			mouseHandler.leftPressed = true;
			screen.mouseClicked(x, y, 0);
			mouseHandler.leftPressed = false;
			if (screen != null) {
				screen.mouseReleased(x, y, 0);
			}
		}
	}

	/** A key press: to the open screen, or to the key mappings when no screen is open. */
	public void pressKey(int keyCode, int modifiers) {
		NetworkRegistry.deliver();
		Screen.setModifiers(modifiers);
		if (screen != null) {
			screen.keyPressed(keyCode, 0, modifiers);
		} else {
			// Unlike the game, the key is not also marked as held down.
			KeyMapping.click(InputConstants.getKey(keyCode, 0));
		}
		Screen.setModifiers(0);
	}

	public void typeText(String text) {
		NetworkRegistry.deliver();
		if (screen != null) {
			text.chars().forEach(c -> screen.charTyped((char) c, 0));
		}
	}

	public void scroll(double x, double y, double amount) {
		scroll(x, y, amount, 0);
	}

	/** The mouse wheel at gui coordinates with the modifier keys held (GLFW bits, as for pressKey). */
	public void scroll(double x, double y, double amount, int modifiers) {
		NetworkRegistry.deliver();
		Screen.setModifiers(modifiers);
		if (screen != null) {
			screen.mouseScrolled(x, y, 0, amount);
		}
		Screen.setModifiers(0);
	}
}
