// Stand-in for NeoForge's PermissionType (host program, not rebuilt): the value type of a permission node.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionType<T> {
    private final String name;

    PermissionType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
