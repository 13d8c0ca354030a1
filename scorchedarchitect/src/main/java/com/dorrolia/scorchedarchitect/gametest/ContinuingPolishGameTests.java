/*
 * Server-side game tests that spawn the boss or its corpse, move a fake survival player through
 * them, and check the results with the helper's assertions. Each test builds its own fixture, runs
 * its checks inside a try block and undoes world, entity and player changes in finally, so a
 * failed assertion still leaves the world as it found it. The boss helper returns a boss already
 * forced into the desperation phase, and the player helper returns a fake player with an empty
 * inventory. The tests cover the corpse staircase, ground traps, the inner fire ring and the arena
 * break law.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.combat.FireStormTrial;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.CorpseShape;
import com.dorrolia.scorchedarchitect.core.CorpseSpace;
import com.dorrolia.scorchedarchitect.core.FireStorm;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.ArchitectRemnantEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.world.ArenaBlockRestoration;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("scorchedarchitect")
@PrefixGameTestTemplate(false)
public final class ContinuingPolishGameTests {
    /**
     * Builds the boss at the given position, resets it for the endgame and forces
     * Phase.DESPERATION before adding it to the level, so callers start in the late fight without
     * playing the earlier phases.
     */
    private static ScorchedArchitectEntity boss(ServerLevel level, Vec3 at) {
        ScorchedArchitectEntity b = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(level);
        b.m_146884_(at);
        b.resetForEndgame();
        b.adminPhase(Phase.DESPERATION);
        level.m_7967_(b);
        return b;
    }

    /**
     * Each call uses a fresh random UUID, so the profile passed to the factory is new every time;
     * survival mode and an emptied inventory give every test the same starting player.
     */
    private static ServerPlayer player(ServerLevel level) {
        FakePlayer p = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "PolishQA"));
        p.m_143403_(GameType.SURVIVAL);
        p.m_150109_().m_6211_();
        return p;
    }

    @GameTest(m_177043_ = "corpse_stairs", m_177046_ = "empty", m_177042_ = 60)
    public static void corpse_stairs_are_walkable_with_real_collision(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos base = h.m_177449_(new BlockPos(4, 4, 4));
        // The origin keeps the structure's x and z, but its height comes from the level value
        // minus 80 rather than from the template position.
        Vec3 origin = new Vec3(base.m_123341_(), level.m_151558_() - 80, base.m_123343_());
        // Loads the 9 by 9 grid of chunks around the base; shifting right by 4 turns a block
        // coordinate into a chunk index, so block x 100 gives chunk 6, and the loop covers chunks
        // 2 to 10.
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) {
            level.m_6325_((base.m_123341_() >> 4) + x, (base.m_123343_() >> 4) + z);
        }
        ScorchedArchitectEntity boss = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(level);
        boss.m_146884_(origin);
        ArchitectRemnantEntity corpse = EntityRegistry.REMNANT.get().m_20615_(level);
        corpse.m_146884_(origin);
        // The corpse takes its shape from a boss that is never added to the level; that boss is
        // discarded in finally.
        corpse.initializeFrom(boss);
        corpse.store(new ItemStack(net.minecraft.world.item.Items.f_42415_));
        level.m_7967_(corpse);
        corpse.m_8119_();
        ServerPlayer p = player(level);
        // Every floor block that is overwritten is recorded first, so finally can put back the
        // exact earlier states, even when an assertion throws.
        java.util.Map<BlockPos, BlockState> replaced = new java.util.HashMap<>();
        try {
            // The range -25 to 25 gives 51 columns on each axis, so 2601 stone blocks are laid one
            // block below the origin.
            for (int x = -25; x <= 25; x++) for (int z = -25; z <= 25; z++) {
                BlockPos pos = BlockPos.m_274446_(origin).m_7918_(x, -1, z);
                replaced.put(pos, level.m_8055_(pos));
                level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 3);
            }
            // Sets the player value to 0.6, which the final assertion's message calls normal step
            // height.
            p.m_274367_(0.6F);
            // Tests eight headings, 0 to 315 in steps of 45; the 40 corpse ticks after each turn
            // let the corpse settle into its new rotation before the walk.
            for (int yaw = 0; yaw < 360; yaw += 45) {
                corpse.m_146922_(yaw);
                for (int tick = 0; tick < 40; tick++) corpse.m_8119_();
                CinematicMath.Point center = new CinematicMath.Point(origin.f_82479_, origin.f_82480_, origin.f_82481_);
                // The walk starts at local offset (0, 0, 4.8), rotated by the yaw around the
                // corpse centre, so every heading begins from the same side of the body.
                CinematicMath.Point start = CorpseSpace.place(
                        new CinematicMath.Point(0, 0, 4.8), center, Math.toRadians(yaw));
                p.m_6034_(start.x(), start.y(), start.z());
                // Walks to the last 18 boxes of CorpseShape.BODY in order; the failure message
                // numbers them 0 to 17.
                for (int i = CorpseShape.BODY.length - 18; i < CorpseShape.BODY.length; i++) {
                    double[] box = CorpseShape.BODY[i];
                    // Only the final box gets its target moved 0.55 along local x; every other
                    // target is the exact box centre.
                    double chestClearance = i == CorpseShape.BODY.length - 1 ? 0.55 : 0;
                    // The target is the box centre in local x and z at height 0, so a box spanning
                    // x 1 to 2 and z 0 to 3 gives (1.5, 0, 1.5) before rotation.
                    CinematicMath.Point target = CorpseSpace.place(new CinematicMath.Point(
                            (box[0] + box[3]) * 0.5 + chestClearance, 0, (box[2] + box[5]) * 0.5), center, Math.toRadians(yaw));
                    double x = target.x();
                    double z = target.z();
                    double dx = x - p.m_20185_();
                    double dz = z - p.m_20189_();
                    // Splits the walk into steps of at most 0.1 block: a distance of 1.25 gives
                    // ceil(12.5) = 13 steps of about 0.096 each.
                    int steps = (int) Math.ceil(Math.hypot(dx, dz) / 0.1);
                    for (int step = 0; step < steps; step++) {
                        p.m_6853_(true);
                        // Every step moves with real collision and adds a small downward component
                        // of -0.08, so the player stays pressed onto the surface and must climb
                        // each box rather than float across.
                        p.m_6478_(MoverType.SELF, new Vec3(dx / steps, -0.08, dz / steps));
                    }
                    // Passes only if the player ends within 0.21 blocks horizontally of the
                    // target; on failure the message lists up to five collision shapes within 0.5
                    // of the player's box.
                    h.m_246336_(Math.hypot(p.m_20185_() - x, p.m_20189_() - z) < 0.21,
                            "Normal walking reaches eye stone " + (i - CorpseShape.BODY.length + 18) + " at yaw " + yaw
                                    + " without a shoulder wall; actual=" + p.m_20182_() + " target=" + x + "," + z
                                    + " shapes=" + level.m_183134_(p, p.m_20191_().m_82400_(0.5))
                                    .stream().map(s -> s.m_83215_().toString()).limit(5).toList());
                }
                // After all 18 boxes the player must stand at least 5.7 above the origin, which
                // means the whole staircase was climbed at that heading.
                h.m_246336_(p.m_20186_() >= origin.f_82480_ + 5.7,
                        "Normal step height reaches the top of the corpse staircase at yaw " + yaw);
            }
            h.m_177412_();
        } finally {
            // Cleanup empties the corpse inventory, removes both entities and then restores the
            // recorded floor.
            corpse.inventory().m_6211_();
            corpse.m_146870_();
            boss.m_146870_();
            replaced.forEach((replacedPos, replacedState) -> level.m_7731_(replacedPos, replacedState, 3));
        }
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void phase_five_hands_survive_checks_and_core_opening(GameTestHelper h) {
        var b = boss(h.m_177100_(), Vec3.m_82539_(h.m_177449_(new BlockPos(4, 4, 4))));
        // The trap position is 8 blocks along +x from the arena anchor, and the stone patch below
        // it gives the spawn a floor.
        Vec3 at = b.arenaAnchor().m_82520_(8, 0, 0);
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            h.m_177100_().m_7731_(BlockPos.m_274446_(at).m_7495_().m_7918_(x, 0, z),
                    net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 3);
        }
        try {
            h.m_246336_(b.groundHands().spawn(at), "Ground trap has a supported floor");
            // Captures the trap entries once; each later snapshot must equal them, which covers
            // pose, warning clock and position together.
            var originalEntries = b.groundHands().snapshot().m_6426_();
            // Forces each of the three skill-check attacks in turn and ticks the traps once after
            // each, so any attack that reset or moved a trap breaks the equality.
            for (var attack : java.util.List.of(Attack.CINDER_TITHE, Attack.ECLIPSE_LOCK, Attack.RUNE_RECKONING)) {
                b.combat().forceAttack(attack, null);
                b.groundHands().tick();
                h.m_246336_(originalEntries.equals(b.groundHands().snapshot()),
                        "A skill check retains the same trap pose, warning clock and position: " + attack);
            }
            b.adminPhase(Phase.CORE_EXPOSED);
            b.groundHands().tick();
            h.m_246336_(originalEntries.equals(b.groundHands().snapshot()),
                    "Opening the core retains existing traps");
            // The finale preview must clear every trap after a single tick, in contrast to the
            // core opening, which kept them.
            b.previewFinale();
            b.groundHands().tick();
            h.m_246336_(b.groundHands().snapshot().isEmpty(), "Death still releases every trap");
            h.m_177412_();
        } finally {
            b.adminRemove();
        }
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void entire_inner_ring_unlocks_flight_and_final_damage(GameTestHelper h) {
        var b = boss(h.m_177100_(), Vec3.m_82539_(h.m_177449_(new BlockPos(4, 4, 4))));
        ServerPlayer p = player(h.m_177100_());
        try {
            b.adminPhase(Phase.CORE_EXPOSED);
            // Runs 240 encounter ticks after the core opens, before the maze tag is written.
            for (int i = 0; i < 240; i++) b.encounter().tick();
            // Writes the persistent tag that the FireStormTrial checks below are expected to read:
            // the boss UUID as owner, a seal value of 7 and the current game time as the entry
            // time.
            var n = new net.minecraft.nbt.CompoundTag();
            n.m_128362_("Owner", b.m_20148_());
            n.m_128405_("Seals", 7);
            n.m_128356_("Entered", h.m_177100_().m_46467_());
            p.getPersistentData().m_128365_("ArchitectFireMaze", n);
            // Checks 24 headings, 15 degrees apart, on a circle 0.1 inside the flight radius; each
            // position must allow both the final hit and flight.
            for (int angle = 0; angle < 360; angle += 15) {
                double a = Math.toRadians(angle);
                double r = FireStorm.flightRadius(b.arenaRadius()) - 0.1;
                p.m_146884_(b.arenaAnchor().m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r));
                h.m_246336_(FireStormTrial.canFinish(b, p.m_269291_().m_269075_(p)),
                        "All angles inside the innermost wall allow the final hit");
                // Calls the trial's player tick directly with an END-phase event, so the flight
                // check runs without waiting for a real server tick.
                FireStormTrial.playerTick(new net.minecraftforge.event.TickEvent.PlayerTickEvent(
                        net.minecraftforge.event.TickEvent.Phase.END, p));
                h.m_246336_(p.m_150110_().mayfly, "The same position permits flight");
            }
            // A point 0.2 beyond the flight radius on +x must refuse the final hit.
            p.m_146884_(b.arenaAnchor().m_82520_(FireStorm.flightRadius(b.arenaRadius()) + 0.2, 0, 0));
            h.m_246336_(!FireStormTrial.canFinish(b, p.m_269291_().m_269075_(p)),
                    "The fire wall remains outside the attack zone");
            // Moves the player to 11 blocks out and sets the seals to 0 in the same tag object, to
            // show that position alone cannot finish the fight.
            p.m_146884_(b.arenaAnchor().m_82520_(11, 0, 0));
            n.m_128405_("Seals", 0);
            h.m_246336_(!FireStormTrial.canFinish(b, p.m_269291_().m_269075_(p)),
                    "Walking in cannot bypass the three seals");
            h.m_177412_();
        } finally {
            p.getPersistentData().m_128473_("ArchitectFireMaze");
            b.adminRemove();
        }
    }

    @GameTest(m_177043_ = "completed_break_law", m_177046_ = "empty", m_177042_ = 240)
    public static void law_requires_actual_break_and_restores_without_loot(GameTestHelper h) {
        // Runs in the ARENA dimension's level, fetched from the server, instead of the test's own
        // level; the fixture block sits at (8, 177, 8).
        ServerLevel level = h.m_177100_().m_7654_().m_129880_(WorldContent.ARENA);
        BlockPos pos = new BlockPos(8, 177, 8);
        // Records whether chunk (0, 0) was already forced, so finally restores that earlier state
        // instead of always releasing it.
        boolean forced = level.m_8902_().contains(net.minecraft.world.level.ChunkPos.m_45589_(0, 0));
        level.m_8602_(0, 0, true);
        level.m_46865_(pos);
        // Waits until the fixture position reports as loaded, then runs the body once.
        h.m_177425_().m_177552_(() -> h.m_246336_(level.m_143340_(pos), "Arena fixture loaded")).m_177562_(() -> {
            var b = boss(level, new Vec3(0, 177, 0));
            ServerPlayer p = player(level);
            p.m_146884_(Vec3.m_82539_(pos.m_7494_()));
            BlockState original = level.m_8055_(pos);
            BlockPos chest = pos.m_122029_();
            BlockState originalChest = level.m_8055_(chest);
            try {
                level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 3);
                p.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.f_42395_));
                // Only starts destroying the block; the stone must stay, must not be journalled
                // and must not bring the law's effect.
                p.f_8941_.m_214168_(pos, net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                        net.minecraft.core.Direction.UP, level.m_151558_(), 0);
                h.m_246336_(level.m_8055_(pos).m_60713_(net.minecraft.world.level.block.Blocks.f_50069_)
                        && !ArenaBlockRestoration.get(level).contains(pos),
                        "A block hit does not destroy or journal it");
                h.m_246336_(!p.m_21023_(net.minecraft.world.effect.MobEffects.f_19597_),
                        "A block hit does not invoke the law");
                // Counts item entities within 2 blocks of the fixture before the full break, so
                // any later drop shows up as a change in the count.
                long before = level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class,
                        new net.minecraft.world.phys.AABB(pos).m_82400_(2)).size();
                h.m_246336_(p.f_8941_.m_9280_(pos), "Completed player break succeeds");
                h.m_246336_(level.m_8055_(pos).m_60795_()
                        && ArenaBlockRestoration.get(level).contains(pos), "Actual removal creates the repair journal");
                h.m_246336_(p.m_21023_(net.minecraft.world.effect.MobEffects.f_19597_),
                        "Completed break receives the warned judgment");
                // An equal count after the break means neither the break nor the pending
                // restoration dropped items.
                h.m_246336_(before == level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class,
                        new net.minecraft.world.phys.AABB(pos).m_82400_(2)).size(),
                        "Restoration cannot farm duplicate block drops");
                // One restoration tick with true must put the stone back exactly.
                ArenaBlockRestoration.get(level).tick(level, true);
                h.m_246336_(level.m_8055_(pos).m_60713_(net.minecraft.world.level.block.Blocks.f_50069_),
                        "The exact original block is restored");
                level.m_7731_(chest, net.minecraft.world.level.block.Blocks.f_50087_.m_49966_(), 3);
                var box = (net.minecraft.world.level.block.entity.ChestBlockEntity) level.m_7702_(chest);
                box.m_6836_(0, new ItemStack(net.minecraft.world.item.Items.f_42415_));
                // Breaking the protected chest must fail, and slot 0 must still hold exactly one
                // item.
                h.m_246336_(!p.f_8941_.m_9280_(chest) && box.m_8020_(0).m_41613_() == 1,
                        "Protected containers retain their inventory exactly once");
                h.m_177412_();
            } finally {
                // Cleanup first runs the restoration journal again, empties any chest left behind,
                // writes both original states back, removes the boss, clears the player and
                // restores the chunk's earlier forced flag.
                ArenaBlockRestoration.get(level).tick(level, true);
                net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.m_7702_(chest);
                if (blockEntity instanceof net.minecraft.world.level.block.entity.ChestBlockEntity box) box.m_6211_();
                level.m_7731_(pos, original, 3);
                level.m_7731_(chest, originalChest, 3);
                b.adminRemove();
                p.m_21219_();
                p.m_150109_().m_6211_();
                level.m_8602_(0, 0, forced);
            }
        });
    }
}
