/*
 * Reads a binary glTF file into its JSON chunk and the binary chunk after it. Tests can then list
 * node names, sum vertex counts and pull float data through accessors and buffer views.
 */
package dev.welvezo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Lector mínimo de .glb para las pruebas: el JSON y los floats de un accessor. */
final class Glb {
    final JsonObject json;
    private final ByteBuffer bin;

    Glb(Path archivo) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(archivo)).order(ByteOrder.LITTLE_ENDIAN);
        // The first int must match the expected magic value, or the file is rejected before any
        // parsing.
        if (b.getInt(0) != 0x46546C67) throw new IllegalStateException("no es un glb: " + archivo);
        // Offset 12 holds the JSON chunk's length, and its bytes start at 20, after the 12-byte
        // file header and the 8-byte chunk header.
        int largo = b.getInt(12);
        json = JsonParser.parseString(new String(b.array(), 20, largo, StandardCharsets.UTF_8)).getAsJsonObject();
        // The binary chunk's data starts after the JSON and its own 8-byte header; slice() resets
        // the byte order, which is why order() is called again.
        bin = b.position(20 + largo + 8).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    JsonArray arr(String k) { return json.has(k) ? json.getAsJsonArray(k) : new JsonArray(); }

    List<String> nombresDeNodos() {
        List<String> out = new ArrayList<>();
        for (var n : arr("nodes")) out.add(n.getAsJsonObject().has("name") ? n.getAsJsonObject().get("name").getAsString() : "");
        return out;
    }

    float[] floats(int accessor) {
        JsonObject a = arr("accessors").get(accessor).getAsJsonObject();
        JsonObject v = arr("bufferViews").get(a.get("bufferView").getAsInt()).getAsJsonObject();
        // Multiplies count by the components per element, so a VEC4 accessor with count 10 yields
        // 40 floats; any type other than the four listed counts as 16.
        int n = a.get("count").getAsInt() * switch (a.get("type").getAsString()) {
            case "SCALAR" -> 1; case "VEC2" -> 2; case "VEC3" -> 3; case "VEC4" -> 4; default -> 16;
        };
        float[] out = new float[n];
        int off = v.has("byteOffset") ? v.get("byteOffset").getAsInt() : 0;
        // Floats are read back to back from the view's byteOffset (0 when absent), four bytes
        // apart.
        for (int i = 0; i < n; i++) out[i] = bin.getFloat(off + i * 4);
        return out;
    }

    /** Vértices de todas las primitivas. */
    int vertices() {
        int n = 0;
        for (var m : arr("meshes"))
            for (var p : m.getAsJsonObject().getAsJsonArray("primitives"))
                n += arr("accessors").get(p.getAsJsonObject().getAsJsonObject("attributes").get("POSITION").getAsInt())
                        .getAsJsonObject().get("count").getAsInt();
        return n;
    }
}
