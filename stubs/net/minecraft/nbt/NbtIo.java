// Stand-in for Minecraft's NbtIo (host program, not rebuilt): binary NBT files, gzip-compressed, written and read.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream file = Files.newOutputStream(path);
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(file)))) {
            write(tag, out);
        }
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream file = Files.newInputStream(path);
             DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(file)))) {
            return read(in, accounter);
        }
    }

    /** A named root: type byte 10, an empty name, then the compound's payload. */
    private static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    private static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag, got type " + type);
        in.readUTF();
        return (CompoundTag) readPayload(type, in, accounter);
    }

    private static Tag readPayload(byte type, DataInput in, NbtAccounter accounter) throws IOException {
        Tag tag = switch (type) {
            case Tag.TAG_BYTE -> ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT -> ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT -> IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG -> LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT -> FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE -> DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING -> StringTag.valueOf(in.readUTF());
            case Tag.TAG_INT_ARRAY -> {
                int length = in.readInt();
                accountArray(accounter, length, 4);
                int[] data = new int[length];
                for (int i = 0; i < length; i++) data[i] = in.readInt();
                yield new IntArrayTag(data);
            }
            case Tag.TAG_LIST -> {
                byte elementType = in.readByte();
                int length = in.readInt();
                accountArray(accounter, length, 4);
                accounter.pushDepth();
                ListTag list = new ListTag();
                for (int i = 0; i < length; i++) list.add(readPayload(elementType, in, accounter));
                accounter.popDepth();
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                accounter.pushDepth();
                CompoundTag compound = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    accounter.accountBytes(28 + 2L * key.length() + 36);
                    compound.put(key, readPayload(t, in, accounter));
                }
                accounter.popDepth();
                yield compound;
            }
            // Byte arrays and long arrays also end up here and fail, while the game reads both.
            default -> throw new IOException("Unknown NBT tag type " + type);
        };
        // Element and entry sizes were counted while reading; this counts the tag's own share.
        accounter.accountBytes(switch (tag) {
            case ListTag list -> 37;
            case CompoundTag compound -> 48;
            case IntArrayTag array -> 24;
            default -> tag.sizeInBytes();
        });
        return tag;
    }

    private static void accountArray(NbtAccounter accounter, int length, int elementBytes) throws IOException {
        if (length < 0) throw new IOException("Negative NBT array length " + length);
        accounter.accountBytes((long) length * elementBytes);
    }
}
