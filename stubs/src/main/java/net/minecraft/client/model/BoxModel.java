// Stand-in's own model of the entities (Minecraft's per-mob models are not served by any registry): part trees baked from a small text table, posed by part name.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public class BoxModel<T extends Entity> extends HierarchicalModel<T> {
    /** "@model [texture size, 64 if absent]", then "part parent x y z: cube; cube" with a cube as
     *  "u v x y z w h d [grow]", all in model pixels (y down for mobs, feet at y = 24). */
    private static final String DATA = """
@cow
head root 0 4 -9: 0 0 -4 -4 -6 8 8 6; 30 0 -5 -5 -4 1 3 1; 30 0 4 -5 -4 1 3 1
body root 0 7 0: 0 32 -6 -5 -9 12 10 18
right_hind_leg root -4 12 7: 0 16 -2 0 -2 4 12 4
left_hind_leg root 4 12 7: 0 16 -2 0 -2 4 12 4
right_front_leg root -4 12 -6: 0 16 -2 0 -2 4 12 4
left_front_leg root 4 12 -6: 0 16 -2 0 -2 4 12 4
@sheep
head root 0 6 -8: 0 0 -3 -4 -6 6 6 7
body root 0 8 0: 0 28 -5 -5 -8 10 9 16
right_hind_leg root -3 12 6: 32 0 -2 0 -2 4 12 4
left_hind_leg root 3 12 6: 32 0 -2 0 -2 4 12 4
right_front_leg root -3 12 -5: 32 0 -2 0 -2 4 12 4
left_front_leg root 3 12 -5: 32 0 -2 0 -2 4 12 4
@chicken
head root 0 15 -4: 0 0 -2 -6 -2 4 6 3
beak head 0 0 0: 14 0 -2 -4 -4 4 2 2
red_thing head 0 0 0: 14 4 -1 0 -3 2 2 2
body root 0 16 0: 0 9 -3 -3 -4 6 6 8
right_leg root -2 19 1: 26 0 -1 0 -1 2 5 2
left_leg root 2 19 1: 26 0 -1 0 -1 2 5 2
right_wing root -3 13 0: 28 9 -1 0 -3 1 4 6
left_wing root 3 13 0: 28 9 0 0 -3 1 4 6
@biped
head root 0 0 0: 0 0 -4 -8 -4 8 8 8
hat head 0 0 0: 32 0 -4 -8 -4 8 8 8 0.5
body root 0 0 0: 16 16 -4 0 -2 8 12 4
right_arm root -5 2 0: 40 16 -3 -2 -2 4 12 4
left_arm root 5 2 0: 32 48 -1 -2 -2 4 12 4
right_leg root -2 12 0: 0 16 -2 0 -2 4 12 4
left_leg root 2 12 0: 16 48 -2 0 -2 4 12 4
@villager
head root 0 0 0: 0 0 -4 -10 -4 8 10 8
nose head 0 -2 0: 32 0 -1 -1 -6 2 4 2
body root 0 0 0: 16 20 -4 0 -3 8 12 6
arms root 0 3 -3: 44 22 -8 -2 -2 4 8 4; 44 22 4 -2 -2 4 8 4; 40 38 -4 2 -2 8 4 4
right_leg root -2 12 0: 0 22 -2 0 -2 4 12 4
left_leg root 2 12 0: 0 22 -2 0 -2 4 12 4
@iron_golem
head root 0 -7 -2: 0 0 -4 -12 -5.5 8 10 8; 24 0 -1 -5 -7.5 2 4 2
body root 0 -7 0: 0 40 -9 -2 -6 18 12 11; 0 22 -4.5 10 -3 9 5 6
right_arm root -11 -7 0: 40 0 -2 -2.5 -3 4 30 6
left_arm root 11 -7 0: 40 0 -2 -2.5 -3 4 30 6
right_leg root -4.5 11 0: 0 18 -3 -3 -2.5 6 16 5
left_leg root 4.5 11 0: 0 18 -3 -3 -2.5 6 16 5
@frog
body root 0 22 2: 0 0 -3.5 -2 -7 7 3 9
head root 0 20 -4: 0 12 -3.5 -3 -5 7 3 7
eyes head 0 -3 0: 32 0 -3.5 -2 -4 3 2 3; 32 0 0.5 -2 -4 3 2 3
right_arm root -3 21 -3: 32 5 -1 0 -1 2 3 2
left_arm root 3 21 -3: 32 5 -1 0 -1 2 3 2
right_leg root -3.5 21 3: 32 10 -1.5 0 -2 3 3 4
left_leg root 3.5 21 3: 32 10 -1.5 0 -2 3 3 4
@camel
body root 0 4 0: 0 35 -6 -9 -10 12 9 20
hump root 0 -5 0: 0 0 -4 -5 -4 8 5 8
head root 0 -3 -9: 0 13 -2.5 -11 -3 5 11 5; 20 13 -3 -15 -9 6 5 8
tail root 0 -3 10: 32 0 -1 0 0 2 8 1
right_hind_leg root -4 4 7: 48 0 -2 0 -2 4 20 4
left_hind_leg root 4 4 7: 48 0 -2 0 -2 4 20 4
right_front_leg root -4 4 -7: 48 0 -2 0 -2 4 20 4
left_front_leg root 4 4 -7: 48 0 -2 0 -2 4 20 4
@allay
head root 0 14 0: 0 0 -2.5 -5 -2.5 5 5 5
body root 0 14 0: 0 10 -1.5 0 -1 3 5 2
right_arm root -1.75 14.5 0: 10 10 -1 0 -1 1 4 2
left_arm root 1.75 14.5 0: 10 10 0 0 -1 1 4 2
right_wing root -0.5 15 1: 20 0 -0.5 0 0 1 5 8
left_wing root 0.5 15 1: 20 0 -0.5 0 0 1 5 8
@minecart
bottom root 0 5 0: 0 0 -7 -1 -9 14 2 18
front root 0 0 -8: 0 20 -7 -4 -1 14 8 2
back root 0 0 8: 0 20 -7 -4 -1 14 8 2
left root 6 0 0: 32 20 -1 -4 -7 2 8 14
right root -6 0 0: 32 20 -1 -4 -7 2 8 14
@chest
bottom root 0 0 0: 0 19 1 0 1 14 10 14
lid root 0 9 15: 0 0 1 0 -14 14 5 14
lock lid 0 0 0: 56 0 7 -2 -15 2 4 1
@item 16
item root 0 0 0: 0 0 -2 0 -2 4 4 4
""";

    private final Map<String, ModelPart> parts = new HashMap<>();
    private final ModelPart root;

    public BoxModel(String id) { root = bake(id, parts); }

    /** A fresh part tree of the model: a root part with the named parts under it. */
    public static ModelPart bake(String id) { return bake(id, new HashMap<>()); }

    private static ModelPart bake(String id, Map<String, ModelPart> parts) {
        String[] lines = DATA.split("@" + id + "\\b")[1].split("@")[0].split("\n");
        float tex = lines[0].isBlank() ? 64 : Float.parseFloat(lines[0].trim());
        ModelPart root = new ModelPart(List.of(), new LinkedHashMap<>());
        parts.put("root", root);
        for (int i = 1; i < lines.length; i++) {
            String[] half = lines[i].split(":"), h = half[0].trim().split(" ");
            List<ModelPart.Cube> cubes = new ArrayList<>();
            for (String c : half[1].split(";")) {
                String[] t = c.trim().split(" ");
                float[] f = new float[9];
                for (int k = 0; k < t.length; k++) f[k] = Float.parseFloat(t[k]);
                cubes.add(new ModelPart.Cube(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], tex, tex));
            }
            ModelPart p = new ModelPart(cubes, new LinkedHashMap<>());
            p.x = Float.parseFloat(h[2]);
            p.y = Float.parseFloat(h[3]);
            p.z = Float.parseFloat(h[4]);
            parts.get(h[1]).children.put(h[0], p);
            parts.put(h[0], p);
        }
        return root;
    }

    @Override public ModelPart root() { return root; }

    /** Head turns and nods; legs swing in opposite pairs, arms against the legs of their side; wings flap. */
    @Override public void setupAnim(T entity, float limbSwing, float amount, float age, float headYaw, float headPitch) {
        parts.forEach((n, p) -> {
            if (n.equals("head")) {
                p.yRot = (float) Math.toRadians(headYaw);
                p.xRot = (float) Math.toRadians(headPitch);
            } else if (n.endsWith("_leg") || n.endsWith("_arm")) {
                boolean late = n.startsWith("left") != (n.contains("front") || n.endsWith("arm"));
                p.xRot = Mth.cos(limbSwing * 0.6662f + (late ? (float) Math.PI : 0)) * 1.4f * amount;
            } else if (n.endsWith("_wing")) {
                p.zRot = (n.startsWith("left") ? -1 : 1) * (0.4f + 0.4f * Mth.cos(age * 1.3f));
            }
        });
    }
}
