/*
 * Works with Sophisticated Backpacks and Sophisticated Storage without compile-time types, by
 * matching class names and calling methods reflectively; backpacks are passed to
 * HandBackpackStorage. It decides whether a block entity is supported and not packed, and builds a
 * MenuProvider for it. open sends the block entity's full data to the client before opening the
 * menu. The block and state lookups check clientSource first, so a registered source can stand in
 * for the level's own block entities.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.HandRemoteStoragePacket;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Reflectively opens Sophisticated Backpacks and Storage containers by BlockPos. */
public final class HandNativeStorage {
    /**
     * The default returns null for every lookup, so the level's own block entity or state is used.
     */
    public static BiFunction<BlockGetter, BlockPos, BlockEntity> clientSource = (world, pos) -> null;

    /**
     * Walks the class and all its superclasses, so subclasses of the storage block entity also
     * match.
     */
    public static boolean supported(BlockEntity be) {
        if (HandBackpackStorage.supported(be)) return true;
        if (be == null) return false;
        for (Class<?> c = be.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals("net.p3pp3rf1y.sophisticatedstorage.block.StorageBlockEntity")) return true;
        }
        return false;
    }

    /**
     * Unsupported block entities are always accessible. A supported one is blocked while isPacked
     * returns true, and also when reflection fails for any reason other than a missing method.
     */
    public static boolean accessible(BlockEntity be) {
        if (HandBackpackStorage.supported(be)) return HandBackpackStorage.prepare(be);
        if (!supported(be)) return true;
        try {
            return !Boolean.TRUE.equals(be.getClass().getMethod("isPacked").invoke(be));
        } catch (NoSuchMethodException e) {
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * Names a block as storage if it is one of the listed vanilla container types or its class is
     * in either Sophisticated package.
     */
    public static boolean storage(Block block) {
        return block.getClass().getName().startsWith("net.p3pp3rf1y.sophisticatedbackpacks.")
                || block instanceof ChestBlock || block instanceof BarrelBlock
                || block instanceof ShulkerBoxBlock || block instanceof EnderChestBlock
                || block instanceof HopperBlock || block instanceof DispenserBlock
                || block.getClass().getName().startsWith("net.p3pp3rf1y.sophisticatedstorage.");
    }

    /**
     * Checks in order: access, backpack, a block entity that is itself a MenuProvider, then the
     * block state's own provider for unsupported entities. Only Sophisticated Storage reaches the
     * reflective provider below.
     */
    public static MenuProvider provider(ServerLevel level, BlockPos at, BlockEntity be) {
        if (!accessible(be)) return null;
        if (HandBackpackStorage.supported(be))
            return HandBackpackStorage.provider(level, at, be);
        if (be instanceof MenuProvider provider) return provider;
        if (!supported(be)) return level.getBlockState(at).getMenuProvider(level, at);

        // The display name is fixed when the provider is built, while the menu type is read from
        // the block state only when the menu opens.
        Component name = HandStationNames.name(be, new ItemStack(level.getBlockState(at).getBlock()).getHoverName());
        return new SimpleMenuProvider((id, inv, player) -> {
            try {
                // Blocks whose simple class name starts with LimitedBarrel get the limited barrel
                // menu, and all others get the general storage menu.
                String kind = level.getBlockState(at).getBlock().getClass().getSimpleName()
                        .startsWith("LimitedBarrel") ? "LimitedBarrelContainerMenu" : "StorageContainerMenu";
                return (AbstractContainerMenu) Class.forName(
                        "net.p3pp3rf1y.sophisticatedstorage.common.gui." + kind)
                        .getConstructor(int.class, Player.class, BlockPos.class)
                        .newInstance(id, player, at);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot open the linked Sophisticated Storage menu", e);
            }
        }, name);
    }

    public static boolean menu(Object menu) {
        return menu != null && (menu.getClass().getName()
                .startsWith("net.p3pp3rf1y.sophisticatedstorage.common.gui.")
                || HandBackpackStorage.menu(menu));
    }

    /**
     * getBlockPosition may return a BlockPos or an Optional holding one; any other result, or a
     * reflection failure, gives null.
     */
    public static BlockPos position(Object menu) {
        if (HandBackpackStorage.menu(menu)) return HandBackpackStorage.position(menu);
        if (!menu(menu)) return null;
        try {
            Object pos = menu.getClass().getMethod("getBlockPosition").invoke(menu);
            return pos instanceof BlockPos blockPos ? blockPos
                    : pos instanceof Optional<?> optional
                            && optional.orElse(null) instanceof BlockPos foundPos ? foundPos : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Uses the level of the remote station's source block when there is one, otherwise the
     * player's own level.
     */
    public static Level level(Player player) {
        BlockEntity source = HandRemoteStation.nativeSource(player);
        return source != null ? source.getLevel() : player.level();
    }

    /**
     * Yields empty when no block entity is found or it is not of the requested type.
     */
    public static <T> Optional<T> block(BlockGetter level, BlockPos at, Class<T> type) {
        BlockEntity be = clientSource.apply(level, at);
        if (be == null) be = level.getBlockEntity(at);
        return type.isInstance(be) ? Optional.of(type.cast(be)) : Optional.empty();
    }

    public static BlockState state(BlockGetter level, BlockPos at) {
        BlockEntity be = clientSource.apply(level, at);
        return be == null ? level.getBlockState(at) : be.getBlockState();
    }

    public static BlockEntity block(BlockGetter level, BlockPos at) {
        BlockEntity be = clientSource.apply(level, at);
        return be == null ? level.getBlockEntity(at) : be;
    }

    /**
     * Sends the block id, position and full block entity data as a packet first, so it goes to the
     * client ahead of the menu opening.
     */
    public static void open(ServerPlayer player, MenuProvider provider, BlockEntity be) {
        var level = be.getLevel();
        var at = be.getBlockPos();
        ArchitectNetwork.send(player,
                new HandRemoteStoragePacket(at, Block.getId(be.getBlockState()),
                        be.saveWithFullMetadata(level.registryAccess())));
        Consumer<FriendlyByteBuf> data = buf -> {
            if (HandBackpackStorage.supported(be)) {
                HandBackpackStorage.write(buf, player, at);
                return;
            }
            // Uses the storage menu's static writeMenuData when it exists and writes only the
            // position when it does not; any other reflection error stops the menu from opening.
            try {
                Class.forName("net.p3pp3rf1y.sophisticatedstorage.common.gui.StorageContainerMenu")
                    .getMethod("writeMenuData", FriendlyByteBuf.class,
                            Player.class, BlockPos.class)
                    .invoke(null, buf, player, at);
            } catch (NoSuchMethodException ignored) {
                buf.writeBlockPos(at);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot synchronize linked storage menu", e);
            }
        };
        player.openMenu(provider, buf -> data.accept(buf));
    }

    private HandNativeStorage() {}
}
