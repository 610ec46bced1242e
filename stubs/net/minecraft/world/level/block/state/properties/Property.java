// Stand-in for the Minecraft/Forge type net.minecraft.world.level.block.state.properties.Property, written from StageBox's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;
    private final List<T> values;

    protected Property(String name, Class<T> clazz, Collection<T> values) {
        if (values.isEmpty()) {
            throw new IllegalArgumentException("Property " + name + " has no values");
        }
        this.name = name;
        this.clazz = clazz;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public Collection<T> getPossibleValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Property<?> other && getClass() == other.getClass()
                && name.equals(other.name) && clazz == other.clazz && values.equals(other.values));
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), name, values);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", values=" + values + "}";
    }
}
