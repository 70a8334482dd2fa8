// Stand-in for Pixelmon's ContextKey (host program, not rebuilt): a typed key for a battle's context values.
package com.pixelmonmod.pixelmon.api.context;

public final class ContextKey<T> {
    private final String name;

    public ContextKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
