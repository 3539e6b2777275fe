package com.selnotro.chameleon.event;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.HashMap;
import java.util.Map;

/** One Otto bus per name, made the first time it is asked for. */
public class EventBus {

    private static final Map<String, Bus> BUSES = new HashMap<String, Bus>();

    public static synchronized Bus getEventBus(String name, ThreadEnforcer enforcer) {
        Bus bus = BUSES.get(name);
        if (bus == null) {
            bus = new Bus(enforcer, name);
            BUSES.put(name, bus);
        }
        return bus;
    }
}
