/*
 * Tests the component runtime and its event bus using executors and handlers that append to a
 * shared log, so each assertion checks both what ran and in what order. The first test checks that
 * providers are found by component instance, and that events published before start are held until
 * start delivers them. The second covers subscribing per type, re-subscribing with another
 * executor, unsubscribing, and rejecting nulls.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class ComponentRuntimeTest {

    private final List<String> log = new ArrayList<>();

    /**
     * Logs the executor's name before running the task, so a log of "e1, a:1" shows which executor
     * delivered which event.
     */
    private Executor executor(final String name) {
        return runnable -> {
            log.add(name);
            runnable.run();
        };
    }

    private EventHandler<Object> handler(final String name) {
        return event -> log.add(name + ":" + event.getPayload());
    }

    @Test
    public void runtimeProvidesComponentsAndStartsItsEventBus() {
        Object service = new Object();
        Component value = Component.ofValue("config");
        Component object = Component.of(service);
        ComponentRuntime runtime = new ComponentRuntime(executor("default"), value, object);
        assertEquals("config", runtime.getProvider(value).get());
        assertSame(service, runtime.getProvider(object).get());
        // A new component with an equal value is not found, so lookup goes by the component
        // instance and not by its content.
        assertNull(runtime.getProvider(Component.ofValue("config")));

        runtime.getSubscriber().subscribe(String.class, handler("h"));
        runtime.getPublisher().publish(new Event<>(String.class, "early"));
        // Before start the event is only queued; start then delivers it through the default
        // executor.
        assertEquals(0, log.size());
        runtime.start();
        assertEquals("[default, h:early]", log.toString());
    }

    @Test
    public void eventBusRules() throws Exception {
        EventBus bus = new EventBus(executor("default"));
        EventHandler<Object> a = handler("a");
        bus.subscribe(String.class, executor("e1"), a);
        bus.subscribe(Object.class, handler("object"));
        bus.publish(new Event<>(String.class, "1"));
        // Events stay pending until drainPending is called.
        assertEquals(0, log.size());
        bus.drainPending();
        bus.subscribe(String.class, executor("e2"), a);
        bus.publish(new Event<>(String.class, "2"));
        // Re-subscribing handler a with e2 replaces its executor: event 1 went through e1 and
        // event 2 through e2, once each. No "object:" entries appear, so a handler for Object is
        // not called for String events.
        assertEquals("[e1, a:1, e2, a:2]", log.toString());

        bus.unsubscribe(String.class, a);
        bus.publish(new Event<>(String.class, "3"));
        assertEquals(4, log.size());
        Field field = EventBus.class.getDeclaredField("handlersByType");
        field.setAccessible(true);
        // Removing the last handler of a type also removes that type's key from the map.
        assertFalse(((Map<?, ?>) field.get(bus)).containsKey(String.class));

        // Each call must throw NullPointerException; reaching fail() means a null argument was
        // accepted.
        for (Runnable call : new Runnable[]{() -> bus.publish(null), () -> bus.subscribe(null, a),
                () -> bus.subscribe(String.class, null, a), () -> bus.unsubscribe(String.class, null)}) {
            try {
                call.run();
                fail();
            } catch (NullPointerException expected) {
            }
        }
    }
}
