// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket, written from the mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** A block entity's update tag, sent to clients watching its chunk. */
public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag;
    }

    /**
     * With no level this stub passes null registries to getUpdateTag, unlike Minecraft, whose
     * create reads them from the level.
     */
    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity.getType(),
            blockEntity.getUpdateTag(blockEntity.getLevel() == null ? null : blockEntity.getLevel().registryAccess()));
    }

    public BlockPos getPos() { return pos; }
    public BlockEntityType<?> getType() { return type; }
    public CompoundTag getTag() { return tag; }
}
