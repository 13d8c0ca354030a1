/*
 * Works out which pieces a lane inside a multipart block joins at its two ends and two sides, then
 * turns that into drawing calls. resolve probes the four neighbours with peer and the corner
 * positions with mount and foldedSide. endpoint and side wrap those results into End and Exit
 * records, which form a Route, or null for a plain straight lane. trace reads lane.route() and
 * calls a Segment once per span, using a 0..320 coordinate along the lane or across it. branch
 * draws each side exit.
 */
package com.dorrolia.scorchedarchitect.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Resolves how a lane joins its neighbouring blocks and traces its profile segments along the lane and its side exits.
 */
public final class StarwireLead {
    /**
     * Cross-section of a lane: the first six values are positions across it on the 0..320 scale
     * trace uses, the last four are heights; single's light edges give a center of (128+192)/2 =
     * 160, the middle of that scale.
     */
    public record Profile(int wallL, int copperL, int lightL, int lightR, int copperR, int wallR,
            int base, int wallH, int copperH, int lightH) {
        /**
         * Interpolates step/count of the way from this to other, field by field; both ends return
         * the exact records, so count 0 with step 0 never reaches the division.
         */
        Profile blend(Profile other, int step, int count) {
            if (step == 0) {
                return this;
            }
            if (step == count) {
                return other;
            }
            return new Profile(
                    mix(wallL, other.wallL, step, count),
                    mix(copperL, other.copperL, step, count),
                    mix(lightL, other.lightL, step, count),
                    mix(lightR, other.lightR, step, count),
                    mix(copperR, other.copperR, step, count),
                    mix(wallR, other.wallR, step, count),
                    mix(base, other.base, step, count),
                    mix(wallH, other.wallH, step, count),
                    mix(copperH, other.copperH, step, count),
                    mix(lightH,
                    other.lightH, step, count));
        }

        private static int mix(int from, int to, int step, int count) {
            // Rounds to nearest with halves going up: from 100 to 141 at step 1 of 2 gives
            // floorDiv(100 + 141 + 1, 2) = 121.
            return Math.floorDiv(from * (count - step) + to * step + count / 2, count);
        }

        /**
         * x moves the six positions and y the four heights; branch uses it to slide a profile to
         * an exit's center.
         */
        Profile shift(int x, int y) {
            return new Profile(wallL + x, copperL + x, lightL + x, lightR + x,
                    copperR + x, wallR + x, base + y, wallH + y, copperH + y, lightH + y);
        }

        /**
         * Keeps the widths but fixes the heights at 31, 37, 37 and 41 whatever the base; branch
         * uses it for the raised middle of an overpass.
         */
        Profile bridgeDeck() {
            return new Profile(wallL, copperL, lightL, lightR, copperR, wallR, 31, 37, 37, 41);
        }

        /**
         * Lowers copper and light to wall height, leaving only the wall housing that trace draws
         * past a dead end's last exit.
         */
        Profile jacket() {
            return new Profile(wallL, copperL, lightL, lightR, copperR, wallR, base, wallH, wallH, wallH);
        }

        /**
         * Integer midpoint of the two light edges, rounded toward zero.
         */
        int center() {
            return (lightL + lightR) / 2;
        }

        /**
         * Fixed widths from 100 to 220; smooth puts wall and copper 48 and 49 above base,
         * otherwise 25 and 34, with light 50 above in both cases.
         */
        static Profile single(boolean smooth, int base) {
            return new Profile(100, 113, 128, 192, 207, 220,
                    base, base + (smooth ? 48 : 25),
                    base + (smooth ? 49 : 34), base + 50);
        }
    }

    /**
     * connected means a piece was found; shorten makes trace stop at 80 or 240 instead of the
     * block edge; fold is 0 or a StarwireEdges.route mode other than 1.
     */
    public record End(Profile section, boolean connected, boolean shorten, int fold) {
    }

    /**
     * overpass marks that another lane on the same face lies further toward this side; offset
     * moves the target's center to where the branch leaves this lane.
     */
    public record Exit(Profile section, boolean overpass, int fold, int offset) {
        int center() {
            return section.center() + offset;
        }

        /**
         * Reuses the exit as a connected, unshortened end with the same fold.
         */
        End bend() {
            return new End(section, true, false, fold);
        }
    }

    /**
     * low faces the opposite of along and high faces along; left is the opposite of the cross
     * direction and right is the cross direction; either exit may be null.
     */
    public record Route(End low, End high, Exit left, Exit right) {
    }

    /**
     * A null section means nothing to join, and with otherBundle set end still marks the lane
     * shortened; axial together with otherBundle makes end blend halfway.
     */
    private record Peer(Profile section, boolean axial, boolean otherBundle) {
    }

    /**
     * Receives one span from lo to hi along axis, with cross-section a at lo and b at hi as
     * callers pass them.
     */
    interface Segment {
        void put(Direction axis, int lo, int hi, Profile a, Profile b);
    }

    private StarwireLead() {
    }

    /**
     * Returns null for a missing level, and also when a plain run is enough: no side peer or
     * folded side, no shortened or folded end, and both end sections equal to the lane profile,
     * the case trace draws as one 0..320 span.
     */
    static Route resolve(StarwireAssembly.Parts self, StarwireLane lane) {
        Level level = self.getLevel();
        if (level == null) {
            return null;
        }
        Direction cross = EdgeStrip.axis(lane.normal(), lane.along());
        // End probes pass axial true and side probes false, which changes how peer treats
        // unaligned lanes and hub-less faces.
        Peer lowPeer = peer(level, self.getBlockPos(), lane, lane.along().getOpposite(), true);
        Peer highPeer = peer(level, self.getBlockPos(), lane, lane.along(), true);
        Peer leftPeer = peer(level, self.getBlockPos(), lane, cross.getOpposite(), false);
        Peer rightPeer = peer(level, self.getBlockPos(), lane, cross, false);
        Profile profile = lane.profile();
        End low = endpoint(self, lane, lane.along().getOpposite(), lowPeer);
        End high = endpoint(self, lane, lane.along(), highPeer);
        if (leftPeer.section == null && foldedSide(level, self.getBlockPos(), lane,
                cross.getOpposite()) == null && rightPeer.section == null && foldedSide(level, self.getBlockPos(),
                lane, cross) == null && !low.shorten && !high.shorten && low.fold == 0
                && high.fold == 0 && low.section.equals(profile) && high.section.equals(profile)) {
            return null;
        }
        return new Route(low, high,
                side(self, lane, cross.getOpposite(), leftPeer, false),
                side(self, lane, cross,
                rightPeer, true));
    }

    /**
     * Prefers a flat neighbour in the same plane and otherwise a folded one round the corner;
     * returns null when neither has a section.
     */
    private static Exit side(StarwireAssembly.Parts self, StarwireLane lane, Direction direction,
            Peer flat, boolean positive) {
        Level world = self.getLevel();
        BlockPos pos = self.getBlockPos();
        Peer target = flat.section != null ? flat : foldedSide(world, pos, lane, direction);
        if (target == null || target.section == null) {
            return null;
        }
        // fold is 2 only for a folded exit whose lane normal axis comes before the exit axis in X,
        // Y, Z order: normal UP with exit SOUTH gives 2, normal UP with exit EAST gives 0.
        int fold = flat.section == null && lane.normal().getAxis().ordinal()
                < direction.getAxis().ordinal() ? 2 : 0;
        boolean crosses = false;
        int offset = 0;
        // Any lane on the same face whose mid lies strictly further toward this side makes the
        // exit an overpass; if that lane itself leaves the other way, this exit's center shifts 68
        // units, up for the right side and down for the left, and the search stops.
        for (StarwireLane other : self.localLanes()) {
            if (other.normal() != lane.normal() || (positive ? other.mid() <= lane.mid()
                    : other.mid() >= lane.mid())) {
                continue;
            }
            crosses = true;
            Direction opposite = direction.getOpposite();
            if (peer(world, pos, other, opposite, false).section != null
                    || foldedSide(world, pos, other, opposite) != null) {
                offset = positive ? 68 : -68;
                break;
            }
        }
        Profile profile = lane.profile();
        int center = target.section.center();
        // Clamps the shifted center so the branch walls stay inside 0..320 once branch slides main
        // by this much: for the 100..220 profile centered at 160 the range is 60..260, so a target
        // center 220 with offset 68 gives 260, an offset of 40.
        int minCenter = profile.center() - profile.wallL();
        int maxCenter = 320 - (profile.wallR() - profile.center());
        offset = Math.max(minCenter, Math.min(maxCenter, center + offset)) - center;
        return new Exit(target.section, crosses, fold, offset);
    }

    /**
     * The block one step toward side must be open, ports must let this ink pass from pos to the
     * block one further step against the normal, and that block must carry a matching piece with
     * normal side and tangent along this lane's normal axis.
     */
    private static Peer foldedSide(BlockGetter world, BlockPos pos, StarwireLane lane, Direction side) {
        Direction normal = lane.normal();
        BlockPos across = pos.relative(side);
        BlockPos wall = across.relative(normal.getOpposite());
        StarwirePiece.Ink ink = ((StarwirePiece) lane.material().getBlock()).ink();
        if (StarwireEdges.open(world, across, StarwireEdges.loaded(world, across))
                && StarwirePorts.allows(world, pos, wall, ink)) {
            return mount(world, wall, lane, side, normal.getAxis());
        }
        return null;
    }

    static boolean turnsTo(BlockGetter world, BlockPos pos, StarwireLane lane, Direction side) {
        return foldedSide(world, pos, lane, side) != null;
    }

    static boolean sideExit(BlockGetter world, BlockPos pos, StarwireLane lane, Direction side) {
        return peer(world, pos, lane, side, false).section != null;
    }

    /**
     * Tries in order: a direct neighbour, a closed port (stop there), an inside corner on this
     * block facing back against side, then StarwireEdges.route; mode 0 only checks for a
     * shortening neighbour, any other mode searches five corner positions.
     */
    private static End endpoint(StarwireAssembly.Parts self, StarwireLane lane, Direction side, Peer flat) {
        Profile own = lane.profile();
        End basic = end(flat, own);
        if (basic.connected) {
            return basic;
        }
        Direction n = lane.normal();
        Level level = self.getLevel();
        BlockPos pos = self.getBlockPos();
        StarwirePiece.Ink ink = ((StarwirePiece) lane.material().getBlock()).ink();
        if (StarwirePorts.closed(level, pos, ink, side)) {
            return basic;
        }
        Peer inside = mount(level, pos, lane, side.getOpposite(), n.getAxis());
        if (inside != null) {
            return end(inside, own);
        }
        int mode = StarwireEdges.route(level, pos, n, side, 0, ink);
        if (mode == 0) {
            // When the block one step toward side and one against the normal is an assembly with
            // something taken on its side face, the lane ends shortened and unconnected.
            BlockPos wall = pos.relative(side).relative(n.getOpposite());
            if (StarwireEdges.loaded(level, wall) != null
                    && level.getBlockEntity(wall) instanceof StarwireAssembly.Parts peers
                    && peers.taken(side) != 0) {
                return new End(own, false, true, 0);
            }
            return basic;
        } else {
            // lower is one step toward side and one against the normal; candidates are lower
            // facing side, the side block facing back, lower with normal n, the side block one
            // step along n with normal n, then the block along n facing back; the first match wins
            // and mode 1 is stored as fold 0.
            BlockPos lower = pos.relative(side).relative(n.getOpposite());
            Peer next = mount(level, lower, lane, side, n.getAxis());
            if (next == null) {
                next = mount(level, pos.relative(side), lane, side.getOpposite(), n.getAxis());
            }
            if (next == null) {
                next = mount(level, lower, lane, n, side.getAxis());
            }
            if (next == null) {
                next = mount(level, pos.relative(side).relative(n), lane, n, side.getAxis());
            }
            if (next == null) {
                next = mount(level, pos.relative(n), lane, side.getOpposite(), n.getAxis());
            }
            if (next == null) {
                return basic;
            }
            Profile joint = end(next, own).section;
            return new End(joint, true, false, mode == 1 ? 0 : mode);
        }
    }

    /**
     * A lone inlay of this ink and normal gives the single profile; an assembly lane must also run
     * along tangent and gives its own profile marked otherBundle; failing that, any installed face
     * material of the ink gives single.
     */
    private static Peer mount(BlockGetter world, BlockPos target, StarwireLane lane,
            Direction normal, Direction.Axis tangent) {
        BlockState state = StarwireEdges.loaded(world, target);
        if (state == null) {
            return null;
        }
        StarwirePiece.Ink ink = ((StarwirePiece) lane.material().getBlock()).ink();
        if (state.getBlock() instanceof StellarInlay tile
                && (tile.ink() == ink && StellarInlay.normal(state) == normal)) {
            return new Peer(Profile.single(tile.smooth(), 0), true, false);
        } else if (state.getBlock() instanceof StarwireAssembly
                && world.getBlockEntity(target) instanceof StarwireAssembly.Parts parts) {
            for (StarwireLane other : parts.localLanes()) {
                if (other.normal() == normal && other.along().getAxis() == tangent
                        && ((StarwirePiece) other.material().getBlock()).ink() == ink) {
                    return new Peer(other.profile(), true, true);
                }
            }
            // Slots form two groups of MATERIALS_PER_STYLE, plain then smooth, with two slots per
            // ink in each, so (i % MATERIALS_PER_STYLE) / 2 is the ink ordinal and i >=
            // MATERIALS_PER_STYLE chooses smooth.
            for (int i = 0; i < 2 * StarwireAssembly.MATERIALS_PER_STYLE; i++) {
                if (i % StarwireAssembly.MATERIALS_PER_STYLE / 2 == ink.ordinal()
                        && StarwireAssembly.hasFace(parts.materials[i], normal)) {
                    return new Peer(Profile.single(i
                            >= StarwireAssembly.MATERIALS_PER_STYLE, 0), true, false);
                }
            }
        }
        return null;
    }

    /**
     * Without a section the lane keeps its own profile, unconnected, and shortened if the probe
     * flagged another bundle; with one, a side or unaligned peer keeps this profile, an axial lane
     * peer meets halfway (blend 1 of 2), and an axial piece profile is used as is.
     */
    private static End end(Peer peer, Profile here) {
        if (peer.section == null) {
            return new End(here, false, peer.otherBundle, 0);
        }
        Profile face = peer.axial
                ? (peer.otherBundle ? here.blend(peer.section, 1, 2) : peer.section) : here;
        return new End(face, true, false, 0);
    }

    /**
     * Unloaded or port-blocked gives none; an assembly answers with a same-face lane or its face
     * mask; a matching inlay gives single; on an end probe, an inlay of another ink on the same
     * face gives the shortening marker.
     */
    private static Peer peer(BlockGetter world, BlockPos pos, StarwireLane lane,
            Direction to,
            boolean axial) {
        StarwirePiece.Ink ink = ((StarwirePiece) lane.material().getBlock()).ink();
        BlockPos adjacent = pos.relative(to);
        BlockState state = StarwireEdges.loaded(world, adjacent);
        Peer none = new Peer(null, false, false);
        if (state == null || !StarwirePorts.allows(world, pos, adjacent, ink)) {
            return none;
        } else if (state.getBlock() instanceof StarwireAssembly && world.getBlockEntity(adjacent)
                instanceof StarwireAssembly.Parts parts) {
            // aligned means the neighbour's lane direction for this face runs along to's axis;
            // side probes refuse unaligned lanes.
            boolean aligned = parts.laneAlong(lane.normal()).getAxis() == to.getAxis();
            if (parts.taken(lane.normal()) != 0) {
                if (!axial && !aligned) {
                    return none;
                }
                // Takes a same-face, same-ink lane, preferring the one with the same index, else
                // the first listed.
                StarwireLane candidate = null;
                for (StarwireLane other : parts.localLanes()) {
                    if (other.normal() != lane.normal()
                            || ((StarwirePiece) other.material().getBlock()).ink() != ink) {
                        continue;
                    }
                    if (other.index() == lane.index()) {
                        candidate = other;
                        break;
                    }
                    if (candidate == null) {
                        candidate = other;
                    }
                }
                if (candidate != null) {
                    return new Peer(candidate.profile(), aligned, true);
                }
                // An aligned end facing lanes of other inks gets the shortening marker instead of
                // falling through to the face mask.
                if (axial && aligned) {
                    return new Peer(null, false, true);
                }
            }
            long raw = parts.colorMask(ink);
            int face = StarwireAssembly.face(raw, lane.normal());
            // The five face bits hold four arms in bits 0 to 3 and the hub in bit 4, as select
            // reads them; no bit set means no piece of this ink on that face.
            if ((face & 0x1f) == 0) {
                return none;
            }
            int occupied = StarwireAssembly.face(parts.layerMask(false), lane.normal()) & 0x1f;
            // A side probe is refused only when the face has no hub, differs from the occupied
            // layer, has no set arm pointing back here in the lane material's layout, and either
            // has more than one arm or the occupied mask claims that side.
            if (!axial && (face & 16) == 0 && face != occupied
                    && !claims(lane.normal(), lane.material(), face, to.getOpposite())
                    && (Integer.bitCount(face) != 1
                    || claims(lane.normal(), lane.material(), occupied, to.getOpposite()))) {
                return none;
            } else {
                for (int i = 0; i < 2 * StarwireAssembly.MATERIALS_PER_STYLE; i++) {
                    if (i % StarwireAssembly.MATERIALS_PER_STYLE / 2 == ink.ordinal()
                            && StarwireAssembly.hasFace(parts.materials[i], lane.normal())) {
                        return new Peer(Profile.single(i
                                >= StarwireAssembly.MATERIALS_PER_STYLE, 0), true, false);
                    }
                }
                return none;
            }
        } else if (state.getBlock() instanceof StellarInlay inlay
                && (inlay.ink() == ink && StellarInlay.normal(state) == lane.normal())) {
            return new Peer(Profile.single(inlay.smooth(), 0), true, false);
        } else {
            return axial && state.getBlock() instanceof StellarInlay
                    && StellarInlay.normal(state) == lane.normal()
                    ? new Peer(null, false, true)
                    : none;
        }
    }

    /**
     * True when an arm set in face, numbered as StellarInlay.sides orders them for material's face
     * state at normal, points in dir.
     */
    private static boolean claims(Direction normal, BlockState state, int face, Direction dir) {
        Direction[] dirs = StellarInlay.sides(StellarInlay.faceState(state, normal, false));
        for (int i = 0; i < 4; i++) {
            if (dirs[i] == dir
                    && (face & 1 << i) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no route the lane is one 0..320 span of its own profile. Otherwise shortened ends trim
     * to 80 or 240; a lane with exits but only one connected end stops at its outermost exit; the
     * rest splits into a low ramp, a flat middle and a high ramp before both branches are drawn.
     */
    static void trace(StarwireLane lane, Segment draw) {
        Profile main = lane.profile();
        Route route = lane.route();
        if (route == null) {
            draw.put(lane.along(), 0, 320, main, main);
            return;
        }
        boolean turn = route.left != null || route.right != null;
        int low = route.low.shorten ? 80 : 0;
        int high = route.high.shorten ? 240 : 320;
        if (turn && route.low.connected != route.high.connected) {
            int first = 320;
            int last = 0;
            for (Exit exit : new Exit[] {route.left, route.right}) {
                if (exit != null) {
                    first = Math.min(first, exit.center());
                    last = Math.max(last, exit.center());
                }
            }
            Profile housing = main.jacket();
            if (!route.high.connected) {
                // Dead end on the high side: cut at the last exit's light edge and cap with
                // housing out to its wall edge; for the single profile and an exit at 160 the lane
                // ends at 192 and housing covers 192..220.
                high = last + main.lightR - main.center();
                int edge = last + main.wallR - main.center();
                if (edge > high) {
                    draw.put(lane.along(), high, edge, housing, housing);
                }
            } else {
                // Mirror case for the low side: an exit at 160 gives low 128 and housing over
                // 100..128.
                low = first + main.lightL - main.center();
                int edge = first + main.wallL - main.center();
                if (edge < low) {
                    draw.put(lane.along(), edge, low, housing, housing);
                }
            }
        }
        // Ramps take up to 80 units at each end, clamped to the trimmed range: untrimmed gives
        // 0..80, 80..240 and 240..320; with high cut to 192, highEnd is 192 and the high ramp is
        // skipped.
        int shoulder = 80;
        int lowEnd = Math.min(high, Math.max(low, shoulder));
        int highEnd = Math.max(lowEnd, Math.min(high, 320 - shoulder));
        if (low < lowEnd) {
            draw.put(lane.along(), low, lowEnd, route.low.section, main);
        }
        if (lowEnd < highEnd) {
            draw.put(lane.along(), lowEnd, highEnd, main, main);
        }
        if (highEnd < high) {
            draw.put(lane.along(), highEnd, high, main, route.high.section);
        }
        Direction cross = EdgeStrip.axis(lane.normal(), lane.along());
        branch(lane, cross, route.left, false, main, draw);
        branch(lane, cross, route.right, true, main, draw);
    }

    /**
     * Draws a stub of root, this lane's profile slid to the exit center, from the lane center out
     * to its wall, then the rest to the block edge. The negative side runs from 0, so its ramps
     * list target first to keep target at the block edge.
     */
    private static void branch(StarwireLane lane, Direction cross, Exit exit, boolean positive,
            Profile main,
            Segment draw) {
        if (exit == null) {
            return;
        }
        Profile target = exit.section;
        int origin = main.center();
        int start = positive ? origin : 0;
        int finish = positive ? 320 : origin;
        Profile root = main.shift(exit.center() - origin, 0);
        int landing = positive ? main.wallR() : main.wallL();
        if (positive) {
            draw.put(cross, start, landing, root, root);
        } else {
            draw.put(cross, landing, finish, root, root);
        }
        if (positive) {
            start = landing;
        } else {
            finish = landing;
        }
        int wide = finish - start;
        if (wide <= 0) {
            return;
        } else if (exit.overpass && wide > 40) {
            int shoulder = Math.min(40, wide / 3);
            Profile arch = root.bridgeDeck();
            draw.put(cross, start, start + shoulder, positive ? root : target, arch);
            draw.put(cross, start + shoulder, finish - shoulder, arch, arch);
            draw.put(cross, finish - shoulder, finish, arch, positive ? target : root);
        } else {
            draw.put(cross, start, finish, positive ? root : target, positive ? target : root);
        }
    }
}
