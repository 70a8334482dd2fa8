// Stand-in for Pixelmon's TextureProvider (host program, not rebuilt): where an NPC's skin comes from (a URL or a resource).
package com.pixelmonmod.pixelmon.api.texture;

import net.minecraft.resources.ResourceLocation;

public final class TextureProvider {
    public final String url;
    public final ResourceLocation resource;

    private TextureProvider(String url, ResourceLocation resource) {
        this.url = url;
        this.resource = resource;
    }

    public static TextureProvider url(String url, ResourceLocation fallback) {
        return new TextureProvider(url, fallback);
    }

    public static TextureProvider resource(ResourceLocation resource) {
        return new TextureProvider(null, resource);
    }

    @Override
    public String toString() {
        return url != null ? url : resource.toString();
    }
}
