/*
 * Registers the /ah command tree. Bare /ah opens the player market screen for the caller, and /ah
 * admin opens the admin screen. /ah migrate-legacy165, optionally followed by force, runs the
 * legacy migration; the boolean it passes tells the migration whether force was given.
 */
package com.melvatra.createauctionhouse.command;

import com.melvatra.createauctionhouse.legacy.Legacy165Migration;
import com.melvatra.createauctionhouse.market.service.MarketManager;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class AHCommands {
    private AHCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("ah")
                .executes(ctx -> {
                    // getPlayerOrException throws a command syntax exception when the source is
                    // not a player, such as the server console. Brigadier reports that error back
                    // to the source, so the market UI is never opened for a non-player.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    MarketManager.openPlayerUi(player);
                    return 1;
                })
                .then(Commands.literal("admin")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            MarketManager.openAdminUi(player);
                            return 1;
                        }))
                .then(Commands.literal("migrate-legacy165")
                        .requires(source -> source.hasPermission(4))
                        .executes(ctx -> Legacy165Migration.run(ctx, false))
                        .then(Commands.literal("force").executes(ctx -> Legacy165Migration.run(ctx, true)))));
    }
}
