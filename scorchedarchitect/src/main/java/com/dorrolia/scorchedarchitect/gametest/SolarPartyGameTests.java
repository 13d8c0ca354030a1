/*
 * Game tests for a party travel ritual. One player uses the ritual item, eligible players within
 * ten blocks are recruited into a shared gathering, they walk to slots on a circle around the
 * initiator, and then they enter the arena together. After travel, each arrival scene waits until
 * every client reports it is ready. Traveler is a fake player whose outgoing packets are captured
 * in a list. The helpers build floors, use and count items, clean up, and read private static maps
 * in SolarPartyService and ItemRitualService through reflection. Those maps are static and keyed
 * by player UUID, so every test ends by stopping and discarding its players.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.EncounterDamage;
import com.dorrolia.scorchedarchitect.combat.ItemRitualService;
import com.dorrolia.scorchedarchitect.combat.PlayerControlService;
import com.dorrolia.scorchedarchitect.combat.SolarGathering;
import com.dorrolia.scorchedarchitect.combat.SolarPartyService;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.SolarPartyMotion;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.network.ArrivalReadyPacket;
import com.dorrolia.scorchedarchitect.network.CinematicPacket;
import com.dorrolia.scorchedarchitect.network.RitualPosePacket;
import com.dorrolia.scorchedarchitect.world.ArenaTravel;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) lets each test name its structure, "empty", without the class name
 * being prepended.
 */
@GameTestHolder("scorchedarchitect_party")
@PrefixGameTestTemplate(false)
public final class SolarPartyGameTests {
    /**
     * Each Traveler gets a random UUID, so every instance is a distinct key in the services'
     * UUID-keyed maps, even when names repeat across tests.
     */
    private static final class Traveler extends ServerPlayer {
        /**
         * Packets are appended in the order the overridden listener method receives them.
         */
        final List<Packet<?>> received = new ArrayList<>();

        Traveler(ServerLevel level, Vec3 at, String name) {
            super(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), name));
            // The anonymous listener's override never calls super, so packets handed to it go only
            // into received and the Connection is never used to send.
            this.connection = new ServerGamePacketListenerImpl(level.m_7654_(),
                    new Connection(PacketFlow.SERVERBOUND), this) {
                @Override
                public void m_9829_(Packet<?> packet) {
                    received.add(packet);
                }
            };
            m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
            m_143403_(GameType.SURVIVAL);
            m_21153_(20.0F);
            // The player is positioned, given survival mode and a health value of 20 before this
            // final call that puts it into the level.
            level.m_8834_(this);
        }
    }

    /**
     * Forge listener that cancels a dimension change only when the chosen guest heads for ARENA.
     * Other players' travel proceeds, which lets a party transfer fail part-way and exercise
     * rollback.
     */
    private static final class TravelVeto {
        final ServerPlayer guest;

        TravelVeto(ServerPlayer guest) {
            this.guest = guest;
        }

        @SubscribeEvent
        public void travel(EntityTravelToDimensionEvent event) {
            // Identity comparison: only this exact player object is vetoed, and travel to any
            // other dimension passes.
            if (event.getEntity() == guest && event.getDimension().equals(WorldContent.ARENA)) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Rebuilds a (2r+1) by (2r+1) column around the given position: y = -1 gets one block state
     * and y 0 to 4 get the state used elsewhere to empty the arena landing area. With radius 15
     * that is 31 × 31 × 6 = 5766 block writes, all with flag 3.
     */
    private static void floor(ServerLevel level, BlockPos at, int radius) {
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) for (int y = -1; y <= 4; y++) level.m_7731_(at.m_7918_(x,y,z), y == -1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * Overwrites the main hand with a fresh single ritual item on every call rather than adding
     * one. This is why the leader still holds exactly one after repeated uses.
     */
    private static void use(Traveler player) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.SCORCHED_SOLAR_SYSTEM.get()));
        player.m_21205_().m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
    }

    /**
     * Sums stack sizes of every slot whose stack matches the item, returning 0 when none match.
     */
    private static int count(ServerPlayer player, Item item) {
        int n = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (player.m_150109_().m_8020_(i).m_150930_(item)) n += player.m_150109_().m_8020_(i).m_41613_();
        }
        return n;
    }

    /**
     * Each player's ritual is stopped before its inventory is cleared and the entity is discarded,
     * so the static service state tied to its UUID is released while the player still exists.
     */
    private static void clean(List<Traveler> players) {
        for (Traveler p : players) {
            ItemRitualService.stop(p);
            p.m_150109_().m_6211_();
            p.m_284548_().m_143261_(p, Entity.RemovalReason.DISCARDED);
        }
    }

    /**
     * Returns the party state the service keeps for this player, or null when the player is not in
     * a party. The tests then read its camera, poses, routes and radius fields by name, so
     * renaming any of them fails here at runtime.
     */
    private static Object party(ServerPlayer p) throws Exception {
        Field f = SolarPartyService.class.getDeclaredField("MEMBERS");
        f.setAccessible(true);
        return ((Map<?, ?>) f.get(null)).get(p.m_20148_());
    }

    /**
     * getDeclaredField looks only at the object's runtime class, so fields inherited from a
     * superclass are not found.
     */
    private static Object field(Object object, String name) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    /**
     * The 500-tick limit covers all three scheduled blocks at 32, 172 and 312.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 500)
    public static void party_gathers_cancels_transports_and_rewards_only_once(GameTestHelper h) throws Exception {
        ServerLevel level = h.m_177100_();
        // Each test uses its own origin (200, 260, 320, 380), so a 15-block floor here (185 to
        // 215) never overlaps the next test's floor (245 to 275).
        BlockPos origin = new BlockPos(200, 110, 200);
        floor(level, origin, 15);
        Vec3 at = Vec3.m_82539_(origin);
        ArrayList<Traveler> players = new ArrayList<>();
        Traveler leader = new Traveler(level, at, "PartyLead"); players.add(leader);
        // Distances from the leader: guest 8 and third 7 in opposite directions, so they are 15
        // apart from each other but both within range of the leader.
        Traveler guest = new Traveler(level, at.m_82520_(8, 0, 0), "PartyGuest"); players.add(guest);
        Traveler third = new Traveler(level, at.m_82520_(-7, 0, 0), "PartyThird"); players.add(third);
        // Exactly 10 blocks away tests the inclusive edge, while outside at 10.01 is just beyond
        // it.
        Traveler boundary = new Traveler(level, at.m_82520_(0, 0, 10), "AtTenBlocks"); players.add(boundary);
        Traveler outside = new Traveler(level, at.m_82520_(10.01, 0, 0), "OutsideTen"); players.add(outside);
        Traveler spectator = new Traveler(level, at.m_82520_(0, 0, 3), "SpectatorQA"); spectator.m_143403_(GameType.SPECTATOR); players.add(spectator);
        List<Traveler> group = List.of(leader, guest, third, boundary);
        // The radius is measured from the leader; the spectator, though only 3 blocks away, must
        // be excluded by game mode alone.
        h.m_246336_(SolarPartyService.nearby(leader).contains(boundary)
                && !SolarPartyService.nearby(leader).contains(outside)
                && !SolarPartyService.nearby(leader).contains(spectator),
                "Snapshot uses an inclusive spherical ten-block radius, excluding spectators");
        use(leader);
        for (Traveler p : group) h.m_246336_(SolarPartyService.active(p), "Every eligible nearby player joins: " + p.m_7755_().getString());
        h.m_246336_(!SolarPartyService.active(outside) && !SolarPartyService.active(spectator), "Bystanders retain control");
        // The party state is looked up by the leader's UUID; the assertions rely on it being
        // non-null right after use.
        Object state = party(leader);
        CinematicPacket camera = (CinematicPacket) field(state, "camera");
        h.m_246336_(camera.sane() && camera.kind() == CinematicKind.SOLAR_PARTY, "Shared camera has a valid dedicated scene");
        @SuppressWarnings("unchecked") Map<UUID, CinematicPacket> poses = (Map<UUID, CinematicPacket>) field(state, "poses");
        for (Traveler p : group) {
            CinematicPacket pose = poses.get(p.m_20148_());
            // Every member's pose must share the camera's token and start tick and name the leader
            // as owner, so all descents run on one clock.
            h.m_246336_(pose.token().equals(camera.token()) && pose.startTick() == camera.startTick()
                    && pose.owner().equals(leader.m_20148_()), "All descents use one clock and owner");
        }
        @SuppressWarnings("unchecked") Map<UUID, SolarGathering.Route> routes = (Map<UUID, SolarGathering.Route>) field(state, "routes");
        // The stored radius gets 1.25 of slack, and each route end plus 0.6 must fit inside. With
        // a radius of 3.0, for example, every end must lie within 3.65 of the origin.
        float circleRadius = (float) field(state, "radius") + 1.25F;
        for (SolarGathering.Route route : routes.values()) h.m_246336_(route.end().m_82554_(at) + 0.6 <= circleRadius, "One initiator-centered circle covers every gathered player");
        for (int i = 0; i < group.size(); i++) for (int j = i + 1; j < group.size(); j++) {
            // Four members give six pairs, and each pair's final slots must be at least 1.5 apart.
            h.m_246336_(routes.get(group.get(i).m_20148_()).end().m_82554_(routes.get(group.get(j).m_20148_()).end()) >= 1.5, "Gathering slots never overlap");
        }
        // Samples ticks 0 to 64 in half-tick steps (129 samples). Each sample is mapped through
        // walkingProgress, and each of the six pairs must stay at least 0.9 apart at the same
        // progress, so paths cannot cross mid-walk.
        for (double tick = 0.0; tick <= 64.0; tick += 0.5) {
            for (int i = 0; i < group.size(); i++) for (int j = i + 1; j < group.size(); j++) {
                double progress = SolarPartyMotion.walkingProgress(tick);
                Vec3 pointA = routes.get(group.get(i).m_20148_()).at(progress);
                Vec3 pointB = routes.get(group.get(j).m_20148_()).at(progress);
                h.m_246336_(pointA.m_82554_(pointB) >= 0.9, "Walking participants remain separated throughout the approach");
            }
        }
        // An individual camera skip is local and must never become a leave
        // for the whole party.
        SolarPartyService.skipCamera(guest, camera.token(), camera.owner());
        h.m_246336_(SolarPartyService.active(guest) && SolarPartyService.active(leader), "Skipping one camera does not cancel travel");
        ItemStack guestItem = new ItemStack(ItemRegistry.SCORCHED_SOLAR_SYSTEM.get());
        guest.m_21008_(InteractionHand.MAIN_HAND, guestItem);
        // A recruited player's own ritual item use must return FAIL while the guest is already
        // part of the leader's party.
        h.m_246336_(guestItem.m_41720_().m_7203_(level, guest, InteractionHand.MAIN_HAND).m_19089_() == InteractionResult.FAIL, "A recruited player cannot start a second ritual");
        ItemRitualService.stopUsingRitual(guest);
        h.m_246336_(SolarPartyService.active(guest), "Releasing a non-user's use key does not abort the group");
        // By this block the guest must be mid-walk: more than 0.2 from its start at +8 and more
        // than 0.1 from its slot. This distinguishes walking from an instant teleport.
        h.m_177306_(32, () -> {
            h.m_246336_(guest.m_20182_().m_82554_(at.m_82520_(8, 0, 0)) > 0.2 && guest.m_20182_().m_82554_(routes.get(guest.m_20148_()).end()) > 0.1, "Guests actually walk over time, not teleport to formation");
            leader.m_21253_();
            for (Traveler member : group) h.m_246336_(!ItemRitualService.active(member), "Leader release clears every member");
            // The leader's count is 1 because use replaces the hand stack; no member may hold a
            // seal after the cancellation.
            h.m_246336_(count(leader, ItemRegistry.SCORCHED_SOLAR_SYSTEM.get()) == 1
                    && group.stream().allMatch(candidate -> count(candidate, ItemRegistry.SOVEREIGN_SEAL.get()) == 0),
                    "Cancelled ritual consumes nothing and grants no kit");
            // The outsider is moved further out, to 14 blocks, and members' health is reset to 20
            // before the group restarts.
            outside.m_20219_(at.m_82520_(14, 0, 0));
            for (Traveler member : group) member.m_21153_(20.0F);
            use(leader);
            h.m_246336_(SolarPartyService.active(guest), "Group can immediately start again");
        });
        h.m_177306_(172, () -> {
            // This direct call on the leader's held item happens only while the leader is still in
            // the source level; once the leader has left, it is skipped.
            if (leader.m_9236_() == level) leader.m_21205_().m_41720_().m_5922_(leader.m_21205_(), level, leader);
            for (Traveler member : group) {
                h.m_246336_(member.m_9236_().m_46472_().equals(WorldContent.ARENA), "Whole group enters arena: " + member.m_7755_().getString());
                h.m_246336_(ItemRitualService.arriving(member), "Every participant gets a destination-loading handshake");
                // The first arrival must give each member exactly one bow and one seal.
                h.m_246336_(count(member, ItemRegistry.HORIZON_PIERCER.get()) == 1
                        && count(member, ItemRegistry.SOVEREIGN_SEAL.get()) == 1, "Each participant gets exactly one first-use bow and seal");
            }
            h.m_246336_(outside.m_9236_() == level && spectator.m_9236_() == level, "Nonmembers stay in their source dimension");
            for (int outer = 0; outer < group.size(); outer++) for (int inner = outer + 1; inner < group.size(); inner++) {
                // Pairwise bounding-box intersection over all six member pairs ensures no two
                // arrivals share space.
                h.m_246336_(!group.get(outer).m_20191_().m_82381_(group.get(inner).m_20191_()), "Arrival positions do not overlap");
            }
            // Stop every member's ritual, clear their gear and send them back
            // to the source before another player starts a repeat ritual.
            for (int index = 0; index < group.size(); index++) {
                Traveler member = group.get(index);
                ItemRitualService.stop(member);
                member.m_150109_().m_6211_();
                // Members return 2 blocks apart along x (offsets 0, 2, 4, 6). From the guest at
                // offset 2 the others are 2, 0 and 4 blocks away, so the guest's ritual recruits
                // all four.
                member.m_8999_(level, at.f_82479_ + index * 2, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
            }
            // The guest now initiates, and the former leader must join as an ordinary member.
            use(guest);
            h.m_246336_(SolarPartyService.active(leader), "The former leader can join someone else's ritual");
        });
        h.m_177306_(312, () -> {
            // Same guard as before, now applied to the guest as the new initiator.
            if (guest.m_9236_() == level) guest.m_21205_().m_41720_().m_5922_(guest.m_21205_(), level, guest);
            for (Traveler member : group) {
                h.m_246336_(member.m_9236_().m_46472_().equals(WorldContent.ARENA), "Repeat group entry succeeds");
                // Although inventories were cleared before this second entry, no bow or seal may
                // be issued again; the kit is first-use only per player, whoever initiates.
                h.m_246336_(count(member, ItemRegistry.HORIZON_PIERCER.get()) == 0
                        && count(member, ItemRegistry.SOVEREIGN_SEAL.get()) == 0, "Changing initiators or losing gear cannot issue another kit");
            }
            h.m_246336_(count(guest, ItemRegistry.SCORCHED_SOLAR_SYSTEM.get()) == 1, "The initiator's item remains reusable");
            clean(players);
            // Cleanup runs before success so the static service maps are empty for later tests.
            h.m_177412_();
        });
    }

    /**
     * Everything here runs synchronously within one call; 80 ticks is only the limit before the
     * final success call.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 80)
    public static void paths_packets_and_interruptions_are_safe(GameTestHelper h) throws Exception {
        ServerLevel level = h.m_177100_();
        BlockPos origin = new BlockPos(260, 110, 260);
        floor(level, origin, 15);
        Vec3 at = Vec3.m_82539_(origin);
        ArrayList<Traveler> players = new ArrayList<>();
        Traveler lead = new Traveler(level, at, "SafetyLead"); players.add(lead);
        Traveler guest = new Traveler(level, at.m_82520_(7, 0, 0), "SafetyGuest"); players.add(guest);
        try {
            // A stone-type wall five wide (z -2 to 2) and three high at x = 4 stands between the
            // guest at x = 7 and its target at x = 2.
            for (int z = -2; z <= 2; z++) for (int y = 0; y <= 2; y++) level.m_7731_(origin.m_7918_(4, y, z), Blocks.f_50069_.m_49966_(), 3);
            // The occupied-position list holds only the leader's spot; an empty Optional would
            // mean no path was found.
            Optional<SolarGathering.Route> route = SolarGathering.route(guest, at.m_82520_(2, 0, 0), List.of(at));
            h.m_246336_(route.isPresent(), "Navigation walks around a wall instead of through it");
            // Checks 101 evenly spaced points, from 0.00 to 1.00, so no interpolated segment cuts
            // through the wall.
            for (int i = 0; i <= 100; i++) h.m_246336_(SolarGathering.clear(guest, route.get().at(i / 100.0)), "Every interpolated step clears the wall");
            use(lead);
            h.m_246336_(SolarPartyService.active(guest), "Party can gather around obstacles");
            Object state = party(lead);
            CinematicPacket pose = ((Map<UUID, CinematicPacket>) field(state, "poses")).get(guest.m_20148_());
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                // The route points and the value 4.25 are packed with the guest's pose, so
                // equality after decoding covers the route, the clock and the float.
                RitualPosePacket original = new RitualPosePacket(pose, route.get().points(), 4.25F);
                RitualPosePacket.encode(original, buffer);
                RitualPosePacket decoded = RitualPosePacket.decode(buffer);
                h.m_246336_(decoded.equals(original), "Walking route and clock survive network encoding");
            } finally { buffer.release(); }
            // The attack event is passed straight to the service's handler with a damage source
            // from the guest's own damage sources.
            ItemRitualService.attacked(new LivingAttackEvent(guest, guest.m_269291_().m_269264_(), 1.0F));
            h.m_246336_(!SolarPartyService.active(lead) && !SolarPartyService.active(guest), "Damage to a participant cancels the entire group");
            use(lead);
            // The logout event is delivered to the handler directly after a fresh group start.
            ItemRitualService.logout(new PlayerEvent.PlayerLoggedOutEvent(guest));
            h.m_246336_(!SolarPartyService.active(lead) && !SolarPartyService.active(guest), "A disconnect cannot leave another participant held");
            // Builds a hollow box around the guest: walls at x = 5 and x = 9 and z = ±2, plus a
            // roof at y = 3. This leaves the guest sealed in the 3 × 3 interior, x 6 to 8, with
            // the floor below.
            for (int x = 5; x <= 9; x++) for (int z = -2; z <= 2; z++) for (int y = 0; y <= 3; y++) {
                if (x == 5 || x == 9 || z == -2 || z == 2 || y == 3) level.m_7731_(origin.m_7918_(x, y, z), Blocks.f_50069_.m_49966_(), 3);
            }
            use(lead);
            // With the guest unreachable, the whole start must fail and leave neither player
            // active.
            h.m_246336_(!SolarPartyService.active(lead) && !SolarPartyService.active(guest), "Unreachable party fails before taking anyone's camera");
            h.m_246336_(count(lead, ItemRegistry.SOVEREIGN_SEAL.get()) == 0, "Failure cannot mark or award entry rewards");
            TravelVeto veto = new TravelVeto(guest);
            MinecraftForge.EVENT_BUS.register(veto);
            try {
                // The veto lets the leader travel but stops the guest, so enterParty must return
                // false with both players back in the source level.
                h.m_246336_(!ArenaTravel.enterParty(List.of(lead, guest)) && lead.m_9236_() == level && guest.m_9236_() == level,
                        "A dimension-travel veto rolls the first traveler back without splitting the party");
            } finally { MinecraftForge.EVENT_BUS.unregister(veto); }
            // Neither player had the return key before, so rollback must leave it absent on both.
            h.m_246336_(!lead.getPersistentData().m_128441_("ScorchedArchitectReturn")
                    && !guest.getPersistentData().m_128441_("ScorchedArchitectReturn"),
                    "Rollback restores both original return-point records");
            // Fill the arena landing area so no arrival slot is free.
            ServerLevel arena = level.m_7654_().m_129880_(WorldContent.ARENA);
            // The fill covers x -11 to 11 and z -47 to -25 at this height, 23 × 23 = 529 blocks.
            // The finally block empties exactly the same region.
            int floorY = 177;
            for (int x = -11; x <= 11; x++) for (int z = -47; z <= -25; z++) {
                arena.m_7731_(new BlockPos(x, floorY, z), Blocks.f_50069_.m_49966_(), 3);
            }
            try {
                h.m_246336_(!ArenaTravel.enterParty(List.of(lead, guest)) && lead.m_9236_() == level && guest.m_9236_() == level,
                        "Blocked destination never splits a party");
            } finally {
                for (int x = -11; x <= 11; x++) for (int z = -47; z <= -25; z++) {
                    arena.m_7731_(new BlockPos(x, floorY, z), Blocks.f_50016_.m_49966_(), 3);
                }
            }
        } finally { clean(players); }
        h.m_177412_();
    }

    /**
     * Reads the named private static map in ItemRitualService by the player's UUID. Checked
     * reflection exceptions are wrapped in IllegalStateException so the helpers can be called
     * inside the scheduled lambdas, which cannot throw checked exceptions.
     */
    private static Object arrivalState(String field, ServerPlayer p) {
        try {
            Field f = ItemRitualService.class.getDeclaredField(field);
            f.setAccessible(true);
            return ((Map<?, ?>) f.get(null)).get(p.m_20148_());
        } catch (Exception ex) { throw new IllegalStateException(ex); }
    }
    /**
     * Returns the ready packet the service stored for the player's pending arrival; a missing
     * entry makes field fail, which is also wrapped.
     */
    private static ArrivalReadyPacket request(ServerPlayer p) {
        try { return (ArrivalReadyPacket) field(arrivalState("ARRIVALS", p), "request"); }
        catch (Exception ex) { throw new IllegalStateException(ex); }
    }
    /**
     * Returns null when the SCENES map has no entry, which the tests treat as "scene not yet
     * started".
     */
    private static CinematicPacket scene(ServerPlayer p) {
        try {
            Object scene = arrivalState("SCENES", p);
            return scene == null ? null : (CinematicPacket) field(scene, "packet");
        } catch (Exception ex) { throw new IllegalStateException(ex); }
    }

    /**
     * Spawns a boss 24 blocks away along z and tries every way it could interrupt: capture, a
     * hand-crush cinematic, ground lock, a phase-three tableau and a direct hit. Each must be
     * refused while the player is arriving.
     */
    private static void assertArrivalProtected(GameTestHelper h, ServerPlayer player) {
        ScorchedArchitectEntity boss = ModContent.ARCHITECT.get().m_20615_(player.m_9236_());
        h.m_246336_(boss != null, "Boss fixture exists");
        boss.m_146884_(player.m_20182_().m_82520_(0, 0, 24));
        h.m_246336_(!CinematicService.canCapture(player)
                && !CinematicService.begin(boss, player, CinematicKind.HAND_CRUSH, 0, false),
                "Boss grabs cannot replace an arrival");
        h.m_246336_(!PlayerControlService.lockGround(boss, player, 100),
                "Ground hands cannot restrain a player during emergence");
        h.m_246336_(!CinematicService.tableau(boss, player, CinematicKind.PHASE_THREE, 220, 0),
                "A phase cinematic cannot cut an arrival short");
        // Health is captured before the hit so that equality afterwards shows no damage was
        // applied.
        float health = player.m_21223_();
        EncounterDamage.hit(boss, player, 0.30, 6.0F, true);
        h.m_246336_(player.m_21223_() == health && !player.m_21023_(ModContent.ARMOR_FRACTURE.get()),
                "Arrival protection also prevents health-debt damage and armor stripping");
        boss.m_146870_();
    }

    /**
     * The 290-tick limit covers the blocks at 20, 100, 235, 242 and 245.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 290)
    public static void every_arrival_waits_for_loading_then_plays_in_full(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos origin = new BlockPos(320, 110, 320); floor(level, origin, 8);
        Vec3 at = Vec3.m_82539_(origin);
        Traveler first = new Traveler(level, at, "LoadedFirst");
        Traveler second = new Traveler(level, at.m_82520_(2, 0, 0), "LoadedSecond");
        Traveler slow = new Traveler(level, at.m_82520_(4, 0, 0), "LoadingLast");
        List<Traveler> players = List.of(first, second, slow);
        // On each invocation, an END-phase player tick event is forwarded to
        // ItemRitualService.tick for every traveler, so the arrival timers advance during the
        // test.
        h.m_177423_(() -> { for (Traveler p : players) ItemRitualService.tick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p)); });

        // The service receives a fresh mutable ArrayList rather than the immutable players list.
        ItemRitualService.arriveGroup(new ArrayList<>(players));
        ItemRitualService.ready(first, request(first));
        ItemRitualService.ready(second, request(second));
        // The slow player answers with a random token and the source dimension, which must not
        // match its stored request.
        ItemRitualService.ready(slow, new ArrivalReadyPacket(UUID.randomUUID(), level.m_46472_().m_135782_()));
        // A spoofed or stale token must not satisfy that destination.
        h.m_246336_(scene(first) == null && scene(second) == null && scene(slow) == null,
                "A false ready token cannot launch the group early");
        assertArrivalProtected(h, first);

        h.m_177306_(20, () -> {
            h.m_246336_(scene(first) == null && ItemRitualService.arriving(first), "Loaded travelers wait safely for the slow client");
            ItemRitualService.ready(slow, request(slow));
            // All three scenes must share the first player's start tick and the 220-tick duration.
            // Releasing the use button afterwards must not end any of them.
            long start = scene(first).startTick();
            for (Traveler p : players) {
                CinematicPacket packet = scene(p);
                h.m_246336_(packet != null && packet.kind() == CinematicKind.GROUND_ARRIVAL
                        && packet.startTick() == start && packet.duration() == 220,
                        "Every player starts a fresh synchronized full 220-tick emergence");
                ItemRitualService.stopUsingRitual(p);
            }
            h.m_246336_(players.stream().allMatch(ItemRitualService::arriving),
                    "Late use-button release cannot shorten the emergence");
            assertArrivalProtected(h, first);
        });
        h.m_177306_(100, () -> {
            CinematicPacket packet = scene(first);
            // The skip uses the first player's own scene token and owner.
            ItemRitualService.skipCamera(first, packet.token(), packet.owner());
            h.m_246336_(!ItemRitualService.arriving(first) && ItemRitualService.arriving(second)
                    && ItemRitualService.arriving(slow), "An explicit skip ends only the requesting player's scene");
        });
        // The scenes started at the block scheduled for 20, so 20 + 220 = 240: still running at
        // 235 and finished by 242.
        h.m_177306_(235, () -> h.m_246336_(ItemRitualService.arriving(second)
                && ItemRitualService.arriving(slow), "Other players retain their scenes through the final emergence beats"));
        h.m_177306_(242, () -> {
            h.m_246336_(players.stream().noneMatch(ItemRitualService::arriving),
                    "All full scenes end and release the players");
            // The second round readies two players and logs the third out, which must release the
            // others rather than keep them waiting.
            ItemRitualService.arriveGroup(new ArrayList<>(players));
            ItemRitualService.ready(first, request(first));
            ItemRitualService.ready(second, request(second));
            ItemRitualService.logout(new PlayerEvent.PlayerLoggedOutEvent(slow));
        });
        h.m_177306_(245, () -> {
            h.m_246336_(scene(first) != null && scene(second) != null
                    && scene(first).startTick() == scene(second).startTick(),
                    "A disconnected loader cannot strand the other arrivals");
            clean(players); h.m_177412_();
        });
    }

    /**
     * The 860-tick limit covers the blocks at 590, 605, 820 and 830.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 860)
    public static void loading_timeout_never_fast_forwards_a_late_players_scene(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos origin = new BlockPos(380, 110, 380); floor(level, origin, 5);
        Vec3 at = Vec3.m_82539_(origin);
        Traveler first = new Traveler(level, at, "ReadyTraveler");
        Traveler slow = new Traveler(level, at.m_82520_(2, 0, 0), "SlowTraveler");
        List<Traveler> players = List.of(first, slow);
        h.m_177423_(() -> { for (Traveler p : players) ItemRitualService.tick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p)); });
        ItemRitualService.arriveGroup(new ArrayList<>(players));
        ItemRitualService.ready(first, request(first));
        // Only the first player is ready; at 590 no scene may have started yet, so the group wait
        // lasts at least that long.
        h.m_177306_(590, () -> h.m_246336_(scene(first) == null && scene(slow) == null, "A loading client gets the full group wait window"));
        h.m_177306_(605, () -> {
            // By 605 the wait has expired: the ready player's scene runs, while the slow player is
            // still arriving with no scene.
            h.m_246336_(scene(first) != null && ItemRitualService.arriving(slow) && scene(slow) == null,
                    "A stalled loader does not hold ready travelers forever");
            ItemRitualService.ready(slow, request(slow));
            CinematicPacket late = scene(slow);
            // The late scene must start at the level's current value of the tick source read in
            // the same block, not at the earlier player's start, and still last 220.
            h.m_246336_(late != null && late.startTick() == level.m_46467_()
                    && late.duration() == 220,
                    "Late loader starts at frame zero with a full duration");
        });
        // The late scene began at 605 and lasts 220, ending at 825, so it is still running at 820
        // and finished at 830.
        h.m_177306_(820, () -> h.m_246336_(ItemRitualService.arriving(slow),
                "The late player's animation cannot end with the earlier player's scene"));
        h.m_177306_(830, () -> {
            h.m_246336_(players.stream().noneMatch(ItemRitualService::arriving),
                    "Both independent arrivals finish normally");
            clean(players); h.m_177412_();
        });
    }
}
