package dev.welvezo.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.welvezo.WelveZo;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** Constructor mínimo de .glb (glTF binario). Los datos binarios se escriben directo a un
 *  temporal: así un modelo grande no necesita tenerse entero en memoria. La regla del formato:
 *  cada bloque pisa múltiplo de 4, la escena no puede pasar de 4 GB, y las texturas
 *  van embebidas.
 *
 * El .glb sale en dos tiempos para no trabar el juego: empezarEscritura arma el JSON y los
 * encabezados, y después copiarBloque copia el temporal al archivo final con presupuesto de
 * tiempo por llamada. write hace las dos cosas de corrido. */
public final class Glb {
    public final JsonObject root = new JsonObject();
    /**
     * Created on the first binary write and deleted by cerrar().
     */
    private Path temporal;
    // Si se fija, el temporal del bin se crea en esa carpeta; si es null, en la carpeta
    // temporal del sistema.
    public static volatile Path carpetaTemporal;
    private OutputStream bin;      // de los bufferViews, tal como se van escribiendo
    private long binLargo;

    public final JsonArray accessors = arr("accessors");
    public final JsonArray bufferViews = arr("bufferViews");
    public final JsonArray meshes = arr("meshes");
    public final JsonArray nodes = arr("nodes");
    public final JsonArray materials = arr("materials");
    public final JsonArray textures = arr("textures"), images = arr("images"), samplers = arr("samplers");
    public final JsonArray animations = arr("animations");

    /**
     * Checked against the whole file length, headers included, because the header stores that
     * length in 32 bits.
     */
    public static final long TOPE = 0xFFFFFFFFL;   // 4 GB, tope del formato (largo total en 32 bits)

    private InputStream copiaIn;
    private OutputStream copiaOut;
    private long copiados;

    public Glb() {
        JsonObject asset = new JsonObject();
        asset.addProperty("version", "2.0"); asset.addProperty("generator", "WelveZo");
        root.add("asset", asset);
        // Un único sampler, sin suavizado (9728 = NEAREST) al agrandar ni al achicar.
        JsonObject sampler = new JsonObject();
        sampler.addProperty("magFilter", 9728); sampler.addProperty("minFilter", 9728);
        samplers.add(sampler);
    }

    private JsonArray arr(String name) { JsonArray a = new JsonArray(); root.add(name, a); return a; }

    /**
     * The temp file and its 1 MB buffered stream are opened on the first write. The volatile
     * folder is read once, so the null check and its use see the same value. Failures are thrown
     * unchecked.
     */
    private OutputStream bin() {
        if (bin == null) {
            try {
                Path d = carpetaTemporal;
                if (d != null) {
                    Files.createDirectories(d);
                    temporal = Files.createTempFile(d, "welvezo-glb-", ".bin");
                } else {
                    temporal = Files.createTempFile("welvezo-glb-", ".bin");
                }
                bin = new BufferedOutputStream(Files.newOutputStream(temporal), 1 << 20);
            } catch (IOException e) { throw new UncheckedIOException("no se pudo abrir el temporal del .glb", e); }
        }
        return bin;
    }

    private void escribirBin(byte[] b, int largo) {
        try { bin().write(b, 0, largo); binLargo += largo; }
        catch (IOException e) { throw new UncheckedIOException("no se pudo escribir el temporal del .glb", e); }
    }

    /**
     * Pads with zero bytes up to the next multiple of 4: after 10 bytes, two zeros bring the
     * length to 12.
     */
    private void alinear() { byte[] cero = new byte[1]; while (binLargo % 4 != 0) escribirBin(cero, 1); }

    /**
     * Each view starts on a 4-byte boundary, and its byteOffset is the buffer length just before
     * its bytes are appended.
     */
    private int view(byte[] data, Integer target) {
        alinear();
        JsonObject v = new JsonObject();
        v.addProperty("buffer", 0);
        v.addProperty("byteOffset", binLargo);
        v.addProperty("byteLength", data.length);
        if (target != null) v.addProperty("target", target);
        escribirBin(data, data.length);
        bufferViews.add(v);
        return bufferViews.size() - 1;
    }

    /**
     * values must hold comps floats per element, and count is values.length / comps: 9 values with
     * comps 3 give 3 VEC3 elements. min and max are taken per component, using i % comps.
     */
    public int floats(float[] values, int comps, boolean minMax, Integer target) {
        ByteBuffer bb = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : values) bb.putFloat(f);
        int view = view(bb.array(), target);
        JsonObject a = new JsonObject();
        a.addProperty("bufferView", view);
        a.addProperty("componentType", 5126);
        a.addProperty("count", values.length / comps);
        a.addProperty("type", comps == 1 ? "SCALAR" : "VEC" + comps);
        if (minMax) {
            float[] mn = new float[comps], mx = new float[comps];
            Arrays.fill(mn, Float.POSITIVE_INFINITY); Arrays.fill(mx, Float.NEGATIVE_INFINITY);
            for (int i = 0; i < values.length; i++) { int c = i % comps; mn[c] = Math.min(mn[c], values[i]); mx[c] = Math.max(mx[c], values[i]); }
            JsonArray jmn = new JsonArray(), jmx = new JsonArray();
            for (int c = 0; c < comps; c++) { jmn.add(mn[c]); jmx.add(mx[c]); }
            a.add("min", jmn); a.add("max", jmx);
        }
        accessors.add(a);
        return accessors.size() - 1;
    }

    /**
     * Indices are stored as 32-bit little-endian integers, one accessor element each.
     */
    public int indices(int[] idx) {
        ByteBuffer bb = ByteBuffer.allocate(idx.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i : idx) bb.putInt(i);
        int view = view(bb.array(), 34963);
        JsonObject a = new JsonObject();
        a.addProperty("bufferView", view);
        a.addProperty("componentType", 5125);
        a.addProperty("count", idx.length);
        a.addProperty("type", "SCALAR");
        accessors.add(a);
        return accessors.size() - 1;
    }

    /**
     * The PNG bytes go into the buffer unchanged. Each call adds one image and one texture bound
     * to sampler 0.
     */
    public int png(byte[] png, String name) {
        int view = view(png, null);
        JsonObject img = new JsonObject();
        img.addProperty("bufferView", view); img.addProperty("mimeType", "image/png"); img.addProperty("name", name);
        images.add(img);
        JsonObject tex = new JsonObject();
        tex.addProperty("source", images.size() - 1); tex.addProperty("sampler", 0);
        textures.add(tex);
        return textures.size() - 1;
    }

    public long bytes() { return binLargo; }

    // ================= Escritura: armar el JSON + copiar el bin por bloques =================
    //
    // Por bloques: la copia puede repartirse entre varias llamadas sin perder estado.

    /** Todo de una: arma el JSON y copia el bin de corrido. */
    public void write(OutputStream out) throws IOException {
        empezarEscritura(out);
        // The budget is one second per call. The loop stops only when copiarBloque reports it is
        // done, which also deletes the temp file.
        while (!copiarBloque(1_000_000_000L)) {}     // terminó cuando cierra él solo
    }

    /** El JSON con el buffer único y los encabezados; deja listo para copiarBloque. */
    public void empezarEscritura(OutputStream out) throws IOException {
        // Empty arrays among these five are dropped; accessors, bufferViews, nodes and samplers
        // stay even when empty.
        for (String k : new String[]{"animations", "images", "textures", "materials", "meshes"})
            if (root.getAsJsonArray(k).isEmpty()) root.remove(k);
        // Aligning and closing the stream first makes byteLength final and every byte readable
        // from the temp file.
        alinear();
        if (bin != null) { bin.flush(); bin.close(); bin = null; }
        JsonArray buffers = new JsonArray();
        JsonObject b = new JsonObject(); b.addProperty("byteLength", binLargo);
        buffers.add(b); root.add("buffers", buffers);

        byte[] json = root.toString().getBytes(StandardCharsets.UTF_8);
        // The JSON chunk is padded with spaces to a multiple of 4, so 1001 bytes become 1004.
        // total is the 12-byte header, plus the 8-byte JSON chunk header, plus the JSON, plus
        // another 8-byte header and the data only when there is binary data.
        int jsonLen = (json.length + 3) & ~3;
        long total = 12 + 8 + jsonLen + (binLargo > 0 ? 8 + binLargo : 0);
        // The size is checked before anything is written, so a scene that is too big leaves out
        // untouched.
        if (total > TOPE) throw new IOException("la escena no entra en un .glb: "
                + (total >> 20) + " MB, y el formato tope es 4 GB. Baja el detalle, el alto/hondo, "
                + "o el terreno lejano de Distant Horizons.");

        ByteBuffer h = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        // The int cast holds because total is at most TOPE, and the field is read as unsigned.
        h.putInt(0x46546C67).putInt(2).putInt((int) total);
        out.write(h.array());
        ByteBuffer jh = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        jh.putInt(jsonLen).putInt(0x4E4F534A);
        out.write(jh.array());
        out.write(json);
        for (int i = json.length; i < jsonLen; i++) out.write(' ');

        copiados = 0;
        // With binLargo 0 no binary chunk is written, and copiarBloque finishes on its first call.
        if (binLargo > 0) {
            ByteBuffer bh = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            bh.putInt((int) binLargo).putInt(0x004E4942);
            out.write(bh.array());
            copiaIn = Files.newInputStream(temporal);
            copiaOut = out;
        }
        // Al salir de esta llamada, tocar los accessors o el bin ya no está permitido.
    }

    /** Copia un trozo del bin al archivo final, con presupuesto de tiempo. true = terminó. */
    public boolean copiarBloque(long presupuestoNs) throws IOException {
        if (copiaIn == null) { cerrar(); return true; }
        byte[] buf = new byte[1 << 20];
        long fin = System.nanoTime() + presupuestoNs;
        // At least one 1 MB read happens per call, even with a zero budget, so each call makes
        // progress.
        do {
            int n = copiaIn.read(buf);
            // The caller's stream is released here but never closed; closing it is left to the
            // caller.
            if (n < 0) { copiaIn.close(); copiaIn = null; copiaOut = null; cerrar(); return true; }
            copiaOut.write(buf, 0, n);
            copiados += n;
        } while (System.nanoTime() < fin);
        return false;
    }

    public float fraccionCopiada() {
        // An empty buffer counts as fully copied.
        return binLargo <= 0 ? 1f : Math.min(1f, (float) copiados / binLargo);
    }

    public long mbCopiados() { return copiados >> 20; }
    public long mbTotales() { return binLargo >> 20; }

    /** Cierra lo abierto y borra el temporal. Si ya cerró no hace nada. */
    public void cerrar() {
        // Each resource is nulled after closing, so later calls skip it. Close errors are logged,
        // never thrown.
        if (copiaIn != null) {
            try { copiaIn.close(); } catch (IOException e) {
                WelveZo.LOG.debug("no se pudo cerrar la lectura del temporal", e);
            }
            copiaIn = null; copiaOut = null;
        }
        if (bin != null) {
            try { bin.close(); } catch (IOException e) {
                WelveZo.LOG.debug("no se pudo cerrar el temporal del .glb", e);
            }
            bin = null;
        }
        if (temporal != null) {
            try { Files.deleteIfExists(temporal); }
            catch (IOException e) { WelveZo.LOG.warn("quedo un temporal sin borrar: {}", temporal, e); }
            temporal = null;
        }
    }
}
