// Stand-in for Minecraft's StateDefinition (host program, not rebuilt): a block's properties and all its (canonical) states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition {
    private final Block owner;
    /**
     * Properties stay in the order added, whereas Minecraft sorts them by name; that order decides
     * which state any() gives and the order in which toString lists values.
     */
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final List<BlockState> possibleStates = new ArrayList<>();

    private StateDefinition(Block owner, List<Property<?>> list) {
        this.owner = owner;
        for (Property<?> property : list) properties.put(property.getName(), property);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(combo);
                    copy.put(property, value);
                    next.add(copy);
                }
            }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            BlockState state = new BlockState(owner, this, java.util.Collections.unmodifiableMap(combo));
            states.put(combo, state);
            possibleStates.add(state);
        }
    }

    public BlockState any() { return possibleStates.getFirst(); }

    public Collection<Property<?>> getProperties() { return properties.values(); }

    public Property<?> getProperty(String name) { return properties.get(name); }

    BlockState lookup(Map<Property<?>, Comparable<?>> values) { return states.get(values); }

    public static final class Builder {
        private final Block owner;
        private final List<Property<?>> list = new ArrayList<>();

        public Builder(Block owner) {
            this.owner = owner;
        }

        /**
         * Minecraft rejects a duplicate or badly named property here; this stub accepts it.
         */
        public Builder add(Property<?>... properties) {
            list.addAll(List.of(properties));
            return this;
        }

        public StateDefinition create() { return new StateDefinition(owner, list); }
    }
}
