/*
 * Cuts the horizontal side faces of a baked block model down to a height set per side, dropping
 * faces that are fully covered. Heights arrive packed as four bits per horizontal direction in one
 * int. The list-level clip allocates a new list only once some quad changes. Quad clipping accepts
 * only full-width rectangles lying on the block boundary. It raises their bottom vertices to the
 * cut and interpolates texture coordinates.
 */
package dev.verdant.layers.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

public final class LayerFaceClipper {
    private LayerFaceClipper() {
    }

    /**
     * result stays null until the first changed or dropped quad, then receives the earlier
     * untouched quads. When nothing changes, the source list itself is returned. A null quad from
     * clip means the face is dropped.
     */
    public static List<BakedQuad> clip(List<BakedQuad> source, int neighbors) {
        ArrayList<BakedQuad> result = null;
        for (int i = 0; i < source.size(); i++) {
            var quad = source.get(i);
            int height = height(neighbors, quad.getDirection());
            var clipped = height == 0 ? quad : clip(quad, height);
            if (clipped != quad && result == null) {
                result = new ArrayList<>(source.size());
                result.addAll(source.subList(0, i));
            }
            if (result != null && clipped != null) result.add(clipped);
        }
        return result == null ? source : List.copyOf(result);
    }

    // Each horizontal face owns a 4-bit neighbour height in the packed value
    public static int height(int neighbors, Direction face) {
        // ordinal - 2 maps north, south, west and east to nibbles 0 to 3. For example, an east
        // height of 5 is 0x5000. Up and down always read 0, which means no clip.
        return face.getAxis().isHorizontal() ? (neighbors >>> ((face.ordinal() - 2) * 4)) & 0xF : 0;
    }

    /**
     * Clears the nibbles of sides that have no quad in the list, keeping only heights that can
     * change the result.
     */
    public static int relevant(List<BakedQuad> quads, int neighbors) {
        int mask = 0;
        for (var quad : quads)
            if (quad.getDirection().getAxis().isHorizontal())
                mask |= 0xF << ((quad.getDirection().ordinal() - 2) * 4);
        return neighbors & mask;
    }

    public static BakedQuad clip(BakedQuad quad, int height) {
        // Height counts eighths of a block, so only 1 to 8 can clip. Subclasses of BakedQuad are
        // returned unchanged.
        if (height <= 0 || height > 8 || !quad.getDirection().getAxis().isHorizontal()
                || quad.getClass() != BakedQuad.class) return quad;
        int[] data = quad.getVertices();
        // Requires exactly four vertices of eight ints each. Offset 1 holds y, offsets 4 and 5
        // hold texture coordinates, and offsets 3, 6 and 7 hold values that cannot be
        // interpolated.
        if (data.length != 32) return quad;
        // Index of the face's normal axis (0 for x, 2 for z); the tangent is the other horizontal
        // axis.
        int normal = quad.getDirection().getAxis() == Direction.Axis.X ? 0 : 2;
        int tangent = normal == 0 ? 2 : 0;
        float plane = quad.getDirection().getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
        float low = Float.POSITIVE_INFINITY;
        float high = Float.NEGATIVE_INFINITY;
        int corners = 0;
        for (int v = 0; v < 4; v++) {
            int k = v * 8;
            float y = Float.intBitsToFloat(data[k + 1]);
            float t = Float.intBitsToFloat(data[k + tangent]);
            // Each vertex must have y in 0 to 1, lie within 1e-6 of the block face plane, and sit
            // on a tangent edge (0 or 1).
            if (!Float.isFinite(y) || y < 0 || y > 1 || Math.abs(Float.intBitsToFloat(data[k + normal]) - plane) > 0.000001F
                    || t != 0 && t != 1) return quad;
            low = Math.min(low, y);
            high = Math.max(high, y);
        }
        float cut = height / 8F;
        // A flat quad, or a cut at or below its bottom, is left unchanged.
        if (high == low || cut <= low) return quad;
        // Only full-width rectangles with one vertex in each corner are clipped
        for (int v = 0; v < 4; v++) {
            int k = v * 8;
            float y = Float.intBitsToFloat(data[k + 1]);
            if (y != low && y != high) return quad;
            // Bit 1 of the corner index is the tangent side and bit 0 is the top, so four distinct
            // corners give 0xF.
            int corner = (Float.intBitsToFloat(data[k + tangent]) == 1 ? 2 : 0) + (y == high ? 1 : 0);
            if ((corners & (1 << corner)) != 0) return quad;
            corners |= 1 << corner;
        }
        if (corners != 0xF) return quad;
        // A cut at or above the top edge hides the whole face, so null drops it.
        if (cut >= high) return null;

        int[] clipped = data.clone();
        for (int v = 0; v < 4; v++) {
            int k = v * 8;
            if (Float.intBitsToFloat(data[k + 1]) != low) continue;
            int opposite = -1;
            for (int w = 0; w < 4; w++)
                if (Float.intBitsToFloat(data[w * 8 + tangent]) == Float.intBitsToFloat(data[k + tangent])
                        && Float.intBitsToFloat(data[w * 8 + 1]) == high) {
                    opposite = w * 8;
                    break;
                }
            // Each bottom vertex needs a top partner on the same tangent edge with equal colour,
            // light and normal, because only y and the texture coordinates are changed.
            if (opposite < 0 || data[k + 3] != data[opposite + 3] || data[k + 6] != data[opposite + 6]
                    || data[k + 7] != data[opposite + 7]) return quad;
            // For example, low 0, high 1 and height 4 give cut 0.5 and fraction 0.5. A bottom
            // texture v of 1.0 with a top v of 0.0 becomes 0.5.
            float fraction = (cut - low) / (high - low);
            clipped[k + 1] = Float.floatToRawIntBits(cut);
            for (int uv = 4; uv <= 5; uv++)
                clipped[k + uv] = Float.floatToRawIntBits(Float.intBitsToFloat(data[k + uv])
                        + (Float.intBitsToFloat(data[opposite + uv]) - Float.intBitsToFloat(data[k + uv])) * fraction);
        }
        // The new quad keeps the tint, sprite, shading and ambient occlusion flags of the
        // original.
        return new BakedQuad(clipped, quad.getTintIndex(), quad.getDirection(), quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion());
    }
}
