// Stand-in for the log4j adapter NeoForge's loader gives Mixin: Mixin's messages go to slf4j, one
// level quieter (its INFO chatter becomes DEBUG); warnings and errors stay as they are.
package net.neoforged.fml.loading.mixin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

final class Slf4jMixinLogger extends LoggerAdapterAbstract {
	private final Logger log;

	Slf4jMixinLogger(String name) {
		super(name);
		log = LoggerFactory.getLogger(name);
	}

	@Override
	public String getType() {
		return "slf4j";
	}

	@Override
	public void catching(Level level, Throwable t) {
		log(level, "Catching " + t, t);
	}

	@Override
	public void log(Level level, String message, Object... params) {
		switch (level) {
			case FATAL, ERROR -> log.error(message, params);
			case WARN -> log.warn(message, params);
			case INFO -> log.debug(message, params);
			default -> log.trace(message, params);
		}
	}

	@Override
	public void log(Level level, String message, Throwable t) {
		switch (level) {
			case FATAL, ERROR -> log.error(message, t);
			case WARN -> log.warn(message, t);
			case INFO -> log.debug(message, t);
			default -> log.trace(message, t);
		}
	}

	@Override
	public <T extends Throwable> T throwing(T t) {
		log.debug("Throwing {}", t.toString(), t);
		return t;
	}
}
