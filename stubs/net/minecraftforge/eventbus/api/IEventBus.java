// Plain stand-in of the Forge class of this name, so that the mod runs here.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class IEventBus {
    private record Listener(Object target, Method method, Class<?> eventType) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    /** An instance subscribes its non-static @SubscribeEvent methods; a Class its static ones. */
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
                    && Modifier.isStatic(method.getModifiers()) == statics) {
                listeners.add(new Listener(statics ? null : target, method, method.getParameterTypes()[0]));
            }
        }
    }

    /** Calls every listener whose parameter type the event is an instance of; answers whether it was cancelled. */
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (listener.eventType.isInstance(event)) {
                try {
                    listener.method.invoke(listener.target, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        return event.isCanceled();
    }

    /** A new game starts with no listeners (the stand-in server starts one per run). */
    public void clear() {
        listeners.clear();
    }
}
