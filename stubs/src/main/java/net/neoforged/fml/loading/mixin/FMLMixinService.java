// Stand-in for the mixin service NeoForge's loader provides: Mixin reads every class from the
// class path (JDK classes from their module), nothing is remapped, and MixinAgent takes the
// phase switch and the transformer from here.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.transformers.MixinClassReader;
import org.spongepowered.asm.util.IConsumer;

public class FMLMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
	static final String NAME = "NeoForge (stand-in)";

	private final IContainerHandle primaryContainer = new ContainerHandleVirtual(NAME);
	private IMixinTransformerFactory transformerFactory;
	private IConsumer<Phase> phases;

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void offer(IMixinInternal internal) {
		super.offer(internal);
		if (internal instanceof IMixinTransformerFactory factory) {
			transformerFactory = factory;
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void wire(Phase phase, IConsumer<Phase> phaseConsumer) {
		super.wire(phase, phaseConsumer);
		phases = phaseConsumer;
	}

	void gotoPhase(Phase phase) {
		phases.accept(phase);
	}

	IMixinTransformer createTransformer() {
		return transformerFactory.createTransformer();
	}

	@Override
	protected ILogger createLogger(String name) {
		return new Slf4jMixinLogger(name);
	}

	@Override
	public IClassProvider getClassProvider() {
		return this;
	}

	@Override
	public IClassBytecodeProvider getBytecodeProvider() {
		return this;
	}

	@Override
	public ITransformerProvider getTransformerProvider() {
		return null;
	}

	@Override
	public IClassTracker getClassTracker() {
		return null;
	}

	@Override
	public IMixinAuditTrail getAuditTrail() {
		return null;
	}

	@Override
	public Collection<String> getPlatformAgents() {
		return List.of();
	}

	@Override
	public IContainerHandle getPrimaryContainer() {
		return primaryContainer;
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		return loader().getResourceAsStream(name);
	}

	// IClassProvider

	@Override
	@Deprecated
	public URL[] getClassPath() {
		return new URL[0];
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		return Class.forName(name, true, loader());
	}

	@Override
	public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(name, initialize, loader());
	}

	@Override
	public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(name, initialize, loader());
	}

	// IClassBytecodeProvider

	@Override
	public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
		return getClassNode(name, true, ClassReader.EXPAND_FRAMES);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
		return getClassNode(name, runTransformers, ClassReader.EXPAND_FRAMES);
	}

	/**
	 * runTransformers is ignored here, so the node always comes from the untransformed class file,
	 * whereas NeoForge's service runs the launcher's transformers first when asked to.
	 */
	@Override
	public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException, IOException {
		String className = name.replace('/', '.');
		ClassNode node = new ClassNode();
		new MixinClassReader(classBytes(className), className).accept(node, flags);
		return node;
	}

	private static byte[] classBytes(String className) throws ClassNotFoundException, IOException {
		String path = className.replace('.', '/') + ".class";
		InputStream found = loader().getResourceAsStream(path);
		try (InputStream in = found != null ? found : fromModule(className, path)) {
			if (in == null) {
				throw new ClassNotFoundException(className);
			}
			return in.readAllBytes();
		}
	}

	// JDK classes: read from the boot layer module that holds the package.
	private static InputStream fromModule(String className, String path) throws IOException {
		int dot = className.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		String pkg = className.substring(0, dot);
		for (Module module : ModuleLayer.boot().modules()) {
			if (module.getPackages().contains(pkg)) {
				return module.getResourceAsStream(path);
			}
		}
		return null;
	}

	private static ClassLoader loader() {
		return ClassLoader.getSystemClassLoader();
	}
}
