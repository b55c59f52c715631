// Stand-in for Forge's EventBus: a real bus dispatching by event type (subclasses included), by priority,
// with generic filters (AttachCapabilitiesEvent<Entity>) and cancellation.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {

    private record Listener(Class<?> eventType, Type genericFilter, EventPriority priority, Consumer<Event> invoker) {

        boolean accepts(Event event) {
            if (!eventType.isInstance(event)) return false;
            if (genericFilter != null
                    && (!(event instanceof GenericEvent<?> g) || !genericFilter.equals(g.getGenericType()))) {
                return false;
            }
            return !event.isCanceled();
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        List<Listener> found = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != isClass) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take"
                            + " exactly one Event argument");
                }
                m.setAccessible(true);
                Object receiver = isClass ? null : target;
                Consumer<Event> invoker = event -> {
                    try {
                        m.invoke(receiver, event);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException re) throw re;
                        if (cause instanceof Error err) throw err;
                        throw new RuntimeException(cause);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                };
                // The priority and receiveCanceled settings of @SubscribeEvent are not read, so
                // every annotated method is registered at NORMAL and skipped once the event is
                // cancelled, whereas Forge honours both settings.
                found.add(new Listener(m.getParameterTypes()[0], genericArgument(m.getGenericParameterTypes()[0]),
                        EventPriority.NORMAL, invoker));
            }
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException(type.getName() + " has no " + (isClass ? "static" : "instance")
                    + " @SubscribeEvent methods");
        }
        found.forEach(this::insert);
    }

    private static Type genericArgument(Type param) {
        if (param instanceof ParameterizedType p && p.getRawType() instanceof Class<?> raw
                && GenericEvent.class.isAssignableFrom(raw)) {
            return p.getActualTypeArguments()[0];
        }
        return null;
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, resolve(consumer), consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
            Consumer<T> consumer) {
        // The receiveCancelled flag is ignored, so a listener added here never sees a cancelled
        // event, while Forge delivers cancelled events to listeners that ask for them.
        insert(new Listener(eventType, null, priority, e -> consumer.accept((T) e)));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> Class<T> resolve(Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
            throw new IllegalStateException("Failed to resolve consumer event type: " + consumer);
        }
        return (Class<T>) type;
    }

    private synchronized void insert(Listener l) {
        int i = listeners.size();
        while (i > 0 && listeners.get(i - 1).priority().ordinal() > l.priority().ordinal()) i--;
        listeners.add(i, l);
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (l.accepts(event)) l.invoker().accept(event);
        }
        return event.isCancelable() && event.isCanceled();
    }
}
