/*
 * Builds the /recovery test tree. Most branches run against the boss picked by
 * ArchitectCommands.withNearest: status, regenerate, phase5, reset and targeting, which refreshes
 * the boss's targets before reporting one player's checks. The vanishing branch needs no boss; it
 * applies the Relics mod's effect if that effect is registered. The tree sets no permission check
 * of its own.
 */
package com.dorrolia.scorchedarchitect.event;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.dorrolia.scorchedarchitect.combat.EncounterDamage;
import com.dorrolia.scorchedarchitect.combat.EncounterRecovery;
import com.dorrolia.scorchedarchitect.core.Phase;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/** Immediate fight-recovery controls for focused hand-regeneration testing. */
public final class RecoveryTestCommands {
    private RecoveryTestCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("recovery")
                .executes(c -> ArchitectCommands.withNearest(c.getSource(), boss ->
                        c.getSource().sendSuccess(() -> Component.literal(EncounterRecovery.status(boss)), false)))
                .then(Commands.literal("regenerate").executes(c -> ArchitectCommands.withNearest(c.getSource(), boss -> {
                    // When canRegenerateHand is false, nothing is queued and only the failure
                    // message is sent.
                    if (!boss.canRegenerateHand()) {
                        c.getSource().sendFailure(Component.literal("Hand regeneration is disabled during Fire Storm. Otherwise awaken the boss or choose a combat phase first."));
                        return;
                    }
                    // The regeneration is queued before preview is called, so the preview runs
                    // with the queued hand already in place.
                    boss.queueHandRegeneration();
                    EncounterRecovery.preview(boss);
                    c.getSource().sendSuccess(() -> Component.literal("Rebuilding one hand in the current phase. If all hands are intact, the most damaged hand is repaired."), false);
                })))
                .then(Commands.literal("phase5").executes(c -> ArchitectCommands.withNearest(c.getSource(), boss -> {
                    // The phase is set before the regeneration is queued, so the hand regrows in
                    // DESPERATION; this branch skips the canRegenerateHand check that regenerate
                    // applies.
                    boss.adminPhase(Phase.DESPERATION);
                    boss.queueHandRegeneration();
                    EncounterRecovery.preview(boss);
                    c.getSource().sendSuccess(() -> Component.literal("Phase 5 regeneration test: the core rejects damage until the regrown hand is destroyed. Stay in Survival to keep the encounter active."), false);
                })))
                .then(Commands.literal("reset").executes(c -> ArchitectCommands.withNearest(c.getSource(), boss -> {
                    // Per its message, this restores full health and all four hands and leaves the
                    // boss dormant.
                    boss.resetAfterWipe();
                    c.getSource().sendSuccess(() -> Component.literal("Wipe reset: full health, all four hands restored, dormant."), false);
                })))
                .then(Commands.literal("targeting").then(Commands.argument("player", EntityArgument.player()).executes(c -> {
                    ServerPlayer p = EntityArgument.getPlayer(c, "player");
                    return ArchitectCommands.withNearest(c.getSource(), boss -> {
                        // Targets are refreshed first so the roster check below reflects the
                        // player's current state rather than an older target list.
                        boss.combat().refreshTargets();
                        c.getSource().sendSuccess(() -> Component.literal(p.getName().getString()
                        + ": eligible=" + EncounterDamage.valid(p)
                        + ", in arena=" + EncounterRecovery.present(boss, p)
                        + ", combat roster=" + boss.combat().actors().contains(p)
                        + ", vanilla visibility=" + p.canBeSeenByAnyone()
                        + ". Creative and Spectator are excluded."), false);
                    });
                })))
                .then(Commands.literal("vanishing").then(Commands.argument("player", EntityArgument.player()).executes(c -> {
                    // The player is read directly and no boss lookup is made, because this test
                    // only applies an effect.
                    ServerPlayer p = EntityArgument.getPlayer(c, "player");
                    // Look up the Relics vanishing effect; it is absent when that mod is not installed.
                    MobEffect vanishing = BuiltInRegistries.MOB_EFFECT.getValue(Identifier.fromNamespaceAndPath("relics", "vanishing"));
                    if (vanishing == null) {
                        c.getSource().sendFailure(Component.literal("Relics Vanishing is not installed. Test ordinary invisibility with /effect instead."));
                        return 0;
                    }
                    // The duration is in ticks: 20 × 60 = 1200 ticks, which is 60 seconds at 20
                    // ticks per second; wrapAsHolder gives the holder form that MobEffectInstance
                    // takes.
                    p.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(vanishing), 20 * 60));
                    c.getSource().sendSuccess(() -> Component.literal("Applied the real Relics Vanishing effect for 60 seconds. Check /architect test recovery targeting "
                    + p.getGameProfile().name() + ". Arena effect suppression may remove it under normal gameplay settings."), false);
                    // Reached only when the effect exists and has been applied.
                    return 1;
                })));
    }
}
