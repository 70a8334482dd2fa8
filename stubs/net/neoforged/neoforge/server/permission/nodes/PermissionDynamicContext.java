// Stand-in for NeoForge's PermissionDynamicContext (host program, not rebuilt): extra context a check may carry (none here).
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionDynamicContext<T> {
    private PermissionDynamicContext() {
    }
}
