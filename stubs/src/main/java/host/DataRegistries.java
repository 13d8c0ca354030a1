// The launcher's share of loading the data-pack registries: the mod's damage types, enchantments, jukebox songs, tags, recipes, loot tables, loot modifiers and advancements.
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
                // Missing scaling and exhaustion get defaults here, and effects and
                // death_message_type are not read; the game's damage type codec requires the first
                // two and reads the others.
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
                // Only description and max_level are read, and a missing max_level gives 1; the
                // game's codec requires max_level and also reads weight, costs, slots, supported
                // items and effects.
                if (!enchantments.containsKey(key)) enchantments.register(key,
                        new net.minecraft.world.item.enchantment.Enchantment(name, json.has("max_level") ? json.get("max_level").getAsInt() : 1));
            } catch (RuntimeException e) {
                log.accept("enchantment " + file.getKey() + " not loaded: " + e);
            }
        }
        // The game's jungle pyramid, the one vanilla structure of the host's overworld (FlatGenerator).
        Registry<net.minecraft.world.level.levelgen.structure.Structure> structures = server.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        if (!structures.containsKey(Identifier.withDefaultNamespace("jungle_pyramid"))) structures.register(ResourceKey.create(Registries.STRUCTURE,
                Identifier.withDefaultNamespace("jungle_pyramid")), new net.minecraft.world.level.levelgen.structure.structures.JungleTempleStructure());
        // data/<ns>/jukebox_song/<path>.json: the sound event, description, length and comparator signal of a record's song.
        Registry<net.minecraft.world.item.JukeboxSong> songs = server.registryAccess().lookupOrThrow(Registries.JUKEBOX_SONG);
        for (var file : files("jukebox_song", log).entrySet()) {
            JsonObject json = file.getValue();
            try {
                // sound_event must be an id string and the description a translate object; the
                // game also accepts an inline sound event and any text component, which here throw
                // and skip the song.
                Identifier sound = Identifier.parse(json.get("sound_event").getAsString());
                var event = net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.get(sound).map(h -> (net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent>) h)
                        .orElseGet(() -> net.minecraft.core.Holder.direct(net.minecraft.sounds.SoundEvent.createVariableRangeEvent(sound)));
                var key = ResourceKey.create(Registries.JUKEBOX_SONG, file.getKey());
                if (!songs.containsKey(key)) songs.register(key, new net.minecraft.world.item.JukeboxSong(event,
                        net.minecraft.network.chat.Component.translatable(json.getAsJsonObject("description").get("translate").getAsString()),
                        json.get("length_in_seconds").getAsFloat(), json.get("comparator_output").getAsInt()));
            } catch (RuntimeException e) {
                log.accept("jukebox song " + file.getKey() + " not loaded: " + e);
            }
        }
        // The game's own biomes that the mod's data names (the custom-ruin example's), and data/<ns>/worldgen/biome/<path>.json:
        // precipitation and temperature.
        Registry<net.minecraft.world.level.biome.Biome> biomes = server.registryAccess().lookupOrThrow(Registries.BIOME);
        for (Object[] biome : new Object[][]{{"plains", true, 0.8F}, {"meadow", true, 0.5F}, {"savanna", false, 2.0F}}) {
            var key = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace((String) biome[0]));
            if (!biomes.containsKey(key)) biomes.register(key, new net.minecraft.world.level.biome.Biome((Boolean) biome[1], (Float) biome[2]));
        }
        for (var file : files("worldgen/biome", log).entrySet()) {
            JsonObject json = file.getValue();
            var key = ResourceKey.create(Registries.BIOME, file.getKey());
            // Only has_precipitation and temperature are read; the game's biome files also carry
            // downfall, effects, spawners, carvers and features.
            if (!biomes.containsKey(key)) biomes.register(key, new net.minecraft.world.level.biome.Biome(
                    json.get("has_precipitation").getAsBoolean(), json.get("temperature").getAsFloat()));
        }
        // The game's own timelines that the mod names (data/minecraft/timeline in the game's data).
        Registry<net.minecraft.world.timeline.Timeline> timelines = server.registryAccess().lookupOrThrow(net.minecraft.world.timeline.Timelines.REGISTRY);
        for (var key : java.util.List.of(net.minecraft.world.timeline.Timelines.OVERWORLD_DAY, net.minecraft.world.timeline.Timelines.MOON))
            if (!timelines.containsKey(key)) timelines.register(key, new net.minecraft.world.timeline.Timeline(key.identifier().getPath()));
        loadTags(server.registryAccess().lookupOrThrow(Registries.ITEM), "tags/item", log);
        loadTags(server.registryAccess().lookupOrThrow(Registries.BLOCK), "tags/block", log);
        loadRecipes(server, log);
        loadLootTables(server, log);
        // data/<ns>/advancement/<path>.json: the names of its criteria and its display's title.
        for (var file : files("advancement", log).entrySet()) {
            JsonObject json = file.getValue();
            var display = json.getAsJsonObject("display");
            // Only the criteria names and the display title are kept; parent, requirements,
            // rewards and the rest of display are not read.
            server.getAdvancements().add(file.getKey(), new net.minecraft.advancements.AdvancementHolder(file.getKey(),
                    new net.minecraft.advancements.Advancement(java.util.List.copyOf(json.getAsJsonObject("criteria").keySet()),
                            display == null ? null : net.minecraft.network.chat.Component.Serializer.fromJson(display.get("title").toString()))));
        }
        loadLootModifiers(log);
    }

    /**
     * data/neoforge/loot_modifiers/global_loot_modifiers.json lists the modifiers by id; each
     * data/&lt;ns&gt;/loot_modifiers/&lt;path&gt;.json is decoded by the codec its "type" names.
     */
    private static void loadLootModifiers(Consumer<String> log) {
        Map<Identifier, JsonObject> files = files("loot_modifiers", log);
        JsonObject global = files.get(Identifier.fromNamespaceAndPath("neoforge", "global_loot_modifiers"));
        java.util.List<net.neoforged.neoforge.common.loot.IGlobalLootModifier> modifiers = new java.util.ArrayList<>();
        // The file's "replace" flag is not read, and only the mod's own list is used; NeoForge
        // merges the lists from all loaded packs.
        if (global != null) for (var entry : global.getAsJsonArray("entries")) {
            Identifier id = Identifier.parse(entry.getAsString());
            try {
                JsonObject json = files.get(id);
                if (json == null) throw new IllegalArgumentException("no file");
                var codec = net.neoforged.neoforge.registries.NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.getValue(Identifier.parse(json.get("type").getAsString()));
                if (codec == null) throw new IllegalArgumentException("unknown type " + json.get("type").getAsString());
                modifiers.add(codec.decode(com.mojang.serialization.JsonOps.INSTANCE, com.mojang.serialization.JsonOps.INSTANCE.getMap(json).getOrThrow()).getOrThrow());
            } catch (RuntimeException e) {
                log.accept("loot modifier " + id + " not loaded: " + e);
            }
        }
        net.neoforged.neoforge.common.CommonHooks.setLootModifiers(modifiers);
    }

    /**
     * data/&lt;ns&gt;/loot_table/&lt;path&gt;.json: pools whose rolls (a number) each pick one weighted
     * entry; minecraft:item entries make their item, with minecraft:set_count (a constant) applied;
     * minecraft:empty entries make nothing.
     */
    private static void loadLootTables(MinecraftServer server, Consumer<String> log) {
        Registry<net.minecraft.world.level.storage.loot.LootTable> tables = server.registryAccess().lookupOrThrow(net.minecraft.world.level.storage.loot.LootTable.REGISTRY);
        Registry<net.minecraft.world.item.Item> items = server.registryAccess().lookupOrThrow(Registries.ITEM);
        for (var file : files("loot_table", log).entrySet()) {
            try {
                java.util.List<net.minecraft.world.level.storage.loot.LootTable.Pool> pools = new java.util.ArrayList<>();
                if (file.getValue().has("pools")) for (var poolJson : file.getValue().getAsJsonArray("pools")) {
                    JsonObject pool = poolJson.getAsJsonObject();
                    java.util.List<net.minecraft.world.level.storage.loot.LootTable.Entry> entries = new java.util.ArrayList<>();
                    for (var entryJson : pool.getAsJsonArray("entries")) {
                        JsonObject entry = entryJson.getAsJsonObject();
                        int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                        String type = entry.get("type").getAsString();
                        if (type.equals("minecraft:empty")) {
                            entries.add(new net.minecraft.world.level.storage.loot.LootTable.Entry(weight, random -> net.minecraft.world.item.ItemStack.EMPTY));
                            continue;
                        }
                        // The game's other entry kinds, such as tag, loot_table, alternatives and
                        // group, fail the whole table here.
                        if (!type.equals("minecraft:item")) throw new IllegalArgumentException("entry type " + type + " is not loaded here");
                        net.minecraft.world.item.Item item = item(items, entry.get("name").getAsString());
                        int count = 1;
                        if (entry.has("functions")) for (var function : entry.getAsJsonArray("functions")) {
                            JsonObject f = function.getAsJsonObject();
                            // Every other function is dropped silently and set_count's add flag is
                            // ignored; a count given as a number provider makes getAsInt throw,
                            // skipping the table.
                            if (f.get("function").getAsString().equals("minecraft:set_count")) count = f.get("count").getAsInt();
                        }
                        int made = count;
                        entries.add(new net.minecraft.world.level.storage.loot.LootTable.Entry(weight, random -> new net.minecraft.world.item.ItemStack(item, made)));
                    }
                    // bonus_rolls, conditions and pool functions are ignored; rolls given as a
                    // number provider, such as a uniform range, throw here where the game accepts
                    // them.
                    pools.add(new net.minecraft.world.level.storage.loot.LootTable.Pool(pool.has("rolls") ? pool.get("rolls").getAsInt() : 1, entries));
                }
                ResourceKey<net.minecraft.world.level.storage.loot.LootTable> key = ResourceKey.create(net.minecraft.world.level.storage.loot.LootTable.REGISTRY, file.getKey());
                if (!tables.containsKey(key)) tables.register(key, new net.minecraft.world.level.storage.loot.LootTable(file.getKey(), pools));
            } catch (RuntimeException e) {
                log.accept("loot table " + file.getKey() + " not loaded: " + e);
            }
        }
    }

    /**
     * data/&lt;ns&gt;/tags/&lt;registry&gt;/&lt;path&gt;.json: "values" lists ids, or #tags whose members are
     * added (a missing "required": false entry is skipped); the members are bound to the tag.
     */
    private static <T> void loadTags(Registry<T> registry, String kind, Consumer<String> log) {
        Map<Identifier, JsonObject> files = files(kind, log);
        Map<Identifier, java.util.List<ResourceKey<T>>> resolved = new LinkedHashMap<>();
        for (Identifier id : files.keySet()) resolveTag(registry, id, files, resolved, new java.util.HashSet<>(), log);
        resolved.forEach((id, members) -> registry.bindTag(net.minecraft.tags.TagKey.create(registry.key(), id), members));
    }

    private static <T> java.util.List<ResourceKey<T>> resolveTag(Registry<T> registry, Identifier id, Map<Identifier, JsonObject> files,
            Map<Identifier, java.util.List<ResourceKey<T>>> resolved, java.util.Set<Identifier> visiting, Consumer<String> log) {
        if (resolved.containsKey(id)) return resolved.get(id);
        java.util.List<ResourceKey<T>> members = new java.util.ArrayList<>();
        if (!files.containsKey(id) || !visiting.add(id)) {
            // A tag the mod doesn't ship: its members as already bound in the registry.
            for (var holder : registry.getTagOrEmpty(net.minecraft.tags.TagKey.create(registry.key(), id))) holder.unwrapKey().ifPresent(members::add);
            return members;
        }
        // The "replace" flag is not read, and a missing required entry is only logged while the
        // rest still binds; the game fails to load such a tag.
        for (var value : files.get(id).getAsJsonArray("values")) {
            boolean required = !value.isJsonObject() || !value.getAsJsonObject().has("required") || value.getAsJsonObject().get("required").getAsBoolean();
            String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            if (entry.startsWith("#")) {
                for (ResourceKey<T> k : resolveTag(registry, Identifier.parse(entry.substring(1)), files, resolved, visiting, log))
                    if (!members.contains(k)) members.add(k);
                continue;
            }
            ResourceKey<T> key = ResourceKey.create(registry.key(), Identifier.parse(entry));
            if (registry.containsKey(key.identifier())) {
                if (!members.contains(key)) members.add(key);
            } else if (required) {
                log.accept("tag " + id + ": no " + entry);
            }
        }
        resolved.put(id, members);
        return members;
    }

    /**
     * data/&lt;ns&gt;/recipe/&lt;path&gt;.json, the game's own first: shaped and shapeless crafting recipes and smelting
     * recipes (ingredient, result, experience, cookingtime), added to the server's recipes.
     */
    private static void loadRecipes(MinecraftServer server, Consumer<String> log) {
        Registry<net.minecraft.world.item.Item> items = server.registryAccess().lookupOrThrow(Registries.ITEM);
        Map<Identifier, JsonObject> recipes = gameRecipes();
        recipes.putAll(files("recipe", log));
        for (var file : recipes.entrySet()) {
            JsonObject json = file.getValue();
            try {
                String type = json.get("type").getAsString();
                JsonObject out = json.getAsJsonObject("result");
                net.minecraft.world.item.ItemStack result = new net.minecraft.world.item.ItemStack(
                        item(items, out.get("id").getAsString()), out.has("count") ? out.get("count").getAsInt() : 1);
                net.minecraft.world.item.crafting.Recipe<?> recipe;
                if (type.equals("minecraft:crafting_shaped")) {
                    var rows = json.getAsJsonArray("pattern");
                    JsonObject keys = json.getAsJsonObject("key");
                    // Width comes from the first row alone and the pattern is not trimmed; the
                    // game rejects rows of unequal width and shrinks away blank border rows and
                    // columns.
                    int width = rows.get(0).getAsString().length();
                    java.util.List<net.minecraft.world.item.crafting.Ingredient> pattern = new java.util.ArrayList<>();
                    for (var row : rows) for (char c : row.getAsString().toCharArray())
                        pattern.add(c == ' ' ? net.minecraft.world.item.crafting.Ingredient.of() : ingredient(items, keys.get(String.valueOf(c))));
                    recipe = new net.minecraft.world.item.crafting.ShapedRecipe(width, rows.size(), pattern, result);
                } else if (type.equals("minecraft:crafting_shapeless")) {
                    java.util.List<net.minecraft.world.item.crafting.Ingredient> ingredients = new java.util.ArrayList<>();
                    for (var entry : json.getAsJsonArray("ingredients")) ingredients.add(ingredient(items, entry));
                    recipe = new net.minecraft.world.item.crafting.ShapelessRecipe(result, ingredients);
                } else if (type.equals("minecraft:smelting")) {
                    recipe = new net.minecraft.world.item.crafting.SmeltingRecipe(ingredient(items, json.get("ingredient")), result,
                            json.has("experience") ? json.get("experience").getAsFloat() : 0.0F, json.has("cookingtime") ? json.get("cookingtime").getAsInt() : 200);
                } else {
                    log.accept("recipe " + file.getKey() + ": type " + type + " is not loaded here");
                    continue;
                }
                server.getRecipeManager().add(new net.minecraft.world.item.crafting.RecipeHolder<>(
                        ResourceKey.create(Registries.RECIPE, file.getKey()), recipe));
            } catch (RuntimeException e) {
                log.accept("recipe " + file.getKey() + " not loaded: " + e);
            }
        }
    }

    /**
     * The game's own smelting recipes that the Vault's furnace is tried with, as its data/minecraft/recipe holds them
     * (charcoal's #logs_that_burn is the oak log, the host's one log).
     */
    private static Map<Identifier, JsonObject> gameRecipes() {
        Map<Identifier, JsonObject> recipes = new LinkedHashMap<>();
        for (String[] r : new String[][]{{"iron_ingot_from_smelting_raw_iron", "raw_iron", "iron_ingot", "0.7"},
                {"iron_ingot_from_smelting_iron_ore", "iron_ore", "iron_ingot", "0.7"}, {"charcoal", "oak_log", "charcoal", "0.15"}})
            recipes.put(Identifier.withDefaultNamespace(r[0]), JsonParser.parseString("{\"type\": \"minecraft:smelting\", \"ingredient\": \"minecraft:" + r[1]
                    + "\", \"result\": {\"id\": \"minecraft:" + r[2] + "\"}, \"experience\": " + r[3] + ", \"cookingtime\": 200}").getAsJsonObject());
        return recipes;
    }

    /** An ingredient: an item id, a #tag, or a list of either. */
    private static net.minecraft.world.item.crafting.Ingredient ingredient(Registry<net.minecraft.world.item.Item> items, com.google.gson.JsonElement json) {
        java.util.List<net.minecraft.world.item.Item> accepted = new java.util.ArrayList<>();
        for (var entry : json.isJsonArray() ? json.getAsJsonArray().asList() : java.util.List.of(json)) {
            String id = entry.isJsonObject() ? (entry.getAsJsonObject().has("tag") ? "#" + entry.getAsJsonObject().get("tag").getAsString()
                    : entry.getAsJsonObject().get("item").getAsString()) : entry.getAsString();
            if (id.startsWith("#")) {
                for (var holder : items.getTagOrEmpty(net.minecraft.tags.TagKey.create(Registries.ITEM, Identifier.parse(id.substring(1)))))
                    accepted.add(holder.value());
            } else {
                accepted.add(item(items, id));
            }
        }
        return net.minecraft.world.item.crafting.Ingredient.of(accepted.toArray(net.minecraft.world.item.Item[]::new));
    }

    private static net.minecraft.world.item.Item item(Registry<net.minecraft.world.item.Item> items, String id) {
        if (!items.containsKey(Identifier.parse(id))) throw new IllegalArgumentException("unknown item " + id);
        return items.getValue(Identifier.parse(id));
    }

    /** The mod's data/&lt;ns&gt;/&lt;kind&gt;/&lt;path&gt;.json files, by id. */
    private static Map<Identifier, JsonObject> files(String kind, Consumer<String> log) {
        Map<Identifier, JsonObject> found = new LinkedHashMap<>();
        String pattern = "data/[^/]+/" + kind + "/.+\\.json";
        try {
            // Reads only the jar or folder holding Launcher.MOD_CLASS; the game gathers data from
            // every enabled pack, later packs overriding earlier ones.
            Path root = Path.of(Class.forName(Launcher.MOD_CLASS).getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                if (!Files.isDirectory(root.resolve("data"))) return found;
                try (Stream<Path> all = Files.walk(root.resolve("data"))) {
                    for (Path file : (Iterable<Path>) all::iterator) {
                        String rel = root.relativize(file).toString().replace('\\', '/');
                        if (rel.matches(pattern)) found.put(id(rel, kind), read(Files.newInputStream(file)));
                    }
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (entry.getName().matches(pattern)) found.put(id(entry.getName(), kind), read(jar.getInputStream(entry)));
                    }
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            log.accept(kind + ": " + e);
        }
        return found;
    }

    /** data/&lt;ns&gt;/&lt;kind&gt;/&lt;path&gt;.json gives ns:path (the path may hold folders). */
    private static Identifier id(String path, String kind) {
        String[] parts = path.split("/", 3);
        String rest = parts[2].substring(kind.length() + 1);
        return Identifier.fromNamespaceAndPath(parts[1], rest.substring(0, rest.length() - ".json".length()));
    }

    private static JsonObject read(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
