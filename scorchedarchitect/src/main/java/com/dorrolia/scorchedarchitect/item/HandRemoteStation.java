/*
 * Tracks at most one remote station session per player and decides whether a menu opened from a
 * distance stays valid. open checks the station against the player's linked stations, then opens
 * either through HandNativeStorage or through openMenu. The native path starts a pending session
 * that a native menu at the same position may claim within two ticks. Each validity check requires
 * the same block entity object, an allowed position, an unchanged block and a station that is
 * still linked. beginNativeChange and endNativeChange carry a session across a menu swap,
 * nativeBack reopens the station from a settings menu, and forget and clear drop state.
 */
package com.dorrolia.scorchedarchitect.item;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.OptionalInt;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Validates and arbitrates a Hand Remote Station menu against its source. */
public final class HandRemoteStation {
    /**
     * A null menu marks a pending session that a native menu may claim up to the pendingUntil
     * tick. original is the block entity captured at opening and is later compared by identity.
     */
    private record Session(AbstractContainerMenu menu,
                           HandLinkedStorage.Station station,
                           BlockEntity original,
                           int pendingUntil) {}

    /**
     * Weak keys, so sessions of unreachable players disappear without a call to forget.
     */
    private static final Map<ServerPlayer, Session> OPEN = new WeakHashMap<>();

    public static boolean open(final ServerPlayer p,
                               final HandLinkedStorage.Station station) {
        // The station must equal a linked one by level identity, position and block, and it must
        // still pass valid.
        if (HandLinkedStorage.stations(p).stream().noneMatch(s -> s.level() == station.level()
                && s.at().equals(station.at())
                && s.block() == station.block()) || !valid(p, station)) {
            return false;
        }
        station.level().getBlockState(station.at());
        final BlockEntity be = station.level()
                .getBlockEntity(station.at());
        final MenuProvider provider =
                HandNativeStorage.provider(station.level(), station.at(), be);
        if (provider == null) return false;
        // The old container is closed and its session dropped before the new menu opens, so stale
        // sessions never overlap.
        p.closeContainer();
        OPEN.remove(p);
        if (HandNativeStorage.supported(be)) {
            // Registered before the native open so that hooks running during opening already find
            // it. Example: at tick 100 the window runs through tick 102.
            OPEN.put(p, new Session(null, station, be, p.tickCount + 2));
            try {
                HandNativeStorage.open(p, provider, be);
            } catch (RuntimeException error) {
                OPEN.remove(p);
                throw error;
            }
            // If the inventory menu is still showing, no container actually opened.
            if (p.containerMenu == p.inventoryMenu) {
                OPEN.remove(p);
                return false;
            }
        } else {
            // Plain provider path: the session is only recorded once a menu id comes back.
            final OptionalInt opened = p.openMenu(provider);
            if (opened.isEmpty()) return false;
        }
        // The session is bound to the menu that is open now, with no pending window.
        OPEN.put(p, new Session(p.containerMenu, station, be, 0));
        return true;
    }

    private static boolean valid(final ServerPlayer p,
                                 final HandLinkedStorage.Station s) {
        return HandLinkedStorage.allowed(p, s.level(), s.at())
                && s.level().getBlockState(s.at()).getBlock() == s.block();
    }

    /**
     * Null means this menu/player pair is not a remote session and normal
     * container validation must decide; true/false is authoritative.
     */
    public static Boolean remoteValidity(final AbstractContainerMenu menu,
                                         final Player player) {
        // Only server players can have sessions; anything else returns null so that normal
        // validation decides.
        if (!(player instanceof ServerPlayer p)) return null;
        final Session session = OPEN.get(p);
        if (session == null) return null;
        if (session.menu != menu) {
            // A fresh native menu at the same position may take over a pending
            // session only shortly after opening; any other menu ends the
            // session.
            if (session.menu != null || p.tickCount > session.pendingUntil
                    || !HandNativeStorage.menu(menu)
                    || !session.station.at().equals(
                            HandNativeStorage.position(menu))) {
                OPEN.remove(p);
                return null;
            }
            // The adopting native menu becomes the session's bound menu.
            OPEN.put(p, new Session(menu, session.station, session.original, 0));
        }
        // Authoritative result: same block entity object at the position, still allowed with the
        // same block, and still among the linked stations.
        return session.station.level().getBlockEntity(session.station.at()) == session.original
                && valid(p, session.station)
                && HandLinkedStorage.stations(p).stream().anyMatch(st ->
                        st.level() == session.station.level()
                                && st.at().equals(session.station.at())
                                && st.block() == session.station.block());
    }

    /**
     * Falls back to the menu's own check only when the menu is not a remote session.
     */
    public static boolean stillValid(final AbstractContainerMenu menu,
                                     final Player player) {
        final Boolean remote = remoteValidity(menu, player);
        return remote != null ? remote : menu.stillValid(player);
    }

    /**
     * Returns the captured block entity only while the session is pending inside its window, or is
     * bound to the current native menu, and the station still matches.
     */
    public static BlockEntity nativeSource(final Player player) {
        if (!(player instanceof ServerPlayer p)) return null;
        final Session s = OPEN.get(p);
        if (s == null || !HandNativeStorage.supported(s.original)) return null;
        final boolean menuReady = s.menu == null
                ? p.tickCount <= s.pendingUntil
                : s.menu == p.containerMenu
                        && HandNativeStorage.menu(p.containerMenu);
        if (!menuReady) return null;
        return valid(p, s.station)
                && s.station.level().getBlockEntity(s.station.at()) == s.original
                ? s.original : null;
    }

    /**
     * Like remoteValidity, but it never removes or rebinds the session, and it returns null for
     * any menu that is not a native menu at the station's position.
     */
    public static Boolean nativeValid(final AbstractContainerMenu menu,
                                      final Player player) {
        if (!(player instanceof ServerPlayer p)) return null;
        final Session s = OPEN.get(p);
        if (s == null || (s.menu != menu
                && (s.menu != null || p.tickCount > s.pendingUntil))
                || !HandNativeStorage.menu(menu)
                || !s.station.at().equals(HandNativeStorage.position(menu))) {
            return null;
        }
        return s.station.level().getBlockEntity(s.station.at()) == s.original
                && valid(p, s.station) && HandLinkedStorage.stations(p).stream()
                       .anyMatch(st -> st.level() == s.station.level()
                               && st.at().equals(s.station.at())
                               && st.block() == s.station.block());
    }

    /**
     * Maps a menu being swapped out to its player until endNativeChange runs.
     */
    private static final Map<AbstractContainerMenu, ServerPlayer> TRANSITIONS =
            new WeakHashMap<>();

    /**
     * Finds the player whose open menu is this valid native one, records the transition and puts
     * the session back to pending with a fresh two-tick window. It stops at the first match.
     */
    public static void beginNativeChange(final AbstractContainerMenu menu) {
        for (final Map.Entry<ServerPlayer, Session> entry : OPEN.entrySet()) {
            final ServerPlayer p = entry.getKey();
            final Session s = entry.getValue();
            if (p.containerMenu == menu && Boolean.TRUE.equals(nativeValid(menu, p))) {
                TRANSITIONS.put(menu, p);
                entry.setValue(new Session(null, s.station, s.original, p.tickCount + 2));
                return;
            }
        }
    }

    /**
     * The session survives only if the new container is a native menu at the same position;
     * otherwise it is dropped.
     */
    public static void endNativeChange(final AbstractContainerMenu old) {
        final ServerPlayer p = TRANSITIONS.remove(old);
        if (p == null) return;
        final Session s = OPEN.get(p);
        if (s == null || !HandNativeStorage.menu(p.containerMenu)
                || !s.station.at().equals(HandNativeStorage.position(p.containerMenu))) {
            OPEN.remove(p);
            return;
        }
        OPEN.put(p, new Session(p.containerMenu, s.station, s.original, 0));
    }

    /**
     * Returns true (handled) whenever a session exists and a menu whose class name contains
     * "StorageSettings" is open, even if the position can't be read. The position is read through
     * a pos() accessor or, failing that, a field named pos. The station is reopened only when that
     * position matches and the menu is still valid.
     */
    public static boolean nativeBack(final Player player, final Object payload) {
        if (!(player instanceof ServerPlayer p)) return false;
        final Session s = OPEN.get(p);
        if (s == null || !p.containerMenu.getClass().getName()
                .contains("StorageSettings")) return false;
        BlockPos pos;
        try {
            try {
                pos = (BlockPos) payload.getClass().getMethod("pos").invoke(payload);
            } catch (NoSuchMethodException e) {
                final Field f = payload.getClass().getDeclaredField("pos");
                f.setAccessible(true);
                pos = (BlockPos) f.get(payload);
            }
        } catch (ReflectiveOperationException e) {
            return true;
        }
        if (s.station.at().equals(pos)
                && Boolean.TRUE.equals(nativeValid(p.containerMenu, p))) open(p, s.station);
        return true;
    }

    /**
     * Removes the player both as a session owner and as the target of any pending transition.
     */
    public static void forget(final ServerPlayer p) {
        TRANSITIONS.values().removeIf(v -> v == p);
        OPEN.remove(p);
    }

    public static void clear() {
        OPEN.clear();
        TRANSITIONS.clear();
    }

    private HandRemoteStation() {}
}
