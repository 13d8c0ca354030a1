/*
 * Keeps per-player Architect progress in one saved-data object stored on the overworld. It holds
 * victory counts capped at 16, extra granted utility bits, bits for utilities whose books were
 * already given, and a discovered flag. A utility is available when it is granted or is among the
 * first count rewards from HandCatalog.reward. reward() credits each participant of a defeated
 * boss and passes online players to deliverBooks, which skips bits already recorded as delivered
 * or granted. All data round-trips through one delimited string under the People key.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.core.HandCatalog;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.item.ArchitectHandService;
import com.dorrolia.scorchedarchitect.item.HandAugments;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player record of Architect victories, granted reward bits, delivered books and discovery.
 */
public final class ArchitectHandLedger extends PortSavedData {
    private final Map<UUID, Integer> victories = new HashMap<>();
    private final Map<UUID, Integer> granted = new HashMap<>();
    private final Map<UUID, Integer> delivered = new HashMap<>(); // bit per utility whose book was already given
    /** Players who have discovered the Architect hand. */
    private final Set<UUID> discovered = new HashSet<>();

    /**
     * Always resolves through the overworld, so every dimension shares one ledger. computeIfAbsent
     * either creates an empty ledger or loads the saved tag.
     */
    public static ArchitectHandLedger get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(PortSavedData.type("scorchedarchitect_hand", ArchitectHandLedger::new,
                        ArchitectHandLedger::load));
    }

    /**
     * Rows are split on ';' and columns on ','. Rows with fewer than three columns are skipped,
     * including the single empty row left by a missing key.
     */
    private static ArchitectHandLedger load(CompoundTag tag) {
        ArchitectHandLedger data = new ArchitectHandLedger();
        for (String row : tag.getStringOr("People", "").split(";")) {
            String[] cols = row.split(",");
            if (cols.length >= 3) {
                // A malformed UUID or number throws an IllegalArgumentException
                // (NumberFormatException is a subclass), which drops the rest of that row while
                // fields stored before the failure stay.
                try {
                    UUID id = UUID.fromString(cols[0]);
                    int n = Integer.parseInt(cols[1]);
                    // Clamp to the reward range.
                    data.victories.put(id, Math.max(0, Math.min(16, n)));
                    if (cols.length > 3) {
                        // Masked to the low 16 bits, one bit per utility 0 to 15.
                        data.granted.put(id, Integer.parseInt(cols[3]) & 0xFFFF);
                    }
                    if (cols.length > 4) {
                        data.delivered.put(id, Integer.parseInt(cols[4]) & 0xFFFF);
                    }
                    if (cols[2].equals("1")) {
                        data.discovered.add(id);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        StringBuilder text = new StringBuilder();
        // Merge every key set; the TreeSet keeps the output order stable.
        java.util.TreeSet<UUID> ids = new java.util.TreeSet<>(victories.keySet());
        ids.addAll(discovered);
        ids.addAll(granted.keySet());
        ids.addAll(delivered.keySet());
        for (UUID id : ids) {
            // Each row is id,victories,discovered,granted,delivered. For example, 3 wins,
            // discovered, no grants and delivered bits 8 write '<uuid>,3,1,0,8;'.
            text.append(id).append(',').append(count(id)).append(',')
                    .append(discovered.contains(id) ? 1 : 0).append(',')
                    .append(granted.getOrDefault(id, 0)).append(',')
                    .append(delivered.getOrDefault(id, 0)).append(';');
        }
        tag.putString("People", text.toString());
        return tag;
    }

    public int mask(UUID id) {
        int bits = granted.getOrDefault(id, 0);
        // Example: with count 2, the bits 1 << reward(0) and 1 << reward(1) are ORed onto the
        // granted bits.
        for (int i = 0; i < count(id); i++) {
            bits |= 1 << HandCatalog.reward(i);
        }
        return bits & 0xFFFF;
    }

    public boolean available(UUID id, int utility) {
        return utility >= 0 && utility < 16 && (mask(id) & (1 << utility)) != 0;
    }

    public boolean grant(UUID id, int utility) {
        // Refuses out-of-range utilities and ones already available, so a bit earned through
        // victories is not also written to granted.
        if (utility < 0 || utility >= 16 || available(id, utility)) {
            return false;
        }
        granted.put(id, granted.getOrDefault(id, 0) | (1 << utility));
        setDirty();
        return true;
    }

    /** Granted bits; they count as already delivered when books are handed out. */
    public int legacyGrants(UUID id) {
        return granted.getOrDefault(id, 0) & 0xFFFF;
    }

    /**
     * Moves the granted bits into delivered and drops the granted entry, so mask keeps those bits
     * only if they were earned through victories.
     */
    public void consumeLegacyGrants(UUID id) {
        int bits = legacyGrants(id);
        granted.remove(id);
        delivered.put(id, delivered.getOrDefault(id, 0) | bits);
        setDirty();
    }

    /**
     * Gives the player a book for every earned reward that has not been delivered yet.
     */
    public void deliverBooks(ServerPlayer player) {
        UUID id = player.getUUID();
        // Runs before the pending check, so the note is sent even when no book is due.
        VoyageJournal.firstVictoryNote(player, count(id));
        int done = delivered.getOrDefault(id, 0) | legacyGrants(id);
        int earned = 0;
        for (int i = 0; i < count(id); i++) {
            earned |= 1 << HandCatalog.reward(i);
        }
        // Example: earned 0b1010 with done 0b0010 leaves pending 0b1000, which is one book.
        int pending = earned & ~done;
        if (pending == 0) {
            return;
        }
        // The delivered bits are recorded before any book is given.
        delivered.put(id, done | pending);
        setDirty();
        // Walks reward order 0 to 15 rather than bit order, so books arrive in the order the
        // rewards are earned.
        for (int i = 0; i < 16; i++) {
            int utility = HandCatalog.reward(i);
            if ((pending & (1 << utility)) != 0) {
                VoyageJournal.give(player, HandAugments.book(utility));
            }
        }
    }

    public int count(UUID id) {
        return victories.getOrDefault(id, 0);
    }

    public boolean discovered(UUID id) {
        return discovered.contains(id);
    }

    public boolean discover(UUID id) {
        // Set.add returns false for a player already known, so repeat calls do not mark the data
        // dirty.
        boolean novel = discovered.add(id);
        if (novel) {
            setDirty();
        }
        return novel;
    }

    /**
     * Credits each participant recorded by the boss with a victory and delivers books to those online.
     */
    public static void reward(ScorchedArchitectEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)) {
            return;
        }
        ArchitectHandLedger ledger = get(level);
        // Participants already at 16 victories are skipped. Offline participants get their count
        // raised but no books here, so their new bits stay pending.
        for (UUID id : boss.combat().participantIds()) {
            int before = ledger.count(id);
            if (before >= 16) {
                continue;
            }
            ledger.victories.put(id, before + 1);
            ledger.setDirty();
            var player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null) {
                ledger.deliverBooks(player);
                // before is the count prior to this victory, for example 0 on a first win.
                ArchitectHandService.announce(player, before);
            }
        }
    }

    /** Sets an exact victory count for testing. */
    public void prepareTest(UUID id, int count) {
        // Clamped to 0–16 like load, and the player is also marked discovered.
        victories.put(id, Math.max(0, Math.min(16, count)));
        discovered.add(id);
        setDirty();
    }
}
