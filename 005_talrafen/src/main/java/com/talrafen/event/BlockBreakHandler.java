/*
 * Handles NeoForge block-break and block-drop events so that breaking a block in a mine area puts
 * its item into the player's PrisonProfile backpack, and no vanilla drops appear. onBlockBreak
 * first checks the break: the dig tier, whether the mine is rebuilding, bedrock or air, the mine
 * bounds, the pickaxe item and the repair state. It then stores the item and advances the
 * per-enchant proc counters. It also applies wear and XP. Blast, excavator and veinminer extra
 * breaks then run in that order and share one consumed position set, so no position is taken
 * twice. Depletion is recorded afterwards and can start an automatic rebuild, while onBlockDrops
 * empties vanilla drops at any position that has a dig tier.
 */
package com.talrafen.event;

import com.talrafen.TalraFenServices;
import com.talrafen.config.TalraFenConfig;
import com.talrafen.metrics.MetricsService;
import com.talrafen.mine.MineDepletionTracker;
import com.talrafen.mine.MineGrid;
import com.talrafen.mine.MineLayout;
import com.talrafen.mine.WorldEditMineBuilder;
import com.talrafen.player.EnchantProcMath;
import com.talrafen.player.PickaxeItemService;
import com.talrafen.player.PlayerSkillEffects;
import com.talrafen.player.PrisonProfile;
import com.talrafen.ui.state.MineStateService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class BlockBreakHandler {
	/**
	 * One counter service per handler instance, fed only by onBlockBreak with mined and voided
	 * block counts.
	 */
	private final MetricsService metrics = new MetricsService();

	@SubscribeEvent
	public void onBlockBreak(BlockEvent.BreakEvent event) {
		if (!TalraFenConfig.enabled()) {
			return;
		}
		if (!(event.getPlayer() instanceof ServerPlayer player)) {
			return;
		}

		// An empty tier means MineGrid puts this position in no dig area, so the event is left
		// untouched and vanilla behaviour applies.
		OptionalInt digTier = MineGrid.resolveDigTier(player.level(), event.getPos());
		if (digTier.isEmpty()) {
			return;
		}

		int tier = digTier.getAsInt();
		// Tier 0 skips the rebuild and in-mine checks, and its layout further down is null, so
		// tier 0 breaks never get extra blocks or depletion tracking.
		if (tier > 0 && WorldEditMineBuilder.isBuilding(tier)) {
			event.setCanceled(true);
			return;
		}

		Block block = event.getState().getBlock();
		// Bedrock and air can never be mined, even with the pickaxe.
		if (block == Blocks.BEDROCK || block == Blocks.AIR) {
			event.setCanceled(true);
			return;
		}

		if (tier > 0) {
			MineLayout layout = new MineLayout(tier);
			if (!layout.isInMine(event.getPos())) {
				event.setCanceled(true);
				player.sendSystemMessage(Component.literal("Dig inside the mine, not the platform."), true);
				return;
			}
		}

		PrisonProfile profile = TalraFenServices.profiles().getOrCreate(player.getUUID());
		// Any main-hand item other than the tycoon pickaxe cancels the break, and the pickaxe is
		// re-synced into the inventory from the profile.
		if (!PickaxeItemService.isTycoonPickaxe(player.getMainHandItem())) {
			event.setCanceled(true);
			player.sendSystemMessage(Component.literal("Use your TalraFen pickaxe only."), true);
			PickaxeItemService.syncToPlayer(player, profile);
			return;
		}

		// This check runs before any wear, so a pickaxe already at 1 remaining durability refuses
		// the break instead of dropping lower.
		if (needsRepair(profile)) {
			event.setCanceled(true);
			player.sendSystemMessage(Component.literal("Pickaxe is at 1 durability. Use Fix in /mine UI."), true);
			PickaxeItemService.syncToPlayer(player, profile);
			return;
		}

		String backpackId = resolveBackpackItem(block, player);
		// accepted counts what the backpack took for the origin block, and 0 means the item is
		// voided and reported further down. The block itself is still removed by the uncancelled
		// vanilla break.
		int accepted = profile.acceptIntoBackpack(backpackId, 1);
		int fortuneLevel = activeEnchantLevel(profile, "talrafen:enchant_fortune");
		// The short-circuit leaves the counter untouched when fortune is inactive. Because the
		// counter is consumed only on an ore item, a ready fortune proc on stone stays ready and
		// fires on the next ore break.
		boolean fortuneReady = fortuneLevel > 0 && advanceProcCounter(profile, "talrafen:enchant_fortune", fortuneLevel);
		// Stone resolves to cobblestone, which has no ore substring, so fortune never doubles it.
		if (fortuneReady && isOreBackpackItem(backpackId)) {
			accepted += profile.acceptIntoBackpack(backpackId, 1);
			consumeProcCounter(profile, "talrafen:enchant_fortune");
		}
		int blastLevel = activeEnchantLevel(profile, "talrafen:enchant_blast");
		int excavatorLevel = activeEnchantLevel(profile, "talrafen:enchant_excavator");
		int veinminerLevel = activeEnchantLevel(profile, "talrafen:enchant_veinminer");
		// Each active enchant's counter advances on every valid break, whether or not its
		// expansion breaks anything.
		boolean triggerBlast = blastLevel > 0 && advanceProcCounter(profile, "talrafen:enchant_blast", blastLevel);
		boolean triggerExcavator = excavatorLevel > 0 && advanceProcCounter(profile, "talrafen:enchant_excavator", excavatorLevel);
		boolean triggerVeinminer = veinminerLevel > 0 && advanceProcCounter(profile, "talrafen:enchant_veinminer", veinminerLevel);
		profile.addLifetimeBlocksMined(1);
		profile.pickaxe().addTotalBlocksMined(1);
		int toolLevel = profile.pickaxe().level();
		// Higher tool levels get a growing chance (capped at 65%) to skip durability wear.
		double wearSkipChance = Math.min(0.65, Math.max(0.0, (toolLevel - 1) * 0.006));
		// Worked example: tool level 51 gives 50 × 0.006 = 0.30, so wear applies on about 70% of
		// breaks. The 0.65 cap is first reached at level 110 (109 × 0.006 = 0.654).
		if (player.getRandom().nextDouble() >= wearSkipChance) {
			profile.pickaxe().wear(1);
		}
		int efficiencyLevel = profile.pickaxe().isEnchantActiveOnCurrentPickaxe("talrafen:enchant_efficiency")
				? profile.pickaxe().enchantLevel("talrafen:enchant_efficiency")
				: 0;
		// Worked example with skill level 0: tool level 11 and efficiency 5 give 1 + 0.12 + 0.05 =
		// 1.17, so round(11.7) = 12 XP. Tool level 1 with no efficiency gives the base 10.
		double xpMultiplier = 1.0 + (profile.skillLevel("talrafen:skill_tool_xp") * PlayerSkillEffects.BONUS_PER_LEVEL) + ((toolLevel - 1) * 0.012) + (efficiencyLevel * 0.01);
		long xpGain = Math.max(1L, Math.round(10.0 * xpMultiplier));
		// Its boolean result only decides whether the level-up message is sent.
		boolean leveled = profile.pickaxe().addXp(xpGain);

		MineLayout layout = tier > 0 ? new MineLayout(tier) : null;
		// The origin is seeded first, so no expansion takes the block vanilla is already breaking.
		// Positions are kept immutable so the hash set stays valid.
		java.util.Set<BlockPos> consumed = new java.util.HashSet<>();
		consumed.add(event.getPos().immutable());
		// The order matters: blast claims positions first, then excavator, then veinminer, and
		// each later pass skips whatever an earlier one consumed.
		int blastBroken = triggerBlast ? tryBlastBreak(player, profile, layout, event.getPos(), blastLevel, consumed) : 0;
		int excavatorBroken = triggerExcavator ? tryExcavatorBreak(player, profile, layout, event.getPos(), consumed) : 0;
		int veinBroken = triggerVeinminer ? tryVeinminerBreak(player, profile, layout, event.getPos(), block, consumed) : 0;
		// Blast resets its counter whenever it triggered, even with 0 blocks broken. Excavator and
		// veinminer reset only after breaking something, so they stay ready until they find
		// blocks.
		if (triggerBlast) {
			consumeProcCounter(profile, "talrafen:enchant_blast");
		}
		if (triggerExcavator && excavatorBroken > 0) {
			consumeProcCounter(profile, "talrafen:enchant_excavator");
		}
		if (triggerVeinminer && veinBroken > 0) {
			consumeProcCounter(profile, "talrafen:enchant_veinminer");
		}
		int extraBroken = blastBroken + excavatorBroken + veinBroken;

		metrics.recordBlockMined(1);
		TalraFenServices.markProfilesDirty();
		if (tier > 0) {
			// Depletion counts the origin plus every extra block, for example 1 + 6 after a
			// level-1 blast that hit its cap.
			MineDepletionTracker.recordBroken(tier, 1 + extraBroken);
			// The rebuild starts only when no rebuild is running, the depletion threshold is met
			// and generation is allowed. The message reports the configured percentage with one
			// decimal.
			if (!WorldEditMineBuilder.isBuilding(tier)
					&& MineDepletionTracker.shouldAutoReset(tier)
					&& TalraFenConfig.canGenerate()) {
				WorldEditMineBuilder.start((ServerLevel) player.level(), tier, true);
				player.sendSystemMessage(Component.literal(
						"Mine reached " + String.format(Locale.ROOT, "%.1f", TalraFenConfig.mineAutoResetPercent())
								+ "% depletion and is auto-rebuilding."), true);
			}
		}
		// Only the origin block's items decide this message; backpack results for extra blocks are
		// ignored.
		if (accepted <= 0) {
			metrics.recordVoided(1);
			player.sendSystemMessage(Component.translatable("talrafen.backpack.full"), true);
		}
		if (leveled) {
			player.sendSystemMessage(Component.literal(profile.pickaxe().displayName() + " leveled to "
					+ profile.pickaxe().level() + " (Upgrade Points: " + profile.pickaxe().upgradePoints() + ")"), true);
		}
		if (blastBroken > 0) {
			player.sendSystemMessage(Component.literal("Blast Mining triggered: " + blastBroken + " blocks"), true);
		}
		if (excavatorBroken > 0) {
			player.sendSystemMessage(Component.literal("Excavator triggered: " + excavatorBroken + " blocks"), true);
		}
		if (veinBroken > 0) {
			player.sendSystemMessage(Component.literal("Veinminer triggered: " + veinBroken + " ores"), true);
		}
		// Checked again after wear, so the player is warned on the break that brought the pickaxe
		// to 1.
		if (needsRepair(profile)) {
			player.sendSystemMessage(Component.literal("Pickaxe needs fixing before more mining."), true);
		}
		// The item and the mine UI state are refreshed once at the end, after every profile change
		// above.
		PickaxeItemService.syncToPlayer(player, profile);
		MineStateService.sendState(player, false);
	}

	@SubscribeEvent
	public void onBlockDrops(BlockDropsEvent event) {
		if (!TalraFenConfig.enabled()) {
			return;
		}
		if (!(event.getBreaker() instanceof ServerPlayer player)) {
			return;
		}
		if (MineGrid.resolveDigTier(player.level(), event.getPos()).isEmpty()) {
			return;
		}
		// Tier 0 positions are included, so every dig area yields items only through the backpack.
		event.getDrops().clear();
	}

	/**
	 * Maps the listed ores and stone, in both plain and deepslate forms, to their usual vanilla
	 * drop, unless the main hand has Silk Touch, in which case the block's own id is returned. For
	 * example, iron ore gives "minecraft:raw_iron" without Silk Touch and "minecraft:iron_ore"
	 * with it. Any unlisted block, such as granite or ancient debris, returns its own block id.
	 */
	static String resolveBackpackItem(Block block, ServerPlayer player) {
		boolean silk = hasSilkTouch(player);
		if (block == Blocks.STONE || block == Blocks.DEEPSLATE) {
			return silk ? id(block) : "minecraft:cobblestone";
		}
		if (block == Blocks.COAL_ORE || block == Blocks.DEEPSLATE_COAL_ORE) {
			return silk ? id(block) : "minecraft:coal";
		}
		if (block == Blocks.COPPER_ORE || block == Blocks.DEEPSLATE_COPPER_ORE) {
			return silk ? id(block) : "minecraft:raw_copper";
		}
		if (block == Blocks.IRON_ORE || block == Blocks.DEEPSLATE_IRON_ORE) {
			return silk ? id(block) : "minecraft:raw_iron";
		}
		if (block == Blocks.GOLD_ORE || block == Blocks.DEEPSLATE_GOLD_ORE) {
			return silk ? id(block) : "minecraft:raw_gold";
		}
		if (block == Blocks.DIAMOND_ORE || block == Blocks.DEEPSLATE_DIAMOND_ORE) {
			return silk ? id(block) : "minecraft:diamond";
		}
		if (block == Blocks.EMERALD_ORE || block == Blocks.DEEPSLATE_EMERALD_ORE) {
			return silk ? id(block) : "minecraft:emerald";
		}
		if (block == Blocks.LAPIS_ORE || block == Blocks.DEEPSLATE_LAPIS_ORE) {
			return silk ? id(block) : "minecraft:lapis_lazuli";
		}
		if (block == Blocks.REDSTONE_ORE || block == Blocks.DEEPSLATE_REDSTONE_ORE) {
			return silk ? id(block) : "minecraft:redstone";
		}
		return id(block);
	}

	/**
	 * This is a substring test on the resolved id. Silk-touched ore ids such as
	 * "minecraft:deepslate_coal_ore" still match through "coal", while "minecraft:cobblestone" and
	 * a null or blank id do not.
	 */
	private static boolean isOreBackpackItem(String itemId) {
		if (itemId == null || itemId.isBlank()) {
			return false;
		}
		return itemId.contains("raw_")
				|| itemId.contains("iron_ore")
				|| itemId.contains("copper_ore")
				|| itemId.contains("gold_ore")
				|| itemId.contains("diamond")
				|| itemId.contains("emerald")
				|| itemId.contains("lapis")
				|| itemId.contains("redstone")
				|| itemId.contains("coal");
	}

	private static String id(Block block) {
		return BuiltInRegistries.BLOCK.getKey(block).toString();
	}

	/**
	 * Looks up Silk Touch through the player's registry access and returns false if the registry
	 * has no entry or the main hand is empty.
	 */
	private static boolean hasSilkTouch(ServerPlayer player) {
		ItemStack tool = player.getMainHandItem();
		if (tool.isEmpty()) {
			return false;
		}
		HolderLookup.RegistryLookup<Enchantment> lookup = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
		Optional<Holder.Reference<Enchantment>> silk = lookup.get(Enchantments.SILK_TOUCH);
		return silk.isPresent() && EnchantmentHelper.getItemEnchantmentLevel(silk.get(), tool) > 0;
	}

	/**
	 * Remaining durability includes skill effects from PlayerSkillEffects, so 1 or less counts as
	 * broken for mining.
	 */
	private static boolean needsRepair(PrisonProfile profile) {
		int baseMax = profile.pickaxe().maxDurability();
		int remaining = PlayerSkillEffects.effectiveDurabilityRemaining(profile, baseMax, profile.pickaxe().durabilityDamage());
		return remaining <= 1;
	}

	/**
	 * A breadth-first walk from the origin over its six neighbours that breaks up to 10 connected
	 * blocks of the same ore family. The walk only moves through blocks it actually broke, so an
	 * already consumed position is neither broken nor walked through.
	 */
	private int tryVeinminerBreak(ServerPlayer player, PrisonProfile profile, MineLayout layout, BlockPos origin, Block originBlock,
			java.util.Set<BlockPos> consumed) {
		if (layout == null || !(player.level() instanceof ServerLevel level)) {
			return 0;
		}
		// Plain and deepslate variants share a family, so one vein can cross both. Non-ore origins
		// return 0 right away.
		String family = oreFamily(originBlock);
		if (family == null) {
			return 0;
		}

		// Breadth-first walk over connected ores of the same family.
		ArrayDeque<BlockPos> queue = new ArrayDeque<>();
		queue.add(origin.immutable());
		java.util.Set<BlockPos> visited = new java.util.HashSet<>();
		visited.add(origin.immutable());
		int broken = 0;
		int maxExtra = 10;

		while (!queue.isEmpty() && broken < maxExtra) {
			BlockPos current = queue.poll();
			for (Direction dir : Direction.values()) {
				// The cap is also checked inside the neighbour loop, so the walk stops at exactly
				// 10 even partway through one block's neighbours.
				if (broken >= maxExtra) {
					break;
				}
				BlockPos next = current.relative(dir).immutable();
				if (!visited.add(next) || consumed.contains(next) || !layout.isInMine(next)) {
					continue;
				}
				Block block = level.getBlockState(next).getBlock();
				if (!family.equals(oreFamily(block))) {
					continue;
				}
				int gained = breakExtraMineBlock(level, player, profile, layout, next, consumed);
				if (gained > 0) {
					broken += gained;
					queue.add(next);
				}
			}
		}
		return broken;
	}

	private static String oreFamily(Block block) {
		if (block == Blocks.COAL_ORE || block == Blocks.DEEPSLATE_COAL_ORE) {
			return "coal";
		}
		if (block == Blocks.COPPER_ORE || block == Blocks.DEEPSLATE_COPPER_ORE) {
			return "copper";
		}
		if (block == Blocks.IRON_ORE || block == Blocks.DEEPSLATE_IRON_ORE) {
			return "iron";
		}
		if (block == Blocks.GOLD_ORE || block == Blocks.DEEPSLATE_GOLD_ORE) {
			return "gold";
		}
		if (block == Blocks.DIAMOND_ORE || block == Blocks.DEEPSLATE_DIAMOND_ORE) {
			return "diamond";
		}
		if (block == Blocks.EMERALD_ORE || block == Blocks.DEEPSLATE_EMERALD_ORE) {
			return "emerald";
		}
		if (block == Blocks.LAPIS_ORE || block == Blocks.DEEPSLATE_LAPIS_ORE) {
			return "lapis";
		}
		if (block == Blocks.REDSTONE_ORE || block == Blocks.DEEPSLATE_REDSTONE_ORE) {
			return "redstone";
		}
		if (block == Blocks.ANCIENT_DEBRIS) {
			return "debris";
		}
		return null;
	}

	/**
	 * Breaks blocks from a cube around the origin, nearest first, until the level's cap is
	 * reached. Positions outside the mine, air and bedrock add 0 and do not use up the cap.
	 * Example: level 1 gives radius 2, which is 124 candidates and at most 6 extra blocks.
	 */
	private int tryBlastBreak(ServerPlayer player, PrisonProfile profile, MineLayout layout, BlockPos origin, int blastLevel,
			java.util.Set<BlockPos> consumed) {
		if (blastLevel <= 0 || layout == null || !(player.level() instanceof ServerLevel level)) {
			return 0;
		}
		List<BlockPos> candidates = blastCandidates(origin, blastLevel);
		int maxExtra = blastMaxExtraBlocks(blastLevel);
		int broken = 0;
		for (BlockPos pos : candidates) {
			if (broken >= maxExtra) {
				break;
			}
			broken += breakExtraMineBlock(level, player, profile, layout, pos, consumed);
		}
		return broken;
	}

	/**
	 * player.getDirection is the horizontal facing, so the 3×3 face is a vertical square centred
	 * one block past the origin, spread sideways by the clockwise direction and vertically by UP.
	 * That allows up to 9 extra blocks.
	 */
	private int tryExcavatorBreak(ServerPlayer player, PrisonProfile profile, MineLayout layout, BlockPos origin,
			java.util.Set<BlockPos> consumed) {
		if (layout == null || !(player.level() instanceof ServerLevel level)) {
			return 0;
		}
		// 3x3 face one block ahead in the direction the player is facing.
		Direction look = player.getDirection();
		BlockPos center = origin.relative(look);
		Direction across = look.getClockWise();
		int broken = 0;
		for (int u = -1; u <= 1; u++) {
			for (int v = -1; v <= 1; v++) {
				BlockPos pos = center.relative(across, u).relative(Direction.UP, v);
				broken += breakExtraMineBlock(level, player, profile, layout, pos, consumed);
			}
		}
		return broken;
	}

	/**
	 * The position is added to consumed before the other checks, so a rejected position (outside
	 * the mine, air or bedrock) is also never retried by a later expansion.
	 */
	private int breakExtraMineBlock(ServerLevel level, ServerPlayer player, PrisonProfile profile, MineLayout layout,
			BlockPos pos, java.util.Set<BlockPos> consumed) {
		BlockPos target = pos.immutable();
		if (!consumed.add(target)) {
			return 0;
		}
		if (!layout.isInMine(target)) {
			return 0;
		}
		Block block = level.getBlockState(target).getBlock();
		if (block == Blocks.AIR || block == Blocks.BEDROCK) {
			return 0;
		}
		String itemId = resolveBackpackItem(block, player);
		// The backpack result is ignored here, so an extra block counts as broken and is removed
		// even when its item is voided.
		profile.acceptIntoBackpack(itemId, 1);
		// The block is set directly to air, so no wear, XP, fortune or proc-counter logic from
		// onBlockBreak runs for it.
		level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		profile.addLifetimeBlocksMined(1);
		profile.pickaxe().addTotalBlocksMined(1);
		return 1;
	}

	/**
	 * Builds every offset in a cube of side 2r+1 except the origin, then sorts by Manhattan
	 * distance. List.sort is stable, so ties keep the dx, dy, dz loop order.
	 */
	private static List<BlockPos> blastCandidates(BlockPos origin, int blastLevel) {
		int radius = blastRadiusForLevel(blastLevel);
		List<BlockPos> out = new ArrayList<>();
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dy = -radius; dy <= radius; dy++) {
				for (int dz = -radius; dz <= radius; dz++) {
					if (dx == 0 && dy == 0 && dz == 0) {
						continue;
					}
					out.add(origin.offset(dx, dy, dz));
				}
			}
		}
		// Closest blocks (by Manhattan distance) are broken first.
		out.sort(Comparator.comparingInt(pos -> Math.abs(pos.getX() - origin.getX())
				+ Math.abs(pos.getY() - origin.getY())
				+ Math.abs(pos.getZ() - origin.getZ())));
		return out;
	}

	private static int blastRadiusForLevel(int blastLevel) {
		// Radius is 2 for levels 1–2, 3 for levels 3–4 and 4 for level 5 and above. Level 5
		// therefore scans 9³ − 1 = 728 positions.
		int base = blastLevel >= 5 ? 2 : blastLevel >= 3 ? 1 : 0;
		return base + 2;
	}

	private static int blastMaxExtraBlocks(int blastLevel) {
		// The caps are 6 for levels below 3, 14 for levels 3–4, 32 for levels 5–9 and 48 for level
		// 10 and above.
		if (blastLevel < 3) {
			return 6;
		}
		if (blastLevel < 5) {
			return 14;
		}
		if (blastLevel < 10) {
			return 32;
		}
		return 48;
	}

	/**
	 * Returns 0 whenever the enchant is not active on the current pickaxe, which also disables its
	 * proc counter.
	 */
	private static int activeEnchantLevel(PrisonProfile profile, String enchantId) {
		return profile.pickaxe().isEnchantActiveOnCurrentPickaxe(enchantId)
				? profile.pickaxe().enchantLevel(enchantId)
				: 0;
	}

	// Counts breaks toward a deterministic proc; true once the target break count is reached.
	private static boolean advanceProcCounter(PrisonProfile profile, String enchantId, int level) {
		// Integer.MAX_VALUE from targetBreaksFor means the enchant can never proc, and its counter
		// is cleared. Otherwise progress rises by one and stops at the target, so with a target of
		// 4, breaks 1–3 return false and every break from the 4th returns true until
		// consumeProcCounter resets it.
		double chance = EnchantProcMath.chanceFor(enchantId, level);
		int target = EnchantProcMath.targetBreaksFor(chance);
		if (target == Integer.MAX_VALUE) {
			profile.resetEnchantProcCounter(enchantId);
			return false;
		}
		int progress = profile.enchantProcCounter(enchantId);
		if (progress < target) {
			progress++;
			profile.setEnchantProcCounter(enchantId, progress);
		}
		return progress >= target;
	}

	/**
	 * Resets progress to zero, so the next proc needs a full target count of breaks again.
	 */
	private static void consumeProcCounter(PrisonProfile profile, String enchantId) {
		profile.resetEnchantProcCounter(enchantId);
	}
}
