package com.melvatra.createauctionhouse;

import java.util.List;

import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.DynamicPricingSettings;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.service.CentralExchangeCatalogService;
import com.melvatra.createauctionhouse.market.service.ExchangeSuGrantService;
import com.melvatra.createauctionhouse.market.service.MarketManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * The mod's blocks in the started world: the tests place, use and feed them as a player and a
 * hopper do, with their own players so the market tests' players keep their own history.
 */
abstract class BlockTestBase extends MarketTestBase {
	private static boolean started;
	static ServerPlayer maker;
	static ServerPlayer visitor;
	/** Create's shaft, as the installed Create registers it (the mod itself has none). */
	static Block SHAFT;
	/**
	 * JUnit makes a new instance per test method by default, so these lists hold only the current
	 * test's blocks and rows.
	 */
	private final List<BlockPos> placed = new java.util.ArrayList<>();
	private final List<String> catalogRows = new java.util.ArrayList<>();

	@BeforeAll
	static void loginBuilders() {
		if (started) {
			return;
		}
		started = true;
		// The shaft is looked up by the SU item id from the registry, which Create fills.
		SHAFT = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(CentralExchangeCatalogService.SU_ITEM_ID));
		maker = server.getPlayerList().login("Maker");
		visitor = server.getPlayerList().login("Visitor");
	}

	/** The blocks and catalog rows a test made go again, so nothing keeps trading after it. */
	@AfterEach
	void removeWhatTheTestMade() {
		// Only the recorded positions are removed; the stone that place() sets below each one
		// stays.
		placed.forEach(pos -> server.overworld().removeBlock(pos, false));
		// Catalog rows are removed by item id, the key addToCatalog stored them under.
		catalogRows.forEach(MarketManager.marketRuntime(server).state.exchangeStates()::remove);
	}

	/** The player holds the item and right-clicks the top of the stone below the position. */
	void place(ServerPlayer player, ItemLike item, BlockPos pos) {
		// Recorded before placing, so cleanup covers the position even if the placement fails.
		placed.add(pos);
		// The stone gives a solid top face for the click, whatever was below before.
		player.serverLevel().setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
		player.gameMode.useItemOn(pos.below());
	}

	/** A block set straight into the overworld (as a builder would), gone again after the test. */
	void put(BlockPos pos, BlockState state) {
		placed.add(pos);
		server.overworld().setBlockAndUpdate(pos, state);
	}

	/** A right-click on the block with an empty hand (sneaking when asked). */
	static void use(ServerPlayer player, BlockPos pos, boolean sneaking) {
		player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		// Sneaking is set only for this one use and cleared after, so later uses are plain.
		player.setShiftKeyDown(sneaking);
		player.gameMode.useItemOn(pos);
		player.setShiftKeyDown(false);
	}

	/** What a hopper above the block does: the stack into its item capability from the top. */
	static ItemStack insert(ServerPlayer player, BlockPos pos, ItemStack stack) {
		// Asked from the top side, where a hopper above would push.
		IItemHandler handler = player.serverLevel().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
		// With no handler the whole stack comes back, so callers see it refused; an empty return
		// means everything went in.
		return handler == null ? stack : ItemHandlerHelper.insertItem(handler, stack, false);
	}

	static void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			// One call is one server tick; 20 ticks are one second.
			server.tickServer();
		}
	}

	/** What the player is told while the action runs. */
	static List<String> messagesOf(ServerPlayer player, Runnable action) {
		// Only messages that arrive while the action runs are returned.
		int before = player.receivedMessages().size();
		action.run();
		return player.receivedMessages().subList(before, player.receivedMessages().size()).stream().map(m -> m.getString()).toList();
	}

	/** A central exchange catalog row priced at 1 Spur, as a saved catalog holds it. */
	void addToCatalog(String itemId) {
		catalogRows.add(itemId);
		var state = MarketManager.marketRuntime(server).state;
		DynamicPricingSettings defaults = state.dynamicPricingSettings();
		// 1 Spur in mills; the row's other prices are set from it, such as base * 10.
		long base = SpurMoney.toMills(1L);
		// The default target stock is raised to at least 1.
		state.exchangeStates().put(itemId, new CentralExchangeItemState(itemId, new StoredItemStack(itemId, 1, new CompoundTag()), base, 0L,
				base * 10, base, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, Math.max(1L, defaults.defaultTargetStock()), defaults.sensitivity(),
				defaults.maxPercentChangePerUpdate(), defaults.smoothingFactor(), true, true, true, -1_000_000L, System.currentTimeMillis(),
				defaults, true));
	}

	/**
	 * Binds a contract on the node from the market's exchange tab, as the contract panel does: the
	 * chart item, direction and quantity as a draft, then bind with the node selected. Returns the
	 * market's answer.
	 */
	static String bindContract(ServerPlayer player, BlockPos node, String itemId, String direction, long quantity) {
		// The tab is selected first so the draft and the bind go to the exchange tab's context.
		act(player, AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.PLAYER_SELECT_TAB, "Central Exchange", 0);
		CompoundTag draft = new CompoundTag();
		draft.putString("exchangeChartItem", itemId);
		draft.putString("contractDraftDirection", direction);
		draft.putLong("contractDraftQty", quantity);
		send(player, false, AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.PLAYER_UPDATE_DRAFT, "", "", 0, draft);
		CompoundTag bind = new CompoundTag();
		// The node is named by the same key the market uses to list it.
		bind.putString("selected_node_key", ExchangeSuGrantService.nodeKey(player.serverLevel(), node));
		return send(player, false, AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.PLAYER_EXCHANGE_CONTRACT_BIND, "", "", 0, bind)
				.getString("message");
	}
}
