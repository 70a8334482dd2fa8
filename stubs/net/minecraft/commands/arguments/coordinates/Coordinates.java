// Stand-in for Minecraft's Coordinates (host program, not rebuilt): three typed coordinates, absolute or relative (~) to the source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class Coordinates {
    private final boolean[] relative;
    private final double[] values;
    private final String text;

    private Coordinates(boolean[] relative, double[] values, String text) {
        this.relative = relative;
        this.values = values;
        this.text = text;
    }

    /** Reads three space-separated coordinates: a whole number, or {@code ~} with an optional offset. */
    public static Coordinates parseBlock(StringReader reader) throws CommandSyntaxException {
        // Only absolute and ~ coordinates are read in this stub; the ^ form that Minecraft also
        // accepts, offsets along the source's facing, is not recognised.
        int start = reader.getCursor();
        boolean[] relative = new boolean[3];
        double[] values = new double[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), start);
                }
                reader.skip();
            }
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                relative[i] = true;
                values[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0;
            } else {
                values[i] = reader.readInt();
            }
        }
        return new Coordinates(relative, values, reader.getString().substring(start, reader.getCursor()));
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        return BlockPos.containing(
                relative[0] ? origin.x + values[0] : values[0],
                relative[1] ? origin.y + values[1] : values[1],
                relative[2] ? origin.z + values[2] : values[2]);
    }

    @Override
    public String toString() {
        return text;
    }
}
