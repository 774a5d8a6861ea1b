// Stand-in for Forge's IEventBus: listeners by event type, called in priority order; a cancelled event stops there.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> listener);

    /** True when a listener cancelled the event. */
    boolean post(Event event);
}
