// Stand-in for NeoForge's IEventBus (not served here): only what the mod calls.
package net.neoforged.bus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Dispatches a posted event to every listener whose event type the event is an instance of (so a
 * listener of a supertype hears its subtypes), from HIGHEST to LOWEST priority, in registration
 * order within a priority. Once a cancellable event is cancelled, only listeners with
 * receiveCanceled still run. A plain Consumer's event type is learned when an event first reaches
 * it: the lambda's own cast rejects an event of another type before its body runs.
 */
public class IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled,
            Consumer<Object> action, Map<Class<?>, Boolean> accepts, long order) {
    }

    private final List<Listener> listeners = new ArrayList<>();
    private long order;

    public <T extends Event> void addListener(Consumer<T> listener) {
        add(null, EventPriority.NORMAL, false, listener);
    }

    public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
        add(type, EventPriority.NORMAL, false, listener);
    }

    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Method method : owner.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            // A method of the wrong static-ness is skipped in this stub; NeoForge throws
            // IllegalArgumentException for it.
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0]))
                throw new IllegalArgumentException("@SubscribeEvent method needs one Event parameter: " + method);
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            add(method.getParameterTypes()[0], subscribe.priority(), subscribe.receiveCanceled(), event -> {
                try {
                    method.invoke(receiver, event);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException runtime) throw runtime;
                    if (e.getCause() instanceof Error error) throw error;
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized void add(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<?> action) {
        listeners.add(new Listener(type, priority, receiveCanceled, (Consumer<Object>) action, new HashMap<>(), order++));
    }

    public <T extends Event> T post(T event) {
        List<Listener> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        current.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
        for (Listener listener : current) {
            if (event instanceof ICancellableEvent cancellable && cancellable.isCanceled() && !listener.receiveCanceled())
                continue;
            if (listener.type() != null) {
                if (listener.type().isInstance(event)) listener.action().accept(event);
            } else if (listener.accepts().getOrDefault(event.getClass(), true)) {
                listener.accepts().put(event.getClass(), deliver(listener.action(), event));
            }
        }
        return event;
    }

    /** Runs a Consumer whose type is unknown; false when its cast turned the event away. */
    private static boolean deliver(Consumer<Object> action, Object event) {
        try {
            action.accept(event);
            return true;
        } catch (ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            if (trace.length > 0 && trace[0].getClassName().equals(IEventBus.class.getName())
                    && trace[0].getMethodName().equals("deliver")) return false;
            throw e;
        }
    }
}
