// Stand-in for NeoForge's event bus implementation: dispatches an event to the listeners of its
// type and supertypes, highest priority first, skipping cancelled events unless asked not to.
package net.neoforged.bus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

public class EventBus implements IEventBus {
	private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> action, Object owner) {
	}

	private final List<Listener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void register(Object target) {
		boolean statics = target instanceof Class<?>;
		Class<?> type = statics ? (Class<?>) target : target.getClass();
		// A target with no @SubscribeEvent methods of the matching kind registers nothing here and
		// raises no error, whereas NeoForge's bus throws IllegalArgumentException when register
		// finds no listener methods.
		for (Method method : type.getDeclaredMethods()) {
			SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
			if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) {
				continue;
			}
			if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
				throw new IllegalArgumentException("Listener " + method + " must take exactly one event");
			}
			method.setAccessible(true);
			Object receiver = statics ? null : target;
			add(method.getParameterTypes()[0], subscribe.priority(), subscribe.receiveCanceled(), event -> {
				try {
					method.invoke(receiver, event);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}, target);
		}
	}

	/** Adds one @SubscribeEvent method; the loader uses this to route listeners of a subscriber class. */
	public void addMethod(Method method, Object receiver) {
		SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
		method.setAccessible(true);
		add(method.getParameterTypes()[0], subscribe.priority(), subscribe.receiveCanceled(), event -> {
			try {
				method.invoke(receiver, event);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}, method.getDeclaringClass());
	}

	@Override
	public <T extends Event> void addListener(Consumer<T> listener) {
		addListener(EventPriority.NORMAL, false, listener);
	}

	@Override
	public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
		addListener(EventPriority.NORMAL, false, eventType, listener);
	}

	@Override
	public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) {
		addListener(priority, false, listener);
	}

	@Override
	public <T extends Event> void addListener(EventPriority priority, Class<T> eventType, Consumer<T> listener) {
		addListener(priority, false, eventType, listener);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> listener) {
		Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
		if (type == TypeResolver.Unknown.class) {
			throw new IllegalArgumentException("Cannot tell the event type of " + listener);
		}
		addListener(priority, receiveCanceled, (Class<T>) type, listener);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener) {
		add(eventType, priority, receiveCanceled, event -> listener.accept((T) event), listener);
	}

	private void add(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> action, Object owner) {
		listeners.add(new Listener(type, priority, receiveCanceled, action, owner));
	}

	@Override
	public void unregister(Object target) {
		listeners.removeIf(listener -> listener.owner() == target);
	}

	@Override
	public <T extends Event> T post(T event) {
		List<Listener> matching = new ArrayList<>();
		for (Listener listener : listeners) {
			if (listener.type().isInstance(event)) {
				matching.add(listener);
			}
		}
		matching.sort(Comparator.comparing(Listener::priority));
		for (Listener listener : matching) {
			if (event instanceof ICancellableEvent cancellable && cancellable.isCanceled() && !listener.receiveCanceled()) {
				continue;
			}
			listener.action().accept(event);
		}
		return event;
	}
}
