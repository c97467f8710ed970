// Stand-in for NeoForge's mod loader: finds the mods on the class path (each neoforge.mods.toml
// and the @Mod classes beside it), constructs each with the arguments its constructor asks for,
// registers its @EventBusSubscriber classes, loads its configs from their TOML files and fires the
// start-up events.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
	private static final List<ModContainer> MODS = new ArrayList<>();

	private ModLoader() {
	}

	/**
	 * Starts every mod on the class path for the given side, with the game folder for configs.
	 * Returns the started mods in load order.
	 */
	public static synchronized List<ModContainer> start(Dist dist, Path gameDir) {
		if (!MODS.isEmpty()) {
			throw new IllegalStateException("Mods already started");
		}
		FMLEnvironment.dist = dist;
		FMLPaths.setGameDir(gameDir);
		// As in the game, the registries and the vanilla content are there before any mod is made.
		BuiltInRegistries.bootStrap();
		// So are the installed libraries the stand-ins serve (ModList's host mods) that bring content.
		com.simibubi.create.Create.init();
		dev.ithundxr.createnumismatics.Numismatics.init();
		List<Class<?>> classes = scanModClasses();
		for (Class<?> type : classes) {
			Mod mod = type.getAnnotation(Mod.class);
			if (mod == null || !Arrays.asList(mod.dist()).contains(dist)) {
				continue;
			}
			ModContainer container = ModList.get().mods.get(mod.value());
			if (container == null) {
				container = new ModContainer(mod.value(), new EventBus());
				ModList.get().mods.put(mod.value(), container);
				MODS.add(container);
			}
			construct(type, container, dist);
		}
		for (Class<?> type : classes) {
			EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
			if (subscriber != null && Arrays.asList(subscriber.value()).contains(dist)) {
				registerSubscriber(type, subscriber);
			}
		}
		for (ModContainer mod : MODS) {
			for (ModConfig config : mod.getConfigs()) {
				if (config.getType() != ModConfig.Type.SERVER) {
					config.getSpec().load(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
				}
			}
		}
		fireRegistration();
		postModEvent(new FMLCommonSetupEvent());
		if (dist.isClient()) {
			postModEvent(new FMLClientSetupEvent());
			postModEvent(new net.neoforged.neoforge.client.event.RegisterMenuScreensEvent());
			postModEvent(new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers());
			postModEvent(new net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent());
			postModEvent(new net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent());
		}
		return Collections.unmodifiableList(MODS);
	}

	/** Loads the SERVER configs from the world's serverconfig folder (each server start does) and starts a server on the folder. */
	public static MinecraftServer startServer(Path serverDir) {
		MinecraftServer server = new MinecraftServer(serverDir);
		Path serverConfigs = server.getWorldPath(new LevelResource("serverconfig"));
		for (ModContainer mod : MODS) {
			for (ModConfig config : mod.getConfigs()) {
				if (config.getType() == ModConfig.Type.SERVER) {
					config.getSpec().load(serverConfigs.resolve(config.getFileName()));
				}
			}
		}
		server.start();
		return server;
	}

	public static List<ModContainer> mods() {
		return Collections.unmodifiableList(MODS);
	}

	/** Posts a mod-bus event to every mod's bus, in load order. */
	public static <T extends Event & IModBusEvent> T postModEvent(T event) {
		for (ModContainer mod : MODS) {
			mod.getEventBus().post(event);
		}
		return event;
	}

	private static void fireRegistration() {
		// Only these ten registries get a RegisterEvent here, always in this fixed order, whereas
		// NeoForge's loader posts one for every registry.
		List<ResourceKey<? extends Registry<?>>> order = List.of(Registries.BLOCK, Registries.FLUID, Registries.ITEM,
				Registries.DATA_COMPONENT_TYPE, Registries.ENTITY_TYPE, Registries.BLOCK_ENTITY_TYPE, Registries.MENU,
				Registries.CREATIVE_MODE_TAB, Registries.POTION, NeoForgeRegistries.Keys.ATTACHMENT_TYPES);
		for (ResourceKey<? extends Registry<?>> key : order) {
			Registry<?> registry = NeoForgeRegistries.Keys.ATTACHMENT_TYPES.equals(key) ? NeoForgeRegistries.ATTACHMENT_TYPES : BuiltInRegistries.byKey(key);
			postModEvent(new RegisterEvent(key, registry));
		}
		postModEvent(new net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent());
		postModEvent(new net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent());
	}

	private static void construct(Class<?> type, ModContainer container, Dist dist) {
		// The first declared constructor is taken whatever its visibility and however many the
		// class has, whereas NeoForge's loader requires the mod class to have exactly one public
		// constructor.
		Constructor<?> constructor = type.getDeclaredConstructors()[0];
		Object[] args = Arrays.stream(constructor.getParameterTypes()).map(param -> {
			if (param == IEventBus.class) {
				return container.getEventBus();
			}
			if (param == ModContainer.class) {
				return container;
			}
			if (param == Dist.class) {
				return dist;
			}
			// Only IEventBus, ModContainer and Dist parameters are filled here; NeoForge's loader
			// also accepts its FMLModContainer type.
			throw new IllegalStateException("Mod constructor of " + type.getName() + " asks for unsupported " + param.getName());
		}).toArray();
		ModLoadingContext.get().setActiveContainer(container);
		try {
			constructor.setAccessible(true);
			constructor.newInstance(args);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Failed to construct mod " + container.getModId(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Failed to construct mod " + container.getModId(), e);
		} finally {
			ModLoadingContext.get().setActiveContainer(null);
		}
	}

	/** Each static listener goes to the bus its event is fired on: mod-bus events to the mod's bus. */
	private static void registerSubscriber(Class<?> type, EventBusSubscriber subscriber) {
		ModContainer mod = subscriber.modid().isEmpty() ? modOf(type) : ModList.get().mods.get(subscriber.modid());
		if (mod == null && Arrays.stream(type.getDeclaredMethods()).anyMatch(m -> m.isAnnotationPresent(SubscribeEvent.class)
				&& m.getParameterCount() == 1 && IModBusEvent.class.isAssignableFrom(m.getParameterTypes()[0]))) {
			// As the loader does, the subscribers of a mod that did not load are not registered.
			return;
		}
		for (Method method : type.getDeclaredMethods()) {
			if (!method.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(method.getModifiers())) {
				continue;
			}
			boolean modBusEvent = IModBusEvent.class.isAssignableFrom(method.getParameterTypes()[0]);
			((EventBus) (modBusEvent ? mod.getEventBus() : NeoForge.EVENT_BUS)).addMethod(method, null);
		}
	}

	private static ModContainer modOf(Class<?> type) {
		for (ModContainer mod : MODS) {
			if (mod.ownedClasses.contains(type.getName())) {
				return mod;
			}
		}
		return MODS.size() == 1 ? MODS.get(0) : null;
	}

	/**
	 * The @Mod and @EventBusSubscriber classes beside each META-INF/neoforge.mods.toml, found by
	 * reading class files (nothing else is loaded, so mixin classes stay untouched).
	 */
	private static List<Class<?>> scanModClasses() {
		List<Class<?>> result = new ArrayList<>();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
			while (tomls.hasMoreElements()) {
				List<String> names = classNames(tomls.nextElement());
				String modId = null;
				for (String name : names) {
					String annotation = startAnnotation(loader, name);
					if (annotation == null) {
						continue;
					}
					try {
						Class<?> type = Class.forName(name, false, loader);
						result.add(type);
						if (type.isAnnotationPresent(Mod.class)) {
							modId = type.getAnnotation(Mod.class).value();
						}
					} catch (ClassNotFoundException | LinkageError e) {
						throw new IllegalStateException("Cannot load " + name, e);
					}
				}
				if (modId != null) {
					ModContainer.OWNED.computeIfAbsent(modId, id -> new ArrayList<>()).addAll(names);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		result.sort((a, b) -> Boolean.compare(!a.isAnnotationPresent(Mod.class), !b.isAnnotationPresent(Mod.class)));
		return result;
	}

	private static String startAnnotation(ClassLoader loader, String name) throws IOException {
		try (var in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
			if (in == null) {
				return null;
			}
			String[] found = new String[1];
			new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
				@Override
				public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
					if (descriptor.equals("Lnet/neoforged/fml/common/Mod;") || descriptor.equals("Lnet/neoforged/fml/common/EventBusSubscriber;")) {
						found[0] = descriptor;
					}
					return null;
				}
			}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
			return found[0];
		}
	}

	private static List<String> classNames(URL toml) throws IOException {
		List<String> names = new ArrayList<>();
		if ("jar".equals(toml.getProtocol())) {
			try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
				jar.stream().map(entry -> entry.getName()).filter(n -> n.endsWith(".class") && !n.contains("-"))
						.forEach(n -> names.add(n.substring(0, n.length() - 6).replace('/', '.')));
			}
			return names;
		}
		Path root;
		try {
			root = Path.of(toml.toURI()).getParent().getParent();
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		try (Stream<Path> files = Files.walk(root)) {
			files.filter(p -> p.toString().endsWith(".class") && !p.getFileName().toString().contains("-")).forEach(p -> {
				String relative = root.relativize(p).toString();
				names.add(relative.substring(0, relative.length() - 6).replace(java.io.File.separatorChar, '.'));
			});
		}
		return names;
	}
}
