package com.dorrolia.scorchedarchitect.gametest;

import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/**
 * Registers the mod's game tests with the host when -Dscorchedarchitect.nativeTests=true makes
 * ScorchedArchitectMod call register. Each holder class is handed to the host's test registry
 * when it posts RegisterGameTestsEvent on the mod bus; the host then runs them by name.
 */
public final class Native26TestBootstrap {
    /**
     * Every @GameTestHolder class of this package, in name order.
     */
    static final List<Class<?>> HOLDERS = List.of(
            ArchitectGameTests.class, ArenaTrialsGameTests.class, AtlasTravelGameTests.class,
            BetterCombatTargetsGameTests.class, CombatRecoveryGameTests.class, CombatRevisionGameTests.class,
            ContinuingPolishGameTests.class, EntryRuntimeGameTests.class, FinalImpactGameTests.class,
            FinalPolishGameTests.class, JournalRevisionGameTests.class, LastStandGameTests.class,
            ModpackCompatibilityGameTests.class, PercentSurvivalGameTests.class, ReadabilityGameTests.class,
            RealmPolishGameTests.class, RebirthGameTests.class, ReplayGazeGameTests.class,
            RestorationRuntimeGameTests.class, RitualGameTests.class, SettingsGameTests.class,
            ShieldAndDropsGameTests.class, SkillPatternGameTests.class, SolarPartyGameTests.class,
            TrialRefinementGameTests.class, VanillaFriendlyGameTests.class, VoyageGameTests.class,
            WorldEaterGameTests.class);

    private Native26TestBootstrap() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(Native26TestBootstrap::registerTests);
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        for (Class<?> holder : HOLDERS) event.register(holder);
    }
}
