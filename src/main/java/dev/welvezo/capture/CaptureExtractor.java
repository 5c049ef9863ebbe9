package dev.welvezo.capture;

import dev.welvezo.WelveZo;
import dev.welvezo.model.Bone;
import dev.welvezo.model.Cube;
import dev.welvezo.model.MobModel;
import dev.welvezo.model.Pose;
import dev.welvezo.model.Transforms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Ensambla el {@link MobModel} a partir del {@link PoseTree} capturado.
 *
 * Cada vertice es una esquina real de la cara que el renderer emitio; el
 * material sale del pase (RenderType). Solo se descartan las caras sin area y
 * los pases que no son el mob (texto, correa, lineas).
 */
public final class CaptureExtractor {

    private CaptureExtractor() {}

    /**
     * Convierte un arbol de piezas capturado a geometria exportable.
     *
     * @param fundirCubos si es true, los nodos de cubo sueltos se funden en su padre.
     */
    public static MobModel build(String entityId, PoseTree tree, CaptureBuffers buffers,
                                 boolean fundirCubos) {
        MobModel model = new MobModel(entityId, MobModel.Source.VERTEX_CAPTURE);

        // Returns an empty model with a warning rather than null.
        if (buffers.totalVertices() == 0) {
            model.warn("el renderer no emitio ningun vertice: puede que el mob sea "
                    + "invisible en este estado, o que dibuje por otra via");
            return model;
        }

        preparar(tree, fundirCubos);

        MobModel.Piece piece = new MobModel.Piece("mob");
        Map<RenderType, Integer> matIndex = new HashMap<>();
        // Index i is materials.size() at insertion, so it counts 0, 1, 2 in pass order, the same
        // numbering buildPose gives.
        for (RenderType type : pasesDelMob(buffers, true)) {
            matIndex.put(type, piece.materials.size());
            // Glint is excluded from emissive even if its name also looks emissive.
            boolean glint = shortName(type).contains("glint");
            // El glint es una capa extra, no un material emisivo.
            MobModel.Material material = new MobModel.Material(
                    piece.materials.size() + "_" + shortName(type),
                    textureOf(type), looksEmissive(type) && !glint);
            material.glint = glint;
            material.layer = layerOf(shortName(type), textureOf(type));
            piece.materials.add(material);
        }

        piece.roots.addAll(raices(tree, matIndex, false));
        // A piece needs at least one bone and one material to be added.
        if (!piece.roots.isEmpty() && !piece.materials.isEmpty()) {
            model.pieces.add(piece);
        }

        if (model.pieces.isEmpty()) {
            model.warn("se capturaron vertices pero no se pudo armar ninguna pieza");
        }
        return model;
    }

    /**
     * La misma traduccion, solo el ESQUELETO: traslacion, rotacion y escala por
     * hueso, SIN geometria, con los mismos indices de material que {@link #build}.
     */
    public static Pose buildPose(PoseTree tree, CaptureBuffers buffers,
                                 boolean fundirCubos) {
        preparar(tree, fundirCubos);
        Map<RenderType, Integer> matIndex = new HashMap<>();
        int i = 0;
        // Same pass order as build, so material indices line up between pose and model.
        for (RenderType type : pasesDelMob(buffers, false)) matIndex.put(type, i++);
        List<Bone> roots = raices(tree, matIndex, true);

        List<String> llaves = new ArrayList<>();
        List<float[]> trs = new ArrayList<>();
        for (Bone r : roots) recolectar(r, llaves, trs);
        float[] plano = new float[trs.size() * Pose.COMP];
        for (int b = 0; b < trs.size(); b++) System.arraycopy(trs.get(b), 0, plano, b * Pose.COMP, Pose.COMP);
        return new Pose(llaves.toArray(new String[0]), plano);
    }

    /**
     * Depth-first pre-order, parents before children, the same order the bone list is built in.
     */
    private static void recolectar(Bone b, List<String> llaves, List<float[]> trs) {
        llaves.add(b.path);
        // 9 valores por hueso: traslacion, rotacion y escala.
        trs.add(new float[]{b.x, b.y, b.z, b.xRot, b.yRot, b.zRot,
                            b.xScale, b.yScale, b.zScale});
        for (Bone c : b.children) recolectar(c, llaves, trs);
    }

    /**
     * Firma de la POSICION: llaves de los huesos, pases con su cantidad de
     * vertices, y por cada cara sus UV, colores y distancias de cada esquina a
     * la primera. Si no cambia, el mob esta parado.
     */
    public static long firma(String entityId, Pose pose, PoseTree tree,
                             CaptureBuffers buffers) {
        long h = mezclar(1125899906842597L, entityId.hashCode());
        for (String llave : pose.llaves) h = mezclar(h, llave.hashCode());
        for (Map.Entry<RenderType, VertexSink> e : buffers.passes().entrySet()) {
            h = mezclar(h, String.valueOf(e.getKey()).hashCode());
            h = mezclar(h, e.getValue().count());
        }
        // La FORMA misma, por arista de cada cara respecto a su primera esquina.
        List<PoseTree.Node> pila = new ArrayList<>();
        pila.add(tree.root());
        while (!pila.isEmpty()) {
            PoseTree.Node n = pila.remove(pila.size() - 1);
            List<PoseTree.Vertex> vs = n.vertices;
            // Vertices are taken in groups of 4; a trailing group with fewer than 4 is ignored.
            for (int f = 0; f + 3 < vs.size(); f += 4) {
                PoseTree.Vertex a = vs.get(f);
                for (int k = 0; k < 4; k++) {
                    PoseTree.Vertex v = vs.get(f + k);
                    h = mezclar(h, cuantizar(v.u));
                    h = mezclar(h, cuantizar(v.v));
                    h = mezclar(h, v.argb);
                    // Only distances to the first corner enter the hash, so a face that just moves
                    // or turns as a rigid whole hashes the same.
                    if (k > 0) h = mezclar(h, cuantizar((float) Math.sqrt(
                            (v.x - a.x) * (v.x - a.x) + (v.y - a.y) * (v.y - a.y)
                                    + (v.z - a.z) * (v.z - a.z))));
                }
            }
            // The stack order makes the hash depend on child order as well as content.
            pila.addAll(n.children);
        }
        return h;
    }

    /** 4096 pasos por unidad. */
    private static int cuantizar(float v) {
        // For example, 0.5 becomes 2048, so differences below about 1/8192 vanish.
        return Math.round(v * 4096f);
    }

    /**
     * Order-sensitive mix: each input is xored in and the result is scrambled, so swapping two
     * inputs changes the hash.
     */
    private static long mezclar(long h, long v) {
        h ^= v;
        h *= 0x9E3779B97F4A7C15L;
        return h ^ (h >>> 29);
    }

    private static void preparar(PoseTree tree, boolean fundirCubos) {
        if (fundirCubos) collapseCubeNodes(tree.root());
        // Runs after the collapse because merging changes the counts that claveDeNodo uses.
        medirSubarboles(tree.root());
    }

    /** Vertices y nodos de cada subarbol, bottom-up: sirven de clave para los nodos sin nombre. */
    private static void medirSubarboles(PoseTree.Node n) {
        int verts = n.vertices.size();
        int nodos = 1;
        for (PoseTree.Node c : n.children) {
            medirSubarboles(c);
            verts += c.subVertices;
            nodos += c.subNodos;
        }
        n.subVertices = verts;
        n.subNodos = nodos;
    }

    private static String claveDeNodo(PoseTree.Node n) {
        // Unnamed nodes get a key from subtree size, e.g. 24 vertices across 3 nodes gives
        // "v24n3".
        return n.name != null ? n.name : ("v" + n.subVertices + "n" + n.subNodos);
    }

    /**
     * Pases con vertices que son del mob. Fuera quedan los de ENTORNO (la
     * correa, el texto del nombre, las lineas de debug).
     */
    private static List<RenderType> pasesDelMob(CaptureBuffers buffers, boolean avisar) {
        List<RenderType> out = new ArrayList<>();
        for (Map.Entry<RenderType, VertexSink> e : buffers.passes().entrySet()) {
            RenderType type = e.getKey();
            // Passes that were requested but got no vertices never become materials.
            if (e.getValue().count() == 0) continue;
            if (isNotTheMob(type)) {
                // avisar only controls logging; buildPose passes false so a capture that builds
                // both logs once.
                if (avisar) {
                    WelveZo.LOG.debug("pase descartado (no es el mob): {}", shortName(type));
                }
                continue;
            }
            out.add(type);
        }
        return out;
    }

    /** Raices + arbol convertido, contando huesos. La pose y el modelo van por
     *  aca: un orden solo. soloPose omite la geometria (no se construyen las
     *  cajas). */
    private static List<Bone> raices(PoseTree tree, Map<RenderType, Integer> matIndex,
                                     boolean soloPose) {
        Counter counter = new Counter();
        List<Bone> out = new ArrayList<>();
        int rootIndex = 0;
        // rootIndex advances even when a root converts to null, so the paths of later roots do not
        // depend on earlier ones being dropped.
        for (PoseTree.Node top : tree.root().children) {
            Bone root = convert(top, matIndex, counter, Integer.toString(rootIndex++), soloPose);
            if (root != null) out.add(root);
        }
        return out;
    }

    /**
     * Funde en su padre los nodos sin nombre, sin hijos y con vertices cuyo
     * padre no tiene vertices propios, para no llenar el rig de huesos vacios.
     * La raiz no recibe: sus vertices propios no se convierten.
     */
    private static void collapseCubeNodes(PoseTree.Node root) {
        List<PoseTree.Node> cubes = new ArrayList<>();
        List<PoseTree.Node> stack = new ArrayList<>();
        stack.add(root);
        while (!stack.isEmpty()) {
            PoseTree.Node n = stack.remove(stack.size() - 1);
            for (PoseTree.Node c : n.children) {
                // The root is skipped because its own vertices are never converted; raices starts
                // from its children.
                if (n != root && c.name == null && c.children.isEmpty() && !c.vertices.isEmpty()
                        && n.vertices.isEmpty()) {
                    cubes.add(c);
                }
                stack.add(c);
            }
        }
        // Candidates are collected first and merged afterwards. The list is not changed during the
        // walk, and the empty-parent test sees the state before any merge, so all qualifying
        // siblings merge, not only the first.
        for (PoseTree.Node c : cubes) {
            c.parent.vertices.addAll(c.vertices);
            c.parent.children.remove(c);
        }
    }

    private static final class Counter { int n; }

    private static Bone convert(PoseTree.Node node, Map<RenderType, Integer> matIndex,
                                Counter counter, String path, boolean soloPose) {
        // Caras CRUDAS de este nodo, agrupadas por material (pase): 4 vertices por
        // cara. Los pases que no son del mob no tienen indice y quedan fuera.
        Map<Integer, List<PoseTree.Vertex>> byMat = new TreeMap<>();
        for (PoseTree.Vertex v : node.vertices) {
            Integer mi = matIndex.get(v.pass);
            if (mi != null) {
                byMat.computeIfAbsent(mi, k -> new ArrayList<>()).add(v);
            }
        }

        List<Bone> kids = new ArrayList<>();
        // Una clave puede repetirse entre nodos HERMANOS: se numera al repetirse
        // para que el path siga siendo unico.
        Map<String, Integer> repetidas = new HashMap<>();
        for (PoseTree.Node child : node.children) {
            String clave = claveDeNodo(child);
            // A second sibling with key "v24n3" yields path ".../v24n3#2"; the first keeps no
            // suffix.
            int veces = repetidas.merge(clave, 1, Integer::sum);
            Bone b = convert(child, matIndex, counter,
                    path + "/" + clave + (veces > 1 ? "#" + veces : ""), soloPose);
            if (b != null) kids.add(b);
        }

        List<Cube> cubes = new ArrayList<>();
        int conGeometria = 0;
        // soloPose no construye cajas, asi que no necesita el marco de mundo.
        Matrix4f frame = soloPose ? null : node.frame();
        for (Map.Entry<Integer, List<PoseTree.Vertex>> e : byMat.entrySet()) {
            List<PoseTree.Vertex> caras = carasConArea(e.getValue());
            // conGeometria is counted before the soloPose skip, so pose and model prune exactly
            // the same bones and keep the same paths.
            if (caras.isEmpty()) continue;
            conGeometria++;
            if (soloPose) continue;
            Cube c = toCube(caras, frame);
            c.material = e.getKey();
            cubes.add(c);
        }

        // Un nodo sin nombre, sin caras con area y sin hijos no aporta hueso.
        if (conGeometria == 0 && kids.isEmpty() && node.name == null) return null;

        // Nombre: el real cuando el nodo lo tiene, y si no uno neutral indexado.
        String name = node.name != null ? node.name : ("bone_" + (counter.n++));
        Bone bone = new Bone(name);
        // path E identity: el path identifica el hueso por su recorrido; identity
        // apunta al objeto de origen (o al nodo si no lo hay).
        bone.path = path;
        bone.identity = node.source != null ? node.source : node;
        applyLocal(bone, node.local());

        bone.cubes.addAll(cubes);
        for (Bone k : kids) bone.addChild(k);
        return bone;
    }

    /**
     * Descompone la matriz local en traslacion, rotacion y escala del hueso
     * (16 unidades de modelo por bloque).
     */
    private static void applyLocal(Bone bone, Matrix4f local) {
        Transforms.decompose(local, bone, 16f);
    }

    /**
     * Caras de un nodo, CRUDAS pero filtradas: cada 4 vertices consecutivos son
     * una cara, y se descartan las que no tienen area.
     */
    private static List<PoseTree.Vertex> carasConArea(List<PoseTree.Vertex> all) {
        List<PoseTree.Vertex> verts = new ArrayList<>(all.size());
        // A trailing group with fewer than 4 vertices is never emitted.
        for (int f = 0; f + 3 < all.size(); f += 4) {
            PoseTree.Vertex a = all.get(f);
            PoseTree.Vertex b = all.get(f + 1);
            PoseTree.Vertex c = all.get(f + 2);
            PoseTree.Vertex d = all.get(f + 3);
            Vector3f ab = new Vector3f(b.x - a.x, b.y - a.y, b.z - a.z);
            Vector3f ac = new Vector3f(c.x - a.x, c.y - a.y, c.z - a.z);
            Vector3f ad = new Vector3f(d.x - a.x, d.y - a.y, d.z - a.z);
            // Sum of the cross-product lengths of triangles abc and acd, which is twice the quad
            // area; degenerate faces fall under 1e-9 and are dropped.
            float area = ab.cross(ac, new Vector3f()).length()
                       + ac.cross(ad, new Vector3f()).length();
            if (area > 1.0e-9f) {
                verts.add(a); verts.add(b); verts.add(c); verts.add(d);
            }
        }
        return verts;
    }

    /**
     * Caja editable de UNA pieza desde SUS caras capturadas. Con el mundo del
     * nodo invertido los vertices caen en el marco rest de la pieza; posiciones
     * y min/max en unidades de modelo (x16). El UV queda tal cual lo dio el juego.
     */
    private static Cube toCube(List<PoseTree.Vertex> verts, Matrix4f world) {
        int faces = verts.size() / 4;
        Cube cube = new Cube(Math.max(faces, 0));
        // With no faces the bounds keep their defaults; the extremes below are only written when
        // there is at least one face.
        if (faces == 0) return cube;
        // Inverting the node's world frame brings world vertices back into the part's rest frame.
        Matrix4f inv = new Matrix4f(world).invert();
        Vector3f p = new Vector3f();
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (int f = 0; f < faces; f++) {
            Cube.Face face = cube.faces[f];
            for (int i = 0; i < 4; i++) {
                PoseTree.Vertex v = verts.get(f * 4 + i);
                p.set(v.x, v.y, v.z); inv.transformPosition(p);
                // UNIDADES DE MODELO (= px de la textura).
                float px = p.x * 16f, py = p.y * 16f, pz = p.z * 16f;
                face.pos[i * 3] = px; face.pos[i * 3 + 1] = py; face.pos[i * 3 + 2] = pz;
                face.color[i] = v.argb;
                // UV directo del juego, sin transformar.
                face.uv[i * 2] = v.u; face.uv[i * 2 + 1] = v.v;
                minX = Math.min(minX, px); minY = Math.min(minY, py); minZ = Math.min(minZ, pz);
                maxX = Math.max(maxX, px); maxY = Math.max(maxY, py); maxZ = Math.max(maxZ, pz);
            }
            // Normal: direccion del mundo -> direccion rest.
            PoseTree.Vertex first = verts.get(f * 4);
            // transformDirection ignores translation. The result is renormalized because scale
            // changes its length, and a near-zero normal is kept unnormalized.
            p.set(first.nx, first.ny, first.nz); inv.transformDirection(p);
            if (p.lengthSquared() > 1.0e-12f) p.normalize();
            face.nx = p.x; face.ny = p.y; face.nz = p.z;
        }
        cube.minX = minX; cube.minY = minY; cube.minZ = minZ;
        cube.maxX = maxX; cube.maxY = maxY; cube.maxZ = maxZ;
        return cube;
    }

    /**
     * Heuristica basada en el NOMBRE del RenderType (no en identidad de textura):
     * los emisivos se llaman eyes/beacon_beam/energy_swirl/*emissive*.
     */
    private static boolean looksEmissive(RenderType type) {
        String name = shortName(type);
        return name.equals("eyes") || name.contains("emissive")
                || name.equals("beacon_beam") || name.equals("energy_swirl");
    }

    /** Nombre corto del RenderType (lo que esta entre corchetes en toString). */
    public static String shortName(RenderType type) {
        String s = String.valueOf(type);
        int open = s.indexOf('[');
        if (open < 0) return s;
        int end = s.indexOf(':', open);
        int bracket = s.indexOf(']', open);
        // Cuts at ':' or at ']', whichever comes first after '['. For example "x[eyes:...]" gives
        // "eyes", and text with no '[' is returned whole.
        if (end < 0 || (bracket >= 0 && bracket < end)) end = bracket;
        return end > open ? s.substring(open + 1, end) : s;
    }

    /**
     * ID de la textura del RenderType, sacado de su toString
     * ("texture[Optional[mod:id]]"), o null si no aparece.
     */
    public static String textureOf(RenderType type) {
        String s = String.valueOf(type);
        String marker = "texture[Optional[";
        int i = s.indexOf(marker);
        if (i < 0) return null;
        int start = i + marker.length();
        // For "texture[Optional[mod:id]]" this returns "mod:id"; an empty id gives null.
        int end = s.indexOf(']', start);
        return end > start ? s.substring(start, end) : null;
    }

    /**
     * En que capa vive el pase: cuerpo, armadura u objetos, segun el nombre del
     * RenderType y la ruta de su textura.
     */
    static String layerOf(String name, String texture) {
        // A null texture matches nothing here, so only the name decides.
        String t = texture == null ? "" : texture;
        // Armor is checked first, so a glint pass whose name or texture looks like armor is
        // classed "armadura".
        if (name.contains("armor") || t.contains("/models/armor/")
                || t.contains("trims") || t.contains("/equipment/")) {
            return "armadura";
        }
        if (name.contains("glint") || t.contains("/atlas/") || t.contains("shield")
                || t.contains("trident") || t.contains("/item/")) {
            return "objetos";
        }
        return "cuerpo";
    }

    /**
     * Pases que no son el cuerpo del mob, reconocidos por el nombre del RenderType.
     */
    private static boolean isNotTheMob(RenderType type) {
        String name = shortName(type);
        // Any name containing "text" is dropped, not only the name-tag pass.
        return name.contains("text")         // texto, p.ej. el nombre
                || name.equals("leash")      // correa
                || name.startsWith("line")   // lineas
                || name.equals("debug_line_strip");
    }

    /** Resumen para el log del flujo de prueba. */
    public static void logSummary(PoseTree tree, CaptureBuffers buffers) {
        WelveZo.LOG.info("captura: {} nodos de pila, {} vertices, {} pases",
                tree.nodeCount(), buffers.totalVertices(), buffers.passes().size());
        for (Map.Entry<RenderType, VertexSink> e : buffers.passes().entrySet()) {
            WelveZo.LOG.info("  pase {} -> {} vertices", e.getKey(), e.getValue().count());
        }
    }
}
