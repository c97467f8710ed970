// Stand-in for the Mixin start-up NeoForge's loader does before the game: boot Mixin on
// FMLMixinService, add the mixin configs that the mods' neoforge.mods.toml files name, and weave
// every class as it loads. Run as -javaagent (Premain-Class of the stubs jar); it loads no game
// class itself. Side: client (single-player, so client and server classes are both there).
package net.neoforged.fml.loading.mixin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Option;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.MixinEnvironment.Side;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent implements ClassFileTransformer {
	private static final Logger LOG = LoggerFactory.getLogger("neoforge.mixin");

	// Mixin, its libraries and this package are never targets (and Mixin loads them while weaving).
	private static final String[] NOT_TARGETS = {
		"java/", "javax/", "jdk/", "sun/", "com/sun/",
		"org/spongepowered/", "org/objectweb/asm/", "com/google/", "org/slf4j/",
		"net/neoforged/fml/loading/mixin/"
	};

	private final IMixinTransformer transformer;

	private MixinAgent(IMixinTransformer transformer) {
		this.transformer = transformer;
	}

	public static void premain(String args, Instrumentation instrumentation) {
		try {
			instrumentation.addTransformer(new MixinAgent(start()));
		} catch (Throwable t) {
			crash("Mixin could not start", t);
		}
	}

	private static IMixinTransformer start() {
		// Name the service outright: Mixin's own jar lists LaunchWrapper and ModLauncher services
		// first when it precedes the stubs on the class path, and those break the service lookup.
		System.getProperties().putIfAbsent("mixin.bootstrapService", FMLMixinServiceBootstrap.class.getName());
		System.getProperties().putIfAbsent("mixin.service", FMLMixinService.class.getName());
		MixinBootstrap.init();
		for (Phase phase : List.of(Phase.PREINIT, Phase.INIT, Phase.DEFAULT)) {
			MixinEnvironment env = MixinEnvironment.getEnvironment(phase);
			env.setSide(Side.CLIENT);
			// A missing @Mixin target is an error, so a "required": true config stops the start.
			env.setOption(Option.DEBUG_TARGETS, true);
		}

		List<URL> tomls = ModMixinConfigs.modsTomls(ClassLoader.getSystemClassLoader());
		Set<String> configs = ModMixinConfigs.find(tomls);
		for (String config : configs) {
			Mixins.addConfiguration(config);
		}
		LOG.debug("{} mixin config(s) from {} mods.toml: {}", configs.size(), tomls.size(), configs);

		FMLMixinService service = (FMLMixinService) MixinService.getService();
		service.gotoPhase(Phase.INIT);
		service.gotoPhase(Phase.DEFAULT);
		IMixinTransformer transformer = service.createTransformer();
		// Prepare every config now (reads class bytes only, defines nothing): a broken required
		// config fails here, before the game starts, instead of silently at some class load.
		transformer.couldTransformClass(MixinEnvironment.getCurrentEnvironment(), MixinAgent.class.getName());
		return transformer;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain domain, byte[] bytes) {
		if (loader == null || className == null || classBeingRedefined != null || !isCandidate(className)) {
			return null;
		}
		String name = className.replace('/', '.');
		try {
			byte[] woven = transformer.transformClassBytes(name, name, bytes);
			return woven == bytes ? null : woven;
		} catch (Throwable t) {
			crash("Mixin failed on " + name, t);
			return null;
		}
	}

	// A mixin error stops the game. Here the JVM would ignore a transformer's exception and load
	// the class un-woven (and Mixin weaves nothing more after such an error), so exit instead.
	private static void crash(String message, Throwable t) {
		LOG.error("{}; stopping, as the game would", message, t);
		System.exit(1);
	}

	private static boolean isCandidate(String className) {
		for (String prefix : NOT_TARGETS) {
			if (className.startsWith(prefix)) {
				return false;
			}
		}
		return true;
	}
}
