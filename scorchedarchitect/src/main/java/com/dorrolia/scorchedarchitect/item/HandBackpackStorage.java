/*
 * Reaches Sophisticated Backpacks classes only through reflection by class name, so none of its
 * types are needed to compile this class. supported and menu recognise backpack block entities and
 * menus by class name. context, provider and write build a block-position context, then open or
 * serialize a backpack container for that position. begin and end bracket a native change per
 * player, and end closes whatever begin stored. prepare and finishLoad share PREPARED: prepare
 * records a block entity whose pending stack it applied, and finishLoad consumes that mark to skip
 * setting the identical stack again on the server.
 */
package com.dorrolia.scorchedarchitect.item;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Reflective bridge for optionally linked Sophisticated Backpacks. */
public final class HandBackpackStorage {
    /**
     * Weak keys let unloaded block entities drop out without cleanup; the set is synchronized and
     * finishLoad removes each entry it checks.
     */
    private static final Set<BlockEntity> PREPARED =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Every reflective class name is this prefix plus a simple name, and menu matches on the same
     * prefix.
     */
    private static final String GUI = "net.p3pp3rf1y.sophisticatedbackpacks.common.gui.";

    /** True when this block entity is a Sophisticated Backpacks backpack block entity. */
    public static boolean supported(BlockEntity be) {
        // Walks the superclass chain, so subclasses of the backpack block entity also count; a
        // null argument starts with a null class and returns false.
        for (Class<?> c = be == null ? null : be.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals("net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlockEntity"))
                return true;
        }
        return false;
    }

    /** True for a menu from the Sophisticated Backpacks GUI package. */
    public static boolean menu(Object container) {
        // A prefix match, so any class in this package or its subpackages qualifies, not only
        // container classes.
        return container != null && container.getClass().getName().startsWith(GUI);
    }

    /**
     * Uses the Block nested context type through its BlockPos constructor; a missing class or
     * constructor surfaces as ReflectiveOperationException for callers to wrap.
     */
    public static Object context(BlockPos at) throws ReflectiveOperationException {
        return Class.forName(GUI + "BackpackContext$Block").getConstructor(BlockPos.class).newInstance(at);
    }

    /** Extracts the position field from a backpack context, searching superclasses. */
    public static BlockPos contextPosition(Object ctx) {
        // NoSuchFieldException moves on to the superclass, while any other reflective failure
        // stops with null; a null context also yields null.
        for (Class<?> c = ctx == null ? null : ctx.getClass(); c != null; c = c.getSuperclass())
            try { Field f = c.getDeclaredField("pos");
                f.setAccessible(true); return (BlockPos) f.get(ctx); }
            catch (NoSuchFieldException ignored) { }
            catch (ReflectiveOperationException ignored) { return null; }
        return null;
    }

    /** Resolves the block position of a Sophisticated Backpacks container's context. */
    public static BlockPos position(Object container) {
        // Null when the container has no public getBackpackContext method or the call fails
        // reflectively.
        try { return contextPosition(container.getClass().getMethod("getBackpackContext").invoke(container)); }
        catch (ReflectiveOperationException ignored) { return null; }
    }

    /**
     * The lambda runs only when the menu actually opens, so a missing class fails there as
     * IllegalStateException; the title comes from the block's item hover name passed through
     * HandStationNames.name.
     */
    public static MenuProvider provider(ServerLevel world, BlockPos at, BlockEntity be) {
        return new SimpleMenuProvider((id, inv, p) -> {
            try { return (AbstractContainerMenu) Class.forName(GUI + "BackpackContainer")
                    .getConstructor(int.class, Player.class, Class.forName(GUI + "BackpackContext"))
                    .newInstance(id, p, context(at)); }
            catch (ReflectiveOperationException e) { throw new IllegalStateException("Cannot open linked backpack", e); }
        }, HandStationNames.name(be, new ItemStack(world.getBlockState(at).getBlock()).getHoverName()));
    }

    /** Writes a Block context to the buffer, trying the player-aware overload first. */
    public static void write(FriendlyByteBuf buf, Player p, BlockPos at) {
        // The outer catch turns any reflective failure, including one from the fallback overload,
        // into IllegalStateException.
        try {
            Object ctx = context(at);
            try { ctx.getClass().getMethod("toBuffer", FriendlyByteBuf.class, Player.class)
                    .invoke(ctx, buf, p); }
            catch (NoSuchMethodException legacy) {
                ctx.getClass().getMethod("toBuffer", FriendlyByteBuf.class).invoke(ctx, buf); }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot synchronize linked backpack", e);
        }
    }

    /**
     * Holds the exact menu a change started on, so end closes that menu even if the player has
     * since opened another.
     */
    private static final Map<Player, AbstractContainerMenu> CHANGING =
            new WeakHashMap<>();

    /** Starts a native change when the player's open backpack menu matches the given context. */
    public static void begin(Player p, Object ctx) {
        // Proceeds only when the open menu is a backpack menu, its context position equals ctx's
        // (two nulls count as equal), and nativeValid returns exactly TRUE, so a null result
        // counts as invalid.
        if (p == null || !menu(p.containerMenu)
                || !Objects.equals(position(p.containerMenu), contextPosition(ctx))
                || !Boolean.TRUE.equals(HandRemoteStation.nativeValid(p.containerMenu, p))) return;
        CHANGING.put(p, p.containerMenu);
        HandRemoteStation.beginNativeChange(p.containerMenu);
    }
    /** Ends a change started by {@link #begin}. */
    public static void end(Player p) {
        // Removing before ending makes a repeated end, or an end without begin, do nothing.
        AbstractContainerMenu old = CHANGING.remove(p);
        if (old != null) HandRemoteStation.endNativeChange(old);
    }

    /** Copies the pending or current backpack stack into the block entity. */
    public static void initializeMirror(BlockEntity be) {
        if (!supported(be)) return;
        try {
            ItemStack stack = HandStationNames.backpack(be);
            // The first class declaring the field ends the search through break; a value that is
            // not an ItemStack leaves the current backpack stack in use.
            for (Class<?> c = be.getClass(); c != null; c = c.getSuperclass())
                try { Field f = c.getDeclaredField("pendingLoadedBackpack");
                    f.setAccessible(true); if (f.get(be) instanceof ItemStack pending) stack = pending; break; }
                catch (NoSuchFieldException ignored) { }
            // An empty stack is not written; a copy is passed so the block entity does not share
            // the source stack.
            if (!stack.isEmpty()) be.getClass().getMethod("setBackpack", ItemStack.class)
                    .invoke(be, stack.copy());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot initialize remote backpack view", e);
        }
    }

    /** Applies any pending loaded backpack; true for unsupported blocks, otherwise whether a backpack is present. */
    public static boolean prepare(BlockEntity be) {
        // Non-backpack block entities report ready so callers can proceed.
        if (!supported(be)) return true;
        try {
            for (Class<?> c = be.getClass(); c != null; c = c.getSuperclass())
                try { Field f = c.getDeclaredField("pendingLoadedBackpack");
                    f.setAccessible(true);
                    // Unlike initializeMirror, the pending stack itself is set without copying,
                    // and the block entity is marked for finishLoad.
                    if (f.get(be) instanceof ItemStack pending && !pending.isEmpty()) {
                        be.getClass().getMethod("setBackpack", ItemStack.class).invoke(be, pending);
                        PREPARED.add(be);
                    } break; }
                catch (NoSuchFieldException ignored) { }
            // Ready means a backpack is now held; any reflective failure reads as not ready.
            return !HandStationNames.backpack(be).isEmpty();
        } catch (ReflectiveOperationException e) { return false; }
    }

    /** Sets the loaded backpack stack unless prepare already applied this exact stack on the server. */
    public static void finishLoad(BlockEntity be, ItemStack stack) {
        // PREPARED.remove runs first on every call, so the mark is always consumed; the skip needs
        // a server level and the very same stack object, e.g. prepare set pending stack P and
        // finishLoad is then called with P.
        if (PREPARED.remove(be) && be.getLevel() instanceof ServerLevel
                && HandStationNames.backpack(be) == stack) return;
        try { be.getClass().getMethod("setBackpack", ItemStack.class).invoke(be, stack); }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot finish linked backpack initialization", e);
        }
    }
    private HandBackpackStorage() { }
}
