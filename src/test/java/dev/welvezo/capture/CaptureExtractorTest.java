/*
 * Fills a PoseTree and its CaptureBuffers by hand the way a renderer would, pushing nodes and
 * writing quads, then checks how CaptureExtractor turns them into bones and pieces.
 */
package dev.welvezo.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.welvezo.model.MobModel;
import dev.welvezo.model.Pose;

import java.util.HashSet;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class CaptureExtractorTest {

    private static final RenderType PIEL = RenderType.entityCutoutNoCull(ResourceLocation.withDefaultNamespace("textures/entity/cow/cow.png"));

    /** Una cara de un bloque de lado en el nodo abierto, a la altura z. */
    private static void cara(CaptureBuffers b, float z) {
        // UV equals each corner's x and y, so the quad spans the whole texture once; all four
        // vertices go to the buffer for PIEL.
        for (float[] e : new float[][]{{0, 0}, {1, 0}, {1, 1}, {0, 1}}) {
            b.getBuffer(PIEL).addVertex(e[0], e[1], z).setUv(e[0], e[1]).setNormal(0, 0, 1).setColor(255, 255, 255, 255);
        }
    }

    /** Una capa del renderer: un nodo sin nombre con la pieza nombrada adentro. */
    private static void capa(PoseTree t, CaptureBuffers b, String pieza) {
        t.pushPose();
        t.announce(null, pieza);
        t.pushPose();
        cara(b, 0);
        t.popPose();
        t.popPose();
    }

    @Test
    void lasPiezasDelMismoNombreEnOtraCapaSonHuesosDistintos() {
        PoseTree t = new PoseTree();
        CaptureBuffers b = new CaptureBuffers(t);
        capa(t, b, "root/head");
        capa(t, b, "root/head"); // la capa de encima repite los nombres del modelo
        Pose pose = CaptureExtractor.buildPose(t, b, true);
        // Each layer pushes two nodes; if the second layer's repeated names merged its bones into
        // the first's, the set of keys would fall below 4.
        assertEquals(4, new HashSet<>(List.of(pose.llaves)).size(), List.of(pose.llaves).toString());
    }

    @Test
    void unCuboSueltoBajoLaRaizNoSePierdeAlFundir() {
        PoseTree t = new PoseTree();
        CaptureBuffers b = new CaptureBuffers(t);
        // One unnamed node directly under the root holds two faces, at z 0 and z 1, with no
        // announce call.
        t.pushPose();
        cara(b, 0);
        cara(b, 1);
        t.popPose();
        MobModel m = CaptureExtractor.build("minecraft:minecart", t, b, true);
        assertEquals(1, m.pieces.size(), m.warnings.toString());
        assertEquals(2, m.pieces.get(0).roots.get(0).cubes.get(0).faces.length);
    }
}
