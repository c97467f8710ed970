package com.valrivio.ccistaticmainmenu;

import com.valrivio.ccistaticmainmenu.client.config.CciClientConfig;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

/**
 * Client-only entry point: registers the client config, which the title screen reads from its
 * first frame on. The menu itself is reached through the mixins.
 */
@Mod(value = CciStaticMainMenu.MOD_ID, dist = Dist.CLIENT)
public final class CciStaticMainMenu {
    /**
     * This must equal the mod id the loader reports; the tests look the mod up by this string.
     */
    public static final String MOD_ID = "cci_static_mainmenu";

    public CciStaticMainMenu(ModContainer container) {
        // Registering in the constructor loads the config before the title screen's first frame
        // reads it.
        container.registerConfig(ModConfig.Type.CLIENT, CciClientConfig.SPEC);
    }
}
