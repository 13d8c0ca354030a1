/*
 * Turns the star charts drawn for a dimension into area powers (weather, harvest, flight, speed
 * and particle displays) that are looked up by block position. Index parses the chart rows once
 * into Fields. It files each field under every 512-block region within 16 chunks of its scope, so
 * a lookup reads a single region's list. index() caches one Index per level and rebuilds it when
 * the archive's star revision changes. The query methods first check usable(), then filter the
 * nearby fields by power and range.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.core.StarCharts;
import com.dorrolia.scorchedarchitect.core.StarPatterns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;

/** Dimension-aware star-chart powers. */
public final class StarFields {
    /**
     * One parsed chart note: its power, the centre used for displays, the scope position used for
     * range tests, and the whole source row, which serves for tie-breaking and as a per-field
     * seed.
     */
    public record Field(StarPatterns.Power power, StarPatterns.Center center,
            StarPatterns.Center scope, String row) {}

    /** Spatial hash of fields by 512-block region. */
    public static final class Index {
        private final Map<Long, List<Field>> regions = new HashMap<>();
        private final List<StarCharts.Note> gates = new ArrayList<>();
        public List<StarCharts.Note> gates() { return Collections.unmodifiableList(gates); }

        /**
         * Only rows that start with @ and have a ; after the first character are read; the notes
         * come from the text after the first ;. Each field goes into every region touched by its
         * scope chunk plus or minus 16 chunks. A scope at block x 500 is chunk 31, chunks 15..47
         * fall in regions 0..1, and the field is listed in both.
         */
        public Index(Collection<String> rows) {
            for (String row : rows) {
                int split = row.indexOf(';');
                if (!row.startsWith("@") || split < 1) {
                    continue;
                }
                for (StarCharts.Note note : StarCharts.notes(row.substring(split + 1))) {
                    Field field = new Field(StarPatterns.power(note),
                            StarPatterns.center(note), StarPatterns.scope(note), row);
                    if (field.power() == StarPatterns.Power.GATE) gates.add(note);
                    StarPatterns.Center c = field.scope();
                    int chunkX = c.x() >> 4, chunkZ = c.z() >> 4;
                    for (int x = (chunkX - 16) >> 5; x <= (chunkX + 16) >> 5; x++) {
                        for (int z = (chunkZ - 16) >> 5; z <= (chunkZ + 16) >> 5; z++) {
                            regions.computeIfAbsent(key(x, z), k -> new ArrayList<>()).add(field);
                        }
                    }
                }
            }
        }

        /**
         * Packs x into the high 32 bits and z into the low 32. Masking z stops a negative z from
         * sign-extending over x.
         */
        private static long key(int x, int z) { return (((long) x) << 32) ^ (z & 0xffffffffL); }
        /**
         * x >> 9 gives the 512-block region; a region with no fields gives an empty list.
         */
        public List<Field> near(int x, int z) {
            return regions.getOrDefault(key(x >> 9, z >> 9), List.of());
        }

        /** 0 clear, 1 rain, -1 no authored weather. Overlaps deterministically. */
        public int weather(int x, int z) {
            Field winner = null;
            double best = Double.MAX_VALUE;
            for (Field f : near(x, z)) {
                if (f.power() != StarPatterns.Power.SUN && f.power() != StarPatterns.Power.RAIN) {
                    continue;
                }
                StarPatterns.Center c = f.scope();
                double dx = (double) x - c.x(), dz = (double) z - c.z(), d = dx * dx + dz * dz;
                if (StarPatterns.inChunks(c, x, z, 16)
                        && (d < best || (d == best && f.row().compareTo(winner.row()) < 0))) {
                    best = d;
                    winner = f;
                }
            }
            return winner == null ? -1 : winner.power() == StarPatterns.Power.SUN ? 0 : 1;
        }
    }

    /**
     * Keyed weakly by level, so the cache of an unloaded level can be collected.
     */
    private record Cache(long revision, Index index) {}
    private static final Map<ServerLevel, Cache> SERVER = new WeakHashMap<>();
    private static final Index EMPTY = new Index(List.of());

    /**
     * Only the Overworld and the arena have charts; every other level shares one empty index.
     * Drawings live in the Overworld's archive and are filtered by this level's dimension id.
     */
    public static Index index(ServerLevel level) {
        if (!level.dimension().equals(Level.OVERWORLD)
                && !level.dimension().equals(WorldContent.ARENA)) {
            return EMPTY;
        }
        VoyageArchive data = VoyageArchive.get(level.getServer().overworld());
        Cache cached = SERVER.get(level);
        if (cached == null || cached.revision() != data.starRevision()) {
            cached = new Cache(data.starRevision(),
                    new Index(data.skyDrawings(level.dimension().identifier().toString())));
            SERVER.put(level, cached);
        }
        return cached.index();
    }

    /** Star-chart powers work in the Overworld, or where the post-boss sky is visible. */
    public static boolean usable(ServerLevel l) {
        return l.dimension().equals(Level.OVERWORLD) || ArenaAftermath.postBossSkyVisible(l);
    }
    public static int weather(ServerLevel l, BlockPos pos) {
        return usable(l) ? index(l).weather(pos.getX(), pos.getZ()) : -1;
    }

    /**
     * True if any harvest field's scope lies within 16 chunks of the position.
     */
    public static boolean harvest(ServerLevel l, BlockPos pos) {
        if (!usable(l)) {
            return false;
        }
        for (Field f : index(l).near(pos.getX(), pos.getZ())) {
            if (f.power() == StarPatterns.Power.HARVEST
                    && StarPatterns.inChunks(f.scope(), pos.getX(), pos.getZ(), 16)) {
                return true;
            }
        }
        return false;
    }

    /** True when a living player stands in the flight area of a wing field. */
    public static boolean flight(ServerPlayer p) {
        ServerLevel l = p.level();
        if (!p.isAlive() || !usable(l)) {
            return false;
        }
        BlockPos pos = p.blockPosition();
        for (Field f : index(l).near(pos.getX(), pos.getZ())) {
            if (f.power() == StarPatterns.Power.WING
                    && StarPatterns.flightChunk(f.scope(), pos.getX(), pos.getZ())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs every 10 player ticks. Trail speed is checked on every nearby field before the particle
     * limit applies; at most 5 fields draw particles per pass, sent only to this player.
     */
    public static void tick(ServerPlayer p) {
        if (p.tickCount % 10 != 0) {
            return;
        }
        ServerLevel l = p.level();
        if (!usable(l)) {
            return;
        }
        int x = p.blockPosition().getX(), z = p.blockPosition().getZ();
        long time = l.getGameTime();
        int effects = 0;
        boolean speed = false;
        for (Field f : index(l).near(x, z)) {
            StarPatterns.Center c = f.center();
            if (f.power() == StarPatterns.Power.TRAIL && StarPatterns.inChunks(f.scope(), x, z, 2)) {
                speed = true;
            }
            if (effects < 5 && StarPatterns.covers(c, x, z, 110)
                    && Astronomy.skyAt(l, p.blockPosition()) >= 0) {
                // Orbit display: radius 3.1 around the centre, bobbing 1.3 around one block below
                // it. The row hash remainder, between -239 and 239, shifts each field's phase.
                double t = (time + f.row().hashCode() % 240) * 0.045D;
                double xx = c.x() + 0.5D + Math.cos(t) * 3.1D;
                double yy = c.y() - 1 + Math.sin(t * 0.5D) * 1.3D;
                double zz = c.z() + 0.5D + Math.sin(t) * 3.1D;
                if (f.power() == StarPatterns.Power.METEOR
                        || f.power() == StarPatterns.Power.GATE) {
                    // Meteor and gate fields draw a streak instead. s runs from 0 to 0.99 over
                    // each 100 ticks, moving the point from 9 west and 3 up of the centre towards
                    // 9 east, 2 down and 5 south.
                    double s = Math.floorMod(time + f.row().hashCode(), 100) / 100.0D;
                    xx = c.x() - 9 + s * 18.0D;
                    yy = c.y() + 3 - s * 5.0D;
                    zz = c.z() + s * 5.0D;
                }
                l.sendParticles(p, ParticleTypes.END_ROD, true, false,
                        xx, yy, zz, 2, 0.18D, 0.08D, 0.18D, 0.006D);
                effects++;
            }
        }
        if (speed && p.tickCount % 20 == 0) {
            p.addEffect(new MobEffectInstance(MobEffects.SPEED, 45, 0, true, false));
        }
    }

    private StarFields() {}
}
