package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's Registry: values by identifier, in registration order. */
public class Registry<T> {

    private final Identifier name;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new IdentityHashMap<>();

    public Registry(Identifier name) {
        this.name = name;
    }

    /**
     * Accepts registrations at any time in this stub, unlike Minecraft, whose registries refuse
     * new entries once frozen; a duplicate id throws in both.
     */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        if (registry.byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + registry.name);
        }
        registry.byId.put(id, new Holder.Reference<>(id, value));
        registry.keys.put(value, id);
        return value;
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    /** The identifier of a registered value, or null. */
    public Identifier getKey(T value) {
        return keys.get(value);
    }
}
