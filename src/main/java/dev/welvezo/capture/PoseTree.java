package dev.welvezo.capture;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** PoseStack que registra cada pushPose como un nodo de un arbol: cada nodo guarda la pose
 *  que tenia al cerrarse, los vertices emitidos mientras estaba activo y los conteos de
 *  operaciones aplicadas sobre el. */
public final class PoseTree extends PoseStack {

    /** Vertice capturado: posicion, uv, normal, color empaquetado (argb) y el pase de
     *  render que lo emitio. */
    public static final class Vertex {
        /**
         * Fields left unset stay 0, except argb, which starts as opaque white.
         */
        public float x, y, z;
        public float u, v;
        public float nx, ny, nz;
        public int argb = 0xFFFFFFFF;
        public Object pass;
    }

    public static final class Node {
        public final Node parent;
        public final List<Node> children = new ArrayList<>();
        public final List<Vertex> vertices = new ArrayList<>();
        /** Ultima pose vista en este nodo (se fija al cerrarlo en popPose). */
        public final Matrix4f world = new Matrix4f();
        public final int depth, index;
        /** Fuente anunciada antes del pushPose que creo este nodo. */
        public Object source;
        /** Nombre anunciado antes del pushPose que creo este nodo. */
        public String name;

        /** Vector (xyz) de cada translate aplicado en este nodo. */
        final List<float[]> translates = new ArrayList<>();
        /** Copia de la pose justo antes de cada translate. */
        final List<Matrix4f> beforeTranslate = new ArrayList<>();
        /**
         * True only right after translate(): sync() clears it on every other operation, so joint()
         * only sees a trailing translate.
         */
        boolean lastOpTranslate;

        /** Conteos de operaciones aplicadas en este nodo. */
        public int nTranslate, nMulPose, nScale;
        boolean cerrado;

        Node(Node parent, int depth, int index) { this.parent = parent; this.depth = depth; this.index = index; }

        /** Marco rigido de joint() por Gram-Schmidt: quita escala y shear, conserva la
         *  traslacion y la orientacion de la base original. */
        public Matrix4f frame() {
            // The rows of w are read as the basis vectors x, y and z.
            Matrix4f w = joint();
            Vector3f x = new Vector3f(w.m00(), w.m01(), w.m02());
            Vector3f y = new Vector3f(w.m10(), w.m11(), w.m12());
            Vector3f zo = new Vector3f(w.m20(), w.m21(), w.m22());
            // Below 1e-20 squared length, normalize() would divide by about zero and give NaN.
            if (x.lengthSquared() < 1.0e-20f || y.lengthSquared() < 1.0e-20f) {
                // base singular (escala ~0): solo se conserva la traslacion
                return new Matrix4f().translation(w.m30(), w.m31(), w.m32());
            }
            x.normalize();
            // Gram-Schmidt step that removes x's share from y. Example: x=(2,0,0), y=(1,1,0) gives
            // x=(1,0,0), y=(0,1,0).
            y.sub(new Vector3f(x).mul(y.dot(x))).normalize();
            Vector3f z = new Vector3f(x).cross(y);
            // z is always x cross y, so the result is a rotation. For a mirrored base such as
            // scale(-1,1,1), x=(-1,0,0) and z=(0,0,-1) oppose zo. Flipping x puts z back on zo's
            // side.
            if (z.dot(zo) < 0.0f) { x.negate(); z = new Vector3f(x).cross(y); } // misma orientacion que la base original
            return new Matrix4f(x.x, x.y, x.z, 0.0f, y.x, y.y, y.z, 0.0f,
                    z.x, z.y, z.z, 0.0f, w.m30(), w.m31(), w.m32(), 1.0f);
        }

        /** Si la ultima operacion fue un translate que deshace uno anterior (vector opuesto,
         *  patron de pivote), devuelve la pose previa a ese ultimo translate; si no, world. */
        public Matrix4f joint() {
            int n = translates.size();
            // Example: translate(0,1.5,0), mulPose, translate(0,-1.5,0). The last vector negates
            // the first, so this returns the rotated pose at the pivot, not the pose after the
            // move back.
            if (lastOpTranslate && n >= 2) {
                float[] tip = translates.get(n - 1);
                // A zero last vector is ignored: it would match any earlier zero translate.
                boolean nudo = Math.abs(tip[0]) > 1.0e-7f || Math.abs(tip[1]) > 1.0e-7f
                        || Math.abs(tip[2]) > 1.0e-7f;
                if (nudo) for (int i = 0; i < n - 1; i++) {
                    float[] c = translates.get(i);
                    if (Math.abs(c[0] + tip[0]) < 1.0e-6f
                            && Math.abs(c[1] + tip[1]) < 1.0e-6f
                            && Math.abs(c[2] + tip[2]) < 1.0e-6f)
                        return beforeTranslate.get(n - 1);
                }
            }
            return world;
        }

        /** Marco de este nodo relativo al marco del padre (el propio marco en la raiz). */
        public Matrix4f local() {
            if (parent == null) return frame();
            // frame() is orthonormal or a pure translation, so invert() always has an inverse
            // here.
            return parent.frame().invert().mul(frame());
        }

        /** Sin vertices en este nodo ni en ninguno de sus descendientes. */
        public boolean isEmpty() {
            if (!vertices.isEmpty()) return false;
            for (Node c : children) if (!c.isEmpty()) return false;
            return true;
        }

        public int countTree() {
            int n = 1;
            for (Node c : children) n += c.countTree();
            return n;
        }

        public int subVertices, subNodos;
    }

    /**
     * The root counts as created, so child indices start at 1 and follow creation order.
     */
    private Node root = new Node(null, 0, 0);
    private Node current = root;
    private int created = 1;

    /** Se asignan al proximo nodo creado en pushPose. */
    private Object announcedSource;
    private String announcedName;

    /** Nodos abiertos, en paralelo a la pila de poses. */
    private final List<Node> stack = new ArrayList<>();

    public PoseTree() {
        // The root stands for the pose PoseStack starts with, so both stacks stay in step.
        stack.add(root);
    }

    public Node root() { return root; }

    public Node current() { return current; }

    /** Fuente y nombre para el nodo que cree el siguiente pushPose. */
    public void announce(Object source, String name) {
        this.announcedSource = source;
        this.announcedName = name;
    }

    public int nodeCount() { return created; }

    // --- cada operacion se aplica a la pila y se refleja en el nodo actual ---

    @Override
    public void pushPose() {
        super.pushPose();
        Node child = new Node(current, current.depth + 1, created++);
        child.source = announcedSource;
        child.name = announcedName;
        // An announcement is used once; the next pushPose without announce() gets null source and
        // name.
        announcedSource = null;
        announcedName = null;
        current.children.add(child);
        stack.add(child);
        current = child;
        sync();
    }

    @Override
    public void popPose() {
        // Guarda la pose final del nodo antes de cerrarlo.
        current.world.set(last().pose());
        current.cerrado = true;
        super.popPose();
        // The root is never removed; a pop with only the root open leaves current at the root.
        if (stack.size() > 1) {
            stack.remove(stack.size() - 1);
            current = stack.get(stack.size() - 1);
        }
    }

    @Override
    public void translate(float x, float y, float z) {
        current.nTranslate++;
        // Pose previa y vector de cada translate: joint() los usa para detectar un pivote.
        current.beforeTranslate.add(new Matrix4f(last().pose()));
        current.translates.add(new float[]{x, y, z});
        super.translate(x, y, z);
        sync();
        // This is set after sync(), which clears it.
        current.lastOpTranslate = true;
    }

    @Override
    public void scale(float x, float y, float z) {
        current.nScale++;
        super.scale(x, y, z);
        sync();
    }

    @Override
    public void mulPose(Quaternionf quaternion) { current.nMulPose++; super.mulPose(quaternion); sync(); }

    @Override
    public void mulPose(Matrix4f pose) { current.nMulPose++; super.mulPose(pose); sync(); }

    /**
     * rotateAround is counted as a mulPose.
     */
    @Override
    public void rotateAround(Quaternionf quaternion, float x, float y, float z) { current.nMulPose++; super.rotateAround(quaternion, x, y, z); sync(); }

    /**
     * setIdentity updates world but no counter.
     */
    @Override
    public void setIdentity() { super.setIdentity(); sync(); }

    private void sync() {
        current.world.set(last().pose());
        current.lastOpTranslate = false;
    }
}
