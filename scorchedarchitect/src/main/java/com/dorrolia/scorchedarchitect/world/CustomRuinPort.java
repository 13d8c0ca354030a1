/*
 * Gathers the game, NeoForge and network calls that the custom-ruin feature needs, as static
 * helpers with no state of their own. They cover reading and data-fixing structure NBT, tag
 * accessors that fall back to defaults, and registry checks for blocks, items, biomes, dimensions
 * and structures. They also handle chunk loading and structure-overlap tests, placing block
 * entities and entities, and messages, effects and cinematic packets sent to players. Persistent
 * data is reached only through data, which binds a CustomRuins instance to a level's data storage.
 * Lookups mostly answer false, null or empty for bad ids; template is the one that throws.
 */
package com.dorrolia.scorchedarchitect.world;

import com.mojang.datafixers.util.Pair;
import com.dorrolia.scorchedarchitect.core.AttunementRecipeRules;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.CustomRuinSettings;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.CinematicPacket;
import com.dorrolia.scorchedarchitect.port.PortTickets;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

public final class CustomRuinPort {
    private CustomRuinPort() {
    }

    public static abstract class Data extends PortSavedData {
    }

    /**
     * computeIfAbsent builds a fresh CustomRuins on first use and otherwise loads it with
     * CustomRuins::load, so the result belongs to the given level's data storage; the cast relies
     * on that factory producing CustomRuins.
     */
    public static CustomRuins data(ServerLevel level) {
        return (CustomRuins) level.getDataStorage().computeIfAbsent(PortSavedData.type("scorchedarchitect_custom_ruins", CustomRuins::new,
                CustomRuins::load));
    }

    static Path config() {
        return FMLPaths.CONFIGDIR.get();
    }

    /**
     * Reads gzip-compressed NBT with a quota of 1024*1024*1024 = 1073741824 bytes; the stream is
     * closed by try-with-resources even when reading fails, and the IOException reaches the
     * caller.
     */
    static CompoundTag read(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return NbtIo.readCompressed(in, NbtAccounter.create(1024L * 1024L * 1024L));
        }
    }

    /**
     * The running game's data version, the same scale as a template's DataVersion entry.
     */
    static int dataVersion() {
        return SharedConstants.getCurrentVersion().dataVersion().version();
    }

    /**
     * Works on a copy so the caller's tag is untouched, runs the STRUCTURE data fixer up to the
     * current version, then loads the result against the level's block registry and saves it
     * again, so the returned tag is in the current format.
     */
    static CompoundTag upgrade(ServerLevel level, CompoundTag raw) {
        int version = number(raw, "DataVersion");
        StructureTemplate template = new StructureTemplate();
        // templates without a DataVersion are upgraded from version 500
        template.load(level.holderLookup(Registries.BLOCK), DataFixTypes.STRUCTURE.updateToCurrentVersion(
                level.getServer().getFixerUpper(), raw.copy(), version == 0 ? 500 : version));
        return template.save(new CompoundTag());
    }

    /**
     * Missing or mistyped keys never throw here: number gives 0, text an empty string, array a
     * zero-length array and child an empty compound, so callers must treat those defaults as
     * absent.
     */
    static int number(CompoundTag t, String k) {
        return t.getIntOr(k, 0);
    }

    static String text(CompoundTag t, String k) {
        return t.getStringOr(k, "");
    }

    static int[] array(CompoundTag t, String k) {
        return t.getIntArray(k).orElseGet(() -> new int[0]);
    }

    static CompoundTag child(CompoundTag t, String k) {
        return t.getCompoundOrEmpty(k);
    }

    /**
     * Only compound elements are kept; a missing key or a list of other tag types yields an empty
     * list.
     */
    static List<CompoundTag> list(CompoundTag t, String k) {
        ArrayList<CompoundTag> out = new ArrayList<>();
        for (Tag v : t.getListOrEmpty(k)) {
            if (v instanceof CompoundTag c) out.add(c);
        }
        return out;
    }

    /**
     * Reads a list of lists and returns the compounds of the first inner list only, e.g. [[a, b],
     * [c]] gives [a, b]; an empty outer list or a first element that is not a list gives an empty
     * result.
     */
    static List<CompoundTag> firstOfLists(CompoundTag t, String k) {
        ArrayList<CompoundTag> out = new ArrayList<>();
        ListTag lists = t.getListOrEmpty(k);
        if (!lists.isEmpty()) {
            for (Tag v : lists.getListOrEmpty(0)) {
                if (v instanceof CompoundTag c) out.add(c);
            }
        }
        return out;
    }

    /**
     * Accepts both an int array tag and a list of numbers, so either encoding reads the same; in a
     * list, elements that cannot be read as an int become 0, and a missing key gives a zero-length
     * array.
     */
    static int[] ints(CompoundTag t, String k) {
        if (t.get(k) instanceof IntArrayTag) return array(t, k);
        ListTag l = t.getListOrEmpty(k);
        int[] out = new int[l.size()];
        for (int i = 0; i < out.length; i++) out[i] = l.getIntOr(i, 0);
        return out;
    }

    /**
     * Same list handling as ints, with unreadable elements read as 0.0.
     */
    static double[] doubles(CompoundTag t, String k) {
        ListTag l = t.getListOrEmpty(k);
        double[] out = new double[l.size()];
        for (int i = 0; i < out.length; i++) out[i] = l.getDoubleOr(i, 0.0);
        return out;
    }

    /**
     * A malformed id makes tryParse return null, so the answer is false rather than an exception.
     */
    static boolean known(String id) {
        Identifier key = Identifier.tryParse(id);
        return key != null && BuiltInRegistries.BLOCK.containsKey(key);
    }

    static BlockState state(ServerLevel level, CompoundTag t) {
        return NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), t);
    }

    /**
     * The containsKey check keeps an unknown id from resolving to the block registry's default
     * entry; callers get null instead and must check for it.
     */
    static BlockState block(String id) {
        Identifier key = Identifier.tryParse(id);
        return key != null && BuiltInRegistries.BLOCK.containsKey(key)
                ? BuiltInRegistries.BLOCK.getValue(key).defaultBlockState()
                : null;
    }

    /**
     * Tag ingredients and unknown items give an empty list. The amount is split by the item's max
     * stack size, e.g. 150 of an item that stacks to 64 gives stacks of 64, 64 and 22; an amount
     * of 0 or less gives no stacks.
     */
    static List<ItemStack> reward(String text) {
        AttunementRecipeRules.Ingredient entry = AttunementRecipeRules.parse(text);
        if (entry == null || entry.tag())
            return List.of();
        Identifier key = Identifier.tryParse(entry.id());
        if (key == null || !BuiltInRegistries.ITEM.containsKey(key))
            return List.of();
        Item item = BuiltInRegistries.ITEM.getValue(key);
        ArrayList<ItemStack> out = new ArrayList<>();
        int size = new ItemStack(item).getMaxStackSize();
        // split the amount into full stacks
        for (int left = entry.amount(); left > 0; left -= size)
            out.add(new ItemStack(item, Math.min(size, left)));
        return out;
    }

    /**
     * Compares full identifier strings of the loaded levels, so the id must be namespaced:
     * "minecraft:the_nether" matches but "the_nether" does not, unlike biomeExists, where tryParse
     * supplies the minecraft namespace.
     */
    static boolean dimensionExists(MinecraftServer server, String id) {
        for (ResourceKey<Level> key : server.levelKeys()) {
            if (key.identifier().toString().equals(id)) return true;
        }
        return false;
    }

    static boolean biomeExists(MinecraftServer server, String id) {
        Identifier key = Identifier.tryParse(id);
        return key != null && server.registryAccess().lookupOrThrow(Registries.BIOME).containsKey(key);
    }

    /**
     * With neither included nor excluded biomes configured, every biome passes. Otherwise the
     * settings get the biome's key string, empty when the holder has no key, and the ids of all
     * its tags.
     */
    static boolean inBiome(Holder<Biome> biome, CustomRuinSettings s) {
        if (s.biomes().isEmpty() && s.exceptBiomes().isEmpty())
            return true;
        return s.inBiome(biome.unwrapKey().map(k -> k.identifier().toString()).orElse(""),
                biome.tags().map(t -> t.location().toString()).toList());
    }

    public static String dimension(ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    /**
     * Goes through getLevel so world-generation callers get the same string as the ServerLevel
     * overload.
     */
    static String dimension(WorldGenLevel level) {
        return level.getLevel().dimension().identifier().toString();
    }

    /**
     * The argument is cast to Structure; the result is null when the structure has no key in the
     * registry.
     */
    static String structureId(WorldGenLevel level, Object structure) {
        Identifier key = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey((Structure) structure);
        return key == null ? null : key.toString();
    }

    static boolean structureExists(MinecraftServer server, String id) {
        Identifier key = Identifier.tryParse(id);
        return key != null && server.registryAccess().lookupOrThrow(Registries.STRUCTURE).containsKey(key);
    }

    /**
     * Returns {x, z} of the nearest structure of that id, or null for a malformed or unregistered
     * id or when the search radius of 100 finds none. No y is returned, and skipping known
     * structures is off, so already-found ones count.
     */
    static int[] nearestStructure(ServerLevel level, String id, BlockPos from) {
        Identifier key = Identifier.tryParse(id);
        if (key == null)
            return null;
        Optional<Holder.Reference<Structure>> holder = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .get(ResourceKey.create(Registries.STRUCTURE, key));
        if (holder.isEmpty())
            return null;
        Pair<BlockPos, Holder<Structure>> found = level.getChunkSource().getGenerator()
                .findNearestMapStructure(level, HolderSet.direct(holder.get()), from, 100, false);
        return found == null ? null : new int[]{found.getFirst().getX(), found.getFirst().getZ()};
    }

    /**
     * Keys drop the folder prefix and the .json suffix, e.g.
     * example:scorchedarchitect/ruin/tower/top.json becomes "example:tower/top". Values are the
     * raw UTF-8 text; a read failure stores an empty string so the id is still listed, and the
     * TreeMap keeps ids sorted.
     */
    static Map<String, String> datapackRuins(MinecraftServer server) {
        TreeMap<String, String> out = new TreeMap<>();
        server.getResourceManager().listResources("scorchedarchitect/ruin",
                        key -> key.getPath().endsWith(".json"))
                .forEach((key, resource) -> {
                    String path = key.getPath().substring("scorchedarchitect/ruin/".length(),
                            key.getPath().length() - ".json".length());
                    try (InputStream in = resource.open()) {
                        out.put(key.getNamespace() + ":" + path, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    } catch (IOException ignored) {
                        out.put(key.getNamespace() + ":" + path, "");
                    }
                });
        return out;
    }

    /**
     * Each of the two folder spellings is tried in turn and the first match is read as raw
     * compressed NBT, which is not data-fixed here. Only when neither file exists does the
     * template manager answer; otherwise Unreadable is thrown.
     */
    static CompoundTag template(MinecraftServer server, String id) throws Exception {
        Identifier key = Identifier.tryParse(id);
        if (key == null)
            throw new CustomRuinTemplate.Unreadable(id + " is not a structure id");
        for (String folder : new String[]{"structure/", "structures/"}) {
            Identifier file = Identifier.tryParse(key.getNamespace() + ":" + folder + key.getPath() + ".nbt");
            Optional<Resource> resource = file == null ? Optional.empty()
                    : server.getResourceManager().getResource(file);
            if (resource.isPresent()) {
                try (InputStream in = resource.get().open()) {
                    return NbtIo.readCompressed(in, NbtAccounter.create(1024L * 1024L * 1024L));
                }
            }
        }
        Optional<StructureTemplate> known = server.getStructureTemplateManager().get(key);
        if (known.isPresent())
            return known.get().save(new CompoundTag());
        throw new CustomRuinTemplate.Unreadable("there is no structure " + id + " in any data pack");
    }

    /**
     * Checks the same places in the same order as template, without reading the file.
     */
    static boolean templateExists(MinecraftServer server, String id) {
        Identifier key = Identifier.tryParse(id);
        if (key == null)
            return false;
        for (String folder : new String[]{"structure/", "structures/"}) {
            Identifier file = Identifier.tryParse(key.getNamespace() + ":" + folder + key.getPath() + ".nbt");
            if (file != null && server.getResourceManager().getResource(file).isPresent())
                return true;
        }
        return server.getStructureTemplateManager().get(key).isPresent();
    }

    static ServerLevel level(ServerPlayer p) {
        return p.level();
    }

    static int minY(ServerLevel level) {
        return level.getMinY();
    }

    /**
     * getMaxY is the highest buildable y, inclusive, so adding 1 gives an exclusive bound, e.g.
     * 319 becomes 320 in a default overworld.
     */
    static int maxY(ServerLevel level) {
        return level.getMaxY() + 1;
    }

    /**
     * Returns only a chunk that is already fully loaded, and null otherwise; it never loads one.
     */
    static LevelChunk now(ServerLevel level, int cx, int cz) {
        return level.getChunkSource().getChunkNow(cx, cz);
    }

    static void hold(ServerLevel level, int cx, int cz) {
        PortTickets.hold(level, new ChunkPos(cx, cz), "custom_ruin");
    }

    /**
     * The future is discarded, so this only starts loading to FULL status; callers must poll now
     * until the chunk appears.
     */
    static void request(ServerLevel level, int cx, int cz) {
        level.getChunkSource().getChunkFuture(cx, cz, ChunkStatus.FULL, true);
    }

    /**
     * b holds minX, minY, minZ, maxX, maxY, maxZ. An unloaded chunk answers false, which does not
     * mean there is no structure. For each structure start referenced by the chunk, the start's
     * overall box is tested first and then each piece, so a range lying only in a gap between
     * pieces does not count.
     */
    static boolean structureIn(ServerLevel level, int cx, int cz, int[] b) {
        LevelChunk chunk = now(level, cx, cz);
        if (chunk == null)
            return false;
        BoundingBox range = new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]);
        for (LongSet references : chunk.getAllReferences().values()) {
            for (long at : references) {
                for (StructureStart start : level.getChunk(ChunkPos.getX(at), ChunkPos.getZ(at),
                        ChunkStatus.STRUCTURE_STARTS).getAllStarts().values()) {
                    if (start.isValid() && start.getBoundingBox().intersects(range)) {
                        for (StructurePiece piece : start.getPieces()) {
                            if (piece.getBoundingBox().intersects(range))
                                return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies the template data and overwrites x, y and z so the block entity binds to the
     * placement position and not to template-relative coordinates. When loadStatic returns null
     * nothing is placed, and setChanged marks it for saving.
     */
    static void blockEntity(ServerLevel level, BlockPos at, BlockState state, CompoundTag data) {
        CompoundTag tag = data.copy();
        tag.putInt("x", at.getX());
        tag.putInt("y", at.getY());
        tag.putInt("z", at.getZ());
        BlockEntity loaded = BlockEntity.loadStatic(at, state, tag, level.registryAccess());
        if (loaded != null) {
            level.setBlockEntity(loaded);
            loaded.setChanged();
        }
    }

    /**
     * The UUID is dropped so copies of one template entity do not collide. TileX/Y/Z are rewritten
     * with floor, e.g. x = -3.5 gives -4 where an int cast would give -3. rotate returns the
     * entity's yaw after the turn, snapTo applies it while keeping the pitch, and the tag lets
     * tagged find the entity later. An entity that cannot be created is skipped.
     */
    static void figure(ServerLevel level, CompoundTag data, Vec3 at, Rotation turn, String tag) {
        CompoundTag n = data.copy();
        n.remove("UUID");
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(at.x));
        pos.add(DoubleTag.valueOf(at.y));
        pos.add(DoubleTag.valueOf(at.z));
        n.put("Pos", pos);
        n.remove("TileX");
        n.remove("TileY");
        n.remove("TileZ");
        n.putInt("TileX", (int) Math.floor(at.x));
        n.putInt("TileY", (int) Math.floor(at.y));
        n.putInt("TileZ", (int) Math.floor(at.z));
        EntityType.create(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), n), level,
                new EntitySpawnRequest(EntitySpawnReason.STRUCTURE, false)).ifPresent(e -> {
            float yaw = e.rotate(turn);
            e.snapTo(at.x, at.y, at.z, yaw, e.getXRot());
            e.addTag(tag);
            level.addFreshEntityWithPassengers(e);
        });
    }

    /**
     * Matches the tag that figure adds to spawned entities.
     */
    static boolean tagged(Entity e, String tag) {
        return e.entityTags().contains(tag);
    }

    static void tell(ServerPlayer p, String text) {
        p.sendSystemMessage(Component.literal(text));
    }

    /**
     * Shows the text in the action-bar overlay rather than in chat as tell does.
     */
    static void bar(ServerPlayer p, String text) {
        p.sendOverlayMessage(Component.literal(text));
    }

    /**
     * The false flag keeps the message from being broadcast to other operators.
     */
    public static void say(CommandSourceStack s, String text) {
        s.sendSuccess(() -> Component.literal(text), false);
    }

    public static void found(CommandSourceStack s, String name, int[] at, int blocks) {
        String y = at[4] == 1 ? String.valueOf(at[1]) : "~";
        String above = at[4] == 1 ? String.valueOf(at[3]) : "~";
        MutableComponent place = ComponentUtils.wrapInSquareBrackets(
                Component.translatable("chat.coordinates", String.valueOf(at[0]), y, String.valueOf(at[2]))
        ).withStyle(style -> style.withColor(ChatFormatting.GREEN).withClickEvent(new ClickEvent.SuggestCommand(
                "/tp @s " + at[0] + " " + above + " " + at[2])).withHoverEvent(new HoverEvent.ShowText(
                Component.translatable("chat.coordinates.tooltip"))));
        s.sendSuccess(() -> Component.translatable("commands.locate.structure.success", name, place, blocks),
                false);
    }

    /**
     * Requires command permission level 2; the ServerPlayer overload builds a command source for
     * the player and applies the same test.
     */
    public static boolean operator(CommandSourceStack s) {
        return s.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2)));
    }

    static boolean operator(ServerPlayer p) {
        return operator(p.createCommandSourceStack());
    }

    /**
     * Resistance at amplifier 4, level V, removes all damage for 30 ticks (1.5 seconds); ambient,
     * with no particles and no icon.
     */
    static void shield(ServerPlayer p) {
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 30, 4, true, false, false));
    }

    /**
     * Sends a RESTORATION cinematic to this player only, with the level's current game time next
     * to start and completed encoded as 1 or 0.
     */
    static void scene(ServerLevel level, ServerPlayer p, UUID token, Vec3 center, Vec3 shape, float yaw,
                      long start, boolean completed, boolean stop) {
        ArchitectNetwork.send(p, new CinematicPacket(token, p.getUUID(), level.dimension().identifier(), -1,
                p.getUUID(), CinematicKind.RESTORATION, center, shape, yaw, start, level.getGameTime(), 460,
                completed ? 1 : 0, stop, false));
    }
}
