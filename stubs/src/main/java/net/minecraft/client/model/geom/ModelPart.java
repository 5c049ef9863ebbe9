// Stand-in for Minecraft's ModelPart (not served by any registry): a named box tree drawn through a PoseStack.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
    public float x, y, z, xRot, yRot, zRot, xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    public final Map<String, ModelPart> children;
    private final List<Cube> cubes;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public void render(PoseStack ps, VertexConsumer out, int light, int overlay) { render(ps, out, light, overlay, -1); }

    public void render(PoseStack ps, VertexConsumer out, int light, int overlay, int color) {
        if (!visible) return;
        ps.pushPose();
        translateAndRotate(ps);
        for (Cube c : cubes) c.emit(ps.last(), out, light, overlay, color);
        for (ModelPart c : children.values()) c.render(ps, out, light, overlay, color);
        ps.popPose();
    }

    public void translateAndRotate(PoseStack ps) {
        ps.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0 || yRot != 0 || zRot != 0) ps.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) ps.scale(xScale, yScale, zScale);
    }

    /** A box in model pixels whose faces take their UVs from the box layout at (u, v) of the texture. */
    public static final class Cube {
        /** Corners of the faces DOWN, UP, NORTH, SOUTH, WEST, EAST; corner bits: 1 = max x, 2 = max y, 4 = max z. */
        public static final String FACES = "015467321023457604625137";
        private final float[] pos = new float[72], uv = new float[48];

        public Cube(float u, float v, float x0, float y0, float z0, float w, float h, float d, float grow, float texW, float texH) {
            float[] lo = {x0 - grow, y0 - grow, z0 - grow}, hi = {x0 + w + grow, y0 + h + grow, z0 + d + grow};
            // face rectangles of the box layout: top and bottom above, the four sides below them
            float[][] rect = {{u + d, v, u + d + w, v + d}, {u + d + w, v, u + d + w + w, v + d},
                    {u + d, v + d, u + d + w, v + d + h}, {u + d + d + w, v + d, u + d + d + w + w, v + d + h},
                    {u, v + d, u + d, v + d + h}, {u + d + w, v + d, u + d + d + w, v + d + h}};
            for (int i = 0; i < 24; i++) {
                int c = FACES.charAt(i) - '0';
                for (int a = 0; a < 3; a++) pos[i * 3 + a] = ((c >> a & 1) == 0 ? lo[a] : hi[a]) / 16f;
                float[] r = rect[i / 4];
                uv[i * 2] = (i % 4 == 0 || i % 4 == 3 ? r[0] : r[2]) / texW;
                uv[i * 2 + 1] = (i % 4 < 2 ? r[1] : r[3]) / texH;
            }
        }

        void emit(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, int color) {
            Matrix4f m = pose.pose();
            Vector3f p = new Vector3f(), n = new Vector3f();
            for (int i = 0; i < 24; i++) {
                if (i % 4 == 0) {
                    Direction d = Direction.values()[i / 4];
                    pose.normal().transform(d.getStepX(), d.getStepY(), d.getStepZ(), n).normalize();
                }
                m.transformPosition(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2], p);
                out.addVertex(p.x, p.y, p.z).setColor(color).setUv(uv[i * 2], uv[i * 2 + 1]).setOverlay(overlay).setLight(light)
                        .setNormal(n.x, n.y, n.z);
            }
        }
    }
}
