// Stand-in for Pixelmon's RenderingHandler (host program, not rebuilt): how an NPC is drawn (a player model with a skin).
package com.pixelmonmod.pixelmon.api.model;

import com.pixelmonmod.pixelmon.api.texture.TextureProvider;

public final class RenderingHandler {
    public final boolean slim;
    public final TextureProvider texture;

    private RenderingHandler(boolean slim, TextureProvider texture) {
        this.slim = slim;
        this.texture = texture;
    }

    public static RenderingHandler player(boolean slim, TextureProvider texture) {
        return new RenderingHandler(slim, texture);
    }
}
