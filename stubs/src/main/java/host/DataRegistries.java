// The launcher's share of loading the data-pack registries: the mod's damage types.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageType;

/**
 * Registers each data/&lt;ns&gt;/damage_type/&lt;path&gt;.json the mod ships (message_id, scaling,
 * exhaustion) in the server's damage type registry, as the game does when it loads data packs.
 */
public final class DataRegistries {
    private DataRegistries() {
    }

    public static void load(MinecraftServer server, Consumer<String> log) {
        Registry<DamageType> types = server.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
        for (var file : files("damage_type", log).entrySet()) {
            JsonObject json = file.getValue();
            try {
                DamageType type = new DamageType(json.get("message_id").getAsString(),
                        json.has("scaling") ? json.get("scaling").getAsString() : "when_caused_by_living_non_player",
                        json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F);
                ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, file.getKey());
                if (!types.containsKey(key)) types.register(key, type);
            } catch (RuntimeException e) {
                log.accept("damage type " + file.getKey() + " not loaded: " + e);
            }
        }
        // data/<ns>/enchantment/<path>.json: the description (a translation key or text) and max_level.
        Registry<net.minecraft.world.item.enchantment.Enchantment> enchantments = server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        for (var file : files("enchantment", log).entrySet()) {
            JsonObject json = file.getValue();
            try {
                var description = json.get("description");
                var name = description.isJsonObject() && description.getAsJsonObject().has("translate")
                        ? net.minecraft.network.chat.Component.translatable(description.getAsJsonObject().get("translate").getAsString())
                        : net.minecraft.network.chat.Component.literal(description.getAsString());
                var key = ResourceKey.create(Registries.ENCHANTMENT, file.getKey());
                if (!enchantments.containsKey(key)) enchantments.register(key,
                        new net.minecraft.world.item.enchantment.Enchantment(name, json.has("max_level") ? json.get("max_level").getAsInt() : 1));
            } catch (RuntimeException e) {
                log.accept("enchantment " + file.getKey() + " not loaded: " + e);
            }
        }
    }

    /** The mod's data/&lt;ns&gt;/&lt;kind&gt;/&lt;path&gt;.json files, by id. */
    private static Map<Identifier, JsonObject> files(String kind, Consumer<String> log) {
        Map<Identifier, JsonObject> found = new LinkedHashMap<>();
        String pattern = "data/[^/]+/" + kind + "/[^/]+\\.json";
        try {
            Path root = Path.of(Class.forName(Launcher.MOD_CLASS).getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                if (!Files.isDirectory(root.resolve("data"))) return found;
                try (Stream<Path> all = Files.walk(root.resolve("data"))) {
                    for (Path file : (Iterable<Path>) all::iterator) {
                        String rel = root.relativize(file).toString().replace('\\', '/');
                        if (rel.matches(pattern)) found.put(id(rel), read(Files.newInputStream(file)));
                    }
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (entry.getName().matches(pattern)) found.put(id(entry.getName()), read(jar.getInputStream(entry)));
                    }
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            log.accept(kind + ": " + e);
        }
        return found;
    }

    private static Identifier id(String path) {
        String[] parts = path.split("/");
        return Identifier.fromNamespaceAndPath(parts[1], parts[3].substring(0, parts[3].length() - ".json".length()));
    }

    private static JsonObject read(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
