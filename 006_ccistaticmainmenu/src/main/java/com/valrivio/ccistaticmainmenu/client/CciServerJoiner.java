package com.valrivio.ccistaticmainmenu.client;

import com.valrivio.ccistaticmainmenu.client.config.CciClientConfig;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.slf4j.Logger;

/**
 * Joins the server named in the client config through the game's own connect screen, with the
 * title screen as the screen to return to.
 */
public final class CciServerJoiner {
    private static final Logger LOGGER = LogUtils.getLogger();

    private CciServerJoiner() {
    }

    /**
     * A blank or unparsable address joins nothing; a blank display name falls back to the address.
     */
    public static void joinConfiguredServer(TitleScreen parent) {
        String address = CciClientConfig.trimmedServerAddress();
        // The empty check runs before validation; an address with a non-numeric port also fails
        // isValidAddress, and either case only logs a warning.
        if (address.isEmpty() || !ServerAddress.isValidAddress(address)) {
            LOGGER.warn("CCI join skipped: invalid server address '{}'", address);
            return;
        }
        String name = CciClientConfig.trimmedServerName();
        // Falls back to the address when the trimmed name is empty.
        ServerData data = new ServerData(name.isEmpty() ? address : name, address, ServerData.Type.OTHER);
        // The parent is the title screen, which the connect screen leads back to.
        ConnectScreen.startConnecting(parent, Minecraft.getInstance(), ServerAddress.parseString(address), data, false, null);
    }
}
