/*
 * Builds the glTF binary scene of a recording and writes the rest of the .mcscene folder.
 * buildLod, buildSections and buildBlockEntities each add group nodes to glb, list them in
 * rootChildren and give them step-scale visibility channels. finishScene then gathers every
 * channel into one animation and hangs all groups under a single root node, so it must run after
 * the build methods. escribirManifiesto reports counters the builders fill in, and packageMcscene
 * zips the finished folder. total must hold the scene length before any build method runs, because
 * visibility compares interval ends against it.
 */
package dev.welvezo.world;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.welvezo.WelveZo;
import dev.welvezo.export.KeyReducer;
import dev.welvezo.zona.ZonaDetector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Empaqueta la grabación en la carpeta .mcscene: el GLB del terreno
 * (secciones, LOD y entidades de bloque con su animación), el manifiesto
 * escena.json, el archivo Move y la carpeta region/.
 */
public final class WorldExporter {
    /**
     * Tolerance used to compare transform tracks in sameTrack and isStill, and passed to
     * KeyReducer when keyframes are thinned.
     */
    private static final float EPS = 0.002f;

    // Materiales por (textura, alphaMode) e imágenes registradas por textura.
    final Glb glb = new Glb();
    /**
     * Keyed by "texture|alphaMode", so render types that share a texture and an alpha mode share
     * one material index.
     */
    private final Map<String, Integer> materials = new HashMap<>();
    /**
     * Texture name to image index in glb, so each PNG is embedded once even when it is used under
     * several alpha modes.
     */
    private final Map<String, Integer> textureIndex = new HashMap<>();
    /**
     * Indices of the top-level group nodes; finishScene makes them the children of the root node.
     */
    private final JsonArray rootChildren = new JsonArray();
    /**
     * channels and samplers grow together: channel() appends a sampler and points the new channel
     * at its last index.
     */
    private final JsonArray channels = new JsonArray();
    private final JsonArray samplers = new JsonArray();
    /**
     * Scene length, written as "duracion"; visibility treats an end within 0.0001 of it as lasting
     * to the end.
     */
    float total;
    /**
     * keysSampled and keysWritten are added up by rigid; texturasQueCorren counts the UV-scroll
     * nodes made by quietasConTexturaQueCorre.
     */
    int keysSampled;
    int keysWritten;
    int texturasQueCorren;

    WorldExporter() {
    }

    // ---- escena.json: el manifiesto crudo, no el informe ----

    void escribirManifiesto(WorldRecorder.Session s, Path dir, JsonArray ents,
                            int sectionMeshes, int[] lod, int[] be) throws IOException {
        var man = new JsonObject();
        man.addProperty("formato", "mcscene");
        man.addProperty("version_formato", 1);
        man.addProperty("fps_muestreo", s.fps);
        man.addProperty("duracion", total);
        man.addProperty("tick_inicio", s.startTicks);
        // The Move key is written only when the source is an existing regular file, so a stale
        // path leaves it out of the manifest.
        if (s.archivoMove != null && Files.isRegularFile(s.archivoMove)) {
            Files.copy(s.archivoMove, dir.resolve("movimiento.move"),
                    StandardCopyOption.REPLACE_EXISTING);
            man.addProperty("move", "movimiento.move");
        }
        // Each entry of region/ is moved into the scene, and then the whole capture folder is
        // deleted.
        if (s.carpetaFoto != null && Files.isDirectory(s.carpetaFoto.resolve("region"))) {
            // Mueve region/ a la escena y borra la carpeta de origen.
            Path destino = dir.resolve("region");
            Files.createDirectories(destino);
            try (Stream<Path> archivos = Files.list(s.carpetaFoto.resolve("region"))) {
                for (Path f : (Iterable<Path>) archivos::iterator) {
                    Files.move(f, destino.resolve(f.getFileName()),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
            try (Stream<Path> resto = Files.walk(s.carpetaFoto)) {
                // Reverse path order puts every file before its parent directory, so each
                // directory is already empty when its turn comes.
                resto.sorted(Comparator.reverseOrder()).forEach(q -> q.toFile().delete());
            }
            man.addProperty("foto", "region");
        }
        var ticksMundo = new JsonArray(); // [[tiempo, tick del mundo]…]
        for (int i = 0; i < s.worldTicks.size(); i++) {
            var row = new JsonArray();
            // When worldTicks has more rows than sampleTimes, the extra rows get time 0.
            row.add(i < s.sampleTimes.size() ? s.sampleTimes.get(i) : 0f);
            row.add(s.worldTicks.get(i));
            ticksMundo.add(row);
        }
        man.add("ticks_mundo", ticksMundo);
        var luces = new JsonArray();
        for (var e : s.luces.entrySet()) {
            var celda = e.getKey();
            var fila = new JsonArray();
            // Each light cell is stored as cell·2+1 minus the world origin. For example, cell x=10
            // with min x=4 gives 21−4=17; the same formula applies to y and z.
            fila.add(celda.getX() * 2 + 1 - s.min.getX());
            fila.add(celda.getY() * 2 + 1 - s.min.getY());
            fila.add(celda.getZ() * 2 + 1 - s.min.getZ());
            fila.add(e.getValue()[0]);
            fila.add(e.getValue()[1]);
            luces.add(fila);
        }
        man.add("luces", luces);
        man.addProperty("luces_de_bloque", luces.size());
        var min = new JsonArray();
        min.add(s.min.getX());
        min.add(s.min.getY());
        min.add(s.min.getZ());
        man.add("origen_mundo", min);
        man.addProperty("dimension", s.dimension == null ? "?" : s.dimension.location().toString());
        var zonas = new JsonArray();
        for (float[] z : s.zonas) {
            var row = new JsonArray();
            row.add(z[0]);
            // z[1] holds the zone ordinal as a float; the cast truncates it before the enum
            // lookup.
            row.add(ZonaDetector.Zona.values()[(int) z[1]].name());
            zonas.add(row);
        }
        man.add("zonas", zonas);
        // lod comes from buildLod as {tiles, faces}, and be comes from buildBlockEntities as
        // {blocks, animated pieces}.
        man.addProperty("tiles_lod", lod[0]);
        man.addProperty("caras_lod", lod[1]);
        man.addProperty("secciones", s.sections.size());
        man.addProperty("mallas_de_terreno", sectionMeshes);
        man.addProperty("recapturas_de_seccion", s.sectionRecaptures);
        man.addProperty("bloques_animados", be[0]);
        man.addProperty("piezas_animadas", be[1]);
        man.addProperty("texturas_que_corren", texturasQueCorren);
        man.addProperty("keyframes_bloques_muestreados", keysSampled);
        man.addProperty("keyframes_bloques_escritos", keysWritten);
        man.add("entidades", ents);
        var fuera = new JsonArray();
        for (String u : s.uuidsExcluidos) fuera.add(u);
        man.add("entidades_excluidas", fuera);
        var cam = new JsonArray();
        for (float[] c : s.camera) {
            var row = new JsonArray();
            for (float v : c) row.add(v);
            cam.add(row);
        }
        man.add("camara", cam);
        Files.writeString(dir.resolve("escena.json"),
                new GsonBuilder().setPrettyPrinting().create().toJson(man),
                StandardCharsets.UTF_8);
    }

    static Path packageMcscene(Path dir) throws IOException {
        // The archive sits next to the folder: /x/escena becomes /x/escena.mcscene.
        var archive = dir.resolveSibling(dir.getFileName() + ".mcscene");
        try (var zip = new ZipOutputStream(Files.newOutputStream(archive));
             var files = Files.walk(dir)) {
            for (Path file : files.filter(p -> Files.isRegularFile(p)).toList()) {
                // Entry names are relative to dir and always use '/', so Windows paths such as
                // region\a become region/a. Directories get no entries of their own.
                var name = dir.relativize(file).toString().replace('\\', '/');
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return archive;
    }

    // ---- LOD: un nodo por tile ----
    // Las caras del LOD propio (las que no vienen de Distant Horizons) se
    // descartan donde hay chunks reales grabados.

    int[] buildLod(WorldRecorder.Session s) {
        int tiles = 0, caras = 0;
        int mat = -1, matTrans = -1, matTex = -1, matTexTrans = -1;
        // The atlas is embedded once for all tiles. It is −1 when absent, and then every tile uses
        // a vertex-colour material even if it is marked as textured.
        int texAtlas = s.atlasDh != null ? glb.png(s.atlasDh, "atlas_dh") : -1;
        int carasDescartadas = 0;
        for (WorldRecorder.LodTile t : s.lod.values()) {
            // Distant Horizons tiles are kept whole; only the mod's own LOD tiles are trimmed
            // where real chunks were recorded.
            List<float[]> verts = t.dh ? t.verts : sinPisarBloquesReales(t.verts, s);
            // Every removed quad is four vertices, so the vertex difference divided by 4 is the
            // number of discarded faces.
            carasDescartadas += (t.verts.size() - verts.size()) / 4;
            // A tile left with less than one full quad gets no node.
            if (verts.size() < 4) continue;
            boolean tex = t.texturado && texAtlas >= 0;
            // Up to four LOD materials exist, one per combination of textured and transparent.
            // Each is created the first time a tile needs it, so unused combinations never appear.
            if (tex && t.transparente && matTexTrans < 0) {
                matTexTrans = materialLod(true, texAtlas);
            } else if (tex && !t.transparente && matTex < 0) {
                matTex = materialLod(false, texAtlas);
            } else if (!tex && t.transparente && matTrans < 0) {
                matTrans = materialLod(true, -1);
            } else if (!tex && !t.transparente && mat < 0) {
                mat = materialLod(false, -1);
            }
            int usar = tex
                    ? (t.transparente ? matTexTrans : matTex)
                    : (t.transparente ? matTrans : mat);
            var kids = new JsonArray();
            kids.add(meshNode("lod", verts, usar));
            var group = new JsonObject();
            // Example: a Distant Horizons tile with tx=3, tz=−2, celda 8, transparent and textured
            // is named lod_dh_3_-2_c8_agua_textura.
            group.addProperty("name", (t.dh ? "lod_dh_" : "lod_")
                    + t.tx + "_" + t.tz + "_c" + t.celda
                    + (t.transparente ? "_agua" : "") + (tex ? "_textura" : ""));
            group.add("children", kids);
            glb.nodes.add(group);
            int node = glb.nodes.size() - 1;
            rootChildren.add(node);
            // Start 0 and end infinity count as always visible, so visibility adds no channel for
            // LOD tiles.
            visibility(node, 0, Float.POSITIVE_INFINITY);
            tiles++;
            caras += verts.size() / 4;
        }
        if (carasDescartadas > 0) {
            WelveZo.LOG.info("LOD propio: {} caras descartadas por caer "
                    + "donde hay bloques reales", carasDescartadas);
        }
        return new int[]{tiles, caras};
    }

    /**
     * Deja solo los quads cuyo rectángulo en XZ no toca ningún chunk
     * grabado en vivo.
     */
    private static List<float[]> sinPisarBloquesReales(List<float[]> verts,
                                                       WorldRecorder.Session s) {
        // With no recorded chunks, the same list is returned and nothing is filtered.
        if (s.chunksReales.isEmpty()) return verts;
        List<float[]> out = new ArrayList<>(verts.size());
        // Vertices are relative to s.min; adding the origin gives world X and Z for the chunk
        // test.
        int ox = s.min.getX(), oz = s.min.getZ();
        // Vertices are read four at a time; a trailing partial quad is dropped.
        for (int q = 0; q + 3 < verts.size(); q += 4) {
            // AABB del quad en coordenadas de mundo.
            float mnx = Float.MAX_VALUE, mxx = -Float.MAX_VALUE;
            float mnz = Float.MAX_VALUE, mxz = -Float.MAX_VALUE;
            for (int k = 0; k < 4; k++) {
                float[] v = verts.get(q + k);
                mnx = Math.min(mnx, v[0] + ox); mxx = Math.max(mxx, v[0] + ox);
                mnz = Math.min(mnz, v[2] + oz); mxz = Math.max(mxz, v[2] + oz);
            }
            boolean pisa = false;
            // The bounds are pulled in by 0.01 before flooring, and >>4 floors negative values
            // too. A floor quad spanning x 16..32 maps to chunk 1 only, not chunk 2. A wall
            // standing at x=16 gives cx0=1 and cx1=0, so both chunks are tested.
            int cx0 = (int)Math.floor(mnx + 0.01f) >> 4, cx1 = (int)Math.floor(mxx - 0.01f) >> 4;
            int cz0 = (int)Math.floor(mnz + 0.01f) >> 4, cz1 = (int)Math.floor(mxz - 0.01f) >> 4;
            // Una cara parada justo sobre el borde entre dos chunks los toca a los dos.
            for (int cx = Math.min(cx0, cx1); cx <= Math.max(cx0, cx1) && !pisa; cx++) for (int cz = Math.min(cz0, cz1); cz <= Math.max(cz0, cz1) && !pisa; cz++) {
                // The key puts cx in the high 32 bits and the masked cz in the low 32 bits. For
                // example, cx=1, cz=−1 gives 0x00000001FFFFFFFF; chunksReales must use the same
                // packing.
                pisa = s.chunksReales.contains(((long) cx << 32) ^ (cz & 0xFFFFFFFFL));
            }
            if (!pisa) {
                for (int k = 0; k < 4; k++) out.add(verts.get(q + k));
            }
        }
        return out;
    }

    private int materialLod(boolean transparente, int textura) {
        var m = new JsonObject();
        m.addProperty("name", (textura >= 0 ? "lod_dh_textura" : "lod_color_por_vertice")
                + (transparente ? "_transparente" : ""));
        // Opaque LOD materials leave alphaMode unset, which glTF reads as OPAQUE.
        if (transparente) {
            m.addProperty("alphaMode", "BLEND");
        }
        var pbr = new JsonObject();
        pbr.addProperty("metallicFactor", 0);
        pbr.addProperty("roughnessFactor", 1);
        if (textura >= 0) {
            var t = new JsonObject();
            t.addProperty("index", textura);
            pbr.add("baseColorTexture", t);
        }
        m.add("pbrMetallicRoughness", pbr);
        m.addProperty("doubleSided", true);
        glb.materials.add(m);
        return glb.materials.size() - 1;
    }

    // ---- secciones: una malla por tipo de buffer y versión ----
    // Cada versión se ve solo en su intervalo de tiempo.

    int buildSections(WorldRecorder.Session s) {
        int count = 0;
        for (WorldRecorder.SectionTrack st : s.sections) {
            for (int i = 0; i < st.versions.size(); i++) {
                var v = st.versions.get(i);
                if (v.mesh == null) continue;
                // A version is shown until the next version starts; the last one lasts to the end.
                float end = i + 1 < st.versions.size() ? st.versions.get(i + 1).start : Float.POSITIVE_INFINITY;
                // The first version is shown from time 0 whatever its start, so a section is never
                // missing at the beginning.
                float start = (i == 0) ? 0 : v.start;
                var kids = new JsonArray();
                for (var e : v.mesh.sinks.entrySet()) {
                    // Render buffers with fewer than four vertices cannot form a quad and are
                    // skipped.
                    if (e.getValue().vertices.size() < 4) continue;
                    kids.add(meshNode("s_" + Buffers.shortName(e.getKey()), e.getValue().vertices, material(e.getKey())));
                }
                // The mesh reference is cleared even when every buffer was skipped, so no version
                // keeps its data after this loop.
                if (kids.isEmpty()) { v.mesh = null; continue; }
                var group = new JsonObject();
                group.addProperty("name", "seccion_" + st.pos.x() + "_" + st.pos.y() + "_" + st.pos.z() + "_v" + i);
                group.add("children", kids);
                glb.nodes.add(group);
                int node = glb.nodes.size() - 1;
                rootChildren.add(node);
                visibility(node, start, end);
                count++;
                v.mesh = null; // liberar la RAM ya serializada
            }
        }
        return count;
    }

    /** Escala animada con escalones: visible en [start, end). */
    private void visibility(int node, float start, float end) {
        // Start 2, end 5, total 10 gives times [0,2,5] with scales [0,1,0]. Start 0, end 5 gives
        // [0,5] with [1,0]. Start 2, end infinity gives [0,2] with [0,1].
        boolean fromStart = start <= 0.0001f;
        boolean toEnd = end >= total - 0.0001f;
        if (fromStart && toEnd) return; // siempre visible: sin canal
        List<Float> t = new ArrayList<>(), v = new ArrayList<>();
        if (!fromStart) { t.add(0f); v.add(0f); }
        t.add(start); v.add(1f);
        if (!toEnd) { t.add(end); v.add(0f); }
        float[] times = new float[t.size()];
        float[] vals = new float[t.size() * 3];
        for (int i = 0; i < times.length; i++) {
            times[i] = t.get(i);
            float s = Math.max(v.get(i), 0.0001f);
            // A scale of exactly 0 collapses the node; only a nonzero value is clamped up to
            // 0.0001.
            if (v.get(i) == 0f) s = 0f; // oculto de verdad, no mínimo
            vals[i * 3] = s; vals[i * 3 + 1] = s; vals[i * 3 + 2] = s;
        }
        int in = glb.floats(times, 1, true, null);
        int out = glb.floats(vals, 3, false, null);
        // STEP holds each scale until the next key, so the node switches on and off with no fade.
        channel(node, "scale", in, out, "STEP");
    }

    // ---- entidades de bloque ----
    // Por cada intervalo de muestras en que la forma no cambia, los quads
    // se agrupan por movimiento rígido; cada grupo que se mueve va en un
    // nodo con traslación y rotación animadas alrededor de su pivote.

    int[] buildBlockEntities(WorldRecorder.Session s) {
        int blocks = 0, animated = 0;
        int nSamples = s.sampleTimes.size();
        for (var e : s.blockEntities.entrySet()) {
            BlockPos pos = e.getKey();
            Map<Integer, Buffers> byIdx = e.getValue();
            int i = 0;
            // Scans each sample index for runs of consecutive samples with the same shape. If
            // samples 3,4,5 match and 6 is missing, the run is 3..5, shown from sampleTimes[3]
            // until sampleTimes[6].
            while (i < nSamples) {
                if (!byIdx.containsKey(i)) { i++; continue; }
                int startIdx = i;
                Buffers first = byIdx.get(i);
                int endIdx = i;
                while (endIdx + 1 < nSamples && byIdx.containsKey(endIdx + 1)
                        && sameShape(first, byIdx.get(endIdx + 1))) {
                    endIdx++;
                }
                float tStart = s.sampleTimes.get(startIdx);
                float tEnd = endIdx + 1 < nSamples ? s.sampleTimes.get(endIdx + 1) : Float.POSITIVE_INFINITY;
                var kids = new JsonArray();
                float[] times = null;
                // A run of a single sample leaves times null, so every buffer becomes a static
                // mesh.
                if (endIdx > startIdx) {
                    times = new float[endIdx - startIdx + 1];
                    for (int k = 0; k < times.length; k++) times[k] = s.sampleTimes.get(startIdx + k);
                }
                for (var pass : first.sinks.entrySet()) {
                    List<List<float[]>> perFrame = new ArrayList<>();
                    for (int k = startIdx; k <= endIdx; k++) {
                        // sameShape guarantees that every frame in the run has this buffer with
                        // the same vertex count, so corner k of quad q lines up across frames.
                        perFrame.add(byIdx.get(k).sinks.get(pass.getKey()).vertices);
                    }
                    int mat = material(pass.getKey());
                    String base = "be_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ() + "_" + Buffers.shortName(pass.getKey());
                    // Rigid grouping reads vertices four at a time, so it is used only when the
                    // count is a multiple of 4 and there is more than one frame.
                    if (times != null && pass.getValue().vertices.size() % 4 == 0) {
                        animated += rigid(base, perFrame, mat, times, kids);
                    } else {
                        kids.add(meshNode(base, pass.getValue().vertices, mat));
                    }
                }
                if (!kids.isEmpty()) {
                    var group = new JsonObject();
                    group.addProperty("name", "bloque_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ() + "_t" + startIdx);
                    group.add("children", kids);
                    glb.nodes.add(group);
                    int node = glb.nodes.size() - 1;
                    rootChildren.add(node);
                    visibility(node, tStart, tEnd);
                    blocks++;
                }
                // Resumes after the run, so the next run starts at the first sample that is
                // missing or has a new shape.
                i = endIdx + 1;
            }
        }
        return new int[]{blocks, animated};
    }

    /**
     * Compares only the buffer keys and the vertex count per buffer, not positions or UVs.
     */
    private static boolean sameShape(Buffers a, Buffers b) {
        if (a.sinks.size() != b.sinks.size()) return false;
        for (var e : a.sinks.entrySet()) {
            var o = b.sinks.get(e.getKey());
            if (o == null || o.vertices.size() != e.getValue().vertices.size()) return false;
        }
        return true;
    }

    private int rigid(String base, List<List<float[]>> perFrame, int mat, float[] times, JsonArray kids) {
        // The quad count is taken from frame 0; every frame has as many vertices because the run
        // had the same shape throughout.
        int quads = perFrame.get(0).size() / 4;
        // 1) la transformación del frame relativa al primer frame, por quad
        List<float[][]> tracks = new ArrayList<>(); // grupo -> [frame][12]
        List<List<Integer>> groups = new ArrayList<>();
        List<Integer> loose = new ArrayList<>();
        // Each quad joins the first group whose track matches within EPS; otherwise it starts a
        // new group with its own track as the reference.
        for (int q = 0; q < quads; q++) {
            float[][] tr = quadTrack(perFrame, q);
            // A quad whose basis is degenerate in any frame gets no track and goes to the static
            // group.
            if (tr == null) { loose.add(q); continue; }
            int g = -1;
            for (int i = 0; i < tracks.size(); i++) {
                if (sameTrack(tracks.get(i), tr)) { g = i; break; }
            }
            if (g < 0) {
                g = tracks.size();
                tracks.add(tr);
                groups.add(new ArrayList<>());
            }
            groups.get(g).add(q);
        }
        if (!loose.isEmpty()) {
            // quads sin base válida: van a un grupo estático sin pivote
            tracks.add(null);
            groups.add(loose);
        }
        int animated = 0;
        for (int g = 0; g < groups.size(); g++) {
            float[][] tr = tracks.get(g);
            boolean moves = tr != null && !isStill(tr);
            // Los grupos que no se mueven pueden tener texturas que corren por UV.
            if (!moves && times != null
                    && quietasConTexturaQueCorre(base + "_p" + g, perFrame, groups.get(g), mat, times, kids)) {
                continue;
            }
            Vector3f pivot = moves ? pivot(tr) : new Vector3f();
            // malla = caras en el espacio inicial, relativas al pivote
            List<float[]> verts = new ArrayList<>();
            for (int q : groups.get(g)) {
                for (int k = 0; k < 4; k++) {
                    // Vertices are cloned so shifting them by the pivot does not alter the frame
                    // data other groups read.
                    float[] v = perFrame.get(0).get(q * 4 + k).clone();
                    v[0] -= pivot.x; v[1] -= pivot.y; v[2] -= pivot.z;
                    verts.add(v);
                }
            }
            int node = meshNode(base + "_p" + g, verts, mat);
            kids.add(node);
            if (!moves) continue;
            // el nodo se coloca en el pivote
            JsonObject nodeJson = glb.nodes.get(node).getAsJsonObject();
            var tj = new JsonArray();
            tj.add(pivot.x); tj.add(pivot.y); tj.add(pivot.z);
            nodeJson.add("translation", tj);
            animated++;
            float[] trans = new float[tr.length * 3];
            float[] rot = new float[tr.length * 4];
            Quaternionf prev = null;
            for (int i = 0; i < tr.length; i++) {
                float[] m = tr[i];
                var q = new Matrix3f(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8])
                        .getNormalizedRotation(new Quaternionf());
                // q and −q are the same rotation. Flipping keeps consecutive keys in the same
                // hemisphere, so LINEAR interpolation takes the short path.
                if (prev != null && prev.dot(q) < 0) { // continuidad
                    q.set(-q.x, -q.y, -q.z, -q.w);
                }
                prev = q;
                rot[i * 4] = q.x; rot[i * 4 + 1] = q.y; rot[i * 4 + 2] = q.z; rot[i * 4 + 3] = q.w;
                // traslación = R·pivot + b
                Vector3f rc = new Matrix3f(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8])
                        .transform(new Vector3f(pivot));
                trans[i * 3] = rc.x + m[9];
                trans[i * 3 + 1] = rc.y + m[10];
                trans[i * 3 + 2] = rc.z + m[11];
            }
            // Reducción de keyframes con tolerancia EPS.
            int[] ti = KeyReducer.reduce(times, trans, 3, EPS);
            int[] ri = KeyReducer.reduceQuat(times, rot, EPS);
            // Two channels are sampled per frame, so 10 frames count as 20 sampled keys.
            keysSampled += times.length * 2;
            keysWritten += ti.length + ri.length;
            channel(node, "translation",
                    glb.floats(KeyReducer.pick(times, 1, ti), 1, true, null),
                    glb.floats(KeyReducer.pick(trans, 3, ti), 3, false, null),
                    "LINEAR");
            channel(node, "rotation",
                    glb.floats(KeyReducer.pick(times, 1, ri), 1, true, null),
                    glb.floats(KeyReducer.pick(rot, 4, ri), 4, false, null),
                    "LINEAR");
        }
        return animated;
    }

    /**
     * Agrupa los quads quietos cuyo UV se desplaza igual en sus cuatro
     * esquinas; cada grupo va en su propio nodo con el desplazamiento por
     * tiempo en extras, y los demás quads en un nodo estático. Devuelve
     * false si ningún quad tiene UV que corre.
     */
    private boolean quietasConTexturaQueCorre(String base, List<List<float[]>> perFrame,
            List<Integer> quads, int mat, float[] times, JsonArray kids) {
        List<float[]> claves = new ArrayList<>();          // corrimiento por frame
        List<List<Integer>> grupos = new ArrayList<>();
        List<Integer> quietas = new ArrayList<>();
        // Quads are grouped by identical offset series within 1e-5. Quads whose UV never moves, or
        // whose corners move unevenly, stay in quietas.
        for (int q : quads) {
            float[] uv = corrimientoUv(perFrame, q);
            if (uv == null) { quietas.add(q); continue; }
            int g = -1;
            for (int i = 0; i < claves.size(); i++) {
                if (mismoCorrimiento(claves.get(i), uv)) { g = i; break; }
            }
            if (g < 0) {
                g = grupos.size();
                claves.add(uv);
                grupos.add(new ArrayList<>());
            }
            grupos.get(g).add(q);
        }
        // Returning false adds nothing to kids, so rigid emits the group as an ordinary mesh.
        if (grupos.isEmpty()) return false;
        if (!quietas.isEmpty()) {
            // The non-scrolling quads of the group share one node named base, with no extras.
            kids.add(meshNode(base, carasDeLaPrimera(perFrame, quietas), mat));
        }
        for (int i = 0; i < grupos.size(); i++) {
            int node = meshNode(base + "_uv" + i, carasDeLaPrimera(perFrame, grupos.get(i)), mat);
            kids.add(node);
            float[] uv = claves.get(i);
            var t = new JsonArray();
            var du = new JsonArray();
            var dv = new JsonArray();
            // The three arrays are parallel: entry k is the time of frame k and its (du, dv)
            // offset from frame 0.
            for (int k = 0; k < times.length; k++) {
                t.add(times[k]); du.add(uv[k * 2]); dv.add(uv[k * 2 + 1]);
            }
            // Los nodos glTF no animan UV: el corrimiento va en extras.
            JsonObject extras = new JsonObject();
            extras.add("welvezo_uv_t", t);
            extras.add("welvezo_uv_du", du);
            extras.add("welvezo_uv_dv", dv);
            glb.nodes.get(node).getAsJsonObject().add("extras", extras);
            texturasQueCorren++;
        }
        return true;
    }

    /** Las caras congeladas en el frame 0. */
    private static List<float[]> carasDeLaPrimera(List<List<float[]>> perFrame, List<Integer> quads) {
        List<float[]> verts = new ArrayList<>();
        for (int q : quads) {
            for (int k = 0; k < 4; k++) verts.add(perFrame.get(0).get(q * 4 + k).clone());
        }
        return verts;
    }

    /**
     * Desplazamiento UV (du, dv) de cada frame respecto al primero, o null
     * si las cuatro esquinas no se desplazan igual o si el UV nunca cambia.
     */
    private static float[] corrimientoUv(List<List<float[]>> perFrame, int q) {
        // Values 3 and 4 of each vertex are its UV, the same slots meshNode writes to TEXCOORD_0.
        float[] out = new float[perFrame.size() * 2];
        boolean corre = false;
        List<float[]> f0 = perFrame.get(0);
        for (int k = 0; k < perFrame.size(); k++) {
            List<float[]> fk = perFrame.get(k);
            // Corner 0 sets the offset for the frame. If corner 0 moves by du=0.0625 at frame 2,
            // then out[4]=0.0625, and the other three corners must match it within 1e-5.
            float du = fk.get(q * 4)[3] - f0.get(q * 4)[3];
            float dv = fk.get(q * 4)[4] - f0.get(q * 4)[4];
            for (int j = 1; j < 4; j++) {
                if (Math.abs((fk.get(q * 4 + j)[3] - f0.get(q * 4 + j)[3]) - du) > 1e-5f
                        || Math.abs((fk.get(q * 4 + j)[4] - f0.get(q * 4 + j)[4]) - dv) > 1e-5f) {
                    return null;
                }
            }
            out[k * 2] = du;
            out[k * 2 + 1] = dv;
            // Frame 0 always gives zero, so only a later frame moving by more than 1e-6 marks the
            // quad as scrolling.
            corre |= Math.abs(du) > 1e-6f || Math.abs(dv) > 1e-6f;
        }
        return corre ? out : null;
    }

    private static boolean mismoCorrimiento(float[] a, float[] b) {
        for (int i = 0; i < a.length; i++) {
            if (Math.abs(a[i] - b[i]) > 1e-5f) return false;
        }
        return true;
    }

    /**
     * Punto de mínimos cuadrados fijo bajo todas las transformaciones: el
     * modelo p' = R·p + b pide R·x + b = x, o sea (I - R)x = b.
     */
    private static Vector3f pivot(float[][] track) {
        // Builds the normal equations Σ(I−R)ᵀ(I−R)·x = Σ(I−R)ᵀ·b, which least-squares solve (I−R)x
        // = b over all frames.
        Matrix3f a = new Matrix3f().zero();
        Vector3f b = new Vector3f();
        for (float[] m : track) {
            Matrix3f r = new Matrix3f(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8]);
            Matrix3f ir = new Matrix3f().identity().sub(r);
            Matrix3f irt = new Matrix3f(ir).transpose();
            a.add(new Matrix3f(irt).mul(ir));
            b.add(irt.transform(new Vector3f(m[9], m[10], m[11])));
        }
        // The added diagonal keeps the matrix invertible when every R turns about one axis. Along
        // that axis (I−R) gives nothing, so the pivot is pulled toward zero there.
        a.m00 += 1e-4f; a.m11 += 1e-4f; a.m22 += 1e-4f; // regularización
        if (Math.abs(a.determinant()) < 1e-9f) return new Vector3f();
        return new Matrix3f(a).invert().transform(b);
    }

    /** Transformación por frame que lleva la base del quad en el frame 0 a la del frame i. */
    private static float[][] quadTrack(List<List<float[]>> perFrame, int q) {
        // Row layout: nine entries in the order the Matrix3f constructor takes them, then the
        // translation. Frame 0 comes out as the identity with zero translation.
        float[][] track = new float[perFrame.size()][];
        Matrix3f f0 = basis(perFrame.get(0), q);
        if (f0 == null) return null;
        // basis returns orthonormal columns, so the transpose is the exact inverse. Fi·F0ᵀ
        // therefore carries frame 0's axes onto frame i's.
        Matrix3f f0t = new Matrix3f(f0).transpose(); // inversa = transpuesta
        float[] a0 = perFrame.get(0).get(q * 4);
        for (int i = 0; i < perFrame.size(); i++) {
            Matrix3f fi = basis(perFrame.get(i), q);
            if (fi == null) return null;
            Matrix3f r = new Matrix3f(fi).mul(f0t);
            float[] ai = perFrame.get(i).get(q * 4);
            var t = new Vector3f(a0[0], a0[1], a0[2]);
            r.transform(t);
            // The translation ai − R·a0 maps corner 0 of frame 0 exactly onto corner 0 of frame i.
            track[i] = new float[]{r.m00, r.m01, r.m02, r.m10, r.m11, r.m12, r.m20, r.m21, r.m22,
                    ai[0] - t.x, ai[1] - t.y, ai[2] - t.z};
        }
        return track;
    }

    private static Matrix3f basis(List<float[]> verts, int q) {
        float[] a = verts.get(q * 4);
        float[] b = verts.get(q * 4 + 1);
        // Uses edges from corner 0 to corners 1 and 3. If corner 1 sits on corner 0, the diagonal
        // to corner 2 replaces the first edge.
        float[] c = verts.get(q * 4 + 3);
        var e1 = new Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
        var e2 = new Vector3f(c[0] - a[0], c[1] - a[1], c[2] - a[2]);
        if (e1.lengthSquared() < 1e-10f) {
            float[] d = verts.get(q * 4 + 2);
            e1 = new Vector3f(d[0] - a[0], d[1] - a[1], d[2] - a[2]);
        }
        if (e1.lengthSquared() < 1e-10f) return null;
        e1.normalize();
        // Gram-Schmidt: e2 loses its component along e1. Null comes back when the edges are
        // parallel or either one has zero length.
        e2.sub(new Vector3f(e1).mul(e1.dot(e2)));
        if (e2.lengthSquared() < 1e-10f) return null;
        e2.normalize();
        var e3 = new Vector3f(e1).cross(e2);
        return new Matrix3f(e1, e2, e3); // columnas
    }

    private static boolean sameTrack(float[][] a, float[][] b) {
        // Assumes both tracks have the same frame count, which holds because every track in one
        // call comes from the same perFrame.
        for (int i = 0; i < a.length; i++) {
            for (int k = 0; k < 12; k++) {
                if (Math.abs(a[i][k] - b[i][k]) > EPS) return false;
            }
        }
        return true;
    }

    private static boolean isStill(float[][] track) {
        for (float[] m : track) {
            float[] id = {1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0};
            for (int k = 0; k < 12; k++) {
                // Each frame must be the identity with zero translation within EPS, so a shift of
                // up to 0.002 still counts as still.
                if (Math.abs(m[k] - id[k]) > EPS) return false;
            }
        }
        return true;
    }

    private void channel(int node, String path, int input, int output, String interp) {
        var s = new JsonObject();
        s.addProperty("input", input);
        s.addProperty("output", output);
        s.addProperty("interpolation", interp);
        samplers.add(s);
        var c = new JsonObject();
        c.addProperty("sampler", samplers.size() - 1);
        var target = new JsonObject();
        target.addProperty("node", node);
        target.addProperty("path", path);
        c.add("target", target);
        channels.add(c);
    }

    // ---- serialización final ----

    void finishScene() {
        // With no channels, no animation entry is written at all.
        if (!channels.isEmpty()) {
            var anim = new JsonObject();
            anim.addProperty("name", "mundo");
            anim.add("channels", channels);
            anim.add("samplers", samplers);
            glb.animations.add(anim);
        }
        var root = new JsonObject();
        root.addProperty("name", "mundo");
        root.add("children", rootChildren);
        // The root is appended after every other node, so its index is size−1. Nodes added after
        // this call would not hang under it.
        glb.nodes.add(root);
        var scene = new JsonObject();
        var sn = new JsonArray();
        sn.add(glb.nodes.size() - 1);
        scene.add("nodes", sn);
        JsonArray scenes = new JsonArray();
        scenes.add(scene);
        glb.root.add("scenes", scenes);
        glb.root.addProperty("scene", 0);
    }

    private int meshNode(String name, List<float[]> verts, int material) {
        // Vertex count is rounded down to whole quads. Vertex layout: 0–2 position, 3–4 UV, 5–7
        // normal, 8 the colour bits.
        int n = verts.size() - verts.size() % 4;
        float[] pos = new float[n * 3], nor = new float[n * 3], uv = new float[n * 2], col = new float[n * 4];
        for (int i = 0; i < n; i++) {
            float[] v = verts.get(i);
            pos[i * 3] = v[0]; pos[i * 3 + 1] = v[1]; pos[i * 3 + 2] = v[2];
            float len = (float) Math.sqrt(v[5] * v[5] + v[6] * v[6] + v[7] * v[7]);
            // A zero-length normal is replaced by +Y.
            if (len < 1e-6f) { nor[i * 3 + 1] = 1; } else {
                nor[i * 3] = v[5] / len; nor[i * 3 + 1] = v[6] / len; nor[i * 3 + 2] = v[7] / len;
            }
            uv[i * 2] = v[3]; uv[i * 2 + 1] = v[4];
            // The colour is packed ARGB stored as float bits. 0xFF80FF00 unpacks to r=0.502, g=1,
            // b=0, a=1.
            int argb = Float.floatToRawIntBits(v[8]);
            col[i * 4] = ((argb >> 16) & 0xFF) / 255f;
            col[i * 4 + 1] = ((argb >> 8) & 0xFF) / 255f;
            col[i * 4 + 2] = (argb & 0xFF) / 255f;
            col[i * 4 + 3] = ((argb >>> 24) & 0xFF) / 255f;
        }
        int[] idx = new int[(n / 4) * 6];
        for (int q = 0; q < n / 4; q++) {
            int b = q * 4;
            // Each quad is split into the triangles (0,1,2) and (0,2,3).
            idx[q * 6] = b; idx[q * 6 + 1] = b + 1; idx[q * 6 + 2] = b + 2;
            idx[q * 6 + 3] = b; idx[q * 6 + 4] = b + 2; idx[q * 6 + 5] = b + 3;
        }
        var attrs = new JsonObject();
        attrs.addProperty("POSITION", glb.floats(pos, 3, true, 34962));
        attrs.addProperty("NORMAL", glb.floats(nor, 3, false, 34962));
        attrs.addProperty("TEXCOORD_0", glb.floats(uv, 2, false, 34962));
        attrs.addProperty("COLOR_0", glb.floats(col, 4, false, 34962));
        var prim = new JsonObject();
        prim.add("attributes", attrs);
        prim.addProperty("indices", glb.indices(idx));
        prim.addProperty("material", material);
        var prims = new JsonArray();
        prims.add(prim);
        var mesh = new JsonObject();
        mesh.addProperty("name", name);
        mesh.add("primitives", prims);
        glb.meshes.add(mesh);
        var node = new JsonObject();
        node.addProperty("name", name);
        node.addProperty("mesh", glb.meshes.size() - 1);
        glb.nodes.add(node);
        return glb.nodes.size() - 1;
    }

    private int material(RenderType type) {
        String tex = Buffers.textureOf(type);
        String name = Buffers.shortName(type);
        // "translucent" is checked first. "cutout_mipped" gives MASK, "solid" gives OPAQUE, and
        // any name containing "entity" gives MASK unless it also says translucent.
        String mode = name.contains("translucent") ? "BLEND"
                : (name.contains("cutout") || name.contains("entity")) ? "MASK" : "OPAQUE";
        // A null texture becomes the literal "null" in the key, so untextured types still share
        // one material per mode.
        String key = tex + "|" + mode;
        Integer existing = materials.get(key);
        if (existing != null) return existing;
        var m = new JsonObject();
        m.addProperty("name", (tex == null ? "sin_textura" : tex.replace(':', '_').replace('/', '_')) + "_" + mode.toLowerCase());
        var pbr = new JsonObject();
        pbr.addProperty("metallicFactor", 0);
        pbr.addProperty("roughnessFactor", 1);
        if (tex != null) {
            Integer ti = textureIndex.get(tex);
            if (ti == null) {
                byte[] png = texture(tex);
                // When a texture cannot be loaded, nothing is cached, so a later alpha mode of the
                // same texture tries loading it again.
                if (png != null) {
                    ti = glb.png(png, tex);
                    textureIndex.put(tex, ti);
                }
            }
            if (ti != null) {
                var t = new JsonObject();
                t.addProperty("index", ti);
                pbr.add("baseColorTexture", t);
            }
        }
        m.add("pbrMetallicRoughness", pbr);
        m.addProperty("alphaMode", mode);
        if (mode.equals("MASK")) {
            m.addProperty("alphaCutoff", 0.1);
            m.addProperty("doubleSided", true);
        }
        glb.materials.add(m);
        materials.put(key, glb.materials.size() - 1);
        return glb.materials.size() - 1;
    }

    /** Bytes PNG de una textura del juego: recurso original o su imagen GPU. */
    private static byte[] texture(String tex) {
        // An unparsable name gives null, and the material is left without a texture.
        ResourceLocation loc = ResourceLocation.tryParse(tex);
        if (loc == null) return null;
        Minecraft mc = Minecraft.getInstance();
        try {
            Optional<Resource> res = mc.getResourceManager().getResource(loc);
            if (res.isPresent()) {
                // A resource found in the resource packs is returned as its raw file bytes.
                try (InputStream in = res.get().open()) {
                    return in.readAllBytes();
                }
            }
            // Texturas sin PNG en los recursos: se leen de la GPU.
            AbstractTexture at = mc.getTextureManager().getTexture(loc, null);
            if (at == null) return null;
            // Binds the texture so the following size queries and download read level 0 of this
            // texture.
            RenderSystem.bindTexture(at.getId());
            // GL_TEXTURE_2D, GL_TEXTURE_WIDTH / GL_TEXTURE_HEIGHT
            int w = GlStateManager._getTexLevelParameter(3553, 0, 4096);
            int h = GlStateManager._getTexLevelParameter(3553, 0, 4097);
            if (w <= 0 || h <= 0) return null;
            try (var img = new NativeImage(w, h, false)) {
                img.downloadTexture(0, false);
                // The GPU image is re-encoded, so it comes back as image bytes just like a
                // resource file would.
                return img.asByteArray();
            }
        } catch (Exception e) {
            // Any failure is logged and gives null, so one bad texture only leaves its material
            // untextured.
            WelveZo.LOG.warn("textura {}: {}", tex, e.toString());
            return null;
        }
    }
}
