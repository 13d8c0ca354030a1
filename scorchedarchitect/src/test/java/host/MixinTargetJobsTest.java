package host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dorrolia.scorchedarchitect.core.AugmentCatalog;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;

import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The mixins whose targets the stand-ins now have, each run as a player does through the
 * launcher in its own JVM, where the mixins apply (Mixin bootstraps once per JVM, and the mod loads once).
 */
class MixinTargetJobsTest {
    private static String gameTests;

    /** Whether a game test that needs the mixin targets passed; the four run in one launch, shared by the tests below. */
    private static synchronized void assertPassed(String test) throws IOException, InterruptedException {
        assertTrue(gameTests().contains(test + ": passed"), gameTests);
    }

    private static synchronized String gameTests() throws IOException, InterruptedException {
        if (gameTests == null) gameTests = launch(List.of("-Dscorchedarchitect.nativeTests=true"), Launcher.class,
                "/test run worldeatergametests.world_eater_owner_operator_gate_and_cancel\n"
                        + "/test run architectgametests.v018_arena_has_no_rain\n"
                        + "/test run shieldanddropsgametests.keep_inventory_is_overridden_only_in_active_arena\n"
                        + "/test run restorationruntimegametests.restoration_completes_beyond_player_view_distance\n");
        return gameTests;
    }

    /**
     * The mixins whose targets the stand-ins lacked apply as the game starts and loads their targets: Mixin, told to
     * name each injector that finds no target, names none of them as failed.
     */
    @Test
    void mixinsApplyToTheirTargets() throws IOException, InterruptedException {
        String out = launch(List.of("-Dmixin.debug.countInjections=true"), Launcher.class, "");
        for (String mixin : List.of("HandFlightMixin", "DevouringActorMixin", "HandGlideMixin", "DevouredSpawnMixin",
                "ArenaDayTimeMixin", "HorizonEndermanMixin", "SwiftDrawEnchantmentMixin", "AugmentAnvilMixin"))
            assertFalse(out.contains("failed scorchedarchitect.mixins.json:" + mixin + " "), out);
    }

    /** DevouringActorMixin on LivingEntity.push(Entity): nothing pushes a player channeling the World Eater. */
    @Test
    void channelingPlayerCannotBePushed() throws IOException, InterruptedException {
        assertPassed("world_eater_owner_operator_gate_and_cancel");
    }

    /** ArenaWeatherMixin and the arena's biome (black_dunes, loaded from data): no rain in the arena. */
    @Test
    void arenaHasNoRain() throws IOException, InterruptedException {
        assertPassed("v018_arena_has_no_rain");
    }

    /** RealmSoulDropsMixin with the world's keepInventory rule, which the older game-rule API reads and sets. */
    @Test
    void keepInventoryHoldsOutsideTheActiveArena() throws IOException, InterruptedException {
        assertPassed("keep_inventory_is_overridden_only_in_active_arena");
    }

    /** A ruin's restoration, prepared off the server thread while the server ticks, completes. */
    @Test
    void restorationCompletesBeyondViewDistance() throws IOException, InterruptedException {
        assertPassed("restoration_completes_beyond_player_view_distance");
    }

    /** HorizonEndermanMixin on EnderMan.hurt: Horizon Piercer arrows strike an enderman instead of making it teleport. */
    @Test
    void horizonArrowsStrikeAnEnderman() throws IOException, InterruptedException {
        String out = launch(List.of(), Launcher.class, "/tp @s 0 64 0 0 0\n/summon minecraft:enderman 0 64 6\n"
                + "/give @s scorchedarchitect:horizon_piercer\nuse\ntick 45\nrelease\ntick 10\nuse\ntick 45\nrelease\ntick 10\n"
                + "/kill @e[type=minecraft:enderman]\n");
        assertFalse(out.contains("entity.enderman.teleport"), out);
        assertTrue(out.substring(out.indexOf("> /kill")).contains("No entity was found"), out);
    }

    /** ArenaDayTimeMixin on Level.getDefaultClockTime: the arena keeps its own clock whatever the world's time. */
    @Test
    void arenaKeepsItsOwnClock() throws IOException, InterruptedException {
        String out = launch(List.of(), Launcher.class, "/time set 1000\n/time query daytime\n/architect arena enter\ntick 5\n"
                + "/time query daytime\n");
        assertTrue(out.contains("[chat] The time is 1000"), out);
        assertTrue(out.substring(out.indexOf("> /architect arena enter")).contains("[chat] The time is 18000"), out);
    }

    /**
     * The anvil's createResult as the game has it (in-process, so without the mod's mixins): one enchanted book's
     * enchantment added to another's shows the result's level cost.
     */
    @Test
    void anvilCombinesEnchantedBooks() {
        Game game = Session.newGame();
        try {
            String out = Session.play(game, "/give @s minecraft:anvil\nuse 2 63 0\nselect 1\nuse 2 64 0\n");
            assertTrue(out.contains("[screen] container.repair"), out);
            fillAnvil(game);
            out = Session.play(game, "tick 1\n");
            assertTrue(out.contains("container.repair.cost"), out);
        } finally {
            game.stop();
        }
    }

    /** AugmentAnvilMixin on AnvilMenu.createResult: with the mixin, the same two rune books give no result (and no cost). */
    @Test
    void anvilCannotCombineRuneBooks() throws IOException, InterruptedException {
        String out = launch(List.of(), AtTheLauncher.class, "/give @s minecraft:anvil\nuse 2 63 0\nselect 1\nuse 2 64 0\n"
                + "fill anvil\ntick 1\n");
        assertTrue(out.contains("[screen] container.repair"), out);
        assertTrue(out.contains("> fill anvil"), out);
        assertFalse(out.contains("container.repair.cost"), out);
    }

    /** ArenaEnvironmentMixin on EnvironmentAttributeSystem.addDynamicLayers: the arena's clouds are clear, the overworld's not. */
    @Test
    void arenaCloudsAreClear() throws IOException, InterruptedException {
        String out = launch(List.of(), AtTheLauncher.class, "sky\n/architect arena enter\ntick 5\nsky\n");
        assertTrue(out.contains("clouds alpha 1.0"), out);
        assertTrue(out.substring(out.indexOf("> /architect arena enter")).contains("clouds alpha 0.0"), out);
    }

    /** HandGlideMixin on LivingEntity.updateFallFlying: launched by Architect's Ascendance, the player glides on without an elytra. */
    @Test
    void ascendanceGlidesWithoutAnElytra() throws IOException, InterruptedException {
        String out = launch(List.of(), AtTheLauncher.class,
                "/architect test hand 16\nsneak\nuse\nsneak\nclick 394 158\nrelease\ntick 30\nuse\ntick 6\nglide\n");
        assertTrue(out.contains("[action bar] Architect's Ascendance"), out);
        assertTrue(out.contains("fall flying true"), out);
    }

    /**
     * HandFlightMixin on ServerGamePacketListenerImpl.tick: a player hanging from the Ember Tether (held in the air, as
     * the client's rope would report) is not kicked for flying; let go, the game's check kicks them after 80 ticks.
     */
    @Test
    void tetheredPlayerIsNotKickedForFlying() throws IOException, InterruptedException {
        String hang = "/tp @s 0.5 70 0.5 0 -90\ntick 1\n".repeat(90);
        String out = launch(List.of(), Launcher.class, "/architect test hand 3\nsneak\nuse\nsneak\nclick 487 177\nrelease\ntick 30\n"
                + "/tp @s 0.5 64 0.5 0 -90\nuse\n" + hang + "release\nsneak\ntick 1\n" + hang);
        assertTrue(out.contains("[action bar] Ember Tether"), out);
        assertTrue(out.indexOf("[disconnected] multiplayer.disconnect.flying") > out.lastIndexOf("> release"), out);
    }

    /** DevouredSpawnMixin on MinecraftServer.prepareLevels: a devoured overworld's spawn area is not prepared at the start. */
    @Test
    void devouredOverworldIsNotPrepared() throws IOException, InterruptedException {
        assertTrue(launch(List.of(), AtTheLauncher.class, "spawn\n").contains("spawn area generated true"));
        String out = launch(List.of("-DoverworldDevoured=true"), AtTheLauncher.class, "spawn\n");
        assertTrue(out.contains("spawn area generated false"), out);
    }

    /** Two base runes of the bow, each on its book, in the open anvil's inputs (its menu's slots; clicking them is the launcher's part). */
    private static void fillAnvil(Game game) {
        AbstractContainerMenu menu = game.player().containerMenu;
        menu.getSlot(0).set(AugmentEnchantments.book(AugmentCatalog.byId("eventide_repeater"), game.player().level()));
        menu.getSlot(1).set(AugmentEnchantments.book(AugmentCatalog.byId("astral_lance"), game.player().level()));
    }

    /**
     * The launcher inside the mixin loader, with lines of its own: "fill anvil" (fillAnvil), "sky", which prints the
     * alpha of the cloud colour in the player's level, "glide", whether the player is fall-flying, and "spawn", whether
     * the overworld's spawn area (its chunk two chunks off the spawn's on both axes) was generated. With
     * -DoverworldDevoured=true the world starts with its overworld devoured.
     */
    public static final class AtTheLauncher {
        public static void main(String[] args) throws Exception {
            if (!MixinHost.applied(AtTheLauncher.class)) {
                MixinHost.main(AtTheLauncher.class.getName(), args);
                return;
            }
            PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
            Path dir = Path.of(System.getProperty("host.gameDir"));
            FMLPaths.setGameDir(dir);
            Game game = new Game(new ModLoader(Launcher.MOD_CLASS, Dist.CLIENT, out::println).load(), out, dir);
            if (Boolean.getBoolean("overworldDevoured")) {
                // The World Eater's journal, as a finished rite on the overworld leaves it.
                Files.createDirectories(dir.resolve("world"));
                Files.writeString(dir.resolve("world/scorchedarchitect-devoured.properties"), "format=1\ndimension.minecraft\\:overworld=devoured\n");
            }
            game.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
                out.println("> " + line);
                if (line.equals("fill anvil")) fillAnvil(game);
                else if (line.equals("sky")) out.println("clouds alpha "
                        + game.player().level().environmentAttributes().getValue(EnvironmentAttributes.CLOUD_COLOR).w);
                else if (line.equals("spawn")) out.println("spawn area generated "
                        + (game.server().overworld().getChunkSource().getChunkNow(2, 2) != null));
                else if (line.equals("glide")) out.println("fall flying " + game.player().isFallFlying());
                else game.perform(line);
            }
            game.stop();
        }
    }

    /** A launcher main in its own JVM with the given system properties, so the mod's mixins apply; what the script printed. */
    private static String launch(List<String> properties, Class<?> main, String script) throws IOException, InterruptedException {
        return Session.launch(Files.createTempDirectory("mixin-targets"), main, script + "quit\n", properties.toArray(String[]::new));
    }
}
