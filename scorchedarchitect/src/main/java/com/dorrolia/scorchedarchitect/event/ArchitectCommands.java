/*
 * Builds the /architect command tree and registers it with the server's command dispatcher. It has
 * a help root, arena travel and armor recovery commands for players, operator readouts that print
 * boss, arena and world state, and a large operator-only test branch. That branch stages fights,
 * spawns dummy actors and sends sound cues to the caller's client. Commands that act on a boss
 * find it through withNearest, which picks the closest live ScorchedArchitectEntity around the
 * command source and runs a callback on it. The helpers clearActors, spawnActors and spawnRole all
 * find dummy actors near the boss by the architect_test_target tag, and new spawns are capped by
 * how many are already there.
 */
package com.dorrolia.scorchedarchitect.event;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.dorrolia.scorchedarchitect.combat.ArenaBindings;
import com.dorrolia.scorchedarchitect.combat.ArmorEscrowService;
import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.InversionMarks;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.EncounterState;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.ReferenceAttackMotion;
import com.dorrolia.scorchedarchitect.core.SwordMotion;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.entity.TestFighterEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.item.Summoning;
import com.dorrolia.scorchedarchitect.world.ArchitectHandLedger;
import com.dorrolia.scorchedarchitect.world.ArenaAftermath;
import com.dorrolia.scorchedarchitect.world.ArenaBuildLedger;
import com.dorrolia.scorchedarchitect.world.ArenaRestyle;
import com.dorrolia.scorchedarchitect.world.ArenaTravel;
import com.dorrolia.scorchedarchitect.world.BrazierPreview;
import com.dorrolia.scorchedarchitect.world.VictoryLedger;
import com.dorrolia.scorchedarchitect.world.VoyageArchive;
import com.dorrolia.scorchedarchitect.world.VoyageJournal;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Holds static members only. The private constructor prevents instances, and register is the
 * single public method, called with the NeoForge command-registration event.
 */
public final class ArchitectCommands {
    private ArchitectCommands() {
    }

    /**
     * Builds one literal root node, attaches every subcommand to it, then registers it once at the
     * end. Each executor returns an int that Brigadier reports as the command's result. Here 1
     * means the command ran and 0 means it was refused.
     */
    public static void register(RegisterCommandsEvent event) {
        // Running the bare root prints a usage line and succeeds. It lists only a few of the
        // subcommands attached below.
        var root = Commands.literal("architect").executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal(
                    "/architect arena enter | arena spawn | arena leave | test reset | test dual | test fighters 2 | test retaliation | remove"),
                    false);
            return 1;
        });
        // No requires clause is added here, so any permission check on this subtree must come from
        // the node that create returns. The same holds for the CustomRuinCommands and
        // ExpeditionCommands subtrees below.
        root.then(com.dorrolia.scorchedarchitect.config.ConfigCommands.create());
        // Opens the settings screen by sending OpenSettingsPacket to the caller's client.
        // getPlayerOrException throws a command syntax error for non-player sources such as the
        // console, so the command fails there before anything is sent.
        root.then(Commands.literal("settings").executes(c -> {
            com.dorrolia.scorchedarchitect.network.ArchitectNetwork.send(
                    c.getSource().getPlayerOrException(),
                    new com.dorrolia.scorchedarchitect.network.OpenSettingsPacket());
            return 1;
        }));
        root.then(CustomRuinCommands.command());
        root.then(ExpeditionCommands.command());
        // Every requires gate in this tree checks permission level 2. Nodes without a gate are
        // open to any player, for example arena leave, recoverarmor, abandon and rejoin.
        root.then(Commands.literal("spawn").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                .executes(c -> Summoning.summon(c.getSource().getPlayerOrException()) ? 1 : 0));
        // Removes the nearest boss through its admin path. If no boss lies within withNearest's
        // search box, the failure message is sent and 0 is returned.
        root.then(Commands.literal("remove").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                .executes(c -> withNearest(c.getSource(), ScorchedArchitectEntity::adminRemove)));
        root.then(Commands.literal("reset").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                .executes(c -> withNearest(c.getSource(), ScorchedArchitectEntity::resetEncounter)));
        // Releases the caller, identified by their own UUID, from CinematicService. The command
        // takes no argument, so an operator cannot release another player with it.
        root.then(Commands.literal("release").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                .executes(c -> { CinematicService.releaseVictim(c.getSource().getPlayerOrException().getUUID()); return 1; }));
        // Only leave is ungated in the arena branch, so a player can always try to exit. Each
        // subcommand turns the boolean from ArenaRestyle, ArenaTravel or Summoning into 1 or 0.
        root.then(Commands.literal("arena")
                .then(Commands.literal("restyle").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                        .executes(c -> ArenaRestyle.begin(c.getSource().getPlayerOrException()) ? 1 : 0))
                .then(Commands.literal("enter").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                        .executes(c -> ArenaTravel.enter(c.getSource().getPlayerOrException()) ? 1 : 0))
                .then(Commands.literal("leave").executes(c -> ArenaTravel.leave(c.getSource().getPlayerOrException()) ? 1 : 0))
                .then(Commands.literal("spawn").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // Unlike the top-level spawn, this variant refuses to summon outside
                            // the arena dimension and reports why.
                            if (!p.level().dimension().equals(WorldContent.ARENA)) {
                                c.getSource().sendFailure(Component.literal("Enter the arena dimension first."));
                                return 0;
                            }
                            return Summoning.summon(p) ? 1 : 0;
                        })));
        root.then(Commands.literal("recoverarmor").executes(c -> {
            var p = c.getSource().getPlayerOrException();
            // An active arena binding is abandoned before the armor is restored. The player is
            // therefore no longer tied to the encounter when the escrowed pieces come back.
            if (ArenaBindings.bound(p)) ArenaBindings.abandon(p);
            boolean ok = ArmorEscrowService.restore(p);
            // The reply depends on whether restore reported success. The command still returns 1
            // either way, because a partial return is treated as a normal outcome.
            c.getSource().sendSuccess(() -> Component.literal(ok
                    ? "Escrow cleared; armor returned."
                    : "Free inventory/equipment space; remaining armor is safely retained."), false);
            return 1;
        }));
        root.then(Commands.literal("abandon").executes(c -> {
            var p = c.getSource().getPlayerOrException();
            // abandon runs unconditionally, even when the player has no binding. The result is
            // whatever ArenaTravel.leave reports.
            ArenaBindings.abandon(p);
            return ArenaTravel.leave(p) ? 1 : 0;
        }));
        root.then(Commands.literal("skystatus").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                .executes(c -> { c.getSource().sendSuccess(() -> Component.literal(ArenaAftermath.clockStatus(c.getSource().getLevel())), false); return 1; }));
        root.then(Commands.literal("thronestatus").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                .executes(c -> withNearest(c.getSource(), e -> c.getSource().sendSuccess(() -> Component.literal(
                        com.dorrolia.scorchedarchitect.world.EncounterScenery.throneStatus(e)), false))));
        // Shows two health values side by side: the encounter's own logical health and the
        // entity's vanilla health. They can be compared when debugging the finale. getPlayer
        // yields null for non-player sources, and that null is passed to sceneStatus as is.
        root.then(Commands.literal("finalestatus").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                .executes(c -> withNearest(c.getSource(), e -> c.getSource().sendSuccess(() -> Component.literal(
                        "Phase=" + e.encounter().phase()
                                + " logicalHP=" + e.encounter().health()
                                + " projectedHP=" + e.getHealth()
                                + " sceneAge=" + e.encounter().phaseTicks()
                                + " partyCinematics=" + com.dorrolia.scorchedarchitect.config.ArchitectConfig.PARTY_CINEMATICS.get()
                                + " rehearsal=" + e.finaleRehearsal()
                                + e.presentationStatus()
                                + com.dorrolia.scorchedarchitect.combat.CinematicService.sceneStatus(e, c.getSource().getPlayer())), false))));
        root.then(Commands.literal("status").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                .executes(c -> withNearest(c.getSource(), e -> {
                    EncounterState state = e.encounter();
                    // Formats with Locale.ROOT so decimals always use a dot. For example, health
                    // 87.5 of 100 prints as "HP 87.5 / 100.0".
                    c.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                            "Architect | %s%s | HP %.1f / %.1f | arms %d/4 broken | %d players + %d test actors | %s",
                            state.phase(), e.retaliating() ? " / RETALIATION" : "", state.health(), state.maxHealth(),
                            state.brokenCount(), e.combat().activePlayers().size(),
                            e.combat().actors().size() - e.combat().activePlayers().size(),
                            e.exposed() ? "EXPOSED" : "ARMORED")), false);
                })));
        // Reads both attack caps from ArchitectConfig on every call, so the values shown are the
        // current configured values, not ones cached at registration.
        root.then(Commands.literal("pressurestatus").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                .executes(c -> withNearest(c.getSource(), e -> c.getSource().sendSuccess(() -> Component.literal(
                        "Active main timelines=" + e.activeMainTimelines()
                                + "; configured normal=" + com.dorrolia.scorchedarchitect.config.ArchitectConfig.MAX_MAIN_ATTACKS.get()
                                + "; final=" + com.dorrolia.scorchedarchitect.config.ArchitectConfig.MAX_DESPERATION_ATTACKS.get()
                                + ". Fragment bullets share the existing live cap; skill checks and exposed recovery "
                                + "exclude parallel lanes; captives are not secondary targets."), false))));
        root.then(Commands.literal("recallstatus").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                .executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    c.getSource().sendSuccess(() -> Component.literal(ArenaBindings.diagnostics(p)), false);
                    return 1;
                }));
        // The level 2 gate sits on the test node itself. Brigadier cannot reach a child through a
        // node the source fails, so every test subcommand inherits this check.
        root.then(Commands.literal("test").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                .then(RuinTestCommands.command())
                .then(Commands.literal("restoration")
                        .then(Commands.literal("status").executes(c -> {
                            // getLevel returns null when the arena dimension is not available on
                            // this server. Both restoration subcommands then return 0 without a
                            // message.
                            var level = c.getSource().getServer().getLevel(WorldContent.ARENA);
                            if (level == null) return 0;
                            c.getSource().sendSuccess(() -> Component.literal(
                                    VoyageArchive.get(level).repairStatus()), false);
                            return 1;
                        }))
                        .then(Commands.literal("cancel").executes(c -> {
                            var level = c.getSource().getServer().getLevel(WorldContent.ARENA);
                            if (level == null) return 0;
                            // cancelRepair takes the arena level, so the cancellation is carried
                            // out against that level.
                            VoyageArchive.get(level).cancelRepair(level);
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "Restoration stopped. The Galaxy can restart it; existing blocks are retained."), false);
                            return 1;
                        })))
                .then(TravelerTestCommands.command())
                .then(RecoveryTestCommands.command())
                .then(AttunementTestCommands.command())
                .then(Commands.literal("hand")
                .then(Commands.argument("unlocks", IntegerArgumentType.integer(0, 16)).executes(c -> {
                    // The test unlock count is recorded in the hand ledger before the item is
                    // built. The ledger and the item's installed augments then agree on how many
                    // unlocks the hand has.
                    var p = c.getSource().getPlayerOrException();
                    ArchitectHandLedger.get(p.level()).prepareTest(p.getUUID(),
                            IntegerArgumentType.getInteger(c, "unlocks"));
                    ItemStack hand = new ItemStack(ItemRegistry.ARCHITECTS_HAND.get());
                    // Builds a bitmask by setting one bit per reward index returned by
                    // HandCatalog.reward for slots 0 to unlocks-1. With unlocks 0 the mask stays 0
                    // and a bare hand is given. If two slots return the same index, OR-ing sets
                    // that bit only once.
                    int installed = 0;
                    for (int i = 0; i < IntegerArgumentType.getInteger(c, "unlocks"); i++) {
                        installed |= 1 << com.dorrolia.scorchedarchitect.core.HandCatalog.reward(i);
                    }
                    com.dorrolia.scorchedarchitect.item.HandAugments.set(hand, installed);
                    VoyageJournal.give(p, hand);
                    return 1;
                })))
                .then(Commands.literal("civilizationkit").executes(c -> {
                    // Gives one item for each block in the civilization_blocks block tag.
                    // VoyageJournal.give does the delivery, which the reply says places overflow
                    // beside the player.
                    var p = c.getSource().getPlayerOrException();
                    var tag = net.minecraft.tags.TagKey.create(Registries.BLOCK,
                            Identifier.fromNamespaceAndPath("scorchedarchitect",
                                    "civilization_blocks"));
                    // get on the registry lookup returns an Optional holder set. flatMap over it
                    // yields an empty stream when the tag is absent, and in that case no items are
                    // handed out.
                    for (var holder : p.level().registryAccess().lookupOrThrow(Registries.BLOCK)
                            .get(tag).stream().flatMap(net.minecraft.core.HolderSet::stream).toList()) {
                        VoyageJournal.give(p, new ItemStack(holder.value()));
                    }
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Civilization building set provided; inventory overflow placed beside you."), false);
                    return 1;
                }))
                .then(Commands.literal("postboss").executes(c -> {
                    // Unlike test remove, this works from any dimension because it looks up the
                    // arena level directly. It fails with a message only when that level is
                    // unavailable.
                    var level = c.getSource().getServer().getLevel(WorldContent.ARENA);
                    if (level == null) {
                        c.getSource().sendFailure(Component.literal("The Architect's realm is unavailable."));
                        return 0;
                    }
                    // Bosses are gathered into a list first and removed afterwards. Removal
                    // therefore does not happen while the level's entity collection is still being
                    // iterated. All bosses in the dimension are affected, not just the nearest
                    // one.
                    var bosses = new ArrayList<ScorchedArchitectEntity>();
                    for (var entity : level.getAllEntities()) if (entity instanceof ScorchedArchitectEntity b) bosses.add(b);
                    bosses.forEach(ScorchedArchitectEntity::adminRemove);
                    // Marks the realm liberated after the bosses are gone, which puts it in its
                    // post-battle exploration state without granting victory rewards.
                    ArenaAftermath.markLiberated(level);
                    // The journal is provided and synced only when a player ran the command.
                    // Console or command-block runs still remove the boss and mark the realm.
                    if (c.getSource().getEntity() instanceof ServerPlayer p) {
                        VoyageJournal.ensureJournal(p);
                        VoyageJournal.sync(p, false);
                    }
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Post-boss exploration enabled: boss removed, peaceful sky and noon active, Journal provided. No victory, braziers or boss loot awarded. Use /architect arena enter to visit."), false);
                    return 1;
                }))
                .then(Commands.literal("remove").executes(c -> {
                    // Outside the arena this falls back to removing the nearest boss and leaves
                    // the realm state alone. Inside the arena it removes every boss in the
                    // dimension and then marks the realm liberated.
                    var level = c.getSource().getLevel();
                    if (!level.dimension().equals(WorldContent.ARENA)) {
                        return withNearest(c.getSource(), ScorchedArchitectEntity::adminRemove);
                    }
                    var bosses = new ArrayList<ScorchedArchitectEntity>();
                    for (var entity : level.getAllEntities()) {
                        if (entity instanceof ScorchedArchitectEntity b) bosses.add(b);
                    }
                    bosses.forEach(ScorchedArchitectEntity::adminRemove);
                    ArenaAftermath.markLiberated(level);
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Test boss removed. The realm is now in its post-battle state; no victory or boss loot was awarded."), false);
                    return 1;
                })).then(Commands.literal("groundhands").executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    return withNearest(c.getSource(), e -> {
                        // The phase is forced to DESPERATION before the hand spawns, so the hand
                        // exists within the phase the command switches to.
                        e.adminPhase(Phase.DESPERATION);
                        // Places the hand 4 blocks ahead along the player's horizontal look
                        // direction. The vertical part of the look vector is zeroed before
                        // normalizing. A player facing exactly +X gets the offset (4, 0, 0),
                        // whatever their pitch.
                        e.groundHands().spawn(p.position().add(p.getLookAngle().multiply(1, 0, 1)
                                .normalize().scale(4)));
                        c.getSource().sendSuccess(() -> Component.literal(
                                "Ground hand placed ahead: after its 1.5-second emergence, approach in Survival to test the three-second grasp."), false);
                    });
                })).then(Commands.literal("arrival").executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    return withNearest(c.getSource(), e ->
                            CinematicService.arriveArena(e, p));
                }))
                .then(Commands.literal("supernovasound").executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    // Each cue gets a fresh random UUID and the current game time. The packet sent
                    // here differs from the finalesound packet below only in its final argument, 2
                    // instead of 0. Both go only to the caller's client.
                    var id = java.util.UUID.randomUUID();
                    long now = p.level().getGameTime();
                    com.dorrolia.scorchedarchitect.network.ArchitectNetwork.send(p,
                            new com.dorrolia.scorchedarchitect.network.FinaleCuePacket(
                                    id, now, 2));
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Layered 11.3-second supernova explosion sent only to you. Use "
                                    + "/architect test finale for the full timed sequence; Master/Hostile sliders apply."), false);
                    return 1;
                }))
                .then(Commands.literal("finalesound").executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    com.dorrolia.scorchedarchitect.network.ArchitectNetwork.send(p,
                            new com.dorrolia.scorchedarchitect.network.FinaleCuePacket(java.util.UUID.randomUUID(),
                                    p.level().getGameTime(), 0));
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Your three layered Screech recordings sent directly to your client (Master + Hostile sliders). No camera, damage, loot, or boss reset."), false);
                    return 1;
                }))
                .then(Commands.literal("recall").executes(c -> {
                    // ArenaBindings.rehearsal decides whether the recall can be staged. When it
                    // reports false, the failure is explained, but withNearest still returns 1
                    // because a boss was found.
                    ServerPlayer player = c.getSource().getPlayerOrException();
                    return withNearest(c.getSource(), e -> {
                        if (!ArenaBindings.rehearsal(e, player)) {
                            c.getSource().sendFailure(Component.literal(
                                    "Recall rehearsal needs a living player on the summit and a safe saved return point."));
                        }
                    });
                }))
                .then(Commands.literal("phasecamera")
                        .then(Commands.argument("number", IntegerArgumentType.integer(1, 5))
                        .executes(c -> withNearest(c.getSource(), e -> e.previewStage(
                                IntegerArgumentType.getInteger(c, "number"))))))
                .then(Commands.literal("dormant").executes(c -> withNearest(c.getSource(), e -> {
                    // Reset runs before prepareDormant, so the dormant setup starts from a freshly
                    // reset encounter rather than a fight in progress.
                    e.resetEncounter();
                    e.prepareDormant();
                })))
                .then(Commands.literal("gear").executes(c -> {
                    // Scans the whole item registry and keeps entries whose path starts with
                    // sovereign_ or matches one of three named items. Matching items are added to
                    // the inventory and never equipped.
                    var p = c.getSource().getPlayerOrException();
                    // Give the Sovereign set without equipping anything; whatever does not fit is dropped.
                    for (var entry : com.dorrolia.scorchedarchitect.init.ItemRegistry.ITEMS.getEntries()) {
                        var id = entry.getId().getPath();
                        if (!id.startsWith("sovereign_") && !id.equals("edict_of_ruin")
                                && !id.equals("horizon_reaper") && !id.equals("eye_of_oblivion")) continue;
                        // sovereign_ingot is given as a stack of 32. Every other matching item
                        // comes as a single piece.
                        ItemStack stack = new ItemStack(entry.get(), id.equals("sovereign_ingot") ? 32 : 1);
                        // addItem returns false when the stack does not fully fit. The stack that
                        // was passed in, holding whatever did not fit, is then dropped at the
                        // player's feet on the server side.
                        if (!p.addItem(stack)) p.drop(stack, false, net.minecraft.util.Prediction.SERVER_ONLY);
                    }
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Sovereign gear added; overflow dropped beside you. Nothing was auto-equipped or replaced."), false);
                    return 1;
                }))
                .then(Commands.literal("finalfight").executes(c -> {
                    // The return value carries several meanings. -1 means the caller is not on the
                    // summit. Any other negative value means an encounter is active. Zero or more
                    // is the number of brazier sites whose player edits were preserved.
                    int protectedSites = VictoryLedger.prepareFinalFight(c.getSource().getLevel());
                    if (protectedSites < 0) {
                        c.getSource().sendFailure(Component.literal(protectedSites == -1
                                ? "Enter the Sovereign Summit first."
                                : "Finish or reset the active encounter before preparing the final fight."));
                        return 0;
                    }
                    // The second argument true also broadcasts this message to other operators.
                    // The follow-up message about preserved sites is sent only to the caller.
                    c.getSource().sendSuccess(() -> Component.literal(
                                    "Saved arena victories set to 15. The next victory is the 16th: "
                                            + "exclusive Phase 5 music and both final discs. Awaken the Architect normally, "
                                            + "or use /architect phase desperation on an existing boss. Previously awarded "
                                            + "one-time rewards are preserved."), true);
                    // The extra notice appears only when at least one brazier site kept player
                    // edits.
                    if (protectedSites > 0) c.getSource().sendSuccess(() -> Component.literal(
                                    "Preserved player edits at " + protectedSites
                                            + " brazier sites; victory progression is still set to 15."), false);
                    return 1;
                }))
                .then(Commands.literal("braziers").executes(c -> {
                    var level = c.getSource().getLevel();
                    // Previewing braziers requires the arena dimension. The clear, refresh and
                    // animate subcommands below pass the current level without this check.
                    if (!level.dimension().equals(WorldContent.ARENA)) {
                        c.getSource().sendFailure(Component.literal("Enter the Sovereign Summit first."));
                        return 0;
                    }
                    int made = BrazierPreview.show(level);
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Added " + made + " preview braziers toward the full ring of 16; earned/occupied positions preserved. Victory count unchanged. /architect test braziers clear restores the preview."), false);
                    return 1;
                }).then(Commands.literal("clear").executes(c -> {
                    int count = BrazierPreview.clear(c.getSource().getLevel());
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Restored " + count + " preview blocks; earned braziers and later edits preserved."), false);
                    return 1;
                })).then(Commands.literal("refresh").executes(c -> {
                    VictoryLedger.refreshBraziers(c.getSource().getLevel());
                    return 1;
                })).then(Commands.literal("animate").executes(c -> {
                    // BrazierPreview.animate decides whether the rehearsal can start. Its boolean
                    // chooses both the message and the 1 or 0 result.
                    boolean ok = BrazierPreview.animate(c.getSource().getLevel());
                    if (ok) c.getSource().sendSuccess(() -> Component.literal(
                            "Crown rehearsal started. No victory or World Eater is awarded; "
                                    + "F8 exits the camera. Clear the brazier preview afterward."), false);
                    else c.getSource().sendFailure(Component.literal(
                            "Use this in the arena after removing the active boss."));
                    return ok ? 1 : 0;
                })))
                .then(Commands.literal("impale").executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    return withNearest(c.getSource(), e -> {
                        // Resets the boss, forces CONSTRUCTION and removes earlier dummies, in
                        // that order. The thrust is then tested against a fresh fight with only
                        // the two villagers spawned below.
                        e.resetForVanillaTest();
                        e.adminPhase(Phase.CONSTRUCTION);
                        clearActors(e);
                        // Spawns one dummy villager per sword side, 0 and 1. Each is placed where
                        // that side's sword tip would be during the thrust.
                        for (int side = 0; side < 2; side++) {
                            var v = EntityTypes.VILLAGER.create(e.level(), EntitySpawnReason.TRIGGERED);
                            if (v == null) continue;
                            // Samples the thrust motion 14 ticks after its windup ends, using the
                            // same timing object the motion is built from. The tip point at that
                            // moment is converted to world coordinates by the boss. The villager
                            // is placed at that X and Z, at the height of the arena anchor.
                            var timing = Attack.SWORD_THRUST.timing(2, false);
                            var sample = SwordMotion.segment(side, timing.windup() + 14, timing,
                                    false, 4).tip();
                            var q = e.authoredWorld(sample);
                            // Yaw is the boss's yaw plus 180 degrees, so each dummy faces the
                            // boss.
                            v.snapTo(q.x, e.arenaAnchor().y, q.z, e.getYRot() + 180, 0);
                            // The dummies get a 200 health base and full health, with AI off. They
                            // stay still and survive hits long enough for the capture to be
                            // observed. The tag lets clearActors find them later.
                            v.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH)
                                    .setBaseValue(200); v.setHealth(200); v.setNoAi(true);
                            v.setPersistenceRequired(); v.addTag("architect_test_target");
                            v.setCustomName(Component.literal("Impale Test " + (side + 1)));
                            v.setCustomNameVisible(true);
                            // Only place the dummy where it fits, so it never spawns inside arena blocks.
                            if (e.level().noCollision(v, v.getBoundingBox())) e.level().addFreshEntity(v);
                        }
                        // forceAttack is given the caller as the player argument. The impale
                        // observer camera is armed only when the attack actually starts.
                        if (!e.combat().forceAttack(Attack.SWORD_THRUST, p)) {
                            c.getSource().sendFailure(Component.literal(
                                    "No clear stationary tip-capture targets; clear the sword lanes and retry."));
                        } else {
                            com.dorrolia.scorchedarchitect.combat.CinematicService.watchNextImpale(e, p);
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "Impale armed: a real tip hit starts your observer camera, then follows "
                                            + "the throw. Villagers regain gravity in flight. F8 exits; "
                                            + "/architect grabstatus diagnoses capture."), false);
                        }
                    });
                }))
                .then(Commands.literal("hands").executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    return withNearest(c.getSource(), e -> {
                        e.resetForVanillaTest();
                        e.adminPhase(Phase.CONSTRUCTION);
                        clearActors(e);
                        // clearActors runs just before, so no tagged actors remain near the boss
                        // and the six-actor cap in spawnActors allows all four villagers.
                        spawnActors(e, 4, true);
                        if (!e.combat().forceAttack(Attack.DUAL_SMASH, p)) {
                            c.getSource().sendFailure(Component.literal(
                                    "Need two capturable villagers; reset the previous hold."));
                        } else {
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "Four-villager rehearsal: lower hands capture two; upper hands may "
                                            + "shoot the other two. F8 exits the preview camera."), false);
                        }
                    });
                }))
                .then(Commands.literal("reset").executes(c -> withNearest(c.getSource(), e -> {
                    // Only resets the boss for testing. Dummy actors are not cleared by this
                    // subcommand.
                    e.resetForVanillaTest();
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Reset: 100 HP, 10 HP per arm. Intro restarts."), false);
                })))
                .then(Commands.literal("endgame").executes(c -> withNearest(c.getSource(), e -> {
                    e.resetForEndgame();
                    c.getSource().sendSuccess(() -> Component.literal(
                            "ENCOUNTER READY: the full fight is balanced for enchanted netherite. "
                                    + "Avaritia gear uses ordinary combat rules while retaining normal flight. "
                                    + "The final Fire Storm still requires an approach to the core."), false);
                })))
                .then(Commands.literal("core").executes(c -> withNearest(c.getSource(), e -> {
                    // Jumps straight to CORE_EXPOSED. As the reply warns, a hit from here counts
                    // as a real victory.
                    e.adminPhase(Phase.CORE_EXPOSED);
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Core exposed at 1 HP. Hit the small open reactor to start a REAL victory; "
                                    + "this is not the no-loot finale rehearsal."), false);
                })))
                .then(Commands.literal("intro").executes(c -> withNearest(c.getSource(), ScorchedArchitectEntity::resetEncounter)))
                .then(Commands.literal("finale").executes(c -> withNearest(c.getSource(), ScorchedArchitectEntity::previewFinale)))
                .then(Commands.literal("clear").executes(c -> withNearest(c.getSource(), ArchitectCommands::clearActors)))
                .then(Commands.literal("villagers").executes(c -> withNearest(c.getSource(), e -> {
                    // Clears old actors first, so the two grab villagers spawn into empty slots.
                    // Without an argument, the fighters subcommand below adds two fighters without
                    // clearing, up to the cap.
                    clearActors(e);
                    spawnActors(e, 2, true);
                })))
                .then(Commands.literal("fighters").executes(c -> withNearest(c.getSource(), e -> spawnActors(e, 2, false)))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 6)).executes(c -> withNearest(c.getSource(),
                                e -> spawnActors(e, IntegerArgumentType.getInteger(c, "count"), false)))))
                .then(Commands.literal("ranged").then(Commands.argument("count", IntegerArgumentType.integer(1, 6))
                        .executes(c -> withNearest(c.getSource(), e -> spawnRole(e,
                                IntegerArgumentType.getInteger(c, "count"), 1)))))
                .then(Commands.literal("flying").then(Commands.argument("count", IntegerArgumentType.integer(1, 6))
                        .executes(c -> withNearest(c.getSource(), e -> spawnRole(e,
                                IntegerArgumentType.getInteger(c, "count"), 2)))))
                .then(Commands.literal("snare").executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    return withNearest(c.getSource(), e -> {
                        // Clears actors, forces INVERSION, then spawns one villager, in that
                        // order. The snare then has exactly one fresh capturable target.
                        clearActors(e); e.adminPhase(Phase.INVERSION); spawnActors(e, 1, true);
                        if (!e.combat().forceAttack(Attack.HORIZON_SNARE, p)) {
                            c.getSource().sendFailure(Component.literal(
                                    "No capturable test actor; finish or reset the previous cinematic."));
                        }
                    });
                }))
                .then(Commands.literal("dual").executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    // Follows the same staging order as impale: reset, CONSTRUCTION, clear. Two
                    // villagers are then spawned for the two-handed grab.
                    return withNearest(c.getSource(), e -> { e.resetForVanillaTest(); e.adminPhase(Phase.CONSTRUCTION);
                        clearActors(e); spawnActors(e, 2, true);
                        if (!e.combat().forceAttack(Attack.DUAL_SMASH, p)) {
                            c.getSource().sendFailure(Component.literal("No two usable grab targets."));
                        }
                    });
                }))
                .then(Commands.literal("retaliation").executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    return withNearest(c.getSource(), e -> e.previewRetaliation(p));
                })));
        root.then(Commands.literal("attack").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                .then(Commands.argument("attack", StringArgumentType.word())
                        .suggests((c, b) -> {
                            // Suggestions leave out NONE and any attack that ReferenceAttackMotion
                            // marks retired. Parsing below accepts any constant name, so a typed
                            // name still reaches forceAttack even if it is not suggested.
                            for (Attack a : Attack.values()) {
                                if (a != Attack.NONE && !ReferenceAttackMotion.retired(a)) {
                                    b.suggest(a.name().toLowerCase(Locale.ROOT));
                                }
                            }
                            return b.buildFuture();
                        })
                        .executes(c -> {
                            Attack attack;
                            try {
                                // The word is upper-cased with Locale.ROOT, so "dual_smash" maps
                                // to DUAL_SMASH whatever the server locale is. An unknown name
                                // makes valueOf throw, which becomes the "Unknown attack." reply.
                                attack = Attack.valueOf(StringArgumentType.getString(c, "attack")
                                        .toUpperCase(Locale.ROOT));
                            } catch (IllegalArgumentException ex) {
                                c.getSource().sendFailure(Component.literal("Unknown attack."));
                                return 0;
                            }
                            return withNearest(c.getSource(), e -> {
                                // The attack is forced with no specific player, leaving target
                                // choice to the combat logic. A refusal is reported, but the
                                // command still returns 1 once a boss was found.
                                if (!e.combat().forceAttack(attack, null)) {
                                    c.getSource().sendFailure(Component.literal(
                                            "Attack unavailable: check combat targets, intact arms, phase and retaliation state."));
                                }
                            });
                        })));
        root.then(Commands.literal("phase").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                .then(Commands.argument("phase", StringArgumentType.word())
                        .suggests((c, b) -> { b.suggest("construction"); b.suggest("fracture"); b.suggest("unraveling");
                            b.suggest("inversion"); b.suggest("desperation"); return b.buildFuture(); })
                        .executes(c -> {
                            // Matches exact lowercase words only. CORE_EXPOSED is not reachable
                            // here; test core is used for that.
                            Phase phase = switch (StringArgumentType.getString(c, "phase")) {
                                case "construction" -> Phase.CONSTRUCTION;
                                case "fracture" -> Phase.FRACTURE;
                                case "unraveling" -> Phase.UNRAVELING;
                                case "inversion" -> Phase.INVERSION;
                                case "desperation" -> Phase.DESPERATION;
                                default -> null;
                            };
                            // An unrecognized phase word returns 0 with no message.
                            if (phase == null) return 0;
                            return withNearest(c.getSource(), e -> e.adminPhase(phase));
                        })));
        root.then(Commands.literal("buildstatus").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                .executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal(ArenaBuildLedger.status(c.getSource().getLevel())), false);
            return 1;
        }));
        root.then(Commands.literal("victorystatus").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                .executes(c -> { c.getSource().sendSuccess(() -> Component.literal(
                        "Summit victories: " + VictoryLedger.count(c.getSource().getLevel())), false); return 1; }));
        root.then(Commands.literal("inversionstatus").requires(s ->
                        s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                        .executes(c -> withNearest(c.getSource(), b -> {
                            // Marks are counted for the entity that ran the command. When the
                            // source has no living entity, such as the console, nothing is
                            // printed, but a found boss still makes the command return 1.
                            var actor = c.getSource().getEntity();
                            if (actor instanceof net.minecraft.world.entity.LivingEntity e) {
                                c.getSource().sendSuccess(() -> Component.literal(
                                        "Inversion marks: " + InversionMarks.count(e, b)
                                                + " / 3. Third failed check executes; safe checks preserve earlier marks."), false);
                            }
                        })));
        root.then(Commands.literal("grabstatus").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                .executes(c -> withNearest(c.getSource(), b -> c.getSource().sendSuccess(()
                        -> Component.literal(b.combat().grabStatus()), false))));
        root.then(Commands.literal("damagestatus").requires(s -> s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2))))
                .executes(c -> withNearest(c.getSource(), b -> c.getSource().sendSuccess(() -> Component.literal(
                        b.damageStatus(c.getSource().getEntity() instanceof ServerPlayer p ? p : null)), false))));
        root.then(Commands.literal("rejoin").executes(c -> {
            var p = c.getSource().getPlayerOrException();
            return withNearest(c.getSource(), b -> {
                // The player must be in the boss's level and strictly inside the arena sphere. The
                // squared distance to the anchor is compared with the squared radius, so no square
                // root is needed. With radius 40, a squared distance of 1600 (40 blocks) is
                // already refused.
                if (p.level() != b.level() || p.position().distanceToSqr(b.arenaAnchor())
                        >= b.arenaRadius() * b.arenaRadius()) {
                    p.sendSystemMessage(Component.literal(
                            "Return to the arena floor before rejoining."));
                    return;
                }
                // Eligibility is restored only after the position check passes. Players off the
                // arena floor get a message, and the method returns before calling rejoin.
                ArenaBindings.rejoin(b, p);
                p.sendSystemMessage(Component.literal("Encounter eligibility restored."));
            });
        }));
        // The whole tree is registered in one call, so every node above must be attached before
        // this line.
        event.getDispatcher().register(root);
        // Registers a separate locate command with the same dispatcher, outside the /architect
        // root.
        CustomRuinCommands.locate(event.getDispatcher());
    }

    /**
     * Discards test fighters, plus villagers carrying the architect_test_target tag, inside the
     * boss's bounding box grown by 100 blocks on every side. The filter is narrower than the
     * counters in spawnActors and spawnRole, which count any living entity with that tag.
     */
    private static void clearActors(ScorchedArchitectEntity boss) {
        for (var e : boss.level().getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                boss.getBoundingBox().inflate(100), p -> p instanceof TestFighterEntity
                        || (p instanceof net.minecraft.world.entity.npc.villager.Villager v
                        && v.entityTags().contains("architect_test_target")))) e.discard();
    }

    private static void spawnActors(ScorchedArchitectEntity boss, int count, boolean villagers) {
        var level = boss.level();
        // Counts existing dummies, meaning test fighters and any tagged living entity, in the same
        // 100-block box. The count sets the remaining room and offsets the placement angles.
        int existing = level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                boss.getBoundingBox().inflate(100), e -> e instanceof TestFighterEntity
                        || e.entityTags().contains("architect_test_target")).size();
        // Spawns at most 6 minus the existing count. With 4 already present and a request for 4,
        // only 2 spawn. With 6 or more present, the loop does not run.
        for (int i = 0; i < Math.min(count, 6 - existing); i++) {
            LivingEntity actor = villagers ? EntityTypes.VILLAGER.create(level, EntitySpawnReason.TRIGGERED)
                    : EntityRegistry.TEST_FIGHTER.get().create(level, EntitySpawnReason.TRIGGERED);
            if (actor == null) continue;
            // Spread the actors evenly along the far half of a 12-block circle in front of the boss.
            double angle = Math.PI * (i + existing) / Math.max(1, count + existing - 1);
            // Rotates the local point by the boss's yaw in radians and shifts it to the boss's X
            // and Z. The Y value comes from the arena anchor, so actors stand on the arena floor,
            // not at the boss's own height.
            var p = com.dorrolia.scorchedarchitect.core.CinematicMath.localToWorld(
                    new com.dorrolia.scorchedarchitect.core.CinematicMath.Point(
                            Math.cos(angle) * 12, 0, Math.sin(angle) * 12 + 12),
                    new com.dorrolia.scorchedarchitect.core.CinematicMath.Point(
                            boss.getX(), boss.arenaAnchor().y, boss.getZ()), Math.toRadians(boss.getYRot()));
            // Turns each actor 180 degrees from the boss's yaw so it faces the boss.
            actor.snapTo(p.x(), p.y(), p.z(), boss.getYRot() + 180, 0);
            actor.addTag("architect_test_target");
            // Villagers are numbered from 1 within this call. Fighters are numbered after the
            // existing count, so a later batch continues the sequence.
            actor.setCustomName(Component.literal(villagers ? "Grab Test " + (i + 1)
                    : "Sparring Construct " + (i + existing + 1)));
            actor.setCustomNameVisible(true);
            // Persistence keeps the actors from despawning during a test. Only villagers lose
            // their AI, so fighters still move and engage.
            if (actor instanceof net.minecraft.world.entity.Mob m) {
                m.setPersistenceRequired(); if (villagers) m.setNoAi(true);
            }
            // Actors whose box would overlap blocks are not added, so a full lane spawns fewer
            // actors than requested.
            if (level.noCollision(actor, actor.getBoundingBox())) level.addFreshEntity(actor);
        }
    }

    /**
     * Role 2 creates flying fighters and any other value creates ranged fighters. Both use the
     * same six-actor cap as spawnActors.
     */
    private static void spawnRole(ScorchedArchitectEntity boss, int count, int role) {
        int existing = boss.level().getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                boss.getBoundingBox().inflate(100), e -> e instanceof TestFighterEntity
                        || e.entityTags().contains("architect_test_target")).size();
        for (int i = 0; i < Math.min(count, 6 - existing); i++) {
            var actor = (role == 2 ? EntityRegistry.FLYING_FIGHTER : EntityRegistry.RANGED_FIGHTER)
                    .get().create(boss.level(), EntitySpawnReason.COMMAND);
            if (actor == null) continue;
            // Angles step by 60 degrees, starting after the existing actors. Six slots cover 0 to
            // 300 degrees around the anchor, so each actor up to the cap gets its own position.
            double angle = Math.PI * (existing + i) / 3.0;
            // Places actors 26 blocks from the arena anchor on the floor. Flying actors are raised
            // 14 blocks. For example, slot 1 of a flying batch sits at anchor + (13, 14, 22.5).
            var p = boss.arenaAnchor().add(Math.cos(angle) * 26, role == 2 ? 14 : 0,
                    Math.sin(angle) * 26);
            // Yaw and pitch are fixed at 0 rather than turned toward the boss. The tag counts each
            // actor against the cap on later calls.
            actor.snapTo(p.x, p.y, p.z, 0, 0); actor.addTag("architect_test_target");
            actor.setCustomName(Component.literal((role == 2 ? "Flying" : "Ranged")
                    + " Construct " + (existing + i + 1))); actor.setCustomNameVisible(true);
            if (boss.level().noCollision(actor, actor.getBoundingBox())) boss.level().addFreshEntity(actor);
        }
    }

    /**
     * Returns 1 once a boss is found and the operation has run. The operation's own success is not
     * reflected in the return value, so callers report their own failures through sendFailure.
     */
    static int withNearest(CommandSourceStack source, java.util.function.Consumer<ScorchedArchitectEntity> operation) {
        var at = source.getPosition();
        // Searches a box reaching 128 blocks along each axis from the source position, in the
        // source's level only. Removed entities are skipped, and the smallest squared distance
        // picks the nearest boss.
        ScorchedArchitectEntity boss = source.getLevel().getEntitiesOfClass(ScorchedArchitectEntity.class,
                new AABB(at, at).inflate(128), e -> !e.isRemoved()).stream()
                .min(Comparator.comparingDouble(e -> e.position().distanceToSqr(at))).orElse(null);
        // With no boss found, the failure is reported here and the operation is never called, so
        // callbacks can assume a non-null boss.
        if (boss == null) {
            source.sendFailure(Component.literal("No loaded Scorched Architect within 128 blocks."));
            return 0;
        }
        operation.accept(boss);
        return 1;
    }
}
