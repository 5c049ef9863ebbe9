// Stand-in for Minecraft's BlockRenderDispatcher (not served by any registry): draws a block's shape and a fluid's surface as quads with block atlas UVs.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class BlockRenderDispatcher {
    /**
     * Fixed tints, unlike Minecraft, where grass, leaves and water take their colour from the
     * biome at the position.
     */
    private static final int GREEN = 0xFF6DAF48, WATER = 0xFF3F76E4;
    private static final float[] CUBE = {0, 0, 0, 1, 1, 1}, STICK = {7 / 16f, 0, 7 / 16f, 9 / 16f, 10 / 16f, 9 / 16f},
            RAIL = {0, 0, 0, 1, 1 / 16f, 1};

    /**
     * The random source is ignored and blocks are drawn from a built-in shape, unlike Minecraft,
     * which draws the block's baked model and uses the random source to pick among its variants.
     */
    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack ps, VertexConsumer out,
                              boolean checkSides, RandomSource random) {
        PoseStack.Pose pose = ps.last();
        int light = light(level, pos);
        switch (state.getBlock().properties().shape) {
            case CUBE -> {
                float[] s = TextureAtlas.sprite(state.getBlock());
                for (Direction d : Direction.values()) {
                    BlockPos n = pos.relative(d);
                    if (checkSides && level.getBlockState(n).canOcclude()) continue;
                    boolean tint = state.is(BlockTags.LEAVES) || state.is(Blocks.GRASS_BLOCK) && d == Direction.UP;
                    face(pose, out, d, CUBE, s, tint ? GREEN : -1, light(level, n));
                }
            }
            case TORCH -> {
                for (Direction d : Direction.values()) face(pose, out, d, STICK, TextureAtlas.sprite(state.getBlock()), -1, light);
            }
            case FLAT -> face(pose, out, Direction.UP, RAIL, TextureAtlas.sprite(state.getBlock()), -1, light);
            case CROSS -> {
                // two upright diagonal planes, each seen from both sides
                for (int k = 0; k < 4; k++) {
                    float z0 = k < 2 ? .15f : .85f, f = k % 2 == 0 ? 1 : -1;
                    float[] q = new float[20];
                    for (int i = 0; i < 4; i++) {
                        int j = f > 0 ? i : (4 - i) % 4;
                        boolean far = j == 1 || j == 2;
                        q[i * 5] = far ? .85f : .15f;
                        q[i * 5 + 1] = j / 2;
                        q[i * 5 + 2] = far ? 1 - z0 : z0;
                        q[i * 5 + 3] = far ? 1 : 0;
                        q[i * 5 + 4] = 1 - j / 2;
                    }
                    quad(pose, out, q, TextureAtlas.sprite(state.getBlock()), -1, light, f * (2 * z0 - 1), 0, f * .7f);
                }
            }
            default -> { }
        }
    }

    /** The fluid's top at its height (none under the same fluid) and its faces toward open, non-fluid neighbours, placed
     *  relative to the section's origin. */
    public void renderLiquid(BlockPos pos, BlockAndTintGetter level, VertexConsumer out, BlockState state, FluidState fluid) {
        PoseStack ps = new PoseStack();
        ps.translate(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
        boolean covered = level.getFluidState(pos.above()).getType() == fluid.getType();
        // The top is flat at the fluid's own height, unlike Minecraft, which slopes the surface by
        // averaging heights at each corner.
        float[] box = {0, 0, 0, 1, covered ? 1 : fluid.getOwnHeight(), 1};
        float[] s = TextureAtlas.sprite(fluid.createLegacyBlock().getBlock());
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            if (d == Direction.UP ? !covered : level.getFluidState(n).getType() != fluid.getType() && !level.getBlockState(n).canOcclude())
                face(ps.last(), out, d, box, s, fluid.is(FluidTags.WATER) ? WATER : -1, light(level, n));
        }
    }

    private static int light(BlockAndTintGetter level, BlockPos p) {
        return level.getBrightness(LightLayer.BLOCK, p) << 4 | level.getBrightness(LightLayer.SKY, p) << 20;
    }

    /** One face of the box {x0, y0, z0, x1, y1, z1}, its UVs the face's projection onto the sprite. */
    private static void face(PoseStack.Pose pose, VertexConsumer out, Direction d, float[] box, float[] s, int color, int light) {
        float[] q = new float[20];
        for (int i = 0; i < 4; i++) {
            int c = ModelPart.Cube.FACES.charAt(d.ordinal() * 4 + i) - '0';
            for (int k = 0; k < 3; k++) q[i * 5 + k] = box[(c >> k & 1) * 3 + k];
            q[i * 5 + 3] = d.getStepX() != 0 ? q[i * 5 + 2] : q[i * 5];
            q[i * 5 + 4] = d.getStepY() != 0 ? q[i * 5 + 2] : 1 - q[i * 5 + 1];
        }
        quad(pose, out, q, s, color, light, d.getStepX(), d.getStepY(), d.getStepZ());
    }

    /** Four corners of x, y, z and their place a, b (0..1) in the sprite {u0, v0, u1, v1}. */
    private static void quad(PoseStack.Pose pose, VertexConsumer out, float[] q, float[] s, int color, int light, float nx, float ny, float nz) {
        for (int i = 0; i < 20; i += 5)
            out.addVertex(pose, q[i], q[i + 1], q[i + 2]).setColor(color)
                    .setUv(Mth.lerp(q[i + 3], s[0], s[2]), Mth.lerp(q[i + 4], s[1], s[3])).setLight(light).setNormal(pose, nx, ny, nz);
    }
}
