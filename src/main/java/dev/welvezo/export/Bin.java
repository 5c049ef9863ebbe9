/*
 * Collects the data of a glTF binary chunk in one growing byte stream, and keeps the bufferView
 * and accessor JSON entries that describe it. Each push method pads the stream to a 4-byte
 * boundary, writes its values little-endian, adds a bufferView on buffer 0 at that offset, and
 * usually adds an accessor over it. The push methods return the index of the new accessor, except
 * pushBytes, which returns its view index. Callers read bufferViews(), accessors() and
 * toByteArray() once every push is done.
 */
package dev.welvezo.export;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Registros binarios de un glTF 2.0 en un unico buffer binario (BIN chunk).
 * Cada push* alinea, escribe los datos y agrega un bufferView (y accessor si corresponde).
 */
final class Bin {
    /**
     * These are the glTF componentType codes, which are the standard GL enum values for each
     * numeric type.
     */
    static final int UNSIGNED_BYTE = 5121;
    static final int UNSIGNED_SHORT = 5123;
    static final int UNSIGNED_INT = 5125;
    static final int FLOAT = 5126;
    /**
     * Zero means "no stride", so addView leaves byteStride out of the view.
     */
    static final int BYTE_STRIDE_NONE = 0;

    /**
     * The current size of this stream is the byteOffset of the next view, so bytes are only ever
     * appended.
     */
    private final ByteArrayOutputStream data = new ByteArrayOutputStream(64 * 1024);
    private final JsonArray bufferViews = new JsonArray();
    private final JsonArray accessors = new JsonArray();

    int size() { return data.size(); }

    JsonArray bufferViews() { return bufferViews; }

    JsonArray accessors() { return accessors; }

    byte[] toByteArray() { return data.toByteArray(); }

    /**
     * Pads with zero bytes up to the next multiple of the given size. For example, at size 6,
     * align(4) writes two zeros, so the next view starts at 8.
     */
    private void align(int bytes) {
        while (data.size() % bytes != 0) {
            data.write(0);
        }
    }

    /**
     * Returns the new view's position in bufferViews, which accessors use as their bufferView
     * reference. The target is written only when it is non-null.
     */
    private int addView(int offset, int length, int stride, Integer target) {
        JsonObject v = new JsonObject();
        v.addProperty("buffer", 0);
        v.addProperty("byteOffset", offset);
        v.addProperty("byteLength", length);
        if (stride != BYTE_STRIDE_NONE) {
            v.addProperty("byteStride", stride);
        }
        if (target != null) {
            v.addProperty("target", target);
        }
        bufferViews.add(v);
        return bufferViews.size() - 1;
    }

    private int addAccessor(int view, int componentType, int count, String type,
                            float[] min, float[] max) {
        JsonObject a = new JsonObject();
        a.addProperty("bufferView", view);
        a.addProperty("componentType", componentType);
        a.addProperty("count", count);
        a.addProperty("type", type);
        // Bounds are written only when both arrays are given, one entry per component.
        if (min != null && max != null) {
            JsonArray jmin = new JsonArray();
            JsonArray jmax = new JsonArray();
            for (int i = 0; i < min.length; i++) {
                jmin.add(min[i]);
                jmax.add(max[i]);
            }
            a.add("min", jmin);
            a.add("max", jmax);
        }
        accessors.add(a);
        return accessors.size() - 1;
    }

    /** Empuja floats aplanados. {@code comps} 1=SCALAR, 2=VEC2, 3=VEC3, 4=VEC4, 16=MAT4. */
    int pushFloats(float[] values, int comps, boolean withMinMax) {
        align(4);
        int offset = data.size();
        ByteBuffer bb = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : values) {
            bb.putFloat(f);
        }
        data.write(bb.array(), 0, bb.array().length);
        // Integer division: 9 floats with comps 3 give 3 VEC3 elements. Any leftover floats are
        // still written but are not counted.
        int count = values.length / comps;
        int view = addView(offset, values.length * 4, BYTE_STRIDE_NONE, null);
        float[] min = null;
        float[] max = null;
        // Per-component bounds start at the infinities and shrink over every element. For example,
        // VEC2 data {1,5, 3,2} gives min {1,2} and max {3,5}. No bounds are written when count is
        // 0.
        if (withMinMax && count > 0) {
            min = new float[comps];
            max = new float[comps];
            for (int c = 0; c < comps; c++) {
                min[c] = Float.POSITIVE_INFINITY;
                max[c] = Float.NEGATIVE_INFINITY;
            }
            for (int i = 0; i < count; i++) {
                for (int c = 0; c < comps; c++) {
                    float f = values[i * comps + c];
                    min[c] = Math.min(min[c], f);
                    max[c] = Math.max(max[c], f);
                }
            }
        }
        // typeName throws for any comps value other than 1, 2, 3, 4 or 16.
        return addAccessor(view, FLOAT, count, typeName(comps), min, max);
    }

    int pushIndices(int[] indices) {
        align(4);
        int offset = data.size();
        ByteBuffer bb = ByteBuffer.allocate(indices.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i : indices) {
            bb.putInt(i);
        }
        data.write(bb.array(), 0, bb.array().length);
        int view = addView(offset, indices.length * 4, BYTE_STRIDE_NONE, null);
        return addAccessor(view, UNSIGNED_INT, indices.length, "SCALAR", null, null);
    }

    int pushJoints(int[] joints) {
        align(4);
        int offset = data.size();
        // Each joint index takes 2 bytes, and the cast keeps only its low 16 bits. Four indices
        // form one VEC4, so 8 values give a count of 2.
        ByteBuffer bb = ByteBuffer.allocate(joints.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int j : joints) {
            bb.putShort((short) j);
        }
        data.write(bb.array(), 0, bb.array().length);
        int view = addView(offset, joints.length * 2, BYTE_STRIDE_NONE, null);
        return addAccessor(view, UNSIGNED_SHORT, joints.length / 4, "VEC4", null, null);
    }

    /**
     * Raw bytes get a view only, with no accessor, and the method returns that view's index.
     */
    int pushBytes(byte[] bytes) {
        align(4);
        int offset = data.size();
        data.write(bytes, 0, bytes.length);
        return addView(offset, bytes.length, BYTE_STRIDE_NONE, null);
    }

    private static String typeName(int comps) {
        return switch (comps) {
            case 1 -> "SCALAR";
            case 2 -> "VEC2";
            case 3 -> "VEC3";
            case 4 -> "VEC4";
            case 16 -> "MAT4";
            default -> throw new IllegalArgumentException("componentes invalidos: " + comps);
        };
    }

    /** Empuja matrices 4x4 aplanadas (16 floats por matriz). */
    int pushMatrices(float[] values) {
        align(4);
        int offset = data.size();
        ByteBuffer bb = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : values) {
            bb.putFloat(f);
        }
        data.write(bb.array(), 0, bb.array().length);
        int view = addView(offset, values.length * 4, BYTE_STRIDE_NONE, null);
        // Sixteen floats make one MAT4, so 32 values give a count of 2.
        return addAccessor(view, FLOAT, values.length / 16, "MAT4", null, null);
    }
}
