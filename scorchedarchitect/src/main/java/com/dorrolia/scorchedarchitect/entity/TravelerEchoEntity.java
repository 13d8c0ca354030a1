/*
 * A persistent, stationary marker entity whose whole state is one synced CompoundTag, so clients
 * see the same Site, Name, Musician and LayoutVersion values as the server. The tag is set through
 * configure, saved and loaded under the "Echo" key, and read back by tick, owner and interact. On
 * the server, each tick compares the Site with a required layout version and discards stale
 * echoes. Right-clicking it, once the player's level counts as liberated, passes the tag to
 * VoyageJournal.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.dorrolia.scorchedarchitect.port.PortEntityData;
import com.dorrolia.scorchedarchitect.port.PortUse;
import com.dorrolia.scorchedarchitect.port.TagSnapshot;
import com.dorrolia.scorchedarchitect.world.ArenaAftermath;
import com.dorrolia.scorchedarchitect.world.VoyageJournal;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class TravelerEchoEntity extends Entity {
    /**
     * Synced slot holding the echo's entire data tag; defineSynchedData gives it an empty tag.
     */
    private static final EntityDataAccessor<CompoundTag> DATA = SynchedEntityData.defineId(
            TravelerEchoEntity.class, PortEntityData.COMPOUND.get());

    public TravelerEchoEntity(EntityType<? extends TravelerEchoEntity> type, Level level) {
        super(type, level);
        // Without gravity or physics the echo stays fixed where it was placed and can overlap
        // blocks.
        setNoGravity(true);
        noPhysics = true;
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA, new CompoundTag());
    }

    /**
     * Returns the live synced tag, not a copy; changes meant to reach clients go through
     * configure, which stores a fresh copy.
     */
    public CompoundTag data() {
        return entityData.get(DATA);
    }

    public void configure(CompoundTag tag) {
        // Copying detaches the stored tag from the argument, so later edits to the caller's tag do
        // not alter the echo.
        entityData.set(DATA, tag.copy());
    }

    public UUID owner() {
        // The owner is the text after ":receiver:" in Site, for example "chapter_2:receiver:"
        // followed by a UUID string; a missing marker or an unparsable UUID gives null.
        String site = data().getStringOr("Site", "");
        int at = site.indexOf(":receiver:");
        if (at < 0) return null;
        try {
            return UUID.fromString(site.substring(at + ":receiver:".length()));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    protected void readAdditionalSaveData(ValueInput value) {
        // TagSnapshot turns the save input into a CompoundTag, so loading shares the tag-based
        // path below.
        readAdditionalSaveData(TagSnapshot.read(value));
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
        // A save without an "Echo" compound configures an empty tag, which leaves Site empty and
        // owner null.
        configure(tag.getCompoundOrEmpty("Echo"));
    }

    protected void addAdditionalSaveData(ValueOutput value) {
        CompoundTag tag = new CompoundTag();
        addAdditionalSaveData(tag);
        TagSnapshot.write(value, tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("Echo", data().copy());
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server decides whether the echo is discarded.
        if (level().isClientSide()) return;
        String site = data().getStringOr("Site", "");
        // Echoes placed by an older chapter layout than the one required for their site are removed.
        int version = site.equals("chapter_2") || site.startsWith("chapter_2:") ? 12
                : site.equals("chapter_3") || site.startsWith("chapter_3:") ? 11
                : data().getBooleanOr("Musician", false) ? 6 : 7;
        // Traced: Site "chapter_3:receiver:..." requires 11, so a stored LayoutVersion of 10, or
        // none (read as 0), discards the echo, while 11 keeps it; any other chapter site requires
        // 6 when Musician is true and 7 otherwise.
        if (site.startsWith("ruin_") || site.startsWith("chapter_")
                && data().getIntOr("LayoutVersion", 0) < version) discard();
    }

    /**
     * Being pickable lets the player's crosshair hit the echo, so interact can be reached.
     */
    @Override
    public boolean isPickable() { return true; }

    public boolean isPushable() { return false; }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
        return super.getAddEntityPacket(serverEntity);
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hitLocation) {
        // Only a server-side player in a level that ArenaAftermath reports as liberated records
        // the testimony; otherwise the click still returns success below but changes nothing.
        if (player instanceof ServerPlayer serverPlayer && ArenaAftermath.liberated(serverPlayer.level())) {
            CompoundTag tag = data();
            VoyageJournal.echo(serverPlayer, tag);
            if (!tag.getBooleanOr("Musician", false)) {
                // Musician echoes are recorded silently; the others show the survivor's Name, or
                // an empty name if none is set.
                serverPlayer.sendOverlayMessage(Component.literal("Survivor's journal: "
                        + tag.getStringOr("Name", "") + ". Their testimony is now in the Journal."));
            }
        }
        return PortUse.sidedSuccess(level().isClientSide());
    }

    /**
     * Returning false refuses every damage source, so attacks cannot hurt or kill the echo.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) { return false; }
}
