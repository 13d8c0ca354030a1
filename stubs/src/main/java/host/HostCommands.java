// The launcher's share of the game's own commands: give, summon, tp, kill, time, gamemode, loot, enchant and item.
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * Vanilla commands the jobs need, registered with the mod's on the server's dispatcher. Targets
 * are "@s" or a player name; coordinates may be relative ("~", "~2").
 */
public final class HostCommands {
    private HostCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        GameTestCommand.register(dispatcher);
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("args", StringArgumentType.greedyString()).executes(HostCommands::give)));
        dispatcher.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
                .then(Commands.argument("args", StringArgumentType.greedyString()).executes(HostCommands::summon)));
        dispatcher.register(Commands.literal("tp").requires(s -> s.hasPermission(2))
                .then(Commands.argument("args", StringArgumentType.greedyString()).executes(HostCommands::teleport)));
        dispatcher.register(Commands.literal("kill").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.entities()).executes(HostCommands::kill)));
        dispatcher.register(Commands.literal("time").requires(s -> s.hasPermission(2))
                .then(Commands.literal("set").then(Commands.argument("args", StringArgumentType.greedyString())
                        .executes(HostCommands::timeSet)))
                .then(Commands.literal("query").then(Commands.literal("daytime").executes(HostCommands::timeQuery))));
        dispatcher.register(Commands.literal("gamemode").requires(s -> s.hasPermission(2))
                .then(Commands.argument("mode", StringArgumentType.word()).executes(HostCommands::gameMode)));
        dispatcher.register(Commands.literal("enchant").requires(s -> s.hasPermission(2))
                .then(Commands.argument("args", StringArgumentType.greedyString()).executes(HostCommands::enchant)));
        dispatcher.register(Commands.literal("loot").requires(s -> s.hasPermission(2))
                .then(Commands.literal("give").then(Commands.argument("args", StringArgumentType.greedyString()).executes(HostCommands::lootGive))));
        dispatcher.register(Commands.literal("item").requires(s -> s.hasPermission(2))
                .then(Commands.literal("replace").then(Commands.literal("entity")
                        .then(Commands.argument("targets", EntityArgument.entities())
                                .then(Commands.argument("slot", StringArgumentType.word())
                                        .then(Commands.literal("from").then(Commands.literal("entity")
                                                .then(Commands.argument("source", EntityArgument.entity())
                                                        .then(Commands.argument("sourceSlot", StringArgumentType.word())
                                                                .executes(HostCommands::itemReplace))))))))));
    }

    private static String[] args(CommandContext<CommandSourceStack> context) {
        return StringArgumentType.getString(context, "args").trim().split("\\s+");
    }

    private static ServerPlayer target(CommandSourceStack source, String name) throws CommandSyntaxException {
        // Here "@p" resolves to the sender itself, whereas vanilla picks the nearest player. No
        // other selector is parsed, so every command built on this reaches one named player
        // instead of a selector's list.
        if (name.equals("@s") || name.equals("@p")) return source.getPlayerOrException();
        ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
        if (player == null) throw new CommandSyntaxException(Component.literal("No player was found"));
        return player;
    }

    /** give <target> <item>[<component>=<value>,...] [count]; the values in the game's SNBT form. */
    private static int give(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        String[] a = args(context);
        if (a.length < 2) throw new CommandSyntaxException(Component.literal("Usage: /give <target> <item> [count]"));
        ServerPlayer player = target(source, a[0]);
        int bracket = a[1].indexOf('[');
        Identifier id = Identifier.parse(bracket < 0 ? a[1] : a[1].substring(0, bracket));
        Item item = BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.getValue(id) : null;
        if (item == null) throw new CommandSyntaxException(Component.literal("Unknown item '" + id + "'"));
        // There is no range check on the count, whereas vanilla's /give rejects counts below 1. A
        // non-number throws NumberFormatException instead of a command error.
        int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
        ItemStack stack = new ItemStack(item, count);
        if (bracket >= 0) {
            // The components read as a stack's saved ones (lenient JSON takes SNBT's bare keys and "=").
            com.google.gson.JsonObject saved = new com.google.gson.JsonObject();
            saved.addProperty("id", id.toString());
            saved.addProperty("count", count);
            saved.add("components", com.google.gson.JsonParser.parseString("{" + a[1].substring(bracket + 1, a[1].lastIndexOf(']')) + "}"));
            // Components that fail to decode quietly give the plain stack, whereas vanilla's /give
            // reports the parse error.
            stack = ItemStack.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, saved).result().orElse(stack);
        }
        Component name = stack.getHoverName();
        if (!player.getInventory().add(stack) && !stack.isEmpty()) player.drop(stack, false);
        source.sendSuccess(() -> Component.literal("Gave " + count + " [").append(name).append("] to ")
                .append(player.getDisplayName()), true);
        return count;
    }

    /**
     * loot give <target> loot <table>: rolls the table (a game table the host doesn't hold rolls as
     * an empty one with its id) at the player and gives what it made.
     */
    private static int lootGive(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        String[] a = args(context);
        if (a.length != 3 || !a[1].equals("loot")) throw new CommandSyntaxException(Component.literal("Usage: /loot give <target> loot <table>"));
        ServerPlayer player = target(source, a[0]);
        Identifier id = Identifier.parse(a[2]);
        var tables = source.getServer().registryAccess().lookupOrThrow(LootTable.REGISTRY);
        LootTable table = tables.containsKey(id) ? tables.getValue(id)
                : id.getNamespace().equals("minecraft") ? new LootTable(id, List.of()) : null;
        if (table == null) throw new CommandSyntaxException(Component.literal("Unknown loot table '" + id + "'"));
        List<ItemStack> loot = table.getRandomItems(new LootParams.Builder(source.getLevel())
                .withParameter(LootContextParams.ORIGIN, source.getPosition())
                .withParameter(LootContextParams.THIS_ENTITY, player).create(LootContextParamSets.CHEST));
        List<ItemStack> given = new ArrayList<>();
        for (ItemStack stack : loot) {
            given.add(stack.copy());
            if (!player.getInventory().add(stack) && !stack.isEmpty()) player.drop(stack, false);
        }
        if (given.size() == 1) source.sendSuccess(() -> Component.literal("Dropped " + given.get(0).getCount() + " [")
                .append(given.get(0).getHoverName()).append("]"), false);
        else source.sendSuccess(() -> Component.literal("Dropped " + given.size() + " items"), false);
        return given.size();
    }

    /** enchant <target> <enchantment> [level]: enchants the item in the target's main hand. */
    private static int enchant(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        String[] a = args(context);
        if (a.length < 2) throw new CommandSyntaxException(Component.literal("Usage: /enchant <target> <enchantment> [level]"));
        ServerPlayer player = target(source, a[0]);
        var enchantments = source.getServer().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Identifier id = Identifier.parse(a[1]);
        if (!enchantments.containsKey(id)) throw new CommandSyntaxException(Component.literal("Unknown enchantment '" + id + "'"));
        var enchantment = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, id));
        int level = a.length > 2 ? Integer.parseInt(a[2]) : 1;
        if (level > enchantment.value().getMaxLevel()) throw new CommandSyntaxException(Component.literal(
                level + " is higher than the maximum level of " + enchantment.value().getMaxLevel() + " supported by that enchantment"));
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) throw new CommandSyntaxException(Component.literal(player.getName().getString() + " is not holding any item"));
        if (!enchantment.value().canEnchant(stack)) throw new CommandSyntaxException(Component.literal(
                stack.getHoverName().getString() + " cannot support that enchantment"));
        // Unlike vanilla's /enchant, nothing checks whether the enchantment can be combined with
        // those already on the item.
        stack.enchant(enchantment, level);
        source.sendSuccess(() -> Component.literal("Applied enchantment ").append(enchantment.value().description())
                .append(" to " + player.getName().getString() + "'s item"), true);
        return 1;
    }

    /**
     * item replace entity <targets> <slot> from entity <source> <sourceSlot>: copies the source's stack
     * in that slot into the targets' slot.
     */
    private static int itemReplace(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        int slot = slot(StringArgumentType.getString(context, "slot"));
        int sourceSlot = slot(StringArgumentType.getString(context, "sourceSlot"));
        Entity from = EntityArgument.getEntity(context, "source");
        if (!hasSlot(from, sourceSlot)) throw new CommandSyntaxException(Component.literal("The source does not have slot " + sourceSlot));
        ItemStack item = slotItem(from, sourceSlot).copy();
        List<Entity> changed = new ArrayList<>();
        for (Entity entity : EntityArgument.getEntities(context, "targets")) {
            if (!hasSlot(entity, slot)) continue;
            ItemStack copy = item.copy();
            if (slot < Inventory.INVENTORY_SIZE) ((Player) entity).getInventory().setItem(slot, copy);
            else ((LivingEntity) entity).setItemSlot(EQUIPMENT[slot - 98], copy);
            changed.add(entity);
        }
        Component name = Component.literal("[").append(item.getHoverName()).append("]");
        if (changed.isEmpty()) throw new CommandSyntaxException(Component.literal("No targets accepted item ").append(name).append(" into slot " + slot));
        if (changed.size() == 1) source.sendSuccess(() -> Component.literal("Replaced a slot on ").append(changed.get(0).getDisplayName())
                .append(" with ").append(name), true);
        else source.sendSuccess(() -> Component.literal("Replaced a slot on " + changed.size() + " entities with ").append(name), true);
        return changed.size();
    }

    /** The slots by the game's numbers: hotbar.N is N, inventory.N 9 + N, weapon.* 98-99, armor.* 100-103. */
    private static final EquipmentSlot[] EQUIPMENT = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};

    private static int slot(String name) throws CommandSyntaxException {
        // Only these slot names are known. Vanilla's other slot groups, such as container.*,
        // enderchest.* and horse.*, give "Unknown slot" here.
        int slot = switch (name) {
            case "weapon", "weapon.mainhand" -> 98;
            case "weapon.offhand" -> 99;
            case "armor.feet" -> 100;
            case "armor.legs" -> 101;
            case "armor.chest" -> 102;
            case "armor.head" -> 103;
            default -> name.matches("hotbar\\.[0-8]") ? Integer.parseInt(name.substring(7))
                    : name.matches("inventory\\.(1?[0-9]|2[0-6])") ? 9 + Integer.parseInt(name.substring(10)) : -1;
        };
        if (slot < 0) throw new CommandSyntaxException(Component.literal("Unknown slot '" + name + "'"));
        return slot;
    }

    private static boolean hasSlot(Entity entity, int slot) {
        return slot < Inventory.INVENTORY_SIZE ? entity instanceof Player : entity instanceof LivingEntity;
    }

    private static ItemStack slotItem(Entity entity, int slot) {
        if (slot < Inventory.INVENTORY_SIZE) return ((Player) entity).getInventory().getItem(slot);
        return ((LivingEntity) entity).getItemBySlot(EQUIPMENT[slot - 98]);
    }

    /** summon <entity> [x y z] */
    private static int summon(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        String[] a = args(context);
        Identifier id = Identifier.parse(a[0]);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.getValue(id) : null;
        if (type == null) throw new CommandSyntaxException(Component.literal("Unknown entity '" + id + "'"));
        Vec3 at = a.length >= 4 ? position(source.getPosition(), a[1], a[2], a[3]) : source.getPosition();
        ServerLevel level = source.getLevel();
        // Vanilla's /summon without NBT also runs a mob's finalizeSpawn step, which this skips. No
        // NBT argument is taken either.
        Entity entity = type.create(level, EntitySpawnReason.COMMAND);
        if (entity == null) throw new CommandSyntaxException(Component.literal("Unable to summon entity"));
        entity.snapTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
        if (!level.addFreshEntity(entity)) throw new CommandSyntaxException(Component.literal("Unable to summon entity"));
        source.sendSuccess(() -> Component.literal("Summoned new ").append(entity.getDisplayName()), true);
        return 1;
    }

    /** tp [target] <x y z> */
    private static int teleport(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        String[] a = args(context);
        boolean targeted = a.length == 4 || a.length == 6;
        // Only coordinates are accepted as the destination, whereas vanilla's /tp can also
        // teleport to another entity.
        ServerPlayer player = targeted ? target(source, a[0]) : source.getPlayerOrException();
        int i = targeted ? 1 : 0;
        if (a.length - i != 3 && a.length - i != 5) throw new CommandSyntaxException(Component.literal("Usage: /tp [target] <x> <y> <z> [<yaw> <pitch>]"));
        Vec3 at = position(player.position(), a[i], a[i + 1], a[i + 2]);
        player.teleportTo(at.x, at.y, at.z);
        if (a.length - i == 5) { // the rotation, as vanilla's /tp takes it
            // Rotations must be plain numbers here, so a relative "~" rotation, which vanilla
            // accepts, throws NumberFormatException.
            player.setYRot(Float.parseFloat(a[i + 3]));
            player.setXRot(Float.parseFloat(a[i + 4]));
            player.setYHeadRot(player.getYRot());
        }
        source.sendSuccess(() -> Component.literal(String.format(java.util.Locale.ROOT, "Teleported %s to %.6f, %.6f, %.6f",
                player.getDisplayName().getString(), at.x, at.y, at.z)), true);
        return 1;
    }

    /** kill <targets> : kills the selected entities (@s, @e[type=id], a name or a UUID). */
    private static int kill(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        List<Entity> victims = new ArrayList<>(EntityArgument.getEntities(context, "targets"));
        for (Entity e : victims) e.kill(source.getLevel());
        int n = victims.size();
        // This always reports the count, whereas vanilla names the entity ("Killed <name>") when
        // only one is killed.
        source.sendSuccess(() -> Component.literal("Killed " + n + " entities"), true);
        return n;
    }

    /** time set <ticks | day | night> */
    private static int timeSet(CommandContext<CommandSourceStack> context) {
        String value = args(context)[0];
        long time = switch (value) {
            case "day" -> 1000L;
            case "noon" -> 6000L;
            case "night" -> 13000L;
            case "midnight" -> 18000L;
            // Only these four names and plain ticks are accepted. Vanilla's unit suffixes, such as
            // "1d" or "20s", fail here with NumberFormatException.
            default -> Long.parseLong(value);
        };
        for (ServerLevel level : context.getSource().getServer().getAllLevels()) level.setDayTime(time);
        context.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return 1;
    }

    /** time query daytime: the time of day by the clock of the level the command runs in. */
    private static int timeQuery(CommandContext<CommandSourceStack> context) {
        int time = (int) (context.getSource().getLevel().getDefaultClockTime() % 24000L);
        context.getSource().sendSuccess(() -> Component.literal("The time is " + time), false);
        return time;
    }

    /** gamemode <survival | creative | adventure | spectator> */
    private static int gameMode(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String name = StringArgumentType.getString(context, "mode");
        GameType mode = null;
        for (GameType type : GameType.values()) if (type.getName().equals(name)) mode = type;
        if (mode == null) throw new CommandSyntaxException(Component.literal("Unknown game mode: " + name));
        // The mode always applies to the sender, because vanilla's optional target argument is not
        // offered.
        ServerPlayer player = context.getSource().getPlayerOrException();
        player.setGameMode(mode);
        Component set = Component.literal("Set own game mode to " + name.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + name.substring(1) + " Mode");
        context.getSource().sendSuccess(() -> set, true);
        return 1;
    }

    private static Vec3 position(Vec3 origin, String x, String y, String z) {
        return new Vec3(coordinate(origin.x, x), coordinate(origin.y, y), coordinate(origin.z, z));
    }

    private static double coordinate(double origin, String text) {
        // Only the "~" relative form is handled. "^" local coordinates fail to parse, and a whole
        // absolute x or z is not moved to the block centre (+0.5) as vanilla's position arguments
        // do.
        if (text.startsWith("~")) return origin + (text.length() == 1 ? 0 : Double.parseDouble(text.substring(1)));
        return Double.parseDouble(text);
    }
}
