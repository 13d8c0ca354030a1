// Stand-in for Minecraft's net.minecraft.world.level.block.entity.JukeboxBlockEntity, written from the mod's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Holds one record; HAS_RECORD on the block follows it. */
public class JukeboxBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;

    public JukeboxBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    public ItemStack getTheItem() { return item; }
    public void setTheItem(ItemStack stack) {
        item = stack == null ? ItemStack.EMPTY : stack;
        if (level != null && getBlockState().hasProperty(JukeboxBlock.HAS_RECORD)) {
            BlockState updated = getBlockState().setValue(JukeboxBlock.HAS_RECORD, !item.isEmpty());
            level.setBlock(worldPosition, updated, 2);
        }
        setChanged();
        play();
    }

    /** A record's song (from the level's jukebox songs) starts playing at the jukebox. */
    private void play() {
        var playable = item.get(net.minecraft.core.component.DataComponents.JUKEBOX_PLAYABLE);
        if (level == null || level.isClientSide() || playable == null) return;
        level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.JUKEBOX_SONG).get(playable.song()).ifPresent(song ->
            level.playSound(null, worldPosition, song.value().soundEvent().value(), net.minecraft.sounds.SoundSource.RECORDS, 4.0F, 1.0F));
    }
    public void clearContent() { setTheItem(ItemStack.EMPTY); }

    /** Drops the record just above the jukebox and empties it. */
    public void popOutTheItem() {
        if (level == null || level.isClientSide() || item.isEmpty()) return;
        ItemStack record = item;
        net.minecraft.world.entity.item.ItemEntity drop = new net.minecraft.world.entity.item.ItemEntity(level,
                worldPosition.getX() + 0.5, worldPosition.getY() + 1.01, worldPosition.getZ() + 0.5, record.copy());
        drop.setDefaultPickUpDelay();
        level.addFreshEntity(drop);
        // Once the jukebox itself is gone (it is being removed), only the record is cleared.
        if (level.getBlockState(worldPosition).getBlock() instanceof JukeboxBlock) setTheItem(ItemStack.EMPTY);
        else item = ItemStack.EMPTY;
    }

    /** A jukebox being removed lets its record fall out. */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) { popOutTheItem(); }

    public ItemStack m_272036_() { return getTheItem(); }
    public void m_272139_(ItemStack stack) { setTheItem(stack); }
    public void m_6211_() { clearContent(); }

    @Override protected void loadAdditional(ValueInput input) {
        item = input.read("RecordItem", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
    @Override protected void saveAdditional(ValueOutput output) {
        if (!item.isEmpty()) output.store("RecordItem", ItemStack.CODEC, item);
    }
}
