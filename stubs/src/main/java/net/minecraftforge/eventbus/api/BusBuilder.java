// Stand-in for Forge's BusBuilder: makes event buses, with listener event types read from their lambdas as Forge does.
package net.minecraftforge.eventbus.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

public final class BusBuilder {
    private BusBuilder() {
    }

    public static BusBuilder builder() {
        return new BusBuilder();
    }

    public IEventBus build() {
        return new IEventBus() {
            private record Listener(EventPriority priority, Class<?> type, Consumer<Event> consumer) {
            }

            private final List<Listener> listeners = new ArrayList<>();

            @Override
            public <T extends Event> void addListener(Consumer<T> listener) {
                addListener(EventPriority.NORMAL, listener);
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) {
                Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
                if (type == TypeResolver.Unknown.class) {
                    throw new IllegalArgumentException("Cannot tell the event type of " + listener);
                }
                listeners.add(new Listener(priority, type, (Consumer<Event>) listener));
                listeners.sort(Comparator.comparing(Listener::priority));
            }

            @Override
            public boolean post(Event event) {
                for (Listener listener : List.copyOf(listeners)) {
                    if (listener.type().isInstance(event)) {
                        listener.consumer().accept(event);
                        // Posting stops at the first cancel, so no later listener runs; Forge's
                        // bus keeps going and still calls listeners registered to receive
                        // cancelled events.
                        if (event.isCanceled()) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }
}
