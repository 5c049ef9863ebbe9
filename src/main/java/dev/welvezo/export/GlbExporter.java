package dev.welvezo.export;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.welvezo.model.Bone;
import dev.welvezo.model.Cube;
import dev.welvezo.model.MobModel;
import dev.welvezo.model.PistaPose;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Escribe un {@link MobModel} como binario glTF 2.0 (.glb).
 * <p>
 * Por pieza: un joint por hueso y una malla skinneada por capa de material, weight=1 a su joint.
 * Opcionalmente embebe una pista de poses y el movimiento de raiz como animacion.
 */
public final class GlbExporter {

  private static final float PIXELS_PER_METER = 16f; // un bloque = 1.0 m
  /**
   * The root is scaled by 1/16 and turned 180 degrees about Z, so feet at y = 24 px end at -1.5 m.
   * Adding 1.501 leaves them 1 mm above the origin.
   */
  private static final float FEET_OFFSET = 1.501f;   // 24 px hasta los pies, mas 1 mm

  // Constantes GLB.
  private static final int GLB_MAGIC = 0x46546C67; // "glTF"
  /**
   * These chunk type values are the ones fixed by the GLB format.
   */
  private static final int CHUNK_JSON = 0x4E4F534A;
  private static final int CHUNK_BIN = 0x004E4942;
  /**
   * This is the NEAREST filter value from glTF/OpenGL.
   */
  private static final int NEAREST = 9728;

  /** Fuente de texturas por nombre. */
  public interface TextureSource {
    byte[] read(String texture) throws IOException;

    /** Cache opcional de recortes de atlas. */
    default Recorte recorte(String clave) { return null; }
    default void guardarRecorte(String clave, Recorte r) {}
  }

  public record Recorte(byte[] png, float[] remap) {}

  private final boolean collapseHelpers;

  /** Animacion a embeber, o null si el glb va quieto. */
  private PistaPose animPoses;
  private float[] animTimes;
  /** Movimiento de raiz por cuadro: x, y, z y rotacion en grados, o null. */
  private float[][] animRoot;

  public GlbExporter(boolean collapseHelpers) {
    this.collapseHelpers = collapseHelpers;
  }

  /**
   * Embebe una pista de poses como animacion: un canal TRS reducido por joint, mas el movimiento
   * de raiz opcional (un valor x,y,z,rotacion por cuadro).
   */
  public GlbExporter animation(PistaPose poses, float[] times, float[][] rootMotion) {
    // The frame count must match the number of times. Root motion, when given, needs at least x,
    // y, z and rotation for every frame.
    if (poses == null || times == null || poses.cuadros() != times.length) {
      throw new IllegalArgumentException("poses y times deben tener el mismo largo");
    }
    if (rootMotion != null && rootMotion.length != poses.cuadros()) {
      throw new IllegalArgumentException("rootMotion debe tener un valor por cuadro");
    }
    if (rootMotion != null) {
      for (int i = 0; i < rootMotion.length; i++) {
        if (rootMotion[i] == null || rootMotion[i].length < 4) {
          throw new IllegalArgumentException("rootMotion[" + i + "] debe tener x,y,z,rotacion");
        }
      }
    }
    animPoses = poses;
    animTimes = times;
    animRoot = rootMotion;
    // Each new track resets the counters. The skip count is not reset by buildGltf.
    animSkipped = 0;
    keysWritten = 0;
    keysSampled = 0;
    return this;
  }

  private final JsonArray animChannels = new JsonArray();
  private final JsonArray animSamplers = new JsonArray();
  private int animSkipped;
  private int canalesHueso;
  /**
   * The translation tolerance is in pixels, while the root motion tolerance is in meters.
   */
  private static final float TOL_TRANSLATION_PX = 0.02f;
  private static final float TOL_ROTATION = 0.001f;
  private static final float TOL_SCALE = 0.001f;
  private static final float TOL_ROOT_M = 0.002f;
  private int keysWritten;
  private int keysSampled;

  private Bin bin;
  private float[] pendingUvBounds;

  public int skippedFrames() {
    return animSkipped;
  }

  public int canalesHueso() {
    return canalesHueso;
  }

  /**
   * Reparte la pista en canales por joint. Solo se anima la primera pieza. Cada joint recibe TRS
   * reducido; un ModelPart sin dato en un cuadro conserva su ultima pose y se esconde con escala 0.
   */
  private void animateJoints(int pieceIdx, List<Joint> joints) {
    // A single frame makes no animation at all, and only the first piece is ever animated.
    if (animPoses == null || animPoses.cuadros() < 2) return;
    if (pieceIdx != 0) return;
    int n = animPoses.cuadros();
    if (animTimes == null || animTimes.length != n) {
      throw new IllegalStateException("la animacion no tiene tiempos validos");
    }
    int canalesAntes = animChannels.size();
    int jc = joints.size();
    float[][] t = new float[jc][n * 3];
    float[][] r = new float[jc][n * 4];
    float[][] sc = new float[jc][n * 3];
    boolean[] hasVisibilityKeys = new boolean[jc];
    int[] enPista = new int[jc];
    float[][] ultimo = new float[jc][];
    for (int i = 0; i < jc; i++) {
      Bone b = joints.get(i).bone;
      enPista[i] = animPoses.indiceDe(b.path);
      ultimo[i] = reposoDe(b);
    }
    float[] buf = new float[9];
    for (int f = 0; f < n; f++) {
      for (int i = 0; i < jc; i++) {
        boolean vino = animPoses.presente(f, enPista[i]);
        if (vino) {
          animPoses.leer(f, enPista[i], buf);
          System.arraycopy(buf, 0, ultimo[i], 0, buf.length);
        }
        // Only ModelPart bones are hidden when a frame lacks their data. Other bones keep their
        // last pose and stay visible.
        boolean hidden = !vino && joints.get(i).bone.identity instanceof ModelPart;
        float[] p = ultimo[i];
        t[i][f * 3] = p[0]; t[i][f * 3 + 1] = p[1]; t[i][f * 3 + 2] = p[2];
        // The Z, then Y, then X order matches localMatrix and boneNode, so animated and rest
        // rotations agree.
        Quaternionf q = new Quaternionf().rotateZ(p[5]).rotateY(p[4]).rotateX(p[3]);
        // Mismo hemisferio que el cuadro anterior, para interpolar por el camino corto.
        if (f > 0) {
          float dot = r[i][(f - 1) * 4] * q.x + r[i][(f - 1) * 4 + 1] * q.y
              + r[i][(f - 1) * 4 + 2] * q.z + r[i][(f - 1) * 4 + 3] * q.w;
          // q and -q are the same rotation. Flipping keeps consecutive keys on the same side so
          // LINEAR interpolation takes the short path.
          if (dot < 0) q.set(-q.x, -q.y, -q.z, -q.w);
        }
        r[i][f * 4] = q.x; r[i][f * 4 + 1] = q.y; r[i][f * 4 + 2] = q.z; r[i][f * 4 + 3] = q.w;
        sc[i][f * 3] = hidden ? 0f : p[6];
        sc[i][f * 3 + 1] = hidden ? 0f : p[7];
        sc[i][f * 3 + 2] = hidden ? 0f : p[8];
        hasVisibilityKeys[i] |= hidden;
      }
    }
    for (int i = 0; i < jc; i++) {
      Bone b = joints.get(i).bone;
      int node = joints.get(i).node;
      Quaternionf qr = new Quaternionf().rotateZ(b.zRot).rotateY(b.yRot).rotateX(b.xRot);
      reducedChannel(node, "translation", t[i], 3, TOL_TRANSLATION_PX, new float[]{b.x, b.y, b.z}, "LINEAR");
      reducedChannel(node, "rotation", r[i], 4, TOL_ROTATION, new float[]{qr.x, qr.y, qr.z, qr.w}, "LINEAR");
      // A channel that has hide keys uses STEP, so scale jumps between 0 and full instead of
      // growing in between frames.
      reducedChannel(node, "scale", sc[i], 3, TOL_SCALE, new float[]{b.xScale, b.yScale, b.zScale},
          hasVisibilityKeys[i] ? "STEP" : "LINEAR");
    }
    // Only bone channels are counted. Root motion channels are added later, in buildGltf.
    canalesHueso += animChannels.size() - canalesAntes;
  }

  private static float[] reposoDe(Bone b) {
    return new float[]{b.x, b.y, b.z, b.xRot, b.yRot, b.zRot, b.xScale, b.yScale, b.zScale};
  }

  public int keysWritten() {
    return keysWritten;
  }

  public int keysSampled() {
    return keysSampled;
  }

  /** Canal con claves reducidas; se omite si es constante e igual al reposo del nodo. */
  private void reducedChannel(int node, String path, float[] values, int comps, float tol, float[] reposo,
                              String interpolation) {
    // Every channel adds its full frame count, including channels that are skipped just below.
    keysSampled += animTimes.length;
    // A constant channel equal to the rest pose is dropped, since the node already holds that
    // value. Root motion passes a null rest, so its channels are always written.
    if (reposo != null && KeyReducer.constant(values, comps, tol) && igualAlReposo(values, reposo, comps, tol)) {
      return;
    }
    int[] idx = "STEP".equals(interpolation) ? KeyReducer.reduceStep(animTimes, values, comps, tol)
        : comps == 4 ? KeyReducer.reduceQuat(animTimes, values, tol * 2f)
        : KeyReducer.reduce(animTimes, values, comps, tol);
    keysWritten += idx.length;
    // The true flag is passed only here and for POSITION, the accessors glTF requires min and max
    // on.
    int in = bin.pushFloats(KeyReducer.pick(animTimes, 1, idx), 1, true);
    int out = bin.pushFloats(KeyReducer.pick(values, comps, idx), comps, false);
    animChannel(node, path, out, in, interpolation);
  }

  /** Compara el primer valor con el reposo; los cuaterniones se comparan sin importar el signo. */
  private static boolean igualAlReposo(float[] values, float[] reposo, int comps, float tol) {
    float signo = 1f;
    if (comps == 4) {
      float dot = 0f;
      for (int c = 0; c < 4; c++) dot += values[c] * reposo[c];
      // Quaternions compare up to sign. A first key of (0, 0, 0, -1) matches the rest (0, 0, 0, 1)
      // after flipping.
      signo = dot < 0 ? -1f : 1f;
    }
    for (int c = 0; c < comps; c++) {
      if (Math.abs(values[c] * signo - reposo[c]) > tol) return false;
    }
    return true;
  }

  private void animChannel(int node, String path, int output, int input, String interpolation) {
    JsonObject s = new JsonObject();
    s.addProperty("input", input);
    s.addProperty("output", output);
    s.addProperty("interpolation", interpolation);
    animSamplers.add(s);
    JsonObject c = new JsonObject();
    // Samplers and channels are added in pairs, so the channel points at the sampler just added.
    c.addProperty("sampler", animSamplers.size() - 1);
    JsonObject target = new JsonObject();
    target.addProperty("node", node);
    target.addProperty("path", path);
    c.add("target", target);
    animChannels.add(c);
  }

  private static final class Joint {
    final Bone bone;
    final int parent; // indice del joint padre, -1 al ser root
    final Matrix4f globalRest; // transform acumulado en reposo (bind)
    int node;
    final List<Cube> cubes = new ArrayList<>();

    Joint(Bone bone, int parent, Matrix4f globalRest) {
      this.bone = bone;
      this.parent = parent;
      this.globalRest = globalRest;
      // The cubes are copied into the joint's own list, so collapsed helpers add to the joint
      // without touching bone.cubes.
      this.cubes.addAll(bone.cubes);
    }
  }

  public void write(MobModel model, TextureSource textures, OutputStream out) throws IOException {
    JsonObject gltf = buildGltf(model, textures);

    byte[] json = new Gson().toJson(gltf).getBytes(StandardCharsets.UTF_8);
    byte[] bin = this.bin.toByteArray();

    // Cada chunk se rellena a multiplo de 4: JSON con espacios, BIN con ceros.
    byte[] jsonChunk = pad(json, (byte) 0x20);
    byte[] binChunk = pad(bin, (byte) 0x00);

    // This is the 12-byte header plus the 8-byte JSON chunk header plus the JSON. The BIN chunk
    // adds 8 + its length only when non-empty. For example, 12 + 8 + 400 + 8 + 1024 = 1452.
    int total = 12 + 8 + jsonChunk.length + (binChunk.length > 0 ? 8 + binChunk.length : 0);
    ByteBuffer glb = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
    glb.putInt(GLB_MAGIC);
    glb.putInt(2);
    glb.putInt(total);
    glb.putInt(jsonChunk.length);
    glb.putInt(CHUNK_JSON);
    glb.put(jsonChunk);
    if (binChunk.length > 0) {
      glb.putInt(binChunk.length);
      glb.putInt(CHUNK_BIN);
      glb.put(binChunk);
    }
    out.write(glb.array());
  }

  private JsonObject buildGltf(MobModel model, TextureSource textures) throws IOException {
    this.bin = new Bin();
    // Cada escritura empieza de cero: canales, recortes, mascaras y glint van por indices de ESTE glb.
    animChannels.asList().clear();
    animSamplers.asList().clear();
    uvRemap.clear();
    glowMasks.clear();
    glintMaterials.clear();
    canalesHueso = 0;
    keysWritten = 0;
    keysSampled = 0;
    JsonArray nodes = new JsonArray();
    JsonArray meshes = new JsonArray();
    JsonArray skins = new JsonArray();
    JsonArray materials = new JsonArray();
    JsonArray images = new JsonArray();
    JsonArray texturesJson = new JsonArray();
    JsonArray samplers = new JsonArray();

    JsonObject sampler = new JsonObject();
    sampler.addProperty("magFilter", NEAREST); // pixel art sin borroneo
    sampler.addProperty("minFilter", NEAREST);
    samplers.add(sampler);

    List<Integer> sceneRoots = new ArrayList<>();

    int pieceIdx = -1;
    for (MobModel.Piece piece : model.pieces) {
      pieceIdx++;
      List<Joint> joints = flatten(piece);
      if (joints.isEmpty()) {
        model.warn("pieza '" + piece.name + "' sin huesos, salteada");
        continue;
      }

      // A piece without materials gets one material built from its own texture.
      List<MobModel.Material> mats = piece.materials.isEmpty()
          ? List.of(new MobModel.Material(piece.name, piece.texture, piece.emissive)) : piece.materials;

      // Un material glTF por (material, color de vertice).
      Map<Long, Integer> matMap = new HashMap<>();
      float[][] uvBounds = uvBounds(joints, mats.size());
      for (Joint j : joints) {
        for (Cube cube : j.cubes) {
          // Out-of-range material indices clamp to the first or last material. buildMesh and
          // uvBounds clamp the same way, so every key looked up later exists.
          int mi = Math.max(0, Math.min(cube.material, mats.size() - 1));
          for (Cube.Face f : cube.faces) {
            long key = matKey(mi, f.color[0]);
            if (!matMap.containsKey(key)) {
              // This field is how the material's UV bounds reach buildMaterial, so it must be set
              // right before each call. It can be null for a material that no cube uses, and then
              // no crop is made.
              this.pendingUvBounds = uvBounds[mi];
              matMap.put(key, buildMaterial(mats.get(mi), textures, model, images, texturesJson,
                  materials, f.color[0] | 0xFF000000));
            }
          }
        }
      }

      // Una malla por capa de material.
      List<String> layers = new ArrayList<>();
      for (MobModel.Material m : mats) if (!layers.contains(m.layer)) layers.add(m.layer);

      List<int[]> layerMeshes = new ArrayList<>();
      for (int li = 0; li < layers.size(); li++) {
        String layer = layers.get(li);
        Integer lm = buildMesh(piece, joints, matMap, meshes, mi -> mats.get(mi).layer.equals(layer), layer);
        if (lm != null) layerMeshes.add(new int[]{li, lm});
      }

      // Un nodo por joint, enlazado a su padre.
      for (Joint j : joints) { j.node = nodes.size(); nodes.add(boneNode(j.bone)); }
      for (Joint j : joints) {
        if (j.parent >= 0) {
          JsonObject parent = nodes.get(joints.get(j.parent).node).getAsJsonObject();
          if (!parent.has("children")) parent.add("children", new JsonArray());
          // A parent joint is always earlier in the list, because walk adds a bone before its
          // children, so its node already exists.
          parent.getAsJsonArray("children").add(j.node);
        }
      }
      int skin = buildSkin(piece, joints, skins);

      animateJoints(pieceIdx, joints);

      // Un nodo skinneado por malla de capa.
      List<Integer> skinnedNodes = new ArrayList<>();
      for (int[] lm : layerMeshes) {
        JsonObject skinned = new JsonObject();
        skinned.addProperty("name", layers.get(lm[0]));
        skinned.addProperty("mesh", lm[1]);
        skinned.addProperty("skin", skin);
        skinnedNodes.add(nodes.size());
        nodes.add(skinned);
      }

      // Grupo con los joints raiz y las mallas de la pieza.
      JsonObject group = new JsonObject();
      group.addProperty("name", piece.name + "_grupo");
      JsonArray kids = new JsonArray();
      for (Joint j : joints) if (j.parent < 0) kids.add(j.node);
      for (int sn : skinnedNodes) kids.add(sn);
      group.add("children", kids);
      sceneRoots.add(nodes.size());
      nodes.add(group);
    }

    // Raiz: pasa de pixeles a metros.
    JsonObject root = new JsonObject();
    root.addProperty("name", model.entityId.replace(':', '_'));
    JsonArray scale = new JsonArray();
    // 1/16 = 0.0625, so 16 px of model make 1 m.
    for (int i = 0; i < 3; i++) scale.add(1f / PIXELS_PER_METER);
    root.add("scale", scale);
    // Solo los rigs (no las capturas de vertices) se giran y suben los pies al origen.
    if (model.source != MobModel.Source.VERTEX_CAPTURE) {
      JsonArray rot = new JsonArray();
      // The quaternion (0, 0, 1, 0) is a half turn about Z. It negates X and Y, flipping the
      // model's downward Y axis upright.
      rot.add(0f); rot.add(0f); rot.add(1f); rot.add(0f); // 180 grados sobre Z
      root.add("rotation", rot);
      JsonArray trans = new JsonArray();
      trans.add(0f); trans.add(FEET_OFFSET); trans.add(0f); // sube los pies al origen
      root.add("translation", trans);
    }

    JsonArray rootKids = new JsonArray();
    for (int i : sceneRoots) rootKids.add(i);
    root.add("children", rootKids);
    int rootNode = nodes.size();
    nodes.add(root);

    // Movimiento de raiz si la pista lo trae: un nodo padre por encima de la raiz que lleva el canal.
    if (animRoot != null && animPoses != null && animPoses.cuadros() >= 2) {
      JsonObject move = new JsonObject();
      move.addProperty("name", "movimiento");
      JsonArray mk = new JsonArray();
      mk.add(rootNode);
      move.add("children", mk);
      int moveNode = nodes.size();
      nodes.add(move);

      float[] mt = new float[animRoot.length * 3];
      float[] mr = new float[animRoot.length * 4];
      for (int f = 0; f < animRoot.length; f++) {
        mt[f * 3] = animRoot[f][0];
        mt[f * 3 + 1] = animRoot[f][1];
        mt[f * 3 + 2] = animRoot[f][2];
        // Rotacion en grados sobre Y, con signo invertido; mismo hemisferio que el cuadro anterior.
        Quaternionf q = new Quaternionf().rotateY((float) Math.toRadians(-animRoot[f][3]));
        if (f > 0 && mr[(f - 1) * 4] * q.x + mr[(f - 1) * 4 + 1] * q.y
            + mr[(f - 1) * 4 + 2] * q.z + mr[(f - 1) * 4 + 3] * q.w < 0) {
          q.set(-q.x, -q.y, -q.z, -q.w);
        }
        mr[f * 4] = q.x; mr[f * 4 + 1] = q.y; mr[f * 4 + 2] = q.z; mr[f * 4 + 3] = q.w;
      }
      reducedChannel(moveNode, "translation", mt, 3, TOL_ROOT_M, null, "LINEAR");
      reducedChannel(moveNode, "rotation", mr, 4, TOL_ROTATION, null, "LINEAR");
      rootNode = moveNode;
    }

    JsonObject gltf = new JsonObject();
    JsonObject asset = new JsonObject();
    asset.addProperty("version", "2.0");
    asset.addProperty("generator", "WelveZo");
    gltf.add("asset", asset);
    gltf.addProperty("scene", 0);
    JsonArray scenes = new JsonArray(); JsonObject scene = new JsonObject();
    JsonArray sceneNodes = new JsonArray(); sceneNodes.add(rootNode); scene.add("nodes", sceneNodes);
    scenes.add(scene); gltf.add("scenes", scenes);
    gltf.add("nodes", nodes);
    if (!animChannels.isEmpty()) {
      JsonObject anim = new JsonObject();
      anim.addProperty("name", "grabacion");
      anim.add("channels", animChannels);
      anim.add("samplers", animSamplers);
      JsonArray anims = new JsonArray(); anims.add(anim); gltf.add("animations", anims);
    }
    if (!meshes.isEmpty()) gltf.add("meshes", meshes);
    if (!skins.isEmpty()) gltf.add("skins", skins);
    if (!materials.isEmpty()) gltf.add("materials", materials);
    if (!images.isEmpty()) {
      gltf.add("images", images); gltf.add("textures", texturesJson); gltf.add("samplers", samplers);
    }
    if (bin.size() > 0) {
      gltf.add("accessors", bin.accessors());
      gltf.add("bufferViews", bin.bufferViews());
      JsonArray buffers = new JsonArray(); JsonObject buffer = new JsonObject();
      // Rounded up to 4 so it matches the padded BIN chunk. For example, 13 becomes 16.
      buffer.addProperty("byteLength", roundUp4(bin.size())); buffers.add(buffer);
      gltf.add("buffers", buffers);
    }
    return gltf;
  }

  private List<Joint> flatten(MobModel.Piece piece) {
    List<Joint> joints = new ArrayList<>();
    for (Bone r : piece.roots) walk(r, -1, new Matrix4f(), joints);
    return joints;
  }

  private void walk(Bone bone, int parent, Matrix4f parentGlobal, List<Joint> joints) {
    Matrix4f global = new Matrix4f(parentGlobal).mul(localMatrix(bone));
    // Only rotation helpers that have a parent joint and no children are collapsed. Their cubes
    // are re-expressed in the host's space and no joint is made, so no other joint can reference
    // them.
    if (collapseHelpers && bone.isRotationHelper && parent >= 0 && bone.children.isEmpty()) {
      Joint host = joints.get(parent);
      // hostGlobal⁻¹ · helperGlobal takes points from the helper's space into the host's.
      Matrix4f toHost = new Matrix4f(host.globalRest).invert().mul(global);
      for (Cube c : bone.cubes) host.cubes.add(transform(c, toHost));
      return;
    }
    joints.add(new Joint(bone, parent, global));
    int self = joints.size() - 1;
    for (Bone child : bone.children) walk(child, self, global, joints);
  }

  private static Matrix4f localMatrix(Bone b) {
    // Orden de Minecraft: traslacion, luego rot Z, Y, X, luego escala.
    return new Matrix4f().translate(b.x, b.y, b.z).rotateZ(b.zRot).rotateY(b.yRot).rotateX(b.xRot)
        .scale(b.xScale, b.yScale, b.zScale);
  }

  /** Copia del cubo con sus caras corridas por la matriz (para colapsar un helper al host); los limites
   *  se miden de nuevo sobre las caras corridas, en el espacio del host. */
  private static Cube transform(Cube src, Matrix4f m) {
    Cube out = new Cube(src.faces.length);
    out.material = src.material;
    out.minX = out.minY = out.minZ = Float.MAX_VALUE;
    out.maxX = out.maxY = out.maxZ = -Float.MAX_VALUE;
    Vector3f v = new Vector3f();
    for (int f = 0; f < src.faces.length; f++) {
      Cube.Face a = src.faces[f], b = out.faces[f];
      System.arraycopy(a.uv, 0, b.uv, 0, a.uv.length);
      System.arraycopy(a.color, 0, b.color, 0, 4);
      for (int i = 0; i < 4; i++) {
        v.set(a.pos[i * 3], a.pos[i * 3 + 1], a.pos[i * 3 + 2]);
        m.transformPosition(v);
        b.pos[i * 3] = v.x; b.pos[i * 3 + 1] = v.y; b.pos[i * 3 + 2] = v.z;
        out.minX = Math.min(out.minX, v.x); out.minY = Math.min(out.minY, v.y); out.minZ = Math.min(out.minZ, v.z);
        out.maxX = Math.max(out.maxX, v.x); out.maxY = Math.max(out.maxY, v.y); out.maxZ = Math.max(out.maxZ, v.z);
      }
      v.set(a.nx, a.ny, a.nz);
      // Normalized again, since the matrix scale changes the length.
      m.transformDirection(v).normalize();
      b.nx = v.x; b.ny = v.y; b.nz = v.z;
    }
    return out;
  }

  private JsonObject boneNode(Bone b) {
    JsonObject n = new JsonObject();
    n.addProperty("name", b.name);
    if (b.x != 0 || b.y != 0 || b.z != 0) {
      JsonArray t = new JsonArray(); t.add(b.x); t.add(b.y); t.add(b.z); n.add("translation", t);
    }
    if (b.xRot != 0 || b.yRot != 0 || b.zRot != 0) {
      Quaternionf q = new Quaternionf().rotateZ(b.zRot).rotateY(b.yRot).rotateX(b.xRot);
      JsonArray r = new JsonArray(); r.add(q.x); r.add(q.y); r.add(q.z); r.add(q.w);
      n.add("rotation", r);
    }
    if (b.xScale != 1 || b.yScale != 1 || b.zScale != 1) {
      JsonArray s = new JsonArray(); s.add(b.xScale); s.add(b.yScale); s.add(b.zScale); n.add("scale", s);
    }
    return n;
  }

  /** Caras agrupadas por material. {@code includeMaterial} recorta por capa. Nulo si vacia. */
  private Integer buildMesh(MobModel.Piece piece, List<Joint> joints, Map<Long, Integer> matMap,
                            JsonArray meshes, IntPredicate includeMaterial, String name) {
    List<Float> pos = new ArrayList<>(), nrm = new ArrayList<>(), uv = new ArrayList<>();
    List<Integer> jnt = new ArrayList<>();
    List<Float> wgt = new ArrayList<>();
    // Indices por clave de material.
    Map<Long, List<Integer>> idxByMat = new LinkedHashMap<>();
    // This is 1 when the piece has no materials, matching the single default material in
    // buildGltf.
    int matCount = piece.materials.isEmpty() ? 1 : piece.materials.size();

    Vector3f v = new Vector3f();

    for (int ji = 0; ji < joints.size(); ji++) {
      Joint j = joints.get(ji);
      for (Cube cube : j.cubes) {
        int mi = Math.max(0, Math.min(cube.material, matCount - 1));
        if (!includeMaterial.test(mi)) continue;
        for (Cube.Face face : cube.faces) {
          long key = matKey(mi, face.color[0]);
          int gm = matMap.get(key);
          List<Integer> idx = idxByMat.computeIfAbsent(key, k -> new ArrayList<>());
          BufferedImage glow = glowMasks.get(gm);
          float[] remap = uvRemap.get(gm);
          // Desplazamiento en pixeles: separa los pases apilados de una capa y los materiales glint.
          float lift = passRank(piece, mi) * PASS_OFFSET + (glintMaterials.contains(gm) ? GLINT_OFFSET : 0.0f);
          // Con mascara de brillo solo entran las caras que cubren algun pixel visible.
          if (glow != null && !glows(glow, face.uv, remap)) continue;
          int base = pos.size() / 3;
          for (int k = 0; k < 4; k++) {
            v.set(face.pos[k * 3] + inflate(face.pos[k * 3], cube.minX, cube.maxX, face.nx, lift),
                  face.pos[k * 3 + 1] + inflate(face.pos[k * 3 + 1], cube.minY, cube.maxY, face.ny, lift),
                  face.pos[k * 3 + 2] + inflate(face.pos[k * 3 + 2], cube.minZ, cube.maxZ, face.nz, lift));
            // Vertices are baked into the global rest pose with weight 1 on joint ji. ji is also
            // this joint's position in the skin's joint list, and buildSkin uses the inverse of
            // the same globalRest.
            j.globalRest.transformPosition(v);
            pos.add(v.x); pos.add(v.y); pos.add(v.z);
            v.set(face.nx, face.ny, face.nz);
            j.globalRest.transformDirection(v).normalize();
            nrm.add(v.x); nrm.add(v.y); nrm.add(v.z);
            if (remap != null) {
              // This maps atlas UV into the crop. With u0 = 0.25 and width 0.125, u = 0.3125
              // becomes 0.5.
              uv.add((face.uv[k * 2] - remap[0]) / remap[2]);
              uv.add((face.uv[k * 2 + 1] - remap[1]) / remap[3]);
            } else {
              uv.add(face.uv[k * 2]); uv.add(face.uv[k * 2 + 1]);
            }
            jnt.add(ji); jnt.add(0); jnt.add(0); jnt.add(0);
            wgt.add(1f); wgt.add(0f); wgt.add(0f); wgt.add(0f);
          }
          // El winding sigue a la normal de la cara: si el cross-product apunta en contra, se invierte.
          float ax = pos.get(base * 3), ay = pos.get(base * 3 + 1), az = pos.get(base * 3 + 2);
          float e1x = pos.get((base + 1) * 3) - ax, e1y = pos.get((base + 1) * 3 + 1) - ay, e1z = pos.get((base + 1) * 3 + 2) - az;
          float e2x = pos.get((base + 2) * 3) - ax, e2y = pos.get((base + 2) * 3 + 1) - ay, e2z = pos.get((base + 2) * 3 + 2) - az;
          float gx = e1y * e2z - e1z * e2y, gy = e1z * e2x - e1x * e2z, gz = e1x * e2y - e1y * e2x;
          float dot = gx * nrm.get(base * 3) + gy * nrm.get(base * 3 + 1) + gz * nrm.get(base * 3 + 2);
          if (dot >= 0) {
            idx.add(base); idx.add(base + 1); idx.add(base + 2);
            idx.add(base); idx.add(base + 2); idx.add(base + 3);
          } else {
            idx.add(base); idx.add(base + 2); idx.add(base + 1);
            idx.add(base); idx.add(base + 3); idx.add(base + 2);
          }
        }
      }
    }
    // A layer with no faces left produces no mesh.
    if (pos.isEmpty()) return null;

    int accPos = bin.pushFloats(toFloats(pos), 3, true);
    int accNrm = bin.pushFloats(toFloats(nrm), 3, false);
    int accUv = bin.pushFloats(toFloats(uv), 2, false);
    int accJnt = bin.pushJoints(toInts(jnt));
    int accWgt = bin.pushFloats(toFloats(wgt), 4, false);

    JsonObject attrs = new JsonObject();
    attrs.addProperty("POSITION", accPos); attrs.addProperty("NORMAL", accNrm);
    attrs.addProperty("TEXCOORD_0", accUv); attrs.addProperty("JOINTS_0", accJnt);
    attrs.addProperty("WEIGHTS_0", accWgt);

    JsonArray prims = new JsonArray();
    for (Map.Entry<Long, List<Integer>> e : idxByMat.entrySet()) {
      List<Integer> idx = e.getValue();
      if (idx.isEmpty()) continue;
      JsonObject prim = new JsonObject();
      // All primitives share the same vertex accessors, and each primitive gets only its own
      // indices.
      prim.add("attributes", attrs.deepCopy());
      prim.addProperty("indices", bin.pushIndices(toInts(idx)));
      prim.addProperty("material", matMap.get(e.getKey()));
      prims.add(prim);
    }
    JsonObject mesh = new JsonObject();
    mesh.addProperty("name", name);
    mesh.add("primitives", prims);
    meshes.add(mesh);
    return meshes.size() - 1;
  }

  private int buildSkin(MobModel.Piece piece, List<Joint> joints, JsonArray skins) {
    // Inverse bind matrices: inversa del transform global en reposo.
    float[] ibm = new float[joints.size() * 16];
    Matrix4f inv = new Matrix4f();
    for (int i = 0; i < joints.size(); i++) {
      joints.get(i).globalRest.invert(inv);
      inv.get(ibm, i * 16);
    }
    int acc = bin.pushMatrices(ibm);

    JsonArray jointNodes = new JsonArray();
    for (Joint j : joints) jointNodes.add(j.node);
    JsonObject skin = new JsonObject();
    skin.addProperty("name", piece.name + "_skin");
    skin.addProperty("inverseBindMatrices", acc);
    skin.add("joints", jointNodes);
    skins.add(skin);
    return skins.size() - 1;
  }

  // --- materiales y texturas ---
  // Material glTF -> {u0, v0, ancho, alto} del recorte dentro de la textura original.
  private final Map<Integer, float[]> uvRemap = new HashMap<>();

  /** Desplaza una coordenada hacia afuera del centro del cubo; en un eje plano, sobre la normal. */
  private static float inflate(float value, float min, float max, float normal, float lift) {
    // With no lift, the geometry is left exactly as is.
    if (lift == 0f) return 0f;
    // A flat axis (extent under 1e-4) is pushed along the face normal. Other axes move away from
    // the cube center. For a cube from 0 to 4 with lift 0.1, 4 becomes 4.1 and 0 becomes -0.1, and
    // a value exactly at the center stays put.
    if (max - min < 1e-4f) return normal * lift;
    return Math.signum(value - (min + max) * 0.5f) * lift;
  }

  /** Clave de material dentro de un modelo: indice de material + color opaco. */
  private static long matKey(int material, int argb) {
    // The alpha is forced to opaque, so colors that differ only in alpha share a key and a
    // material. The material index occupies the high 32 bits.
    return ((long) material) << 32 | ((argb | 0xFF000000) & 0xFFFFFFFFL);
  }

  /** Tinta un PNG hacia el color de los vértices (mezcla canal × canal / 255). */
  private static byte[] tint(byte[] png, int argb) {
    BufferedImage img = decode(png);
    // If the image can't be decoded, the untinted bytes are returned.
    if (img == null) return png;
    int tr = (argb >> 16) & 0xFF, tg = (argb >> 8) & 0xFF, tb = argb & 0xFF;
    BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < img.getHeight(); y++) {
      for (int x = 0; x < img.getWidth(); x++) {
        int c = img.getRGB(x, y);
        // Integer multiply then divide by 255, and alpha is kept. For example, 200 tinted by 128
        // gives 100.
        int rr = (((c >> 16) & 0xFF) * tr) / 255;
        int gg = (((c >> 8) & 0xFF) * tg) / 255;
        int bb = ((c & 0xFF) * tb) / 255;
        out.setRGB(x, y, (c & 0xFF000000) | (rr << 16) | (gg << 8) | bb);
      }
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageIO.write(out, "png", bytes);
      return bytes.toByteArray();
    } catch (IOException e) {
      return png;
    }
  }

  /** Limites UV {u0, v0, u1, v1} de cada material sobre sus caras. */
  private static float[][] uvBounds(List<Joint> joints, int count) {
    float[][] b = new float[count][];
    for (Joint j : joints) for (Cube cube : j.cubes) {
      int mi = Math.max(0, Math.min(cube.material, count - 1));
      for (Cube.Face f : cube.faces) for (int k = 0; k < 4; k++) {
        float u = f.uv[k * 2], v = f.uv[k * 2 + 1];
        // A material with no faces keeps a null entry.
        if (b[mi] == null) b[mi] = new float[]{u, v, u, v};
        else {
          b[mi][0] = Math.min(b[mi][0], u); b[mi][1] = Math.min(b[mi][1], v);
          b[mi][2] = Math.max(b[mi][2], u); b[mi][3] = Math.max(b[mi][3], v);
        }
      }
    }
    return b;
  }

  /** Recorta la textura del material al bloque pedido y registra su remap para las caras. */
  private byte[] cropAtlas(byte[] png, float[] bounds, int gltfMaterial) {
    BufferedImage img = decode(png);
    if (img == null) return png;
    int w = img.getWidth(), h = img.getHeight();
    // Floor and ceil cover partly used pixels. On a 64 px texture, bounds 0.25 to 0.375 give
    // pixels 16 to 24.
    int x0 = Math.max(0, (int) Math.floor(bounds[0] * w));
    int y0 = Math.max(0, (int) Math.floor(bounds[1] * h));
    int x1 = Math.min(w, (int) Math.ceil(bounds[2] * w));
    int y1 = Math.min(h, (int) Math.ceil(bounds[3] * h));
    // For an empty crop, the original image is returned and no remap is registered, so the faces
    // keep their atlas UVs.
    if (x1 <= x0 || y1 <= y0) return png;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageIO.write(img.getSubimage(x0, y0, x1 - x0, y1 - y0), "png", bytes);
      // The remap is registered only when the crop was written.
      uvRemap.put(gltfMaterial, new float[]{x0 / (float) w, y0 / (float) h, (x1 - x0) / (float) w,
          (y1 - y0) / (float) h});
      return bytes.toByteArray();
    } catch (IOException e) {
      return png;
    }
  }

  /** Indices glTF de los materiales con glint. */
  private final Set<Integer> glintMaterials = new HashSet<>();

  private static final float GLINT_OFFSET = 0.15f;
  private static final float PASS_OFFSET = 0.1f;

  /** Cantidad de materiales anteriores de la misma capa. */
  private static int passRank(MobModel.Piece piece, int mi) {
    if (piece.materials.isEmpty()) return 0;
    String layer = piece.materials.get(mi).layer;
    int rank = 0;
    for (int i = 0; i < mi; i++) if (piece.materials.get(i).layer.equals(layer)) rank++;
    return rank;
  }

  /** Mascaras de brillo de los materiales emisivos, por indice glTF. */
  private final Map<Integer, BufferedImage> glowMasks = new HashMap<>();

  private static BufferedImage decode(byte[] png) {
    try {
      return ImageIO.read(new ByteArrayInputStream(png));
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  /** Si algun pixel dentro del rectangulo UV de la cara tiene alfa distinto de cero. Con {@code remap}
   *  (textura recortada) las UV se pasan al recorte, como en la malla. */
  private static boolean glows(BufferedImage img, float[] uv, float[] remap) {
    float u0 = Float.MAX_VALUE, v0 = Float.MAX_VALUE, u1 = -Float.MAX_VALUE, v1 = -Float.MAX_VALUE;
    for (int k = 0; k < 4; k++) {
      float u = remap != null ? (uv[k * 2] - remap[0]) / remap[2] : uv[k * 2];
      float v = remap != null ? (uv[k * 2 + 1] - remap[1]) / remap[3] : uv[k * 2 + 1];
      u0 = Math.min(u0, u); u1 = Math.max(u1, u);
      v0 = Math.min(v0, v); v1 = Math.max(v1, v);
    }
    int w = img.getWidth(), h = img.getHeight();
    // The upper edge is exclusive, so u from 0.25 to 0.375 on 64 px checks pixels 16 through 23.
    int x0 = Math.max(0, (int) Math.floor(u0 * w)), x1 = Math.min(w - 1, (int) Math.ceil(u1 * w) - 1);
    int y0 = Math.max(0, (int) Math.floor(v0 * h)), y1 = Math.min(h - 1, (int) Math.ceil(v1 * h) - 1);
    // Math.max ensures at least one pixel is checked for a zero-width face.
    for (int y = y0; y <= Math.max(y0, y1) && y < h; y++)
      for (int x = x0; x <= Math.max(x0, x1) && x < w; x++)
        if ((img.getRGB(x, y) >>> 24) != 0) return true;
    return false;
  }

  /**
   * Convierte una textura aditiva en recorte: opaco donde el alfa es al menos 128 y el canal mas
   * brillante al menos 8, transparente el resto.
   */
  private static byte[] additiveToAlpha(byte[] png) {
    try {
      BufferedImage src = ImageIO.read(new ByteArrayInputStream(png));
      if (src == null) return png;
      int w = src.getWidth(), h = src.getHeight();
      BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int argb = src.getRGB(x, y);
          int a = argb >>> 24;
          int max = Math.max((argb >> 16) & 0xFF, Math.max((argb >> 8) & 0xFF, argb & 0xFF));
          // A pixel becomes fully opaque with its color kept, or fully transparent. For example,
          // alpha 200 and max channel 5 gives transparent.
          out.setRGB(x, y, a >= 128 && max >= 8 ? argb | 0xFF000000 : 0);
        }
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageIO.write(out, "png", bytes);
      return bytes.toByteArray();
    } catch (IOException | RuntimeException e) {
      return png;
    }
  }

  private int buildMaterial(MobModel.Material material, TextureSource textures, MobModel model,
                            JsonArray images, JsonArray texturesJson, JsonArray materials, int tintArgb) {
    Integer texIndex = null;
    // Tinte solo si el color de vertice no es blanco.
    boolean tinted = (tintArgb & 0x00FFFFFF) != 0x00FFFFFF;
    if (material.texture != null && textures != null) {
      try {
        byte[] png = textures.read(material.texture);
        // Las texturas del atlas se recortan al bloque que ocupan; el recorte se cachea en la fuente.
        if (png != null && png.length > 0 && material.texture.contains("/atlas/") && pendingUvBounds != null) {
          String clave = material.texture + Arrays.toString(pendingUvBounds);
          Recorte hecho = textures.recorte(clave);
          if (hecho != null) {
            png = hecho.png();
            // materials.size() is the glTF index this material will get once it is added at the
            // end, so nothing may be added to materials before then. The remap and glow mask are
            // keyed by that index.
            uvRemap.put(materials.size(), hecho.remap());
          } else {
            png = cropAtlas(png, pendingUvBounds, materials.size());
            float[] remap = uvRemap.get(materials.size());
            if (remap != null) textures.guardarRecorte(clave, new Recorte(png, remap));
          }
        }
        // El color de vertice se hornea en la textura.
        if (png != null && png.length > 0 && tinted) png = tint(png, tintArgb);
        // materials.size() es el indice glTF que tendra este material.
        if (png != null && png.length > 0 && material.emissive) {
          png = additiveToAlpha(png);
          glowMasks.put(materials.size(), decode(png));
        }
        if (png != null && png.length > 0) {
          int view = bin.pushBytes(png);
          JsonObject img = new JsonObject(); img.addProperty("bufferView", view);
          img.addProperty("mimeType", "image/png");
          img.addProperty("name", material.texture);
          images.add(img);
          JsonObject tex = new JsonObject(); tex.addProperty("sampler", 0);
          tex.addProperty("source", images.size() - 1);
          texturesJson.add(tex);
          texIndex = texturesJson.size() - 1;
        }
      } catch (IOException e) {
        // A texture read failure only warns. The material is still made, without a texture.
        model.warn("no se pudo leer la textura '" + material.texture + "': " + e.getMessage());
      }
    }

    JsonObject pbr = new JsonObject();
    if (texIndex != null) {
      JsonObject t = new JsonObject(); t.addProperty("index", texIndex);
      pbr.add("baseColorTexture", t);
    }
    pbr.addProperty("metallicFactor", 0.0f);
    pbr.addProperty("roughnessFactor", 1.0f);
    JsonObject mat = new JsonObject();
    // Los tintados se nombran con su color en hex.
    mat.addProperty("name", tinted
        ? material.name + "_" + String.format("%06x", tintArgb & 0x00FFFFFF) : material.name);
    mat.add("pbrMetallicRoughness", pbr);
    if (material.glint) {
      // Glint: color violeta semitransparente y emisivo, mezclado con BLEND.
      JsonArray tint = new JsonArray();
      tint.add(0.55f); tint.add(0.3f); tint.add(1.0f); tint.add(0.35f);
      pbr.add("baseColorFactor", tint);
      JsonArray em = new JsonArray();
      em.add(0.35f); em.add(0.15f); em.add(0.7f);
      mat.add("emissiveFactor", em);
      if (texIndex != null) {
        JsonObject et = new JsonObject(); et.addProperty("index", texIndex);
        mat.add("emissiveTexture", et);
      }
      glintMaterials.add(materials.size());
      mat.addProperty("alphaMode", "BLEND");
    } else {
      // Texels at 50% alpha or above are drawn and the rest are cut. Only glint blends.
      mat.addProperty("alphaMode", "MASK");
      mat.addProperty("alphaCutoff", 0.5f);
    }
    mat.addProperty("doubleSided", true);
    // Emisivos: la textura se usa tambien como emision.
    if (material.emissive) {
      JsonArray em = new JsonArray();
      // If the material is also glint, this replaces the glint emissiveFactor with white.
      em.add(1f); em.add(1f); em.add(1f); mat.add("emissiveFactor", em);
      if (texIndex != null) {
        JsonObject et = new JsonObject(); et.addProperty("index", texIndex);
        mat.add("emissiveTexture", et);
      }
    }
    materials.add(mat);
    return materials.size() - 1;
  }

  // --- util ---

  private static byte[] pad(byte[] data, byte filler) {
    int rem = data.length % 4;
    // For example, 13 bytes become 16 with 3 filler bytes.
    if (rem == 0) return data;
    byte[] out = new byte[data.length + (4 - rem)];
    System.arraycopy(data, 0, out, 0, data.length);
    for (int i = data.length; i < out.length; i++) out[i] = filler;
    return out;
  }

  private static int roundUp4(int n) {
    return (n + 3) & ~3;
  }

  private static float[] toFloats(List<Float> list) {
    float[] out = new float[list.size()];
    for (int i = 0; i < out.length; i++) out[i] = list.get(i);
    return out;
  }

  private static int[] toInts(List<Integer> list) {
    int[] out = new int[list.size()];
    for (int i = 0; i < out.length; i++) out[i] = list.get(i);
    return out;
  }
}
