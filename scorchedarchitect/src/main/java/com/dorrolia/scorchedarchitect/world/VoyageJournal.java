/*
 * Keeps each player's journal state in one persistent compound tag and changes it in response to
 * game events. Lore pages are bits in a long, found lights are five bits in an int, and survivor
 * echoes and visited ruins are capped lists; many of these changes also hand out written books.
 * Journal actions arrive as numeric ids and are checked in a fixed order before they act. Most
 * changes end in sync, which sends the client a filtered copy of the state plus shared archive
 * data. Player and server tick work runs only in the END phase, and any block placed, broken or
 * exploded in the arena is marked as edited in the archive.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.core.AtlasSketches;
import com.dorrolia.scorchedarchitect.core.CivilizationLore;
import com.dorrolia.scorchedarchitect.core.QuietStars;
import com.dorrolia.scorchedarchitect.core.ReceivingChamber;
import com.dorrolia.scorchedarchitect.core.VoyageLayout;
import com.dorrolia.scorchedarchitect.core.VoyageLore;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.item.ArchitectHandService;
import com.dorrolia.scorchedarchitect.item.PortItemData;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.AtlasPacket;
import com.dorrolia.scorchedarchitect.port.PortPlayers;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class VoyageJournal {
    private VoyageJournal() {
    }

    /**
     * Both nesting levels are created when absent, so the returned tag is the one stored in the
     * player's persistent data rather than a detached empty compound, and every write made by
     * callers is kept.
     */
    public static CompoundTag memory(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains("PlayerPersisted")) root.put("PlayerPersisted", new CompoundTag());
        CompoundTag data = root.getCompoundOrEmpty("PlayerPersisted");
        if (!data.contains("ArchitectFallenStars")) data.put("ArchitectFallenStars", new CompoundTag());
        return data.getCompoundOrEmpty("ArchitectFallenStars");
    }

    /**
     * Only the low five bits count, one per light 0 to 4. For example, a stored value of 37
     * (0b100101) yields 5, meaning lights 0 and 2 are found.
     */
    public static int found(Player player) {
        return memory(player).getIntOr("Found", 0) & 0b11111;
    }

    /**
     * When addItem reports failure, the stack is dropped at the player server-side with whatever
     * count addItem left in it, so a full inventory never loses the item.
     */
    public static void give(ServerPlayer player, ItemStack stack) {
        if (!player.addItem(stack)) player.drop(stack, false, Prediction.SERVER_ONLY);
    }

    /**
     * Scans every container slot, so an atlas in any slot of the inventory counts. A new atlas is
     * given only when none was found, but the "Atlas" flag is set either way.
     */
    public static void ensureJournal(ServerPlayer player) {
        boolean carried = false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(ItemRegistry.QUIET_STAR_ATLAS.get())) carried = true;
        }
        if (!carried) give(player, new ItemStack(ItemRegistry.QUIET_STAR_ATLAS.get()));
        memory(player).putBoolean("Atlas", true);
    }

    /**
     * Does nothing without victories or once page 25's bit is set, so the page is unlocked at most
     * once and without a book. The chat hint is sent only when victories is exactly 1, so a first
     * check at two or more victories unlocks the page silently.
     */
    static void firstVictoryNote(ServerPlayer player, int victories) {
        if (victories <= 0
                || (StarSurvey.getLong(memory(player), "Lore") & (1L << 25)) != 0) return;
        unlock(player, 25, false);
        if (victories == 1) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                    "The broken fingers are already curling again. Read “The chalk in the joint” in your Journal's Testimony before you raise the Sovereign Seal again."));
        }
    }

    /**
     * Each page is one bit of the "Lore" long. An invalid page or an already-set bit returns
     * before anything is sent, so each page is announced, and given as a book when requested, only
     * once. The text is personalised with the player's name and bay number.
     */
    public static void unlock(ServerPlayer player, int page, boolean book) {
        if (!VoyageLore.valid(page)) return;
        CompoundTag tag = memory(player);
        long mask = tag.getLongOr("Lore", 0L);
        long bit = 1L << page;
        if ((mask & bit) != 0) return;
        tag.putLong("Lore", mask | bit);
        var lore = VoyageLore.forReader(page, player.getGameProfile().name(), bayNumber(player));
        if (book) give(player, book(lore.title(), lore.author(), lore.text()));
        player.sendOverlayMessage(net.minecraft.network.chat.Component.literal("Journal page found: " + lore.title()));
        sync(player, false);
    }

    /**
     * Each paragraph separated by a blank line starts a new page. Within a paragraph, chunks are
     * at most 210 characters, and leading whitespace of the next chunk is skipped.
     */
    public static ItemStack book(String title, String author, String text) {
        ItemStack stack = new ItemStack(net.minecraft.world.item.Items.WRITTEN_BOOK);
        List<Filterable<net.minecraft.network.chat.Component>> pages = new ArrayList<>();
        for (String paragraph : text.split("\n\n")) {
            // Pages hold up to 210 characters, broken at a space when one lies far enough in.
            int start = 0;
            while (start < paragraph.length()) {
                int end = Math.min(210, paragraph.length() - start);
                // The space search runs only when more text follows. For example, a 500-character
                // paragraph whose last space before index 210 is at 195 gets a 195-character first
                // page. If that space were at 40, which is not past start + 60, the page would be
                // cut hard at 210.
                if (start + end < paragraph.length()) {
                    int space = paragraph.lastIndexOf(' ', start + end);
                    if (space > start + 60) end = space - start;
                }
                pages.add(Filterable.passThrough(net.minecraft.network.chat.Component.literal(paragraph.substring(start, start + end))));
                start += end;
                while (start < paragraph.length() && Character.isWhitespace(paragraph.charAt(start))) start++;
            }
        }
        // The title is clipped to 32 characters. The book is created as generation 0 with resolved
        // content, and its pages pass through without filtering.
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(title.substring(0, Math.min(32, title.length()))), author, 0, pages, true));
        return stack;
    }

    /**
     * Handles three kinds of echo. A receiver echo requires the card's name to match the player's
     * name ignoring case. A musician echo delivers the memorial manuscript and page 22. Any other
     * echo becomes a survivor journal entry, kept only once and capped at 64 entries.
     */
    public static void echo(ServerPlayer player, CompoundTag echo) {
        if (echo.getBooleanOr("Receiver", false)) {
            if (!echo.getStringOr("Name", "").equalsIgnoreCase(player.getGameProfile().name())) {
                player.sendOverlayMessage(net.minecraft.network.chat.Component.literal("The card on this bay carries another name: " + echo.getStringOr("Name", "") + "."));
                return;
            }
            unlock(player, 23, false);
            unlock(player, 20, true);
            ArchitectHandService.discover(player);
            PortPlayers.sound(player, SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.7F, 0.9F);
            sync(player, false);
            return;
        }
        if (echo.getBooleanOr("Musician", false)) {
            unlock(player, 4, false);
            dropMemorialManuscript(player);
            unlock(player, 22, true);
            sync(player, false);
            return;
        }
        // The echo's lore page is unlocked before the duplicate and cap checks, so a repeated or
        // overflowing echo still grants its page.
        unlock(player, echo.getIntOr("Lore", 0), false);
        String name = echo.getStringOr("Name", "");
        String place = echo.getStringOr("Place", "");
        // The dedupe key is the explicit "Site" when present, otherwise "name:place". Two echoes
        // with the same name and place and no site therefore count as one.
        String key = echo.contains("Site") ? echo.getStringOr("Site", "") : name + ":" + place;
        CompoundTag tag = memory(player);
        ListTag echoes = tag.getListOrEmpty("Echoes");
        for (var existing : echoes) if (((CompoundTag) existing).getStringOr("Id", "").equals(key)) return;
        if (echoes.size() >= 64) return;
        int kind = echo.getIntOr("RuinKind", 0);
        // Without an explicit seed, the seed is derived from the key's hash and the ruin kind, so
        // the same key always produces the same traveller text.
        long seed = echo.contains("Seed") ? echo.getLongOr("Seed", 0) : VoyageLayout.hash(key.hashCode(), kind);
        String text = CivilizationLore.travelerText(kind, seed);
        String heading = CivilizationLore.travelerTitle(kind);
        // A second check by text means two different sites that generate identical text still
        // yield a single entry and a single book.
        for (var existing : echoes) if (((CompoundTag) existing).getStringOr("Text", "").equals(text)) return;
        CompoundTag entry = new CompoundTag();
        entry.putString("Id", key);
        entry.putString("Title", heading);
        entry.putString("Author", name + " • survivor at " + place);
        entry.putString("Text", text);
        entry.putString("Observation", VoyageLore.ruinTrace(kind));
        echoes.add(entry);
        // getListOrEmpty can return a new list that is not attached to the tag, so the list is
        // written back explicitly.
        tag.put("Echoes", echoes);
        give(player, book(heading, name, "SURVIVOR'S JOURNAL\n" + name + "\n\n" + text));
        sync(player, false);
    }

    /**
     * Returns null when the manuscript was already delivered, or when the player already carries a
     * written book whose title and author match page 4. In that second case, the delivered flag is
     * set without dropping anything.
     */
    public static net.minecraft.world.entity.item.ItemEntity dropMemorialManuscript(ServerPlayer player) {
        CompoundTag tag = memory(player);
        if (tag.getBooleanOr("MemorialManuscriptDelivered", false)) return null;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.is(net.minecraft.world.item.Items.WRITTEN_BOOK)
                    && stack.get(DataComponents.WRITTEN_BOOK_CONTENT) != null
                    && stack.get(DataComponents.WRITTEN_BOOK_CONTENT).title().raw().equals(VoyageLore.PAGES[4].title())
                    && stack.get(DataComponents.WRITTEN_BOOK_CONTENT).author().equals(VoyageLore.PAGES[4].author())) {
                tag.putBoolean("MemorialManuscriptDelivered", true);
                return null;
            }
        }
        var lore = VoyageLore.PAGES[4];
        ItemStack stack = book(lore.title(), lore.author(), lore.text());
        PortItemData.putBoolean(stack, "ArchitectMemorialManuscript", true);
        var dropped = player.drop(stack, false, Prediction.SERVER_ONLY);
        // The delivered flag is set only when the drop produced an entity, so a failed drop is
        // retried on a later call. The dropped book can be picked up at once and lasts longer on
        // the ground.
        if (dropped != null) {
            dropped.setNoPickUpDelay();
            dropped.setExtendedLifetime();
            tag.putBoolean("MemorialManuscriptDelivered", true);
        }
        return dropped;
    }

    /**
     * Falls back to bay 3 when the arena level is not loaded.
     */
    private static int bayNumber(ServerPlayer player) {
        ServerLevel level = player.level().getServer().getLevel(WorldContent.ARENA);
        return level == null ? 3 : VoyageArchive.get(level).bayNumber(player.getUUID());
    }

    /**
     * The open flag is passed to the client in the packet. HomeUnlocked is set permanently once
     * the arena is liberated, and the copy is what gets trimmed, so the stored tag keeps its
     * server-side keys.
     */
    public static void sync(ServerPlayer player, boolean open) {
        ServerLevel level = player.level().getServer().getLevel(WorldContent.ARENA);
        if (level != null && ArenaAftermath.liberated(level)) memory(player).putBoolean("HomeUnlocked", true);
        CompoundTag client = memory(player).copy();
        client.putBoolean("ReturnAvailable", ReturnJourney.available(player.level()));
        // Server-only state is stripped before the copy goes to the client.
        client.remove("Map");
        // The loop walks a snapshot of the key set, because removing keys while iterating the live
        // set would fail.
        for (String key : new ArrayList<>(client.keySet())) {
            if (key.startsWith("SurveyClaim_")) client.remove(key);
        }
        client.remove("HandVault");
        client.remove("HandFurnace");
        client.remove("HandWaypoints");
        client.remove("SceneToken");
        client.remove("SceneStart");
        client.putInt("Bay", bayNumber(player));
        if (level != null && VictoryLedger.abyssReleased(level)) client.putBoolean("AbyssReleased", true);
        int set = RealmExpeditions.set(player);
        client.putString("Realm", VoyageLayout.plan().definition());
        client.putInt("RealmSet", set);
        client.put("Shared", level == null ? new CompoundTag() : VoyageArchive.get(level).snapshot(set));
        ArchitectNetwork.send(player, new AtlasPacket(client, open));
    }

    /**
     * Action ids 7 (store a reading place from 0 to 8191) and 6 (cancel the return journey) run
     * before the atlas check. Id 4 marks sketches, and id 5 starts a return unless one is already
     * active. Ids 0 and 1 travel to or recover a found light, and ids 2 and 3 go to the archive;
     * these also need a liberated realm and the cooldown.
     */
    public static void action(ServerPlayer player, int action, int site) {
        if (!player.isAlive()) return;
        if (action == 7) {
            if (site >= 0 && site < 8192) memory(player).putInt("ReadingPlace", site);
            return;
        }
        if (action == 6) {
            ReturnJourney.cancel(player);
            return;
        }
        boolean carried = player.getOffhandItem().is(ItemRegistry.QUIET_STAR_ATLAS.get());
        // The atlas counts when it is in the offhand or anywhere in the non-equipment inventory.
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) carried |= stack.is(ItemRegistry.QUIET_STAR_ATLAS.get());
        if (!carried) {
            result(player, "Carry your Journal to use these pages.");
            return;
        }
        CompoundTag tag = memory(player);
        if (action == 4) {
            int available = AtlasSketches.available(tag.getLongOr("Lore", 0));
            // Here site is a bitmask. It is limited to the sketches the unlocked lore makes
            // available and ORed in, so seen sketches only accumulate.
            tag.putInt("SketchesSeen", tag.getIntOr("SketchesSeen", 0) | (site & available));
            sync(player, false);
            return;
        }
        if (ReturnJourney.active(player)) {
            result(player, "The way home is already opening. Sneak to cancel.");
            return;
        }
        if (action == 5) {
            ReturnJourney.fromJournal(player);
            return;
        }
        if (!ArenaAftermath.liberated(player.level())) {
            result(player, "These memories answer within the liberated realm.");
            return;
        }
        // Actions closer than 5 ticks apart are refused.
        long gameTime = player.level().getGameTime();
        long lastAction = tag.getLongOr("ActionAt", 0);
        // Example: with ActionAt 100, a request at tick 103 is refused and one at tick 105 passes.
        // A stored time later than the current tick is never treated as a cooldown.
        if (tag.contains("ActionAt") && gameTime >= lastAction && gameTime - lastAction < 5) {
            result(player, "Let the light settle for a moment.");
            return;
        }
        // The stamp is written before the site is validated, so a refused travel request still
        // starts the cooldown. Ids outside 0 to 3 that reach this point do nothing beyond the
        // stamp.
        tag.putLong("ActionAt", gameTime);
        if (action == 0 || action == 1) {
            // The site must be in range 0 to 4 and its bit must be set in the found mask.
            if (site < 0 || site >= 5 || (found(player) & (1 << site)) == 0) {
                result(player, "Find this light before returning to it.");
                return;
            }
            if (action == 0) {
                var safe = AtlasTravel.destination(player, site);
                if (safe.isEmpty()) {
                    result(player, "The remembered landing is obstructed. Clear the path beside its star.");
                    return;
                }
                // Dropping the token stops sendScene from resending the discovery cinematic after
                // the player leaves.
                tag.remove("SceneToken");
                player.stopRiding();
                player.connection.teleport(safe.get().x, safe.get().y, safe.get().z, player.getYRot(), player.getXRot());
                player.setDeltaMovement(Vec3.ZERO);
                player.fallDistance = 0;
                result(player, "Returned to " + QuietStars.NAMES[site] + ".");
            } else {
                // Recovery is refused while this site's dimmed star is carried, or while any
                // Forgotten Galaxy is carried, regardless of site.
                Item dimmed = ItemRegistry.dimmedStar(site);
                boolean alreadyCarried = false;
                boolean alreadyShining = false;
                for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
                    alreadyCarried |= stack.is(dimmed);
                    alreadyShining |= stack.is(ItemRegistry.FORGOTTEN_GALAXY.get());
                }
                alreadyCarried |= player.getOffhandItem().is(dimmed);
                alreadyShining |= player.getOffhandItem().is(ItemRegistry.FORGOTTEN_GALAXY.get());
                if (alreadyCarried) {
                    result(player, "You already carry this Dimmed Star.");
                } else if (alreadyShining) {
                    result(player, "This star already shines within your Forgotten Galaxy.");
                } else {
                    give(player, new ItemStack(dimmed));
                    result(player, "Recovered the star from " + QuietStars.NAMES[site] + ".");
                }
            }
        } else if (action == 2 || action == 3) {
            // The archive's configure call returns the message shown to the player.
            result(player, VoyageArchive.get(player.level()).configure(player, action, site));
        }
    }

    /**
     * The message is stored under "ActionResult" before sync, so the client's copy carries it as
     * well as the overlay text.
     */
    private static void result(ServerPlayer player, String message) {
        memory(player).putString("ActionResult", message);
        player.sendOverlayMessage(net.minecraft.network.chat.Component.literal(message));
        sync(player, false);
    }

    /**
     * Ignores out-of-range or already-found sites. Each new light gives its dimmed star and 1500
     * experience, and sites 0 to 3 also give their lore page as a book.
     */
    public static void discover(ServerPlayer player, int site) {
        CompoundTag tag = memory(player);
        int found = found(player);
        if (site < 0 || site >= 5 || (found & (1 << site)) != 0) return;
        found |= 1 << site;
        tag.putInt("Found", found);
        give(player, new ItemStack(ItemRegistry.dimmedStar(site)));
        player.giveExperiencePoints(1500);
        if (site != 4) unlock(player, site, true);
        // Scene 5 plays once all five lights are found.
        tag.putInt("SceneIndex", found == 31 ? 5 : site);
        tag.putLong("SceneStart", player.level().getGameTime());
        // A fresh random token identifies this scene, and sendScene keeps resending it for as long
        // as the token is stored.
        tag.store("SceneToken", UUIDUtil.CODEC, UUID.randomUUID());
        tag.putInt("SceneSite", site);
        sendScene(player);
        PortPlayers.sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.AMBIENT, 1.0F, 0.8F + site * 0.12F);
        sync(player, false);
    }

    /**
     * Login, dimension change and respawn each resend the journal state and the sky to the player.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player, false);
            Astronomy.syncSky(player);
        }
    }

    @SubscribeEvent
    public static void changed(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player, false);
            Astronomy.syncSky(player);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player, false);
            Astronomy.syncSky(player);
        }
    }

    /**
     * Resends the current discovery scene with its start and current time, so a client catching up
     * mid-scene stays in step. Scene 5 lasts 240 ticks and the others 160; for example, a scene
     * with index 2 started at 1000 is sent through tick 1159 and dropped at 1160.
     */
    private static void sendScene(ServerPlayer player) {
        CompoundTag tag = memory(player);
        if (tag.read("SceneToken", UUIDUtil.CODEC).isEmpty()) return;
        long time = player.level().getGameTime();
        long start = tag.getLongOr("SceneStart", 0);
        int index = tag.getIntOr("SceneIndex", 0);
        int duration = index == 5 ? 240 : 160;
        // An expired scene is forgotten instead of being resent.
        if (time - start >= duration || time < start) {
            tag.remove("SceneToken");
            return;
        }
        var site = QuietStars.site(RealmExpeditions.set(player), tag.getIntOr("SceneSite", 0));
        // The cinematic kind is STAR_ONE offset by the scene index clamped to 0 to 5.
        com.dorrolia.scorchedarchitect.core.CinematicKind kind =
                com.dorrolia.scorchedarchitect.core.CinematicKind.values()[
                        com.dorrolia.scorchedarchitect.core.CinematicKind.STAR_ONE.ordinal()
                                + Math.max(0, Math.min(5, index))];
        ArchitectNetwork.send(player, new
                com.dorrolia.scorchedarchitect.network.CinematicPacket(
                tag.read("SceneToken", UUIDUtil.CODEC).orElseThrow(),
                player.getUUID(), player.level().dimension().identifier(), player.getId(), player.getUUID(), kind,
                new Vec3(site.x(), site.y(), site.z()), player.position(), 0.0F,
                start, time, duration, 0, false, false));
    }

    /**
     * Pre and post events both go to tick, which keeps only the END phase.
     */
    @SubscribeEvent
    public static void tickPre(PlayerTickEvent.Pre event) { tick(event); }

    @SubscribeEvent
    public static void tickPost(PlayerTickEvent.Post event) { tick(event); }

    /**
     * Night-roll and star-field ticks run for every server player. Astronomy runs in star memory,
     * or once "StarMemoryHome" is stored. The rest needs a living, non-spectating player in the
     * arena.
     */
    public static void tick(PlayerTickEvent event) {
        if ((event instanceof PlayerTickEvent.Pre ? TickPhase.START : TickPhase.END) != TickPhase.END) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        NightRollSignal.tick(player);
        StarFields.tick(player);
        if (player.level().dimension().equals(WorldContent.STAR_MEMORY)
                || memory(player).contains("StarMemoryHome")) {
            Astronomy.tick(player);
        }
        if (!player.isAlive() || player.isSpectator() || !player.level().dimension().equals(WorldContent.ARENA)) return;
        // Every 20 ticks, the archive visit, recovered-page delivery and scene resend run.
        if (player.tickCount % 20 == 0) {
            VoyageArchive.get(player.level()).visit(player);
            VoyageArchive.get(player.level()).deliverRecoveredPages(player);
            sendScene(player);
        }
        if (player.tickCount % 40 == 0 && ArenaAftermath.liberated(player.level())) {
            RealmExpeditions.assign(player);
            CompoundTag tag = memory(player);
            VoyageLayout.Ruin ruin = VoyageLayout.near(player.blockPosition().getX(), player.blockPosition().getZ());
            // A ruin counts when the player is within 28 blocks of its floor centre, a squared
            // distance under 784.
            if (ruin != null && player.distanceToSqr(ruin.x(), ruin.floor(), ruin.z()) < 28 * 28) {
                ListTag ruins = tag.getListOrEmpty("Ruins");
                boolean exists = false;
                for (var saved : ruins) exists |= ((CompoundTag) saved).getStringOr("Id", "").equals(ruin.id());
                // Each ruin id is logged once, up to 512 entries.
                if (!exists && ruins.size() < 512) {
                    CompoundTag entry = new CompoundTag();
                    entry.putString("Id", ruin.id());
                    entry.putInt("X", ruin.x());
                    entry.putInt("Z", ruin.z());
                    entry.putInt("Kind", ruin.kind());
                    ruins.add(entry);
                    tag.put("Ruins", ruins);
                }
                if (VoyageArchive.get(player.level()).restored(ruin)
                        && player.distanceToSqr(ruin.x(), ruin.floor() + 2, ruin.z()) < 10 * 10) {
                    // The page is chosen by chapter. Chapter 4 gives 24; otherwise the page is 16
                    // + floorMod(chapter, or kind when the chapter is negative, 5). For example,
                    // chapter 2 gives 18, and no chapter with kind 7 also gives 18.
                    unlock(player, ruin.chapter() == 4
                            ? 24
                            : 16 + Math.floorMod(ruin.chapter() >= 0 ? ruin.chapter() : ruin.kind(), 5), true);
                }
                // Page 23 needs a chapter 4 ruin whose chamber is open, with the player inside the
                // receiving chamber measured relative to the ruin origin.
                if (ruin.chapter() == 4
                        && VoyageArchive.get(player.level()).chamberOpen(ruin.set())
                        && ReceivingChamber.inside(
                        player.blockPosition().getX() - ruin.x(), player.blockPosition().getY() - ruin.floor(),
                        player.blockPosition().getZ() - ruin.z())) {
                    unlock(player, 23, true);
                }
            }
            // Because this sits inside the 40-tick branch, the 200-tick resync happens only while
            // the realm is liberated.
            if (player.tickCount % 200 == 0) sync(player, false);
        }
    }

    @SubscribeEvent
    public static void serverPre(ServerTickEvent.Pre event) { server(event); }

    @SubscribeEvent
    public static void serverPost(ServerTickEvent.Post event) { server(event); }

    /**
     * Custom ruins tick whenever a server exists. The archive ticks only when the arena level is
     * loaded.
     */
    public static void server(ServerTickEvent event) {
        if ((event instanceof ServerTickEvent.Pre ? TickPhase.START : TickPhase.END) != TickPhase.END) return;
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server != null) CustomRuins.tick(server);
        ServerLevel arena = server == null ? null : server.getLevel(WorldContent.ARENA);
        if (arena != null) VoyageArchive.get(arena).tick(arena);
    }

    @SubscribeEvent
    public static void placed(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level && level.dimension().equals(WorldContent.ARENA)) {
            VoyageArchive.get(level).markEdited(event.getPos());
        }
    }

    /**
     * Uses chat rather than the overlay, so the longer archive text stays readable.
     */
    private static void archiveMessage(ServerPlayer player, String message) {
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal(message));
    }

    /**
     * Returns true when the click is consumed. It needs a living, non-spectating, sneaking player
     * holding the atlas in the main hand, a liberated realm, a distance within 8 blocks of the
     * block centre, a ruin with a chapter, a known record and the expected material at that spot.
     */
    static boolean inspectNightRoll(ServerPlayer player, BlockPos position) {
        if (!player.isAlive() || player.isSpectator() || !player.isShiftKeyDown()
                || !player.getMainHandItem().is(ItemRegistry.QUIET_STAR_ATLAS.get())) return false;
        ServerLevel level = player.level();
        if (!ArenaAftermath.liberated(level)
                || player.distanceToSqr(position.getX() + 0.5, position.getY() + 0.5, position.getZ() + 0.5) > 64) return false;
        VoyageLayout.Column column = VoyageLayout.column(position.getX(), position.getZ());
        VoyageLayout.Ruin ruin = column.ruin();
        if (ruin == null || ruin.chapter() < 0) return false;
        boolean restored = VoyageArchive.get(level).restored(ruin);
        int role = com.dorrolia.scorchedarchitect.core.CivilizationMonuments.role(
                ruin.chapter(), column.u(), position.getY() - ruin.floor(), column.v(), restored);
        int recordId = com.dorrolia.scorchedarchitect.core.NightRollArchive.source(ruin.chapter(), role);
        if (recordId < 0) return false;
        com.dorrolia.scorchedarchitect.core.ArenaLayout.Material expected =
                com.dorrolia.scorchedarchitect.core.CivilizationMonuments.at(column, position.getY(), restored);
        if (expected == null || !level.getBlockState(position).is(AshenChunkGenerator.materialState(expected).getBlock())) return false;
        CompoundTag tag = memory(player);
        long before = StarSurvey.getLong(tag, "Lore");
        long after;
        // Record 46 only plays in a restored observatory once the other recordings are ready.
        if (recordId == 46) {
            if (!restored || !com.dorrolia.scorchedarchitect.core.NightRollArchive.recordingReady(before)) {
                // This path still returns true, so the click is consumed even though nothing is
                // recorded.
                archiveMessage(player, restored
                        ? "There is a folded inspection list in the sleeve. "
                        + com.dorrolia.scorchedarchitect.core.NightRollArchive.lead(before)
                        : "The cylinder is caught on its spindle. Repair the observatory to hear it.");
                return true;
            }
            after = before | 1L << recordId;
        } else {
            after = com.dorrolia.scorchedarchitect.core.NightRollArchive.record(before, recordId);
        }
        NightRollSignal.listen(player, position, recordId);
        tag.putLong("Lore", after);
        // Announces each of pages 41 to 45 whose bit became set in this call.
        for (int page = 41; page < 46; page++) {
            if (((after ^ before) & (1L << page)) != 0) archiveMessage(player,
                    "Two records match. See " + VoyageLore.PAGES[page].title() + " in Testimony.");
        }
        // Counts the recorded bits below this record. For example, with bits 3, 10 and 20 set and
        // record 20, bits 3 and 10 remain, so the reading place becomes 1026. The journal is then
        // opened on the client.
        long sectorBits = after & ((1L << recordId) - 1);
        tag.putInt("ReadingPlace", 1024 + Long.bitCount(sectorBits));
        sync(player, true);
        return true;
    }

    /**
     * Only main-hand clicks in a liberated realm are handled, and night-roll inspection is tried
     * first. Otherwise only folded scores and archive shelves respond.
     */
    @SubscribeEvent
    public static void readRemnant(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() == InteractionHand.MAIN_HAND
                && event.getEntity() instanceof ServerPlayer player
                && ArenaAftermath.liberated(player.level())) {
            if (inspectNightRoll(player, event.getPos())) {
                event.setCancellationResult(InteractionResult.SUCCESS);
                event.setCanceled(true);
                return;
            }
            var state = player.level().getBlockState(event.getPos());
            if (!state.is(CivilizationBlocks.FOLDED_SCORE.get())
                    && !state.is(CivilizationBlocks.ARCHIVE_SHELF.get())) return;
            VoyageLayout.Ruin ruin = VoyageLayout.near(event.getPos().getX(), event.getPos().getZ());
            if (ruin == null) return;
            // In a chapter 4 ruin, this response needs a position more than 120 blocks west of the
            // ruin and within 18 blocks of z offset 65; it gives page 22.
            if (ruin.chapter() == 4 && event.getPos().getX() < ruin.x() - 120
                    && Math.abs(event.getPos().getZ() - ruin.z() - 65) < 18) {
                unlock(player, 22, true);
                PortPlayers.sound(player, SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.7F, 1.0F);
                event.setCancellationResult(InteractionResult.SUCCESS);
                event.setCanceled(true);
                return;
            }
            if (ruin.chapter() == 3) {
                unlock(player, 21, true);
                PortPlayers.sound(player, SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.7F, 1.0F);
                event.setCancellationResult(InteractionResult.SUCCESS);
                event.setCanceled(true);
                return;
            }
            // Other chaptered ruins ignore the click. Chapterless ruins build a survivor echo
            // instead.
            if (ruin.chapter() >= 0) return;
            CompoundTag echo = new CompoundTag();
            echo.putString("Name", "An unnamed traveler");
            echo.putString("Place", VoyageLore.ruinName(ruin.kind()));
            echo.putString("Site", ruin.id());
            echo.putLong("Seed", ruin.seed());
            echo.putInt("RuinKind", ruin.kind());
            // Lore pages 5 to 15 map to ruin kinds; for example, kind 13 gives 5 + 2 = 7.
            echo.putInt("Lore", 5 + Math.floorMod(ruin.kind(), 11));
            echo(player, echo);
            PortPlayers.sound(player, SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.7F, 1.0F);
            player.sendOverlayMessage(net.minecraft.network.chat.Component.literal("The abandoned pages are preserved in your Journal."));
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void broken(BreakBlockEvent event) {
        if (event.getLevel() instanceof ServerLevel level && level.dimension().equals(WorldContent.ARENA)) {
            VoyageArchive.get(level).markEdited(event.getPos());
        }
    }

    @SubscribeEvent
    public static void exploded(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level && level.dimension().equals(WorldContent.ARENA)) {
            for (net.minecraft.core.BlockPos position : event.getAffectedBlocks()) {
                VoyageArchive.get(level).markEdited(position);
            }
        }
    }
}
