// Stand-in for Minecraft's DataComponentPatch: the components a stack sets beyond its item's defaults.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public final class DataComponentPatch {
    /**
     * This stub holds only added values, while the game's patch can also mark a default component
     * as removed.
     */
    private final Map<DataComponentType<?>, Object> values;

    public DataComponentPatch(Map<DataComponentType<?>, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPatch patch && values.equals(patch.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(", ", "{", "}");
        values.forEach((type, value) -> joiner.add(type + "=>" + value));
        return joiner.toString();
    }
}
