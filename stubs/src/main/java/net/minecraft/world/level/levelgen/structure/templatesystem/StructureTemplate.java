// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate, written from the mod's callers.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A saved structure: size, a palette of states, and blocks (pos, palette index, optional nbt) and entities. */
public class StructureTemplate {
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}

    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private final List<CompoundTag> entities = new ArrayList<>();
    private BlockPos size = BlockPos.ZERO;
    private String author = "?";

    public BlockPos getSize() { return size; }
    public List<StructureBlockInfo> blocks() { return blocks; }

    public void load(HolderLookup<Block> blockLookup, CompoundTag tag) {
        blocks.clear();
        entities.clear();
        ListTag sizeTag = tag.getListOrEmpty("size");
        size = new BlockPos(sizeTag.getIntOr(0, 0), sizeTag.getIntOr(1, 0), sizeTag.getIntOr(2, 0));
        author = tag.getStringOr("author", "?");
        // Only the first of several palettes is kept; Minecraft loads every palette and picks one
        // per placement.
        ListTag paletteTag = tag.getList("palettes").map(l -> l.getListOrEmpty(0)).orElseGet(() -> tag.getListOrEmpty("palette"));
        List<BlockState> palette = new ArrayList<>();
        for (Tag t : paletteTag) if (t instanceof CompoundTag c) palette.add(NbtUtils.readBlockState(blockLookup, c));
        for (Tag t : tag.getListOrEmpty("blocks")) {
            if (!(t instanceof CompoundTag c)) continue;
            ListTag pos = c.getListOrEmpty("pos");
            int index = c.getIntOr("state", 0);
            BlockState state = index >= 0 && index < palette.size() ? palette.get(index) : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
            // Blocks keep their file order here; Minecraft sorts them by Y, then X, then Z when
            // loading.
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)), state,
                c.getCompound("nbt").orElse(null)));
        }
        for (Tag t : tag.getListOrEmpty("entities")) if (t instanceof CompoundTag c) entities.add(c.copy());
    }

    public CompoundTag save(CompoundTag tag) {
        List<BlockState> palette = new ArrayList<>();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks) {
            int index = palette.indexOf(info.state());
            if (index < 0) { index = palette.size(); palette.add(info.state()); }
            CompoundTag b = new CompoundTag();
            b.put("pos", ints(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            b.putInt("state", index);
            if (info.nbt() != null) b.put("nbt", info.nbt().copy());
            blockList.add(b);
        }
        ListTag paletteTag = new ListTag();
        for (BlockState s : palette) paletteTag.add(NbtUtils.writeBlockState(s));
        ListTag entityList = new ListTag();
        for (CompoundTag e : entities) entityList.add(e.copy());
        tag.put("blocks", blockList);
        tag.put("palette", paletteTag);
        tag.put("entities", entityList);
        tag.put("size", ints(size.getX(), size.getY(), size.getZ()));
        tag.putInt("DataVersion", net.minecraft.util.datafix.DataFixTypes.CURRENT_VERSION);
        return tag;
    }

    private static ListTag ints(int... values) {
        ListTag l = new ListTag();
        for (int v : values) l.add(IntTag.valueOf(v));
        return l;
    }
}
