/*
 * Registers the /mine command tree with Brigadier when NeoForge fires its command-registration
 * event, and sends each branch to a static handler. Player branches open the mine menu or return
 * the player to the sell rim. Admin branches, limited to permission level 2, switch the two saved
 * config flags, grant money or backpack items, or force a tier rebuild. Every handler except the
 * two flag setters first checks TalraFenConfig.enabled() and returns 0 with a failure message when
 * it is off. Handlers that change a player's profile then push fresh state to that player through
 * MineStateService.
 */
package com.talrafen.command;

import com.talrafen.TalraFen;
import com.talrafen.TalraFenServices;
import com.talrafen.config.TalraFenConfig;
import com.talrafen.mine.MineAccessService;
import com.talrafen.mine.MineBootstrap;
import com.talrafen.mine.MineLayout;
import com.talrafen.player.PrisonProfile;
import com.talrafen.ui.state.MineStateService;
import com.talrafen.world.HubSpawnService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class TalraFenCommands {
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Bare /mine runs openMineMenu. The requires() on "admin" covers all of its children, so
        // players below level 2 can neither run nor see those branches. The argument bounds mean
        // handlers never get an amount below 1, a count outside 1..4096, or a tier outside
        // 1..TIER_COUNT.
        dispatcher.register(
                Commands.literal("mine")
                        .executes(ctx -> openMineMenu(ctx.getSource()))
                        .then(Commands.literal("tpback").executes(ctx -> tpBack(ctx.getSource())))
                        .then(Commands.literal("admin")
                                .requires(src -> src.hasPermission(2))
                                .then(Commands.literal("enable")
                                        .then(Commands.argument("value", BoolArgumentType.bool())
                                                .executes(ctx -> setEnabled(ctx.getSource(), BoolArgumentType.getBool(ctx, "value")))))
                                .then(Commands.literal("generate")
                                        .then(Commands.argument("value", BoolArgumentType.bool())
                                                .executes(ctx -> setGenerate(ctx.getSource(), BoolArgumentType.getBool(ctx, "value")))))
                                .then(Commands.literal("money")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                                        .executes(ctx -> giveMoney(
                                                                ctx.getSource(),
                                                                EntityArgument.getPlayers(ctx, "targets"),
                                                                LongArgumentType.getLong(ctx, "amount")
                                                        )))))
                                .then(Commands.literal("ore")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .then(Commands.argument("item", ResourceLocationArgument.id())
                                                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 4096))
                                                                .executes(ctx -> giveOre(
                                                                        ctx.getSource(),
                                                                        EntityArgument.getPlayers(ctx, "targets"),
                                                                        ResourceLocationArgument.getId(ctx, "item"),
                                                                        IntegerArgumentType.getInteger(ctx, "count")
                                                                ))))))
                                .then(Commands.literal("reset")
                                        .then(Commands.argument("tier", IntegerArgumentType.integer(1, TalraFen.TIER_COUNT))
                                                .executes(ctx -> resetMine(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "tier")))))
                        )
        );
    }

    /**
     * The flag is written to the config file at once. Passing true to sendSuccess also shows the
     * message to other operators. Turning this on does not turn generation on, which the message
     * points out.
     */
    private static int setEnabled(CommandSourceStack source, boolean value) {
        TalraFenConfig.setEnabled(value);
        source.sendSuccess(() -> Component.literal("TalraFen enableTalrafen = " + value
                + (value ? ". Generation still requires /mine admin generate true." : ".")), true);
        return 1;
    }

    private static int setGenerate(CommandSourceStack source, boolean value) {
        TalraFenConfig.setGenerationEnabled(value);
        if (!value) {
            source.sendSuccess(() -> Component.literal("TalraFen generateMines = false. No new mine generation or rebuilds."), true);
            return 1;
        }
        // The generate flag is already saved by this point even when enableTalrafen is false, so
        // turning on enable later does not need a second generate command.
        if (!TalraFenConfig.enabled()) {
            source.sendSuccess(() -> Component.literal(
                    "TalraFen generateMines = true, but enableTalrafen is false. Run /mine admin enable true first — no plots were generated."
            ), true);
            return 1;
        }
        // The persistence attach runs before any mine or pad work starts, and the pad flag is
        // cleared in the same call just before ensureHubPad runs. The mine work is queued rather
        // than finished here, as the closing message says.
        ServerLevel overworld = source.getServer().overworld();
        HubSpawnService.resetPadFlag();
        TalraFenServices.attachPersistence(source.getServer());
        MineBootstrap.ensureAllMines(overworld);
        HubSpawnService.ensureHubPad(overworld);

        // Only a player source is teleported; a console or command block skips this step and still
        // gets the message. A new MineLayout for tier 1 is built only to read its spawn position.
        // The +0.5 offsets put the player at the centre of the block, yaw 180 faces north and
        // pitch 0 looks level.
        if (source.getEntity() instanceof ServerPlayer player) {
            MineLayout tierOneLayout = new MineLayout(1);
            var spawn = tierOneLayout.spawnPos();
            player.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 180.0F, 0.0F);
        }

        source.sendSuccess(() -> Component.literal(
                "TalraFen generateMines = true. All tiers queued — building one at a time. Stay online; T1 rim is at Y 100 near world origin."
        ), true);
        return 1;
    }

    private static int openMineMenu(CommandSourceStack source) throws CommandSyntaxException {
        // getPlayerOrException throws CommandSyntaxException for a source that is not a player, so
        // console use fails here before the config check. This call passes true to sendState,
        // while the other handlers pass false.
        ServerPlayer player = source.getPlayerOrException();
        if (!TalraFenConfig.enabled()) {
            source.sendFailure(Component.literal("TalraFen is disabled. An admin can run /mine admin enable true."));
            return 0;
        }
        MineStateService.sendState(player, true);
        return 1;
    }

    private static int resetMine(CommandSourceStack source, int tier) throws CommandSyntaxException {
        // A rebuild needs a player source and both flags on. The enable flag is tested first, so
        // with both off the user only sees the enable hint. A false from forceRebuild becomes a
        // failure with result 0.
        ServerPlayer player = source.getPlayerOrException();
        if (!TalraFenConfig.enabled()) {
            source.sendFailure(Component.literal("TalraFen is disabled. Use /mine admin enable true."));
            return 0;
        }
        if (!TalraFenConfig.generationEnabled()) {
            source.sendFailure(Component.literal("Mine generation is disabled. Use /mine admin generate true."));
            return 0;
        }
        if (!MineAccessService.forceRebuild(player, tier)) {
            source.sendFailure(Component.literal("Unable to start rebuild for tier " + tier));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Rebuilding mine tier " + tier + "."), true);
        return 1;
    }

    private static int tpBack(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (!TalraFenConfig.enabled()) {
            source.sendFailure(Component.literal("TalraFen is disabled."));
            return 0;
        }
        // The teleport happens before the state push, so the state sent to the player is built
        // after the move.
        MineAccessService.teleportToSellRim(player);
        MineStateService.sendState(player, false);
        return 1;
    }

    private static int giveMoney(CommandSourceStack source, Collection<ServerPlayer> targets, long amount) {
        if (!TalraFenConfig.enabled()) {
            source.sendFailure(Component.literal("TalraFen is disabled."));
            return 0;
        }
        int updated = 0;
        for (ServerPlayer target : targets) {
            // getOrCreate gives a profile even to a player who has none yet, so every target is
            // credited.
            PrisonProfile profile = TalraFenServices.profiles().getOrCreate(target.getUUID());
            TalraFenServices.economy().credit(profile, amount);
            MineStateService.sendState(target, false);
            updated++;
        }

        // Profiles are marked dirty once after the loop rather than per player. The result is the
        // number of players credited.
        TalraFenServices.markProfilesDirty();
        // This copy exists because the message lambda can only capture an effectively final local.
        int updatedFinal = updated;
        source.sendSuccess(() -> Component.literal("Granted $" + amount + " to " + updatedFinal + " player(s)."), true);
        return updated;
    }

    private static int giveOre(CommandSourceStack source, Collection<ServerPlayer> targets, ResourceLocation itemId, int count) {
        if (!TalraFenConfig.enabled()) {
            source.sendFailure(Component.literal("TalraFen is disabled."));
            return 0;
        }
        int updated = 0;
        int acceptedTotal = 0;
        for (ServerPlayer target : targets) {
            PrisonProfile profile = TalraFenServices.profiles().getOrCreate(target.getUUID());
            // The item id is stored in its "namespace:path" string form. accepted is how many
            // actually fit, which can be fewer than count when the backpack is near capacity.
            int accepted = profile.acceptIntoBackpack(itemId.toString(), count);
            acceptedTotal += accepted;
            MineStateService.sendState(target, false);
            updated++;
        }

        TalraFenServices.markProfilesDirty();
        // Voided is the requested total minus what was stored. For example, 3 players × 64 = 192
        // requested with 150 accepted gives 42 voided. Math.max keeps the figure at 0 or above.
        int voided = Math.max(0, updated * count - acceptedTotal);
        int updatedFinal = updated;
        int acceptedTotalFinal = acceptedTotal;
        int voidedFinal = voided;
        source.sendSuccess(() -> Component.literal(
                "Granted " + acceptedTotalFinal + " " + itemId + " into backpacks for " + updatedFinal + " player(s)."
                        + (voidedFinal > 0 ? " (" + voidedFinal + " voided due to capacity)" : "")
        ), true);
        return updated;
    }
}
