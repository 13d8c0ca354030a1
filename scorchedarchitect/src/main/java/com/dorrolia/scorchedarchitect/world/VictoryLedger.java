/*
 * Keeps one saved record per level of boss victories in the arena and turns it into world changes:
 * a ring of up to sixteen braziers, then a crown cinematic and a one-time WORLD EATER reward.
 * record handles each recorded boss. It counts the win, queues a deferred brazier for each of the
 * first sixteen wins, and calls crownReward, which first builds any queued braziers whose boss
 * entity is gone. The counter, owner set, queue and timestamp live in one instance fetched through
 * get, and each change marks it dirty so it is saved. prepareFinalFight and refreshBraziers
 * rewrite the ring's blocks directly and skip any site that has a cell reported by
 * ArenaBuildLedger.edited.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.core.BrazierPlan;
import com.dorrolia.scorchedarchitect.core.CageBrazierPlan;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.DeferredBraziers;
import com.dorrolia.scorchedarchitect.core.LegacyBrazierPlan;
import com.dorrolia.scorchedarchitect.core.SceneContract;
import com.dorrolia.scorchedarchitect.core.VictoryRing;
import com.dorrolia.scorchedarchitect.entity.ArchitectRemnantEntity;
import com.dorrolia.scorchedarchitect.entity.RitualRewardEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.CinematicPacket;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class VictoryLedger extends PortSavedData {
   /**
    * Total wins recorded; load floors it at 0, and record caps it at 2147483646.
    */
   private int victories;
   private boolean unlocked;
   private boolean worldEaterAwarded;
   /**
    * Boss UUIDs already counted, kept in insertion order so the oldest can be dropped; load and
    * record both hold it to 256 entries.
    */
   private final LinkedHashSet<UUID> owners = new LinkedHashSet<>();
   /**
    * Game time of the latest brazier placement or crown start, or -1 when there is none;
    * crownReward measures the cinematic window and the reward delay from it.
    */
   private long brazierAt = -1L;
   /**
    * Queue of braziers owed for recent wins; visibleCount subtracts its size from the shown total.
    */
   private final DeferredBraziers pending = new DeferredBraziers();

   static VictoryLedger get(ServerLevel level) {
      // Loads or creates the instance stored under this key in the level's data storage, so every
      // static helper works on the same state for a given level.
      return (VictoryLedger)level.getDataStorage().computeIfAbsent(type("scorchedarchitect_victories", VictoryLedger::new, VictoryLedger::load));
   }

   private static VictoryLedger load(CompoundTag tag) {
      VictoryLedger data = new VictoryLedger();
      data.pending.load(tag.getStringOr("PendingBraziers", ""));
      // A missing key means no brazier time; save always writes the key, so a stored -1 loads back
      // as -1.
      data.brazierAt = tag.contains("BrazierAt") ? tag.getLongOr("BrazierAt", 0L) : -1L;
      data.worldEaterAwarded = tag.getBooleanOr("WorldEaterAwarded", false);
      data.victories = Math.max(0, tag.getIntOr("Victories", 0));
      data.unlocked = tag.getBooleanOr("Unlocked", false);

      for (Tag entry : tag.getListOrEmpty("Owners")) {
         // Entries past the first 256 are ignored, and an entry whose parse throws
         // IllegalArgumentException is skipped, so a damaged list still loads.
         if (data.owners.size() < 256) {
            try {
               data.owners.add(UUIDUtil.CODEC.parse(NbtOps.INSTANCE, entry).getOrThrow());
            } catch (IllegalArgumentException ignored) {
            }
         }
      }

      return data;
   }

   @Override
   public CompoundTag save(CompoundTag tag) {
      tag.putString("PendingBraziers", this.pending.save());
      tag.putLong("BrazierAt", this.brazierAt);
      tag.putBoolean("WorldEaterAwarded", this.worldEaterAwarded);
      tag.putInt("Victories", this.victories);
      tag.putBoolean("Unlocked", this.unlocked);
      ListTag list = new ListTag();

      for (UUID id : this.owners) {
         list.add(UUIDUtil.CODEC.encodeStart(NbtOps.INSTANCE, id).getOrThrow());
      }

      tag.put("Owners", list);
      return tag;
   }

   public static int count(ServerLevel level) {
      return get(level).victories;
   }

   public static boolean abyssReleased(ServerLevel level) {
      return get(level).worldEaterAwarded;
   }

   public static int visibleCount(ServerLevel level) {
      VictoryLedger data = get(level);
      // Example: 5 victories with 2 queued braziers shows 3; wins past 16 add no sites, and the
      // floor keeps the result at 0 if the queue outnumbers the capped count.
      return Math.max(0, Math.min(16, data.victories) - data.pending.size());
   }

   public static long brazierAt(ServerLevel level) {
      return get(level).brazierAt;
   }

   public static void crownReward(ServerLevel level) {
      // Building ready braziers first lets a sixteenth brazier placed here set brazierAt before
      // the crown checks below read it.
      completePending(level);
      VictoryLedger data = get(level);
      // The crown starts only after 16 wins, with every owed brazier built and at least one player
      // in the level.
      if (data.victories >= 16 && data.pending.isEmpty()) {
         if (!level.players().isEmpty()) {
            // Fallback start time for when no placement set one; after the reward is given,
            // brazierAt is not reset here.
            if (data.brazierAt < 0L && !data.worldEaterAwarded) {
               data.brazierAt = level.getGameTime();
               data.setDirty();
            }

            // Example: brazierAt 1000 and game time 1600 give age 600, which is inside the
            // 800-tick cinematic window and past the 480-tick reward delay.
            long age = level.getGameTime() - data.brazierAt;
            if (!ArenaItemGlow.encounterActive(level)
               && data.brazierAt >= 0L
               && age >= 0L
               && age < 800L
               && BrazierPreview.animationAt(level) < 0L) {
               crownCamera(level, data.brazierAt);
            }

            // The reward spawns only once; if create returns null or addFreshEntity fails,
            // worldEaterAwarded stays false and a later call tries again.
            if (!data.worldEaterAwarded && age >= 480L) {
               RitualRewardEntity reward = EntityRegistry.RITUAL_REWARD.get().create(level, EntitySpawnReason.TRIGGERED);
               if (reward == null) {
                  return;
               }

               reward.setItem(new ItemStack(ItemRegistry.WORLD_EATER.get()));
               reward.setPos(0.5, 276.0, 0.5);
               // Advances the reward's timer by the time already passed: age 600 gives 120,
               // clamped to 0..260.
               reward.elapsed((int)Math.min(260L, Math.max(0L, age - 480L)));
               // Loads the chunk at the arena center before the entity is added there.
               level.getChunk(0, 0);
               if (level.addFreshEntity(reward)) {
                  data.worldEaterAwarded = true;
                  data.setDirty();

                  for (ServerPlayer player : level.players()) {
                     player.sendSystemMessage(Component.literal("Sixteen flames become a crown. WORLD EATER descends at the heart of the arena."));
                  }
               }
            }

            return;
         }
      }
   }

   public static void crownCamera(ServerLevel level, long start) {
      // Name-based UUID built from the start time: every packet for the same crown shares one
      // owner id, and a new start gives a different id.
      UUID owner = UUID.nameUUIDFromBytes(("architect-crown:" + start).getBytes(StandardCharsets.UTF_8));

      for (ServerPlayer player : level.players()) {
         // Dead players and spectators get no cinematic.
         if (player.isAlive() && !player.isSpectator()) {
            CinematicKind kind = CinematicKind.CROWN;
            // The focus point is fixed above the arena center, and the 800 matches the cinematic
            // window that crownReward checks.
            ArchitectNetwork.send(
               player,
               new CinematicPacket(
                  SceneContract.token(owner, player.getUUID(), kind, start),
                  owner,
                  level.dimension().identifier(),
                  player.getId(),
                  player.getUUID(),
                  kind,
                  new Vec3(0.0, 176.0, 0.0),
                  player.position(),
                  0.0F,
                  start,
                  level.getGameTime(),
                  800,
                  0,
                  false,
                  true
               )
            );
         }
      }
   }

   public static void record(ScorchedArchitectEntity boss) {
      if (boss.level() instanceof ServerLevel level) {
         // Wins outside the arena dimension are not counted.
         if (level.dimension().equals(WorldContent.ARENA)) {
            VictoryLedger data = get(level);
            // add returns false for a UUID already present, so recording the same boss twice
            // changes nothing.
            if (data.owners.add(boss.getUUID())) {
               // keep only the most recent owners
               while (data.owners.size() > 256) {
                  // The iterator's first element is the earliest insertion.
                  data.owners.remove(data.owners.iterator().next());
               }

               ArchitectHandLedger.reward(boss);
               int before = data.victories;
               // Capped one below Integer.MAX_VALUE so the increment cannot overflow.
               data.victories = Math.min(2147483646, before + 1);
               data.setDirty();
               // Only the first sixteen wins owe a brazier, at ring index before (0..15).
               if (before < 16) {
                  // bodyAbsent records whether any remnant owned by this boss lies within 220
                  // blocks of its bounding box; remnantGone later updates the queue for that
                  // encounter.
                  boolean bodyAbsent = level.getEntitiesOfClass(
                        ArchitectRemnantEntity.class, boss.getBoundingBox().inflate(220.0), remnant -> remnant.ownedBy(boss.getUUID())
                     )
                     .isEmpty();
                  data.pending.add(boss.getUUID(), before, bodyAbsent);
                  data.setDirty();
               }

               // unlocked is set once, when VictoryRing.unlocks accepts the step from before to
               // the new count, and nothing here clears it.
               if (!data.unlocked && VictoryRing.unlocks(before, data.victories)) {
                  data.unlocked = true;
                  data.setDirty();
               }

               // May at once build braziers whose boss is already gone, and start the crown.
               crownReward(level);

               for (ServerPlayer player : level.players()) {
                  ArenaAftermath.sync(player);
               }
            }
         }
      }
   }

   public static void remnantGone(ServerLevel level, UUID encounter) {
      VictoryLedger data = get(level);
      // Marks the data dirty only when the queue reports a change for that encounter.
      if (data.pending.bodyGone(encounter)) {
         data.setDirty();
      }
   }

   private static void completePending(ServerLevel level) {
      VictoryLedger data = get(level);
      boolean changed = false;

      // A ready entry is built only once its boss entity is unloaded or removed, so no brazier
      // appears while the boss is still in the level.
      for (DeferredBraziers.Entry entry : data.pending.ready()) {
         Entity boss = level.getEntity(entry.encounter());
         if (boss == null || boss.isRemoved()) {
            placeBrazier(level, entry.index());
            data.pending.complete(entry.encounter());
            // Each placement resets the timestamp, so the crown delay counts from the last brazier
            // built.
            data.brazierAt = level.getGameTime();
            data.setDirty();
            changed = true;
         }
      }

      if (changed) {
         for (ServerPlayer player : level.players()) {
            ArenaAftermath.sync(player);
         }
      }
   }

   private static void placeBrazier(ServerLevel level, int index) {
      BrazierPreview.adopt(level, index);
      CinematicMath.Point point = VictoryRing.point(index);
      BlockPos center = BlockPos.containing(point.x(), point.y(), point.z());
      // Loads every chunk the plan touches before reading any block, so the emptiness test sees
      // real blocks.
      level.getChunk(center.getX() >> 4, center.getZ() >> 4);
      List<BrazierPlan.Block> plan = BrazierPlan.blocks();
      boolean free = true;

      for (BrazierPlan.Block part : plan) {
         BlockPos at = center.offset(part.x(), part.y(), part.z());
         level.getChunk(at.getX() >> 4, at.getZ() >> 4);
         // Any filled cell or block entity cancels the whole brazier; completePending completes
         // the queue entry either way.
         if (!level.isEmptyBlock(at) || level.getBlockEntity(at) != null) {
            free = false;
         }
      }

      // only build when every cell of the brazier is still empty
      if (free) {
         for (BrazierPlan.Block part : plan) {
            // Flag 3 updates neighbors and sends the change to clients.
            level.setBlock(
               center.offset(part.x(), part.y(), part.z()),
               (switch (part.material()) {
                  case BRICK -> Blocks.POLISHED_BLACKSTONE_BRICKS;
                  case STONE -> Blocks.POLISHED_BLACKSTONE;
                  case CARVED -> Blocks.CHISELED_POLISHED_BLACKSTONE;
                  case WALL -> Blocks.POLISHED_BLACKSTONE_BRICK_WALL;
                  case CHAIN -> Blocks.IRON_CHAIN;
                  case SOIL -> Blocks.SOUL_SOIL;
                  case FIRE -> Blocks.SOUL_FIRE;
                  case BARS -> Blocks.IRON_BARS;
                  case SLAB -> Blocks.POLISHED_BLACKSTONE_SLAB;
               }).defaultBlockState(),
               3
            );
         }
      }
   }

   public static int prepareFinalFight(ServerLevel level) {
      // Returns -1 outside the arena, -2 while a non-dormant boss is present, and otherwise the
      // number of sites left untouched.
      if (!level.dimension().equals(WorldContent.ARENA)) {
         return -1;
      } else {
         for (Entity entity : level.getAllEntities()) {
            if (entity instanceof ScorchedArchitectEntity boss && !boss.isRemoved() && !boss.dormant()) {
               return -2;
            }
         }

         BrazierPreview.clear(level);
         List<BrazierPlan.Block> plan = BrazierPlan.blocks();
         int protectedSites = 0;

         // fill the first fifteen ring sites and clear the last one, skipping any site that was edited
         for (int index = 0; index < 16; index++) {
            CinematicMath.Point point = VictoryRing.point(index);
            BlockPos center = BlockPos.containing(point.x(), point.y(), point.z());
            // Insertion-ordered map from cell to planned block, so writes follow the plan's order.
            Map<BlockPos, Block> cells = new LinkedHashMap<>();

            for (BrazierPlan.Block part : plan) {
               BlockPos pos = center.offset(part.x(), part.y(), part.z());
               cells.put(
                  pos,
                  switch (part.material()) {
                     case BRICK -> Blocks.POLISHED_BLACKSTONE_BRICKS;
                     case STONE -> Blocks.POLISHED_BLACKSTONE;
                     case CARVED -> Blocks.CHISELED_POLISHED_BLACKSTONE;
                     case WALL -> Blocks.POLISHED_BLACKSTONE_BRICK_WALL;
                     case CHAIN -> Blocks.IRON_CHAIN;
                     case SOIL -> Blocks.SOUL_SOIL;
                     case FIRE -> Blocks.SOUL_FIRE;
                     case BARS -> Blocks.IRON_BARS;
                     case SLAB -> Blocks.POLISHED_BLACKSTONE_SLAB;
                  }
               );
            }

            boolean safe = true;

            for (Map.Entry<BlockPos, Block> cell : cells.entrySet()) {
               BlockPos at = cell.getKey();
               level.getChunk(at.getX() >> 4, at.getZ() >> 4);
               BlockState state = level.getBlockState(at);
               // A site is protected if any cell is reported edited, holds a block entity, or
               // holds anything other than air or its planned block.
               if (ArenaBuildLedger.edited(level, at) || level.getBlockEntity(at) != null || !state.isAir() && !state.is(cell.getValue())) {
                  safe = false;
                  break;
               }
            }

            if (!safe) {
               protectedSites++;
            } else {
               for (Map.Entry<BlockPos, Block> cell : cells.entrySet()) {
                  // Only cells that differ are written, so a site that is already correct causes
                  // no block updates.
                  BlockState wanted = index < 15 ? cell.getValue().defaultBlockState() : Blocks.AIR.defaultBlockState();
                  if (!level.getBlockState(cell.getKey()).equals(wanted)) {
                     level.setBlock(cell.getKey(), wanted, 3);
                  }
               }
            }
         }

         // Resets progress to fifteen wins with nothing queued, so the next win has before 15 and
         // queues the final brazier at index 15; owners, unlocked and the reward flag are kept.
         VictoryLedger data = get(level);
         data.pending.clear();
         data.victories = 15;
         data.brazierAt = -1L;
         data.setDirty();

         for (ServerPlayer player : level.players()) {
            ArenaAftermath.sync(player);
         }

         return protectedSites;
      }
   }

   public static int refreshBraziers(ServerLevel level) {
      // Runs the cage-layout pass, then the legacy-layout pass, and returns the total number of
      // sites converted; returns 0 outside the arena.
      return !level.dimension().equals(WorldContent.ARENA) ? 0 : refreshBraziers(level, true) + refreshBraziers(level, false);
   }

   private static int refreshBraziers(ServerLevel level, boolean cage) {
      int changed = 0;

      // Only sites earned so far are checked: 3 victories covers indices 0..2.
      for (int i = 0; i < Math.min(16, count(level)); i++) {
         CinematicMath.Point point = VictoryRing.point(i);
         BlockPos center = BlockPos.containing(point.x(), point.y(), point.z());
         // blocks of the older brazier layout expected at this site
         Map<BlockPos, Block> old = new LinkedHashMap<>();
         if (cage) {
            for (CageBrazierPlan.Block part : CageBrazierPlan.blocks()) {
               Block block = (switch (part.material()) {
                  case BRICK -> Blocks.POLISHED_BLACKSTONE_BRICKS;
                  case STONE -> Blocks.POLISHED_BLACKSTONE;
                  case CARVED -> Blocks.CHISELED_POLISHED_BLACKSTONE;
                  case WALL -> Blocks.POLISHED_BLACKSTONE_BRICK_WALL;
                  case CHAIN -> Blocks.IRON_CHAIN;
                  case SOIL -> Blocks.SOUL_SOIL;
                  case FIRE -> Blocks.SOUL_FIRE;
                  case BARS -> Blocks.IRON_BARS;
                  case SLAB -> Blocks.POLISHED_BLACKSTONE_SLAB;
               });
               old.put(center.offset(part.x(), part.y(), part.z()), block);
            }
         } else {
            for (LegacyBrazierPlan.Block part : LegacyBrazierPlan.blocks()) {
               Block block = (switch (part.material()) {
                  case BRICK -> Blocks.POLISHED_BLACKSTONE_BRICKS;
                  case STONE -> Blocks.POLISHED_BLACKSTONE;
                  case CARVED -> Blocks.CHISELED_POLISHED_BLACKSTONE;
                  case WALL -> Blocks.POLISHED_BLACKSTONE_BRICK_WALL;
                  case CHAIN -> Blocks.IRON_CHAIN;
                  case SOIL -> Blocks.SOUL_SOIL;
                  case FIRE -> Blocks.SOUL_FIRE;
               });
               old.put(center.offset(part.x(), part.y(), part.z()), block);
            }
         }

         List<BrazierPlan.Block> plan = BrazierPlan.blocks();
         // Union of old-layout cells and current-plan cells; a cell that appears only in the
         // current plan must be air for the site to qualify.
         Set<BlockPos> cells = new HashSet<>(old.keySet());

         for (BrazierPlan.Block part : plan) {
            cells.add(center.offset(part.x(), part.y(), part.z()));
         }

         boolean valid = true;
         boolean found = false;

         for (BlockPos at : cells) {
            level.getChunk(at.getX() >> 4, at.getZ() >> 4);
            BlockState actual = level.getBlockState(at);
            // An edited cell, a block entity, or any block that does not match the old layout at
            // that cell rejects the site.
            if (ArenaBuildLedger.edited(level, at)
               || level.getBlockEntity(at) != null
               || !actual.isAir() && (!old.containsKey(at) || !actual.is(old.get(at)))) {
               valid = false;
               break;
            }

            if (!actual.isAir()) {
               found = true;
            }
         }

         // found excludes sites that are all air, so an unbuilt site is not filled in.
         if (valid && found) {
            for (Map.Entry<BlockPos, Block> entry : old.entrySet()) {
               // Only old blocks still in place are removed before the current plan is written.
               if (level.getBlockState(entry.getKey()).is(entry.getValue())) {
                  level.setBlock(entry.getKey(), Blocks.AIR.defaultBlockState(), 3);
               }
            }

            for (BrazierPlan.Block part : plan) {
               Block block = (switch (part.material()) {
                  case BRICK -> Blocks.POLISHED_BLACKSTONE_BRICKS;
                  case STONE -> Blocks.POLISHED_BLACKSTONE;
                  case CARVED -> Blocks.CHISELED_POLISHED_BLACKSTONE;
                  case WALL -> Blocks.POLISHED_BLACKSTONE_BRICK_WALL;
                  case CHAIN -> Blocks.IRON_CHAIN;
                  case SOIL -> Blocks.SOUL_SOIL;
                  case FIRE -> Blocks.SOUL_FIRE;
                  case BARS -> Blocks.IRON_BARS;
                  case SLAB -> Blocks.POLISHED_BLACKSTONE_SLAB;
               });
               level.setBlock(center.offset(part.x(), part.y(), part.z()), block.defaultBlockState(), 3);
            }

            changed++;
         }
      }

      return changed;
   }
}
