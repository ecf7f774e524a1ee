/*
 * Packs a list of lit, textured block faces into one byte array and can rebuild the faces or full
 * vertex data from it. The constructor deduplicates vertex templates (with their material) and
 * per-tile lighting, then writes face descriptors, a style palette, a light palette and per-face
 * light index lists. Every cross-reference is stored as a word offset into that same array.
 * packets() reverses this layout, join() concatenates several meshes while rebasing those offsets
 * and translating positions, and expand() turns one packet into four vertices per tile. The
 * geometry helpers share a six-float bounds array ordered minY, maxY, minZ, maxZ, minX, maxX.
 */
package dev.verdant.layers.client.lod;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

import net.minecraft.client.renderer.FaceInfo;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

final class LodFaceMesh {
    final VertexFormat format;
    /**
     * Native-order byte image of the mesh: count descriptors of 32 bytes, then styles, then
     * lights, then index lists.
     */
    final byte[] data;
    final int count;
    /**
     * Sum of tiles over all faces, which is the number of quads expand() emits for the whole mesh.
     */
    final int quads;
    /**
     * Largest tile count of any single face; 0 for an empty packet list.
     */
    final int maxTiles;
    /**
     * Materials in style-palette order, so a style's palette index also indexes this list.
     */
    final List<LodMaterial> materials;

    /**
     * Every packet's style must be exactly one vertex of format long, and each face's light array
     * must hold 8 ints per tile.
     */
    LodFaceMesh(VertexFormat format, List<Packet> packets) {
        this.format = format;
        this.count = packets.size();
        // Insertion-ordered maps give each distinct style and light entry an index equal to the
        // order it was first seen, which is also the order the palettes are written in.
        LinkedHashMap<Style, Integer> styles = new LinkedHashMap<>();
        LinkedHashMap<Light, Integer> lights = new LinkedHashMap<>();
        ArrayList<int[]> lightRefs = new ArrayList<>();
        // Running size of data in 4-byte words, starting with the 8-word descriptor of every face.
        int words = count * 8;
        int quadCount = 0;
        int maxTileCount = 0;
        // A style entry is four sprite UV floats followed by the vertex template, measured in
        // words.
        int styleSize = format.getVertexSize() / 4 + 4;
        for (var packet : packets) {
            if (packet.style.length != format.getVertexSize()) {
                throw new CancellationException("Mixed shader vertex layouts during reload");
            }
            // A repeated material and template pair maps to the index of its first occurrence.
            styles.putIfAbsent(new Style(packet.material, packet.style), styles.size());
            var face = packet.face;
            int[] refs = new int[face.tiles()];
            boolean shared = true;
            for (int i = 0; i < refs.length; i++) {
                // Each tile's 8 light words are copied out so that tiles with equal values
                // collapse into one palette entry.
                Light light = new Light(Arrays.copyOfRange(face.light, i * 8, i * 8 + 8));
                refs[i] = lights.computeIfAbsent(light, key -> lights.size());
                shared &= refs[i] == refs[0];
            }
            // When every tile points at the same entry, the face keeps a single reference and
            // needs no index list; otherwise it reserves one word per tile. For example, a 3-tile
            // face using entries 4, 4 and 7 adds 3 words.
            if (shared) refs = new int[] {refs[0]}; else words += refs.length;
            lightRefs.add(refs);
            quadCount += face.tiles();
            maxTileCount = Math.max(maxTileCount, face.tiles());
        }
        // Example: 2 faces, one of them indexed with 3 tiles, plus 1 style with a 28-byte vertex
        // (11 words) and 3 lights gives 16 + 3 + 11 + 24 = 54 words.
        words += styles.size() * styleSize + lights.size() * 8;
        this.quads = quadCount;
        this.maxTiles = maxTileCount;

        ByteBuffer buffer = ByteBuffer.allocate(words * 4).order(ByteOrder.nativeOrder());
        // Word offset where the light palette starts, right after the descriptors and styles.
        int palette = count * 8 + styles.size() * styleSize;
        // Word offset of the first index list; it advances past each indexed face's list as
        // descriptors are written.
        int lightstore = palette + lights.size() * 8;
        int index = 0;
        // Per face: 8-word descriptor; bit 64 marks a single shared light entry, bit 128 an indexed list
        for (var packet : packets) {
            var face = packet.face;
            int[] refs = lightRefs.get(index++);
            boolean shared = refs.length == 1;
            // Bits below 64 keep the direction and the shaded, flat-light and ceiling flags, and
            // the origin stays from bit 8 up. Bits 64 and 128 are replaced by the layout this face
            // actually got.
            int flags = face.flags & ~0xC0 | (shared ? 64 : 128);
            // Words 3 and 4 hold absolute word offsets for the style entry and for either the
            // single light entry or the index list. Word 7 holds the light palette base that an
            // indexed face resolves its indices against.
            buffer.putInt(face.low).putInt(face.high).putInt(flags)
                    .putInt(count * 8 + styles.get(new Style(packet.material, packet.style)) * styleSize)
                    .putInt(shared ? palette + refs[0] * 8 : lightstore)
                    .putInt(face.width).putInt(face.height).putInt(shared ? 0 : palette);
            // Index lists are written below in the same face order, so each indexed face's list
            // directly follows the previous one.
            if (!shared) lightstore += refs.length;
        }
        var materialList = new ArrayList<LodMaterial>();
        for (Style style : styles.keySet()) {
            var sprite = style.material.sprite;
            buffer.putFloat(sprite.getU0()).putFloat(sprite.getV0()).putFloat(sprite.getU1()).putFloat(sprite.getV1()).put(style.data);
            materialList.add(style.material);
        }
        for (Light light : lights.keySet()) for (int word : light.data) buffer.putInt(word);
        // Only faces with more than one reference store a list; shared faces keep their entry
        // offset in the descriptor instead.
        for (int[] refs : lightRefs) if (refs.length > 1) for (int ref : refs) buffer.putInt(ref);
        this.data = buffer.array();
        this.materials = List.copyOf(materialList);
    }

    long bytes() { return data.length; }

    /**
     * Rebuilds faces using only data and materials; the returned flags still carry layout bit 64
     * or 128.
     */
    List<Packet> packets() {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        ArrayList<Packet> out = new ArrayList<>();
        int styleSize = format.getVertexSize() / 4 + 4;
        for (int i = 0; i < count; i++) {
            // Descriptors are 32 bytes apart, while the offsets inside them count words, so those
            // offsets are multiplied by 4 when read.
            int base = i * 32;
            int style = buffer.getInt(base + 12);
            int lightref = buffer.getInt(base + 16);
            int width = buffer.getInt(base + 20);
            int height = buffer.getInt(base + 24);
            int flags = buffer.getInt(base + 8);
            int[] light = new int[width * height * 8];
            for (int tile = 0; tile < width * height; tile++) {
                // A shared face reads the same entry for every tile, and an indexed face reads the
                // tile's index and scales it into the light palette. A descriptor with neither bit
                // is read as 8 consecutive words per tile, starting at the light offset.
                int words = (flags & 0x40) != 0 ? lightref :
                        (flags & 0x80) != 0 ? buffer.getInt(base + 28) + buffer.getInt((lightref + tile) * 4) * 8 :
                        lightref + tile * 8;
                for (int word = 0; word < 8; word++) light[tile * 8 + word] = buffer.getInt((words + word) * 4);
            }
            byte[] packetStyle = new byte[format.getVertexSize()];
            // Skips the four UV floats at the start of the style entry to reach the vertex
            // template.
            buffer.duplicate().position((style + 4) * 4).get(packetStyle);
            // The palette index is the style offset minus the descriptor area, divided by the
            // entry size. For example, offset 27 with 2 faces and 11-word entries gives (27 - 16)
            // / 11 = 1.
            out.add(new Packet(new Face(buffer.getInt(base), buffer.getInt(base + 4), flags, width, height, light), packetStyle,
                    materials.get((style - count * 8) / styleSize)));
        }
        return out;
    }

    static int totalFaces(List<Part> parts) {
        return parts.stream().mapToInt(part -> part.mesh.count).sum();
    }

    static int totalBytes(List<Part> parts) {
        return parts.stream().mapToInt(part -> part.mesh.data.length).sum();
    }

    /**
     * target needs at least totalBytes(parts) bytes from position 0 and is switched to native
     * order. Descriptors of all parts go first, then each part's palettes and lists are copied
     * after them in part order.
     */
    static void join(List<Part> parts, ByteBuffer target) {
        target.order(ByteOrder.nativeOrder());
        int descriptorCursor = 0;
        int dataCursor = totalFaces(parts) * 32;
        for (var part : parts) {
            LodFaceMesh mesh = part.mesh;
            ByteBuffer input = ByteBuffer.wrap(mesh.data).order(ByteOrder.nativeOrder());
            // Inside a mesh the palettes start at word count * 8; here they start at dataCursor /
            // 4, so adding this delta rebases every stored offset. With 5 faces in total, a first
            // part of 2 faces gets 40 - 16 = 24.
            int lightOffset = dataCursor / 4 - mesh.count * 8;
            for (int face = 0; face < mesh.count; face++) {
                int base = face * 32;
                target.position(descriptorCursor);
                descriptorCursor += 32;
                // Corners are shifted by the part's offset and re-encoded, so a moved face must
                // still fit the packed range or point() throws.
                target.putInt(translated(input.getInt(base), part.dx, part.dy, part.dz))
                        .putInt(translated(input.getInt(base + 4), part.dx, part.dy, part.dz))
                        .putInt(input.getInt(base + 8) & 255 | part.originY << 8);
                target.putInt(input.getInt(base + 12) + lightOffset)
                        .putInt(input.getInt(base + 16) + lightOffset)
                        .putInt(input.getInt(base + 20)).putInt(input.getInt(base + 24))
                        .putInt((input.getInt(base + 8) & 0x80) != 0 ? input.getInt(base + 28) + lightOffset : 0);
            }
            // Everything after the descriptors is copied unchanged, because the only absolute
            // offsets live in the descriptors.
            int tail = mesh.data.length - mesh.count * 32;
            target.position(dataCursor);
            target.put(mesh.data, mesh.count * 32, tail);
            dataCursor += tail;
        }
        target.position(0).limit(dataCursor);
    }

    // Packs x and z in quarter units (9 bits each) and y in eighth units (14 bits)
    static int point(float x, float y, float z) {
        // Example: point(1.25, 3.5, 0) gives xi 5, yi 28 and zi 0, which packs to 5 | 28 << 18.
        // Coordinates off the quarter or eighth grid are rounded to the nearest step.
        int xi = Math.round(x * 4);
        int yi = Math.round(y * 8);
        int zi = Math.round(z * 4);
        if (xi < 0 || xi > 511 || zi < 0 || zi > 511 || yi < 0 || yi > 16383) {
            throw new IllegalArgumentException("Compact surface exceeds its region bounds");
        }
        return xi | zi << 9 | yi << 18;
    }

    /**
     * x, y and z decode point(); y uses an unsigned shift so all 14 bits come back as a
     * non-negative value.
     */
    static float x(int point) { return (point & 511) / 4F; }

    static float y(int point) { return (point >>> 18) / 8F; }

    static float z(int point) { return (point >>> 9 & 511) / 4F; }

    /**
     * b holds absolute y. origin is subtracted before packing and kept in the flags from bit 8 up,
     * so y - origin must lie within 0 to 2047.875.
     */
    static Face face(float[] b, int origin, Direction face, boolean shaded, boolean flatLight, boolean ceiling, int[] light) {
        float[] range = range(b, face, ceiling);
        // Shaded faces without flat light get one tile per whole unit spanned: columns along the
        // face's horizontal axis and rows along its vertical one. For example, a range from 0.25
        // to 2.5 gives 3 - 0 = 3 columns.
        int tiles = shaded && !flatLight ? Math.max(1, (int) Math.ceil(range[2]) - (int) Math.floor(range[0])) : 1;
        int rows = shaded && !flatLight ? Math.max(1, (int) Math.ceil(range[3]) - (int) Math.floor(range[1])) : 1;
        if (light.length != tiles * rows * 8) throw new IllegalArgumentException("Incomplete surface lighting");
        // The direction's ordinal fits the low three bits, which expand() reads back with flags &
        // 7.
        return new Face(point(b[4], b[0] - origin, b[2]), point(b[5], b[1] - origin, b[3]),
                origin << 8 | face.ordinal() | (shaded ? 8 : 0) | (flatLight ? 16 : 0) | (ceiling ? 32 : 0), tiles, rows, light);
    }
    /**
     * Projects bounds onto the face plane as {minU, minV, maxU, maxV}. An axis is negated where it
     * runs against the face's texture direction; for example, an east face uses -maxZ to -minZ.
     */
    static float[] range(float[] b, Direction face, boolean ceiling) {
        float mn = switch (face) {
            case EAST -> -b[3];
            case WEST -> b[2];
            case NORTH -> -b[5];
            default -> b[4];
        };
        float mx = switch (face) {
            case EAST -> -b[2];
            case WEST -> b[3];
            case NORTH -> -b[4];
            default -> b[5];
        };
        // Side faces measure v downward as negated y, while ceiling faces measure it from 0 at the
        // top edge down to the face height.
        float mn2 = face.getAxis() == Direction.Axis.Y ? face == Direction.UP ? b[2] : -b[3] : ceiling ? 0 : -b[1];
        float mx2 = face.getAxis() == Direction.Axis.Y ? face == Direction.UP ? b[3] : -b[2] : ceiling ? b[1] - b[0] : -b[0];
        return new float[] {mn, mn2, mx, mx2};
    }

    static float[] bounds(Face face) {
        return new float[] {y(face.low), y(face.high), z(face.low), z(face.high), x(face.low), x(face.high)};
    }

    /**
     * Clips the face to unit cell (x, y) of the grid face() counted and maps it back into a bounds
     * array, undoing range()'s negations. With range 0.25 to 2.5, column 0 covers 0.25 to 1 and
     * column 2 covers 2 to 2.5.
     */
    static float[] tile(float[] b, Direction face, boolean ceiling, int x, int y) {
        float[] range = range(b, face, ceiling);
        float mn = Math.max(range[0], (float) Math.floor(range[0]) + x);
        float mx = Math.min(range[2], (float) Math.floor(range[0]) + x + 1);
        float mn2 = Math.max(range[1], (float) Math.floor(range[1]) + y);
        float mx2 = Math.min(range[3], (float) Math.floor(range[1]) + y + 1);
        float[] out = b.clone();
        if (face.getAxis() == Direction.Axis.X) {
            out[2] = face == Direction.EAST ? -mx : mn;
            out[3] = face == Direction.EAST ? -mn : mx;
        } else {
            out[4] = face == Direction.NORTH ? -mx : mn;
            out[5] = face == Direction.NORTH ? -mn : mx;
        }
        // For UP and DOWN the vertical axis is z. For side faces it is y, measured below the top
        // edge for ceilings and as negated v otherwise.
        if (face.getAxis() == Direction.Axis.Y) {
            out[2] = face == Direction.DOWN ? -mx2 : mn2;
            out[3] = face == Direction.DOWN ? -mn2 : mx2;
        } else {
            float origin = ceiling ? b[1] : 0;
            out[0] = origin - mx2;
            out[1] = origin - mn2;
        }
        return out;
    }

    /**
     * Copies one vertex from base and zeroes position, color, both UVs and the two named
     * attributes, all of which expand() rewrites per vertex. As a result, faces that differ only
     * in those fields share one style entry.
     */
    static byte[] style(ByteBuffer data, int base, VertexFormat format) {
        byte[] out = new byte[format.getVertexSize()];
        data.duplicate().position(base).get(out);
        for (var element : format.getElements()) {
            String name = format.getElementName(element);
            if (element == VertexFormatElement.POSITION || element == VertexFormatElement.COLOR
                    || element == VertexFormatElement.UV0 || element == VertexFormatElement.UV2
                    || name.equals("mc_midTexCoord") || name.equals("at_midBlock")) {
                Arrays.fill(out, format.getOffset(element), format.getOffset(element) + element.byteSize(), (byte) 0);
            }
        }
        return out;
    }

    static int translated(int point, int x, int y, int z) {
        return point(x(point) + x, y(point) + y, z(point) + z);
    }

    /**
     * Produces tiles * 4 vertices, tile by tile in row order. Each vertex starts from the packet's
     * style template, and its per-vertex fields are then overwritten in place with absolute puts.
     */
    static byte[] expand(Packet packet, VertexFormat format) {
        Face face = packet.face;
        int tiles = face.tiles();
        int stride = format.getVertexSize();
        ByteBuffer buffer = ByteBuffer.allocate(tiles * 4 * stride).order(ByteOrder.nativeOrder());
        Direction dir = Direction.values()[face.flags & 7];
        boolean shaded = (face.flags & 8) != 0;
        boolean flatLight = (face.flags & 16) != 0;
        boolean ceil = (face.flags & 32) != 0;
        float[] full = bounds(face);
        TextureAtlasSprite sprite = packet.material.sprite;
        for (int y = 0; y < face.height; y++) {
            for (int x = 0; x < face.width; x++) {
                // Only shaded, non-flat faces were split into tiles; every other face has a single
                // tile covering its full bounds.
                float[] b = shaded && !flatLight ? tile(full, dir, ceil, x, y) : full;
                float[] range = range(b, dir, ceil);
                int tile = y * face.width + x;
                for (int i = 0; i < 4; i++) {
                    int offset = buffer.position();
                    buffer.put(packet.style);
                    FaceInfo info = FaceInfo.fromFacing(dir);
                    FaceInfo.VertexInfo v = info.getVertexInfo(i);
                    // The vertex info indices select entries of the bounds array, whose minY,
                    // maxY, minZ, maxZ, minX, maxX order matches them.
                    float px = b[v.xFace];
                    float py = b[v.yFace];
                    float pz = b[v.zFace];
                    int p = format.getOffset(VertexFormatElement.POSITION);
                    int t = format.getOffset(VertexFormatElement.UV0);
                    buffer.putFloat(offset + p, px).putFloat(offset + p + 4, py).putFloat(offset + p + 8, pz);
                    // The local texture axes use range()'s sign conventions, so they are directly
                    // comparable with range.
                    float horizontal = dir == Direction.NORTH ? -px : dir == Direction.EAST ? -pz
                            : dir == Direction.WEST ? pz : px;
                    float vertical = dir.getAxis() == Direction.Axis.Y ? dir == Direction.UP ? pz : -pz
                            : ceil ? b[1] - py : -py - (shaded ? 0 : face.flags >> 8);
                    if (shaded) {
                        // Flat-lit faces map the whole face into the middle half of the sprite, so
                        // the face centre lands at getU(0.5). Tiled faces map each unit cell onto
                        // the full sprite by subtracting the grid start. Unshaded faces keep their
                        // raw local coordinates.
                        horizontal = flatLight ? sprite.getU(0.25F + 0.5F * (horizontal - range[0]) / (range[2] - range[0]))
                                : sprite.getU(horizontal - (float) Math.floor(range[0]));
                        vertical = flatLight ? sprite.getV(0.25F + 0.5F * (vertical - range[1]) / (range[3] - range[1]))
                                : sprite.getV(vertical - (float) Math.floor(range[1]));
                    }
                    buffer.putFloat(offset + t, horizontal).putFloat(offset + t + 4, vertical);
                    // Each tile's 8 light words are 4 vertex pairs: color at i * 2 and the packed
                    // lightmap at i * 2 + 1.
                    buffer.putInt(offset + format.getOffset(VertexFormatElement.COLOR),
                            face.light[tile * 8 + i * 2]);
                    buffer.putInt(offset + format.getOffset(VertexFormatElement.UV2),
                            face.light[tile * 8 + i * 2 + 1]);
                    for (var element : format.getElements()) {
                        String name = format.getElementName(element);
                        int at = offset + format.getOffset(element);
                        if (name.equals("mc_midTexCoord")) {
                            // Midpoint of the tile's range, passed through the same sprite mapping
                            // as the UVs when the face is shaded.
                            float middleX = (range[0] + range[2]) * 0.5F;
                            float middleY = (range[1] + range[3]) * 0.5F;
                            if (!shaded && dir.getAxis() != Direction.Axis.Y && !ceil) middleY -= face.flags >> 8;
                            buffer.putFloat(at, shaded ? sprite.getU(flatLight ? 0.5F :
                                    middleX - (float) Math.floor(range[0])) : middleX);
                            buffer.putFloat(at + 4, shaded ? sprite.getV(flatLight ? 0.5F :
                                    middleY - (float) Math.floor(range[1])) : middleY);
                        }
                        if (name.equals("at_midBlock")) {
                            // The centre is the floor of each minimum plus a half. East faces
                            // instead use minX - 0.5, up faces the rounded-up minY - 0.5, and
                            // south faces minZ - 0.5. The vertex-to-centre offset is stored in
                            // 1/64 units as signed bytes.
                            float cx = (float) Math.floor(b[4]) + 0.5F;
                            float cy = (float) Math.floor(b[0]) + 0.5F;
                            float cz = (float) Math.floor(b[2]) + 0.5F;
                            if (dir == Direction.EAST) cx = b[4] - 0.5F;
                            if (dir == Direction.UP) cy = (float) Math.ceil(b[0]) - 0.5F;
                            if (dir == Direction.SOUTH) cz = b[2] - 0.5F;
                            buffer.put(at, (byte) Math.round((cx - px) * 64F));
                            buffer.put(at + 1, (byte) Math.round((cy - py) * 64F));
                            buffer.put(at + 2, (byte) Math.round((cz - pz) * 64F));
                        }
                    }
                }
            }
        }
        return buffer.array();
    }

    /**
     * low and high are point()-packed corners, flags carries the bits set in face(), and light
     * holds 8 ints per tile.
     */
    record Face(int low, int high, int flags, int width, int height, int[] light) {
        int tiles() { return width * height; }
    }

    /**
     * Places a mesh in a joined buffer: its points are shifted by dx, dy and dz, and its faces
     * take originY as their stored origin.
     */
    record Part(LodFaceMesh mesh, int dx, int dy, int dz, int originY) { }

    record Packet(Face face, byte[] style, LodMaterial material) { }

    /**
     * Equality is material identity plus template bytes, so that byte arrays can serve as map
     * keys; the hash uses the material id.
     */
    private record Style(LodMaterial material, byte[] data) {
        @Override public boolean equals(Object obj) { return obj instanceof Style other && other.material == material && Arrays.equals(data, other.data); }
        @Override public int hashCode() { return 31 * material.id + Arrays.hashCode(data); }
    }

    /**
     * Content equality lets equal light arrays from different tiles share one palette entry.
     */
    private record Light(int[] data) {
        @Override public boolean equals(Object obj) { return obj instanceof Light other && Arrays.equals(data, other.data); }
        @Override public int hashCode() { return Arrays.hashCode(data); }
    }
}
