package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class ModLoadTest {
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("scorchedarchitect", path);
    }

    /** After the load, the mod's deferred entries are in the game's registries under their ids. */
    @Test
    void itemBlockAndEntityResolveById() {
        Session.get();
        assertEquals("ArchitectHandItem", BuiltInRegistries.ITEM.getValue(id("architects_hand")).getClass().getSimpleName());
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("black_sand")));
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(id("scorched_architect")));
        assertEquals(id("architects_hand"), BuiltInRegistries.ITEM.getKey(BuiltInRegistries.ITEM.getValue(id("architects_hand"))));
    }

    /** The config step writes each config file with its defaults before ModConfigEvent.Loading. */
    @Test
    void configFilesAreWrittenWithDefaults() throws Exception {
        Path server = Session.get().gameDir.resolve("world/serverconfig/scorchedarchitect-server.toml");
        Path client = Session.get().gameDir.resolve("config/scorchedarchitect-client.toml");
        assertTrue(Files.readString(server).contains("crystalHealingCooldownTicks = 2400"), Files.readString(server));
        assertTrue(Files.exists(client));
    }
}
