// Stand-in for the Minecraft/Forge type net.minecraftforge.eventbus.EventBus, written from StageBox's calls.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** host: the event bus behind MinecraftForge.EVENT_BUS and each mod bus. */
public class EventBus implements IEventBus {
    private interface Listener {
        void handle(Event event);
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public synchronized <T extends Event> void addListener(Consumer<T> listener) {
        // Forge reads the event type from the listener's generic signature; this stub instead
        // hands every posted event to the listener and drops the resulting cast failure.
        @SuppressWarnings("unchecked")
        Consumer<Event> untyped = (Consumer<Event>) listener;
        listeners.add(event -> {
            try {
                invokeUntyped(untyped, event);
            } catch (ClassCastException e) {
                // The cast into the listener's parameter type happens in the (hidden) lambda frame, so the
                // top visible frame is invokeUntyped: the listener takes another event type. Otherwise rethrow.
                StackTraceElement[] trace = e.getStackTrace();
                if (trace.length == 0 || !trace[0].getClassName().equals(EventBus.class.getName())
                        || !trace[0].getMethodName().equals("invokeUntyped")) {
                    throw e;
                }
            }
        });
    }

    private static void invokeUntyped(Consumer<Event> listener, Event event) {
        listener.accept(event);
    }

    @Override
    public synchronized <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        listeners.add(event -> {
            if (eventType.isInstance(event)) {
                listener.accept(eventType.cast(event));
            }
        });
    }

    @Override
    public synchronized void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        Object instance = isClass ? null : target;
        int found = 0;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class)
                        || Modifier.isStatic(method.getModifiers()) != isClass) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + method
                            + " must take exactly one Event argument");
                }
                method.setAccessible(true);
                Class<?> eventType = params[0];
                listeners.add(event -> {
                    if (eventType.isInstance(event)) {
                        invoke(method, instance, event);
                    }
                });
                found++;
            }
            if (isClass) {
                break;
            }
        }
        if (found == 0) {
            throw new IllegalArgumentException(type.getName() + " has no " + (isClass ? "static" : "instance")
                    + " @SubscribeEvent methods");
        }
    }

    private static void invoke(Method method, Object instance, Event event) {
        try {
            method.invoke(instance, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Always returns false and ignores priority and cancellation: listeners run in the order they
     * were added, whereas Forge orders them by priority and returns whether the event was
     * cancelled.
     */
    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        for (Listener listener : snapshot) {
            listener.handle(event);
        }
        return false;
    }
}
