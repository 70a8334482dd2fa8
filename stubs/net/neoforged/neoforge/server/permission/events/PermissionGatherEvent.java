// Stand-in for NeoForge's PermissionGatherEvent (host program, not rebuilt): Nodes collects the permission nodes mods declare.
package net.neoforged.neoforge.server.permission.events;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public abstract class PermissionGatherEvent extends Event {
    protected PermissionGatherEvent() {
    }

    public static class Nodes extends PermissionGatherEvent {
        private final Map<String, PermissionNode<?>> nodes = new LinkedHashMap<>();

        public Nodes() {
        }

        /** In the order added; a second node with the same name is refused. */
        public Collection<PermissionNode<?>> getNodes() {
            return Collections.unmodifiableCollection(nodes.values());
        }

        public void addNodes(PermissionNode<?>... nodes) {
            for (PermissionNode<?> node : nodes) {
                add(node);
            }
        }

        public void addNodes(Iterable<PermissionNode<?>> nodes) {
            for (PermissionNode<?> node : nodes) {
                add(node);
            }
        }

        private void add(PermissionNode<?> node) {
            if (nodes.putIfAbsent(node.getNodeName(), node) != null) {
                throw new IllegalArgumentException("Duplicate permission node " + node.getNodeName());
            }
        }
    }
}
