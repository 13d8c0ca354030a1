/*
 * Every 100 ticks, at the end of a server player's tick and once ArenaAftermath reports the level
 * as liberated, the code looks up the nearest chaptered ruin within its radius plus 35 blocks and
 * records the visit. It then keeps that ruin's echo placed and named, and spawns the echo only if
 * none exists yet. Each echo gets a fixed name-based UUID built from a prefix, a schema tag and
 * the ruin id, so later ticks find the same entity by lookup and can discard bodies stored under
 * older tags. VoyageArchive is the shared state: it holds visits, witness profiles, visitors,
 * spawned-echo keys and remembered skins. Spots are checked by position and surface, and skins
 * come from EchoSkins through a callback that checks the echo again before writing. preview spawns
 * a one-off echo in front of an operator.
 */
package com.dorrolia.scorchedarchitect.world;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.CivilizationDiscoveries;
import com.dorrolia.scorchedarchitect.core.QuietStars;
import com.dorrolia.scorchedarchitect.core.ReceivingChamber;
import com.dorrolia.scorchedarchitect.core.VoyageLayout;
import com.dorrolia.scorchedarchitect.core.VoyageLore;
import com.dorrolia.scorchedarchitect.entity.TravelerEchoEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Places and maintains traveler echoes at restored ruins, and spawns
 * temporary preview echoes on request.
 */
public final class TravelerEchoes {
    /** Public Minecraft account names. */
    public static final String[] PUBLIC_TRAVELERS = {
        "jeb_", "Dinnerbone", "Grumm", "Searge", "Grian", "MumboJumbo",
        "GoodTimesWithScar", "PearlescentMoon", "xisuma", "BdoubleO100",
        "EthosLab", "VintageBeef", "FalseSymmetry", "GeminiTay", "Zedaph",
        "TangoTek"
    };

    /**
     * Entity position as block-centred coordinates plus a yaw in degrees.
     */
    private record Placement(double x, double y, double z, float yaw) {
    }

    private TravelerEchoes() {
    }

    /** Moves an existing echo onto its chapter anchor after a ruin is rebuilt. */
    public static void settleAfterRebuild(ServerLevel level, VoyageLayout.Ruin ruin) {
        // A negative chapter has no anchor to settle onto.
        if (ruin.chapter() < 0) return;
        // Chapter 4 is the musician, who sits on the memorial seat instead of standing on a
        // chapter anchor.
        if (ruin.chapter() == 4) {
            relocateMusician(level, ruin);
            return;
        }
        CivilizationDiscoveries.Anchor anchor = CivilizationDiscoveries.anchor(ruin.chapter());
        BlockPos p = new BlockPos(ruin.x() + anchor.x(), ruin.floor() + anchor.y(), ruin.z() + anchor.z());
        // The echo moves only if the anchor chunk is loaded, the anchor and the block above are
        // air, and the block below has a sturdy top face. Otherwise it stays where it is.
        if (!level.hasChunkAt(p) || !level.getBlockState(p).isAir() || !level.getBlockState(p.above()).isAir()
                || !level.getBlockState(p.below()).isFaceSturdy(level, p.below(), net.minecraft.core.Direction.UP)) return;
        // The tag must match the one tick uses, or the derived UUID would miss the entity: chapter
        // 2 gives v12:, chapter 3 gives v11:, and every other chapter gives v10:.
        String schema = ruin.chapter() == 2 ? "v12:" : ruin.chapter() == 3 ? "v11:" : "v10:";
        // nameUUIDFromBytes is deterministic, so the same string always yields the same UUID.
        UUID id = UUID.nameUUIDFromBytes(("scorchedarchitect:echo:" + schema + ruin.id()).getBytes(StandardCharsets.UTF_8));
        if (level.getEntity(id) instanceof TravelerEchoEntity echo) {
            // Pose 2 is raised by 0.22 of a block, the same offset position applies when spawning.
            echo.teleportTo(p.getX() + 0.5, p.getY() + (anchor.pose() == 2 ? 0.22 : 0.0), p.getZ() + 0.5);
            echo.setYRot(anchor.yaw());
        }
    }

    /** Moves the musician onto its memorial seat. */
    private static void relocateMusician(ServerLevel level, VoyageLayout.Ruin ruin) {
        // The musician is chapter 4, which falls under the v10: tag in tick.
        UUID id = UUID.nameUUIDFromBytes(("scorchedarchitect:echo:v10:" + ruin.id()).getBytes(StandardCharsets.UTF_8));
        if (!(level.getEntity(id) instanceof TravelerEchoEntity echo)) return;
        Placement p = position(level, ruin, 0, true);
        if (p == null) return;
        // A squared distance of 0.01 means 0.1 of a block, so an echo that is already seated is
        // not teleported on every check.
        if (echo.distanceToSqr(p.x(), p.y(), p.z()) > 0.01) {
            echo.teleportTo(p.x(), p.y(), p.z());
            echo.setYRot(p.yaw());
        }
    }

    /**
     * Both phases are subscribed, but tick only acts on the END phase, so this call returns at
     * once.
     */
    @SubscribeEvent
    public static void tickPre(PlayerTickEvent.Pre event) {
        tick(event);
    }

    @SubscribeEvent
    public static void tickPost(PlayerTickEvent.Post event) {
        tick(event);
    }

    public static void tick(PlayerTickEvent event) {
        Player tickPlayer = event instanceof PlayerTickEvent.Pre pre ? pre.getEntity()
            : ((PlayerTickEvent.Post) event).getEntity();
        TickPhase phase = event instanceof PlayerTickEvent.Pre ? TickPhase.START : TickPhase.END;
        // Only server players pass, and only once every 100 of their own ticks, which is 5 seconds
        // at 20 ticks per second.
        if (phase != TickPhase.END || !(tickPlayer instanceof ServerPlayer p) || p.tickCount % 100 != 0
                || !ArenaAftermath.liberated(p.level())) return;
        VoyageLayout.Ruin r = VoyageLayout.near(p.blockPosition().getX(), p.blockPosition().getZ());
        // Distance is measured to the ruin centre at floor height. For example, radius 20 gives a
        // limit of 55 blocks, compared as 3025 squared.
        if (r == null || r.chapter() < 0 || p.distanceToSqr(r.x(), r.floor(), r.z()) > Math.pow(r.radius() + 35, 2)) return;
        boolean musician = r.chapter() == 4;
        // floorMod keeps the pose in 0 to 3 even for a negative kind; for example, kind -1 gives
        // pose 3.
        int pose = musician ? 0 : Math.floorMod(r.kind(), 4);
        ServerLevel level = p.level();
        String schema = r.chapter() == 2 ? "v12:" : r.chapter() == 3 ? "v11:" : "v10:";
        UUID id = UUID.nameUUIDFromBytes(("scorchedarchitect:echo:" + schema + r.id()).getBytes(StandardCharsets.UTF_8));
        VoyageArchive archive = VoyageArchive.get(level);
        // The visit is recorded on every passing check, before any early return that follows.
        archive.visit(p);
        if (musician) {
            relocateMusician(level, r);
            // Receiver bodies are managed only at the musician's ruin, and only while the chamber
            // for the ruin's set is open.
            if (archive.chamberOpen(r.set())) receivers(level, r, archive);
        }
        // Keep the existing echo's identity current and retire older companion bodies.
        if (!musician) {
            CompoundTag profile = archive.witness(r.set(), r.chapter());
            if (level.getEntity(id) instanceof TravelerEchoEntity existing) updateIdentity(level, existing, profile);
            // Companion bodies from every archived visitor are discarded on each check at a
            // non-musician ruin.
            retireVisitorBodies(level, archive);
        }
        // Spawn each echo only once per site.
        if (level.getEntity(id) != null || archive.echoSpawned(schema + r.id())) return;
        Placement at = position(level, r, pose, musician);
        if (at == null) return;

        CompoundTag n = new CompoundTag();
        // LayoutVersion mirrors the schema tag: 12, 11 or 10.
        n.putInt("LayoutVersion", r.chapter() == 2 ? 12 : r.chapter() == 3 ? 11 : 10);
        n.putBoolean("Musician", musician);
        n.putInt("Pose", pose);
        n.putInt("RuinKind", r.kind());
        n.putString("Site", r.id());
        n.putLong("Seed", r.seed());
        n.putInt("Lore", r.chapter() >= 0 ? r.chapter() : 5 + Math.floorMod(r.kind(), 11));
        n.putString("Place", r.chapter() >= 0 ? QuietStars.NAMES[r.chapter()] : VoyageLore.ruinName(r.kind()));
        if (musician) {
            n.putString("Name", "Ashwright");
        } else {
            CompoundTag profile = archive.witness(r.set(), r.chapter());
            // An empty name is stored when the witness profile has no name.
            n.putString("Name", profile.getStringOr("Name", ""));
            if (profile.contains("Profile")) n.put("Profile", profile.getCompoundOrEmpty("Profile").copy());
            n.putString("IdentitySource", "A distinct remembered traveler");
        }
        TravelerEchoEntity echo = spawn(level, id, n, at);
        if (echo != null) {
            // Bodies under the untagged and older tagged UUIDs are discarded only after the new
            // echo has joined the level.
            UUID oldId = UUID.nameUUIDFromBytes(("scorchedarchitect:echo:" + r.id()).getBytes(StandardCharsets.UTF_8));
            if (level.getEntity(oldId) instanceof TravelerEchoEntity old) old.discard();
            // The current tag is skipped so the echo just spawned is not discarded. v12: is absent
            // from this list.
            for (String priorVersion : new String[] {"v2:", "v3:", "v4:", "v5:", "v6:", "v7:", "v8:", "v9:", "v10:", "v11:"}) {
                if (priorVersion.equals(schema)) continue;
                UUID prior = UUID.nameUUIDFromBytes(("scorchedarchitect:echo:" + priorVersion + r.id()).getBytes(StandardCharsets.UTF_8));
                if (level.getEntity(prior) instanceof TravelerEchoEntity old) old.discard();
            }
            // The key matches the echoSpawned check above: schema tag plus ruin id.
            archive.markEcho(schema + r.id());
        }
    }

    /** Update an echo's name and profile to the witnessed traveler. */
    private static void updateIdentity(ServerLevel level, TravelerEchoEntity echo, CompoundTag profile) {
        // With an unchanged name, only a skin retry is needed, and only when it is due.
        if (echo.data().getStringOr("Name", "").equals(profile.getStringOr("Name", ""))) {
            remindSkin(level, echo);
            return;
        }
        CompoundTag n = echo.data().copy();
        n.putString("Name", profile.getStringOr("Name", ""));
        // The old Profile is dropped first so a previous traveler's skin never remains when the
        // new witness has none.
        n.remove("Profile");
        if (profile.contains("Profile")) n.put("Profile", profile.getCompoundOrEmpty("Profile").copy());
        echo.configure(n);
        // resolveSkin returns at once if the copied data already counts as dressed.
        resolveSkin(level, echo, n);
    }

    /**
     * Companion bodies were keyed by visitor Id under tags v8: to v12:; visitors without an Id are
     * skipped.
     */
    private static void retireVisitorBodies(ServerLevel level, VoyageArchive archive) {
        for (CompoundTag profile : archive.visitors()) {
            if (!profile.read("Id", UUIDUtil.CODEC).isPresent()) continue;
            for (String version : new String[]{"v8:", "v9:", "v10:", "v11:", "v12:"}) {
                UUID id = UUID.nameUUIDFromBytes(("scorchedarchitect:echo:" + version + "companion:"
                    + profile.read("Id", UUIDUtil.CODEC).orElseThrow()).getBytes(StandardCharsets.UTF_8));
                if (level.getEntity(id) instanceof TravelerEchoEntity old) old.discard();
            }
        }
    }

    /** Set zero keeps the key without a set number. */
    private static String receiverKey(int set, UUID owner) {
        // For example, set 0 gives "v13:receiver:" followed by the owner, and set 3 gives
        // "v13:receiver:3:" followed by the owner.
        return set == 0 ? "v13:receiver:" + owner : "v13:receiver:" + set + ":" + owner;
    }

    /** Places and updates visitor bodies in the receiving chamber's bays. */
    private static void receivers(ServerLevel level, VoyageLayout.Ruin r, VoyageArchive archive) {
        // Remove bodies of visitors that belong to another set.
        for (CompoundTag profile : archive.visitors()) {
            UUID visitor = RealmPort.visitorId(profile);
            // Visitors without an id, and visitors of this ruin's set, are left alone.
            if (visitor == null || VoyageArchive.setOf(profile) == r.set()) continue;
            // The key uses this ruin's set with the other visitor's id, so any body stored under
            // that key here is discarded.
            UUID stale = UUID.nameUUIDFromBytes(("scorchedarchitect:echo:"
                + receiverKey(r.set(), visitor)).getBytes(StandardCharsets.UTF_8));
            if (level.getEntity(stale) instanceof TravelerEchoEntity old) old.discard();
        }
        int index = 0;
        for (CompoundTag profile : archive.visitors(r.set())) {
            // At most 10 bays are filled, taken from the first 10 visitors in the order the
            // archive returns them.
            if (index >= 10) break;
            // The index advances even when a bay is skipped for an unloaded chunk, so each visitor
            // keeps the bay that matches its place in the list.
            int bayIndex = index++;
            UUID owner = profile.read("Id", UUIDUtil.CODEC).orElseThrow();
            String key = receiverKey(r.set(), owner);
            UUID id = UUID.nameUUIDFromBytes(("scorchedarchitect:echo:" + key).getBytes(StandardCharsets.UTF_8));
            ReceivingChamber.Bay bay = ReceivingChamber.bay(ReceivingChamber.bayFor(bayIndex));
            BlockPos at = new BlockPos(r.x() + bay.x(), r.floor() + bay.y(), r.z() + bay.z());
            if (!level.hasChunkAt(at)) continue;
            // A bay is usable when its space is free and the floor below is sturdy.
            boolean clear = level.getBlockState(at).getCollisionShape(level, at).isEmpty()
                && level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP);
            // Receiver bodies stand at the bay block's floor height with no pose offset.
            Placement place = new Placement(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, bay.yaw());
            if (level.getEntity(id) instanceof TravelerEchoEntity body) {
                // An existing body is moved only when its bay is clear, but its name and skin are
                // refreshed either way.
                if (clear && body.distanceToSqr(place.x(), place.y(), place.z()) > 0.01) {
                    body.teleportTo(place.x(), place.y(), place.z());
                    body.setYRot(place.yaw());
                }
                wear(level, body, profile);
                continue;
            }
            // Spawn only once the chunk's entities are loaded.
            if (!clear || !level.areEntitiesLoaded(ChunkPos.containing(at).pack())) continue;
            CompoundTag n = new CompoundTag();
            n.putInt("LayoutVersion", 13);
            n.putBoolean("Receiver", true);
            n.putInt("Pose", 1);
            n.putInt("RuinKind", r.kind());
            n.putString("Site", r.id() + ":receiver:" + profile.read("Id", UUIDUtil.CODEC).orElseThrow());
            // XOR with the owner's most significant UUID bits gives each visitor's body its own
            // seed at the same ruin.
            n.putLong("Seed", r.seed() ^ profile.read("Id", UUIDUtil.CODEC).orElseThrow().getMostSignificantBits());
            n.putInt("Lore", 20);
            n.putString("Place", QuietStars.NAMES[4]);
            n.putString("Name", profile.getStringOr("Name", ""));
            if (profile.contains("Profile")) n.put("Profile", profile.getCompoundOrEmpty("Profile").copy());
            n.putString("IdentitySource", "The visitor's own body, prepared for the crossing");
            // The key is marked only when the entity was actually added.
            if (spawn(level, id, n, place) != null) archive.markEcho(key);
        }
    }

    /** Apply the visitor's name and dressed profile to its body. */
    private static void wear(ServerLevel level, TravelerEchoEntity body, CompoundTag visitor) {
        // The profile is copied only when the visitor's profile counts as dressed and differs from
        // the body's.
        boolean skin = EchoSkins.dressed(visitor)
            && !visitor.getCompoundOrEmpty("Profile").equals(body.data().getCompoundOrEmpty("Profile"));
        if (skin || !visitor.getStringOr("Name", "").equals(body.data().getStringOr("Name", ""))) {
            CompoundTag n = body.data().copy();
            n.putString("Name", visitor.getStringOr("Name", ""));
            if (skin) n.put("Profile", visitor.getCompoundOrEmpty("Profile").copy());
            body.configure(n);
        }
        remindSkin(level, body);
    }

    /** Retry the skin lookup for undressed echoes when due. */
    private static void remindSkin(ServerLevel level, TravelerEchoEntity echo) {
        // The due check limits how often a lookup is retried for each echo UUID.
        if (EchoSkins.due(echo.getUUID()) && !EchoSkins.dressed(echo.data())) {
            resolveSkin(level, echo, echo.data());
        }
    }

    /** Configure, place and add an echo, then resolve its skin unless it is the musician. */
    private static TravelerEchoEntity spawn(ServerLevel level, UUID id, CompoundTag data, Placement at) {
        TravelerEchoEntity echo = new TravelerEchoEntity(EntityRegistry.TRAVELER_ECHO.get(), level);
        // The fixed UUID is set before the echo is added, so later getEntity lookups find this
        // entity.
        echo.setUUID(id);
        echo.configure(data);
        echo.setPos(at.x(), at.y(), at.z());
        echo.setYRot(at.yaw());
        // When the level refuses the entity, null tells callers not to mark the site or discard
        // older bodies.
        if (!level.addFreshEntity(echo)) return null;
        // The musician never gets a skin lookup.
        if (!data.getBooleanOr("Musician", false)) resolveSkin(level, echo, data);
        return echo;
    }

    private static void resolveSkin(ServerLevel level, TravelerEchoEntity echo, CompoundTag data) {
        if (EchoSkins.dressed(data)) return;
        String name = data.getStringOr("Name", "");
        UUID owner = echo.owner();
        // The attempt is recorded for this echo's UUID before the search starts.
        EchoSkins.asked(echo.getUUID());
        // Owned bodies are dressed for their owner and remembered; others use the found profile as is.
        EchoSkins.find(level, owner, name, found -> {
            // An echo with no owner takes the found profile unchanged. An owned body is dressed
            // for its owner and name.
            GameProfile worn = owner == null ? found : EchoSkins.dress(owner, name, found);
            // The owner's skin is remembered even if the echo has since been removed.
            if (owner != null) VoyageArchive.get(level).rememberSkin(owner, worn);
            // The result is dropped if the echo was removed, renamed or dressed while the lookup
            // ran.
            if (echo.isRemoved() || !echo.data().getStringOr("Name", "").equals(name)
                    || EchoSkins.dressed(echo.data())) return;
            CompoundTag n = echo.data().copy();
            n.put("Profile", EchoSkins.write(worn));
            echo.configure(n);
        });
    }

    /** The musician uses the memorial seat; others use the chapter anchor or nearby ground. */
    private static Placement position(ServerLevel level, VoyageLayout.Ruin r, int pose, boolean musician) {
        if (musician) {
            CivilizationDiscoveries.Anchor a = CivilizationDiscoveries.anchor(4);
            BlockPos at = new BlockPos(r.x() + a.x(), r.floor() + a.y(), r.z() + a.z());
            // A musician whose seat is not clear gets no placement, so nothing is spawned or
            // moved.
            if (!memorialSeatClear(level, at)) return null;
            return new Placement(at.getX() + 0.5, at.getY() + 0.25, at.getZ() + 0.5, a.yaw());
        }
        if (r.chapter() >= 0) {
            CivilizationDiscoveries.Anchor a = CivilizationDiscoveries.anchor(r.chapter());
            BlockPos at = new BlockPos(r.x() + a.x(), r.floor() + a.y(), r.z() + a.z());
            // Same test as settleAfterRebuild: two air blocks above a sturdy floor in a loaded
            // chunk.
            if (level.hasChunkAt(at) && level.getBlockState(at).isAir() && level.getBlockState(at.above()).isAir()
                    && level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP)) {
                return new Placement(at.getX() + 0.5, at.getY() + (pose == 2 ? 0.22 : 0.0), at.getZ() + 0.5, a.yaw());
            }
        }
        // This fallback is reached when the anchor is blocked or unloaded.
        CinematicMath.Point star = QuietStars.site(r.set(), r.chapter());
        // Fall back to ground near the chapter's star site, at most 11 blocks away.
        Placement fallback = surface(level, BlockPos.containing(star.x(), star.y() - 2.0, star.z()), pose, 2, 3);
        // The distance check is horizontal only. For example, a spot at (9, 0) from the star is 9
        // blocks away and is accepted.
        return fallback != null && Math.hypot(fallback.x() - star.x(), fallback.z() - star.z()) <= 11.0 ? fallback : null;
    }

    private static Placement surface(ServerLevel level, BlockPos origin, int pose) {
        // Rings 0 to 10 search out to 30 blocks from the origin.
        return surface(level, origin, pose, 0, 10);
    }

    private static Placement surface(ServerLevel level, BlockPos origin, int pose, int firstRing, int lastRing) {
        for (int ring = firstRing; ring <= lastRing; ring++) {
            // Ring 0 samples only the origin. Each later ring samples 16 points 22.5 degrees
            // apart, at ring times 3 blocks.
            for (int sample = 0; sample < (ring == 0 ? 1 : 16); sample++) {
                double angle = sample * Math.PI / 8.0;
                // For example, ring 2, sample 2 (45 degrees): round(cos(π/4) × 6) = round(4.24) =
                // 4, so x + 4 and z + 4.
                int x = origin.getX() + (int) Math.round(Math.cos(angle) * ring * 3.0);
                int z = origin.getZ() + (int) Math.round(Math.sin(angle) * ring * 3.0);
                if (!level.hasChunkAt(new BlockPos(x, origin.getY(), z))) continue;
                // Scanning runs from 3 above the origin down to 8 below, so the highest standable
                // spot in the column wins.
                for (int dy = 3; dy >= -8; dy--) {
                    int y = origin.getY() + dy;
                    BlockPos at = new BlockPos(x, y, z);
                    // A spot needs two air blocks, a floor with no fluid and a sturdy top face,
                    // and a floor that is not magma.
                    if (!level.getBlockState(at).isAir() || !level.getBlockState(at.above()).isAir()
                            || !level.getFluidState(at.below()).isEmpty()
                            || !level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP)
                            || level.getBlockState(at.below()).is(Blocks.MAGMA_BLOCK)) continue;
                    if (pose == 0 || pose == 2) { // these poses need a solid block behind at head height
                        for (Direction back : Direction.Plane.HORIZONTAL) {
                            // The first horizontal direction with a solid block at head height is
                            // used, and the echo's yaw faces away from it.
                            if (level.getBlockState(at.relative(back).above()).isSolidRender()) {
                                return new Placement(x + 0.5, y + (pose == 2 ? 0.22 : 0.0), z + 0.5,
                                    back.getOpposite().toYRot());
                            }
                        }
                        continue;
                    }
                    // Other poses take a yaw that varies with the sample; for example, sample 5
                    // gives 185 degrees.
                    return new Placement(x + 0.5, y, z + 0.5, sample * 37 % 360);
                }
            }
        }
        return null;
    }

    /** Spawns a temporary echo with the given name in front of the player. */
    public static boolean preview(ServerPlayer p, String name, int pose) {
        // Names must be 1 to 16 letters, digits or underscores; anything else returns false before
        // any search.
        if (!name.matches("[A-Za-z0-9_]{1,16}")) return false;
        // The search centres on the block 4 ahead in the player's facing direction.
        Placement at = surface(p.level(), p.blockPosition().relative(p.getDirection(), 4), pose);
        if (at == null) return false;
        CompoundTag n = new CompoundTag();
        n.putString("Name", name);
        n.putInt("Pose", pose);
        n.putInt("RuinKind", pose);
        n.putString("Place", "the test memorial");
        // A random site and a random UUID, with no archive mark, mean each call spawns a new echo.
        // No Musician flag is set, so its skin is resolved.
        n.putString("Site", "test:" + UUID.randomUUID());
        n.putInt("Lore", 5 + pose);
        n.putLong("Seed", p.level().getRandom().nextLong());
        n.putString("IdentitySource", "Operator-selected public Minecraft profile");
        return spawn(p.level(), UUID.randomUUID(), n, at) != null;
    }

    /** The seat must be a memorial chair with air or a narrow carved crest above it. */
    public static boolean memorialSeatClear(ServerLevel level, BlockPos at) {
        // The chunk must be loaded and the block must be the memorial chair.
        if (!level.hasChunkAt(at) || !level.getBlockState(at).is(CivilizationBlocks.MEMORIAL_CHAIR.get())) return false;
        BlockState head = level.getBlockState(at.above());
        if (head.isAir()) return true;
        // A crest is allowed only when its collision shape misses the central column from 0.25 to
        // 0.75, which leaves room for the seated echo's head.
        return head.is(CivilizationBlocks.CARVED_CHAIR_CREST.get())
            && !Shapes.joinIsNotEmpty(head.getCollisionShape(level, at.above()),
                Shapes.box(0.25, 0.0, 0.25, 0.75, 1.0, 0.75), BooleanOp.AND);
    }
}
