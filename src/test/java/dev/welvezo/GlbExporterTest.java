package dev.welvezo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvezo.export.GlbExporter;
import dev.welvezo.model.Bone;
import dev.welvezo.model.Cube;
import dev.welvezo.model.MobModel;
import dev.welvezo.model.PistaPose;
import dev.welvezo.model.Pose;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlbExporterTest {

    /** PNG de 32x32: opaco y brillante solo en el cuadro de pixeles [16, 24). */
    private static byte[] png() throws Exception {
        // Opaque pixels 16 to 23 match UVs [0.5, 0.75) on a 32-pixel texture.
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        for (int y = 16; y < 24; y++) for (int x = 16; x < 24; x++) img.setRGB(x, y, 0xFFFFE080);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Cara plana en z=0 sobre el rectangulo UV [u0, u1], con las mismas esquinas en pixeles. */
    private static void cara(Cube.Face f, float u0, float u1) {
        // Corners go counter-clockwise on the square [u0, u1]².
        float[][] e = {{u0, u0}, {u1, u0}, {u1, u1}, {u0, u1}};
        for (int k = 0; k < 4; k++) {
            // Positions are UV × 16. Face 0 spans 8 to 12 and face 1 spans 12 to 16.
            f.pos[k * 3] = e[k][0] * 16; f.pos[k * 3 + 1] = e[k][1] * 16;
            f.uv[k * 2] = e[k][0]; f.uv[k * 2 + 1] = e[k][1];
        }
        f.nz = 1;
    }

    /** Un hueso "root" con una caja de dos caras sobre la textura dada. */
    private static MobModel modelo(String textura, boolean emisivo) {
        MobModel m = new MobModel("minecraft:cow", MobModel.Source.VERTEX_CAPTURE);
        MobModel.Piece p = new MobModel.Piece("mob");
        p.materials.add(new MobModel.Material("0_piel", textura, emisivo));
        Bone root = new Bone("root");
        Cube c = new Cube(2);
        // Face 0 samples the bright pixels 16 to 24. Face 1 samples pixels 24 to 32, which are
        // transparent.
        cara(c.faces[0], 0.5f, 0.75f);
        cara(c.faces[1], 0.75f, 1f);
        root.cubes.add(c);
        p.roots.add(root);
        m.pieces.add(p);
        return m;
    }

    @Test
    void elMismoExportadorEscribeCadaModeloComoUnoNuevo() throws Exception {
        byte[] png = png();
        PistaPose pista = new PistaPose();
        // Two poses that differ only in the fourth value, at times 0 and 1.
        for (float giro : new float[]{0f, 0.5f}) pista.agregar(new Pose(new String[]{"root"}, new float[]{0, 0, 0, giro, 0, 0, 1, 1, 1}));
        float[] tiempos = {0f, 1f};
        GlbExporter usado = new GlbExporter(true).animation(pista, tiempos, null);
        // Primero un modelo del atlas (su textura se recorta), luego otro con su textura suelta.
        usado.write(modelo("minecraft:textures/atlas/blocks.png", false), t -> png, OutputStream.nullOutputStream());
        ByteArrayOutputStream segundo = new ByteArrayOutputStream(), nuevo = new ByteArrayOutputStream();
        usado.write(modelo("minecraft:textures/entity/cow/cow.png", false), t -> png, segundo);
        new GlbExporter(true).animation(pista, tiempos, null).write(modelo("minecraft:textures/entity/cow/cow.png", false), t -> png, nuevo);
        // The second write must match a fresh exporter byte for byte, so nothing from the atlas
        // model may leak into it.
        assertArrayEquals(nuevo.toByteArray(), segundo.toByteArray());
    }

    @Test
    void unEmisivoDelAtlasConservaLasCarasQueBrillanEnElRecorte(@TempDir Path dir) throws Exception {
        byte[] png = png();
        Path archivo = dir.resolve("brillo.glb");
        try (OutputStream out = Files.newOutputStream(archivo)) {
            new GlbExporter(true).write(modelo("minecraft:textures/atlas/blocks.png", true), t -> png, out);
        }
        // La primera cara cae sobre los pixeles que brillan; la segunda, sobre los transparentes.
        assertEquals(4, new Glb(archivo).vertices());
    }

    @Test
    void unAyudanteFundidoEnSuHuesoSeSeparaHaciaAfuera(@TempDir Path dir) throws Exception {
        MobModel m = new MobModel("minecraft:cow", MobModel.Source.VERTEX_CAPTURE);
        MobModel.Piece p = new MobModel.Piece("mob");
        // Dos pases en la misma capa: el segundo se separa del primero.
        p.materials.add(new MobModel.Material("0_piel", null, false));
        p.materials.add(new MobModel.Material("1_encima", null, false));
        Bone host = new Bone("root"), ayudante = new Bone("giro");
        ayudante.isRotationHelper = true;
        // The helper sits 10 units along x inside its host.
        ayudante.x = 10;
        Cube c = new Cube(2);
        c.material = 1;
        // Its box is [0, 2]³, and both faces use material 1.
        c.maxX = c.maxY = c.maxZ = 2;
        // Las caras x=0 y x=2 de la caja [0, 2]^3 del ayudante.
        for (int f = 0; f < 2; f++) {
            float[][] e = {{0, 0}, {2, 0}, {2, 2}, {0, 2}};
            for (int k = 0; k < 4; k++) {
                c.faces[f].pos[k * 3] = f * 2; c.faces[f].pos[k * 3 + 1] = e[k][0]; c.faces[f].pos[k * 3 + 2] = e[k][1];
            }
            // Face 0 points to -x and face 1 to +x.
            c.faces[f].nx = f == 0 ? -1 : 1;
        }
        ayudante.cubes.add(c);
        host.addChild(ayudante);
        p.roots.add(host);
        m.pieces.add(p);
        Path archivo = dir.resolve("ayudante.glb");
        try (OutputStream out = Files.newOutputStream(archivo)) {
            // No texture function and no textures; only the geometry is checked.
            new GlbExporter(true).write(m, null, out);
        }
        Glb glb = new Glb(archivo);
        var posicion = glb.arr("accessors").get(glb.arr("meshes").get(0).getAsJsonObject().getAsJsonArray("primitives")
                .get(0).getAsJsonObject().getAsJsonObject("attributes").get("POSITION").getAsInt()).getAsJsonObject();
        // En el espacio del hueso la caja va de x=10 a x=12: cada cara sale 0.1 hacia su lado.
        assertEquals(9.9f, posicion.getAsJsonArray("min").get(0).getAsFloat(), 1e-4f);
        assertEquals(12.1f, posicion.getAsJsonArray("max").get(0).getAsFloat(), 1e-4f);
        // After merging, only the host node remains.
        assertTrue(glb.nombresDeNodos().contains("root") && !glb.nombresDeNodos().contains("giro"), "el ayudante se fundio");
    }
}
