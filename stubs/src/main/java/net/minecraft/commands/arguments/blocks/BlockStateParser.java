// Stand-in for Minecraft's BlockStateParser (not served by any registry): reads `ns:id[prop=value,...]` as /setblock does.
package net.minecraft.commands.arguments.blocks;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateParser {
    private BlockStateParser() {}

    public record BlockResult(BlockState blockState) {}

    /**
     * Errors are IllegalArgumentException and allowNbt is ignored, unlike Minecraft, which throws
     * CommandSyntaxException and reads {...} block-entity data.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) {
        int open = text.indexOf('[');
        String id = open < 0 ? text : text.substring(0, open);
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) throw new IllegalArgumentException("Invalid block id: " + id);
        Block b = blocks.get(ResourceKey.create(Registries.BLOCK, rl))
                .orElseThrow(() -> new IllegalArgumentException("Unknown block type '" + rl + "'")).value();
        BlockState s = b.defaultBlockState();
        if (open >= 0) {
            if (!text.endsWith("]")) throw new IllegalArgumentException("Expected ']' in " + text);
            for (String kv : text.substring(open + 1, text.length() - 1).split(",")) {
                if (kv.isBlank()) continue;
                String[] p = kv.split("=", 2);
                if (p.length < 2) throw new IllegalArgumentException("Expected value for property '" + p[0] + "'");
                s = s.with(p[0].trim(), p[1].trim());
            }
        }
        return new BlockResult(s);
    }
}
