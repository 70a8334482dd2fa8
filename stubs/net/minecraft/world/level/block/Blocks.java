// Stand-in for Minecraft's Blocks (host program, not rebuilt): the vanilla blocks the code, a flat world and the jobs use, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    private static final String[] COLOURS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"};

    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block CAVE_AIR = register("cave_air", new Block(Properties.of().air()));
    public static final Block VOID_AIR = register("void_air", new Block(Properties.of().air()));
    public static final Block STONE = register("stone", solid());
    public static final Block GRANITE = register("granite", solid());
    public static final Block DIORITE = register("diorite", solid());
    public static final Block ANDESITE = register("andesite", solid());
    public static final Block DEEPSLATE = register("deepslate", solid());
    public static final Block TUFF = register("tuff", solid());
    public static final Block GRASS_BLOCK = register("grass_block", solid());
    public static final Block DIRT = register("dirt", solid());
    public static final Block COARSE_DIRT = register("coarse_dirt", solid());
    public static final Block PODZOL = register("podzol", solid());
    public static final Block MYCELIUM = register("mycelium", solid());
    public static final Block MUD = register("mud", solid());
    public static final Block COBBLESTONE = register("cobblestone", solid());
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", solid());
    public static final Block STONE_BRICKS = register("stone_bricks", solid());
    public static final Block SMOOTH_STONE = register("smooth_stone", solid());
    public static final Block BRICKS = register("bricks", solid());
    public static final Block BEDROCK = register("bedrock", solid());
    /**
     * Sand, red sand and gravel are plain blocks here, while Minecraft makes them falling blocks.
     */
    public static final Block SAND = register("sand", solid());
    public static final Block RED_SAND = register("red_sand", solid());
    public static final Block SANDSTONE = register("sandstone", solid());
    public static final Block GRAVEL = register("gravel", solid());
    public static final Block CLAY = register("clay", solid());
    public static final Block OAK_PLANKS = register("oak_planks", solid());
    public static final Block SPRUCE_PLANKS = register("spruce_planks", solid());
    /**
     * Logs are plain blocks here, without the axis property of Minecraft's pillar logs, so their
     * states hold no axis and Block.rotate leaves them as they are.
     */
    public static final Block OAK_LOG = register("oak_log", solid());
    public static final Block SPRUCE_LOG = register("spruce_log", solid());
    /**
     * Leaves carry none of Minecraft's distance, persistent or waterlogged properties here.
     */
    public static final Block OAK_LEAVES = register("oak_leaves", solid());
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", solid());
    public static final Block GLASS = register("glass", solid());
    public static final Block TINTED_GLASS = register("tinted_glass", solid());
    public static final Block WHITE_STAINED_GLASS = register("white_stained_glass", new StainedGlassBlock(Properties.of()));
    /**
     * A plain block here; Minecraft's pane has connection and waterlogged properties.
     */
    public static final Block GLASS_PANE = register("glass_pane", solid());
    public static final Block TERRACOTTA = register("terracotta", solid());
    public static final Block WHITE_WOOL = register("white_wool", solid());
    public static final Block RED_WOOL = register("red_wool", solid());
    public static final Block OBSIDIAN = register("obsidian", solid());
    public static final Block IRON_BLOCK = register("iron_block", solid());
    public static final Block GOLD_BLOCK = register("gold_block", solid());
    public static final Block DIAMOND_BLOCK = register("diamond_block", solid());
    public static final Block EMERALD_BLOCK = register("emerald_block", solid());
    public static final Block QUARTZ_BLOCK = register("quartz_block", solid());
    public static final Block GLOWSTONE = register("glowstone", solid());
    public static final Block SEA_LANTERN = register("sea_lantern", solid());
    public static final Block BOOKSHELF = register("bookshelf", solid());
    public static final Block CRAFTING_TABLE = register("crafting_table", solid());
    public static final Block ICE = register("ice", solid());
    public static final Block SNOW_BLOCK = register("snow_block", solid());
    public static final Block SNOW = register("snow", new SnowLayerBlock(Properties.of()));
    public static final Block NETHERRACK = register("netherrack", solid());
    /**
     * Basalt likewise has no axis property here, unlike Minecraft.
     */
    public static final Block BASALT = register("basalt", solid());
    public static final Block BLACKSTONE = register("blackstone", solid());
    public static final Block SOUL_SAND = register("soul_sand", solid());
    public static final Block END_STONE = register("end_stone", solid());
    public static final Block WATER = register("water", new LiquidBlock(FluidState.WATER, Properties.of().noCollission().replaceable()));
    public static final Block LAVA = register("lava", new LiquidBlock(FluidState.LAVA, Properties.of().noCollission().replaceable()));
    public static final Block SHORT_GRASS = register("short_grass", new Block(Properties.of().noCollission().replaceable()));
    public static final Block TALL_GRASS = register("tall_grass", new Block(Properties.of().noCollission().replaceable()));
    public static final Block FERN = register("fern", new Block(Properties.of().noCollission().replaceable()));
    public static final Block DEAD_BUSH = register("dead_bush", new Block(Properties.of().noCollission().replaceable()));
    public static final Block VINE = register("vine", new Block(Properties.of().noCollission().replaceable()));
    public static final Block DANDELION = register("dandelion", new Block(Properties.of().noCollission()));
    public static final Block POPPY = register("poppy", new Block(Properties.of().noCollission()));
    public static final Block TORCH = register("torch", new Block(Properties.of().noCollission()));
    public static final Block LEVER = register("lever", new FaceAttachedHorizontalDirectionalBlock(Properties.of().noCollission()));
    public static final Block STONE_BUTTON = register("stone_button", new FaceAttachedHorizontalDirectionalBlock(Properties.of().noCollission()));
    public static final Block OAK_BUTTON = register("oak_button", new FaceAttachedHorizontalDirectionalBlock(Properties.of().noCollission()));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of()));
    public static final Block BARREL = register("barrel", new BarrelBlock(Properties.of()));
    public static final Block COMMAND_BLOCK = register("command_block", new CommandBlock(Properties.of()));
    public static final Block CHAIN_COMMAND_BLOCK = register("chain_command_block", new CommandBlock(Properties.of()));
    public static final Block REPEATING_COMMAND_BLOCK = register("repeating_command_block", new CommandBlock(Properties.of()));
    /**
     * Structure block and jigsaw are plain blocks here, without Minecraft's mode and orientation
     * properties.
     */
    public static final Block STRUCTURE_BLOCK = register("structure_block", solid());
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(Properties.of().noCollission().replaceable()));
    public static final Block JIGSAW = register("jigsaw", solid());
    public static final Block BARRIER = register("barrier", solid());
    /**
     * There is no axis property here, unlike Minecraft's nether portal.
     */
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(Properties.of().noCollission()));
    public static final Block END_PORTAL = register("end_portal", new Block(Properties.of().noCollission()));
    /**
     * There is no facing or eye property here, unlike Minecraft's end portal frame.
     */
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", solid());
    public static final Block END_GATEWAY = register("end_gateway", new Block(Properties.of().noCollission()));

    static {
        for (String colour : COLOURS) {
            if (!colour.equals("white")) register(colour + "_stained_glass", new StainedGlassBlock(Properties.of()));
            if (!colour.equals("white") && !colour.equals("red")) register(colour + "_wool", solid());
            register(colour + "_terracotta", solid());
        }
        for (String wood : WOODS) {
            if (!wood.equals("oak") && !wood.equals("spruce")) {
                register(wood + "_planks", solid());
                // These logs and leaves are plain blocks too, with none of the properties
                // Minecraft gives them.
                register(wood + "_log", solid());
                register(wood + "_leaves", solid());
            }
        }
    }

    private Blocks() {
    }

    private static Block solid() { return new Block(Properties.of()); }

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }
}
