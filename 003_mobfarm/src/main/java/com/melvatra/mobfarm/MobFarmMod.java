/*
 * Mod entry point that registers data components, blocks, block entities, menus and creative tabs
 * on the mod bus. It also hooks capability registration and common setup there, and attaches
 * game-bus listeners.
 */
package com.melvatra.mobfarm;

import com.melvatra.mobfarm.component.MobFarmDataComponents;
import com.melvatra.mobfarm.config.MobDropRegistry;
import com.melvatra.mobfarm.event.MobFarmEvents;
import com.melvatra.mobfarm.init.MobFarmBlockEntities;
import com.melvatra.mobfarm.init.MobFarmBlocks;
import com.melvatra.mobfarm.init.MobFarmCreativeTabs;
import com.melvatra.mobfarm.init.MobFarmMenus;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(MobFarmMod.MOD_ID)
public final class MobFarmMod {

	public static final String MOD_ID = "mob_farm";

	public static final Logger LOGGER = LogUtils.getLogger();

	public MobFarmMod(IEventBus modEventBus) {
		MobFarmDataComponents.register(modEventBus);
		MobFarmBlocks.register(modEventBus);
		MobFarmBlockEntities.register(modEventBus);
		MobFarmMenus.register(modEventBus);
		MobFarmCreativeTabs.register(modEventBus);

		modEventBus.addListener(MobFarmEvents::registerCapabilities);
		modEventBus.addListener(MobFarmMod::onCommonSetup);

		MobFarmEvents.registerGameBus(NeoForge.EVENT_BUS);

		LOGGER.info("{} initialized", MOD_ID);
	}

	private static void onCommonSetup(FMLCommonSetupEvent event) {
		// enqueueWork runs the drop registry reload on the main thread instead of inside the
		// parallel setup work.
		event.enqueueWork(MobDropRegistry::reload);
	}
}
