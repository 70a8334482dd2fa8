// Stand-in for Minecraft's BlockTags (host program, not rebuilt): the block tags the code names, with vanilla members.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Members are put into the block registry in code when this class first loads, so they are fixed;
 * in Minecraft a tag key carries no members and the block tag contents come from data pack files
 * read at each reload.
 */
public final class BlockTags {
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"};
    private static final String[] COLOURS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    public static final TagKey<Block> DIRT = tag("dirt", "dirt", "grass_block", "podzol", "coarse_dirt", "mycelium",
            "rooted_dirt", "moss_block", "mud", "muddy_mangrove_roots");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = tag("base_stone_overworld", "stone", "granite", "diorite",
            "andesite", "tuff", "deepslate");
    public static final TagKey<Block> BASE_STONE_NETHER = tag("base_stone_nether", "netherrack", "basalt", "blackstone");
    public static final TagKey<Block> SAND = tag("sand", "sand", "red_sand", "suspicious_sand");
    public static final TagKey<Block> LEAVES = tag("leaves", withEach(WOODS, "%s_leaves", "azalea_leaves",
            "flowering_azalea_leaves"));
    public static final TagKey<Block> LOGS = tag("logs", withEach(WOODS, "%s_log", "crimson_stem", "warped_stem",
            "stripped_crimson_stem", "stripped_warped_stem", "crimson_hyphae", "warped_hyphae",
            "stripped_crimson_hyphae", "stripped_warped_hyphae", "%s_wood", "stripped_%s_log", "stripped_%s_wood"));
    public static final TagKey<Block> TERRACOTTA = tag("terracotta", withEach(COLOURS, "%s_terracotta", "terracotta"));

    private BlockTags() {
    }

    /** Expands each "%s" pattern with every name; other entries are kept as they are. */
    private static String[] withEach(String[] names, String... patterns) {
        List<String> out = new ArrayList<>();
        for (String pattern : patterns) {
            if (!pattern.contains("%s")) out.add(pattern);
            else for (String name : names) out.add(pattern.formatted(name));
        }
        return out.toArray(String[]::new);
    }

    private static TagKey<Block> tag(String name, String... members) {
        TagKey<Block> tag = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
        List<ResourceLocation> ids = new ArrayList<>();
        for (String member : members) ids.add(ResourceLocation.withDefaultNamespace(member));
        BuiltInRegistries.BLOCK.addToTag(tag, ids);
        return tag;
    }
}
