/*
 * Serves fixed, per-chapter tables of route entries and room boxes, held in two static immutable
 * lists, ROUTES and ROOMS, which are both indexed by chapter number from 0 to 4. routes filters a
 * chapter's entries by the restored flag and unwraps them to CivilizationAccess.Route values.
 * rooms hands back a chapter's room list as stored. Both tables are built once during class
 * initialization and no method changes them, so the class keeps no mutable state and its calls
 * need no particular order. Callers pass the chapter index straight through; neither method checks
 * its range before indexing.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.List;

/** Hand-authored ruin routes and rooms per chapter; restoredOnly routes are only offered once the ruin is restored. */
public final class AuthoredRuinCatalog {
    /**
     * Pairs a name with two integer triples. Every room in ROOMS gives the smaller value first in
     * each of the three positions; for example, Arrival registry spans -136 to -100, 0 to 20 and
     * 51 to 91. The record neither checks nor reorders these values, so new rows should keep that
     * order. Names are not unique within a chapter: chapter 0 has two Watch archive and two Watch
     * stair rooms, told apart only by their numbers. Code reading these rooms must therefore not
     * use the name as a key.
     */
    public record Room(String name,int x0,int y0,int z0,int x1,int y1,int z1) {}
    /**
     * Private pairing that attaches the restoredOnly flag to a route, so the flag never leaves
     * this class. routes reads the flag and strips it off, so callers only ever see the bare
     * Route. An entry whose flag is false is returned whether or not the ruin is restored.
     */
    private record Entry(CivilizationAccess.Route route,boolean restoredOnly) {}

    /**
     * Streams the chapter's entries in table order, keeps an entry when restored is true or its
     * flag is false, and maps each survivor to its Route. With restored true every entry passes,
     * so chapter 0 yields all 34 routes. With restored false only its 5 unflagged ones remain: the
     * processional threshold, both Pavilion door routes and both Watch access routes. Chapter 3
     * has no flagged entries, so both flag values give the same 2 routes. Stream.toList builds a
     * new unmodifiable list on each call. A chapter outside 0 to 4 makes List.get throw
     * IndexOutOfBoundsException.
     */
    public static List<CivilizationAccess.Route> routes(int chapter, boolean restored) {
        return ROUTES.get(chapter).stream().filter(e -> restored || !e.restoredOnly()).map(Entry::route).toList();
    }
    /**
     * Returns the stored inner list itself rather than a copy. Because it was built by List.of,
     * any attempt by a caller to add, remove or set an element throws
     * UnsupportedOperationException. Unlike routes, there is no restored filter here: every room
     * of the chapter comes back, ranging from 1 room in chapter 3 to 13 in chapter 1. A chapter
     * outside 0 to 4 makes List.get throw IndexOutOfBoundsException, just as in routes.
     */
    public static List<Room> rooms(int chapter) { return ROOMS.get(chapter); }

    /**
     * The outer position is the chapter, and the inner order is the order routes returns. The five
     * chapters hold 34, 18, 3, 2 and 14 entries, of which 5, 6, 2, 2 and 7 are offered before
     * restoration. Repeated names are separate entries. Each switchback's middle Node value rises
     * by 6 twice, for example from (-65,0,54) to (-55,12,54), and the next flight starts at 12.
     * The seven west flights therefore reach 84, where a Gallery landing stair continues to 90.
     * Many routes start exactly where another ends, so moving a shared node means editing every
     * entry that repeats it.
     */
    private static final List<List<Entry>> ROUTES = List.of(
        List.of(new Entry(new CivilizationAccess.Route("Original processional threshold",28,List.of(
        new CivilizationAccess.Node(12,0,-152),new CivilizationAccess.Node(12,0,114))),false),new Entry(new CivilizationAccess.Route("Pavilion door",3,List.of(
        new CivilizationAccess.Node(0,0,33),new CivilizationAccess.Node(-94,0,33),new CivilizationAccess.Node(-118,0,51),new CivilizationAccess.Node(-118,0,71))),false),
        new Entry(new CivilizationAccess.Route("Pavilion stair",2,List.of(
        new CivilizationAccess.Node(-128,0,55),new CivilizationAccess.Node(-128,12,79),new CivilizationAccess.Node(-108,12,79),new CivilizationAccess.Node(-108,24,55))),true),
        new Entry(new CivilizationAccess.Route("Watch stair switchback",2,List.of(
        new CivilizationAccess.Node(-65,0,54),new CivilizationAccess.Node(-65,6,66),new CivilizationAccess.Node(-55,6,66),new CivilizationAccess.Node(-55,12,54))),true),
        new Entry(new CivilizationAccess.Route("Watch stair switchback",2,List.of(
        new CivilizationAccess.Node(-65,12,54),new CivilizationAccess.Node(-65,18,66),new CivilizationAccess.Node(-55,18,66),new CivilizationAccess.Node(-55,24,54))),true),
        new Entry(new CivilizationAccess.Route("Watch stair switchback",2,List.of(
        new CivilizationAccess.Node(-65,24,54),new CivilizationAccess.Node(-65,30,66),new CivilizationAccess.Node(-55,30,66),new CivilizationAccess.Node(-55,36,54))),true),
        new Entry(new CivilizationAccess.Route("Watch stair switchback",2,List.of(
        new CivilizationAccess.Node(-65,36,54),new CivilizationAccess.Node(-65,42,66),new CivilizationAccess.Node(-55,42,66),new CivilizationAccess.Node(-55,48,54))),true),
        new Entry(new CivilizationAccess.Route("Watch stair switchback",2,List.of(
        new CivilizationAccess.Node(-65,48,54),new CivilizationAccess.Node(-65,54,66),new CivilizationAccess.Node(-55,54,66),new CivilizationAccess.Node(-55,60,54))),true),
        new Entry(new CivilizationAccess.Route("Watch stair switchback",2,List.of(
        new CivilizationAccess.Node(-65,60,54),new CivilizationAccess.Node(-65,66,66),new CivilizationAccess.Node(-55,66,66),new CivilizationAccess.Node(-55,72,54))),true),
        new Entry(new CivilizationAccess.Route("Watch stair switchback",2,List.of(
        new CivilizationAccess.Node(-65,72,54),new CivilizationAccess.Node(-65,78,66),new CivilizationAccess.Node(-55,78,66),new CivilizationAccess.Node(-55,84,54))),true),
        new Entry(new CivilizationAccess.Route("Watch access",3,List.of(
        new CivilizationAccess.Node(-118,0,33),new CivilizationAccess.Node(-60,0,33),new CivilizationAccess.Node(-60,0,49))),false),
        new Entry(new CivilizationAccess.Route("Pavilion door",3,List.of(
        new CivilizationAccess.Node(0,0,33),new CivilizationAccess.Node(94,0,33),new CivilizationAccess.Node(118,0,-3),new CivilizationAccess.Node(118,0,17))),false),
        new Entry(new CivilizationAccess.Route("Pavilion stair",2,List.of(
        new CivilizationAccess.Node(108,0,1),new CivilizationAccess.Node(108,12,25),new CivilizationAccess.Node(128,12,25),new CivilizationAccess.Node(128,24,1))),true),
        new Entry(new CivilizationAccess.Route("Watch stair switchback",2,List.of(
        new CivilizationAccess.Node(55,0,54),new CivilizationAccess.Node(55,6,66),new CivilizationAccess.Node(65,6,66),new CivilizationAccess.Node(65,12,54))),true),
        new Entry(new CivilizationAccess.Route("Watch stair switchback",2,List.of(
        new CivilizationAccess.Node(55,12,54),new CivilizationAccess.Node(55,18,66),new CivilizationAccess.Node(65,18,66),new CivilizationAccess.Node(65,24,54))),true),
        new Entry(new CivilizationAccess.Route("Watch stair switchback",2,List.of(
        new CivilizationAccess.Node(55,24,54),new CivilizationAccess.Node(55,30,66),new CivilizationAccess.Node(65,30,66),new CivilizationAccess.Node(65,36,54))),true),
        new Entry(new CivilizationAccess.Route("Watch stair switchback",2,List.of(
        new CivilizationAccess.Node(55,36,54),new CivilizationAccess.Node(55,42,66),new CivilizationAccess.Node(65,42,66),new CivilizationAccess.Node(65,48,54))),true),
        new Entry(new CivilizationAccess.Route("Watch stair switchback",2,List.of(
        new CivilizationAccess.Node(55,48,54),new CivilizationAccess.Node(55,54,66),new CivilizationAccess.Node(65,54,66),new CivilizationAccess.Node(65,60,54))),true),
        new Entry(new CivilizationAccess.Route("Watch stair switchback",2,List.of(
        new CivilizationAccess.Node(55,60,54),new CivilizationAccess.Node(55,66,66),new CivilizationAccess.Node(65,66,66),new CivilizationAccess.Node(65,72,54))),true),
        new Entry(new CivilizationAccess.Route("Watch stair switchback",2,List.of(
        new CivilizationAccess.Node(55,72,54),new CivilizationAccess.Node(55,78,66),new CivilizationAccess.Node(65,78,66),new CivilizationAccess.Node(65,84,54))),true),
        new Entry(new CivilizationAccess.Route("Watch access",3,List.of(
        new CivilizationAccess.Node(118,0,33),new CivilizationAccess.Node(60,0,33),new CivilizationAccess.Node(60,0,49))),false),
        new Entry(new CivilizationAccess.Route("Upper threshold gallery",3,List.of(
        new CivilizationAccess.Node(-41,90,54),new CivilizationAccess.Node(41,90,54))),true),
        new Entry(new CivilizationAccess.Route("Gallery landing stair",2,List.of(
        new CivilizationAccess.Node(-55,84,54),new CivilizationAccess.Node(-41,90,54))),true),
        new Entry(new CivilizationAccess.Route("Gallery landing stair",2,List.of(
        new CivilizationAccess.Node(55,84,54),new CivilizationAccess.Node(41,90,54))),true),
        new Entry(new CivilizationAccess.Route("West pavilion and rear arcade",2,List.of(
        new CivilizationAccess.Node(-55,24,54),new CivilizationAccess.Node(-55,24,43),new CivilizationAccess.Node(-80,24,43),new CivilizationAccess.Node(-80,24,70),
        new CivilizationAccess.Node(-118,24,70),new CivilizationAccess.Node(-123,24,87),new CivilizationAccess.Node(-123,24,113),
        new CivilizationAccess.Node(-78,24,113),new CivilizationAccess.Node(-78,24,70))),true),
        new Entry(new CivilizationAccess.Route("East pavilion and rear arcade",2,List.of(
        new CivilizationAccess.Node(65,24,54),new CivilizationAccess.Node(80,24,54),new CivilizationAccess.Node(80,24,70),
        new CivilizationAccess.Node(118,24,70),new CivilizationAccess.Node(143,24,79),new CivilizationAccess.Node(143,24,113),
        new CivilizationAccess.Node(87,24,113),new CivilizationAccess.Node(87,24,70))),true),
        new Entry(new CivilizationAccess.Route("East pavilion connection",2,List.of(
        new CivilizationAccess.Node(118,24,70),new CivilizationAccess.Node(118,24,17))),true),
        new Entry(new CivilizationAccess.Route("West outer arcade",2,List.of(
        new CivilizationAccess.Node(-118,24,70),new CivilizationAccess.Node(-145,24,71),new CivilizationAccess.Node(-145,24,113),new CivilizationAccess.Node(-123,24,113))),true),
        new Entry(new CivilizationAccess.Route("Watch balcony landing",2,List.of(
        new CivilizationAccess.Node(-55,36,54),new CivilizationAccess.Node(-60,34,40))),true),
        new Entry(new CivilizationAccess.Route("Watch balcony landing",2,List.of(
        new CivilizationAccess.Node(-55,72,54),new CivilizationAccess.Node(-60,66,40))),true),
        new Entry(new CivilizationAccess.Route("Watch balcony landing",2,List.of(
        new CivilizationAccess.Node(65,36,54),new CivilizationAccess.Node(72,34,40))),true),
        new Entry(new CivilizationAccess.Route("Watch balcony landing",2,List.of(
        new CivilizationAccess.Node(65,72,54),new CivilizationAccess.Node(72,66,40))),true),
        new Entry(new CivilizationAccess.Route("Pavilion upper landing",2,List.of(
        new CivilizationAccess.Node(-108,24,55),new CivilizationAccess.Node(-108,24,48),new CivilizationAccess.Node(-118,24,48),new CivilizationAccess.Node(-118,24,71))),true),
        new Entry(new CivilizationAccess.Route("Pavilion upper landing",2,List.of(
        new CivilizationAccess.Node(128,24,1),new CivilizationAccess.Node(128,24,-6),new CivilizationAccess.Node(118,24,-6),new CivilizationAccess.Node(118,24,17))),true)),
        List.of(new Entry(new CivilizationAccess.Route("Bell tower switchback",2,List.of(
        new CivilizationAccess.Node(-93,0,-155),new CivilizationAccess.Node(-93,6,-143),new CivilizationAccess.Node(-83,6,-143),new CivilizationAccess.Node(-83,12,-155))),true),
        new Entry(new CivilizationAccess.Route("Bell tower switchback",2,List.of(
        new CivilizationAccess.Node(-93,12,-155),new CivilizationAccess.Node(-93,18,-143),new CivilizationAccess.Node(-83,18,-143),new CivilizationAccess.Node(-83,24,-155))),true),
        new Entry(new CivilizationAccess.Route("Bell tower switchback",2,List.of(
        new CivilizationAccess.Node(-93,24,-155),new CivilizationAccess.Node(-93,30,-143),new CivilizationAccess.Node(-83,30,-143),new CivilizationAccess.Node(-83,36,-155))),true),
        new Entry(new CivilizationAccess.Route("Bell tower switchback",2,List.of(
        new CivilizationAccess.Node(-93,36,-155),new CivilizationAccess.Node(-93,42,-143),new CivilizationAccess.Node(-83,42,-143),new CivilizationAccess.Node(-83,48,-155))),true),
        new Entry(new CivilizationAccess.Route("Bell tower switchback",2,List.of(
        new CivilizationAccess.Node(-93,48,-155),new CivilizationAccess.Node(-93,54,-143),new CivilizationAccess.Node(-83,54,-143),new CivilizationAccess.Node(-83,60,-155))),true),
        new Entry(new CivilizationAccess.Route("Bell tower switchback",2,List.of(
        new CivilizationAccess.Node(-93,60,-155),new CivilizationAccess.Node(-93,66,-143),new CivilizationAccess.Node(-83,66,-143),new CivilizationAccess.Node(-83,72,-155))),true),
        new Entry(new CivilizationAccess.Route("Bell tower switchback",2,List.of(
        new CivilizationAccess.Node(3,0,-155),new CivilizationAccess.Node(3,6,-143),new CivilizationAccess.Node(13,6,-143),new CivilizationAccess.Node(13,12,-155))),true),
        new Entry(new CivilizationAccess.Route("Bell tower switchback",2,List.of(
        new CivilizationAccess.Node(3,12,-155),new CivilizationAccess.Node(3,18,-143),new CivilizationAccess.Node(13,18,-143),new CivilizationAccess.Node(13,24,-155))),true),
        new Entry(new CivilizationAccess.Route("Bell tower switchback",2,List.of(
        new CivilizationAccess.Node(3,24,-155),new CivilizationAccess.Node(3,30,-143),new CivilizationAccess.Node(13,30,-143),new CivilizationAccess.Node(13,36,-155))),true),
        new Entry(new CivilizationAccess.Route("Bell tower switchback",2,List.of(
        new CivilizationAccess.Node(3,36,-155),new CivilizationAccess.Node(3,42,-143),new CivilizationAccess.Node(13,42,-143),new CivilizationAccess.Node(13,48,-155))),true),
        new Entry(new CivilizationAccess.Route("Bell tower switchback",2,List.of(
        new CivilizationAccess.Node(3,48,-155),new CivilizationAccess.Node(3,54,-143),new CivilizationAccess.Node(13,54,-143),new CivilizationAccess.Node(13,60,-155))),true),
        new Entry(new CivilizationAccess.Route("Bell tower switchback",2,List.of(
        new CivilizationAccess.Node(3,60,-155),new CivilizationAccess.Node(3,66,-143),new CivilizationAccess.Node(13,66,-143),new CivilizationAccess.Node(13,72,-155))),true),
        new Entry(new CivilizationAccess.Route("Full-width west portal",9,List.of(
        new CivilizationAccess.Node(-40,0,-205),new CivilizationAccess.Node(-40,0,-158))),false),
        new Entry(new CivilizationAccess.Route("Narthex entry",5,List.of(
        new CivilizationAccess.Node(-40,0,-158),new CivilizationAccess.Node(-40,0,-133))),false),
        new Entry(new CivilizationAccess.Route("Nave and raised choir",4,List.of(
        new CivilizationAccess.Node(-40,0,-133),new CivilizationAccess.Node(-40,0,63),new CivilizationAccess.Node(-40,8,81),new CivilizationAccess.Node(-40,8,107))),false),
        new Entry(new CivilizationAccess.Route("Cloister and survivor",3,List.of(
        new CivilizationAccess.Node(-40,0,-6),new CivilizationAccess.Node(35,0,-6),new CivilizationAccess.Node(72,0,-6),new CivilizationAccess.Node(78,0,-6))),false),
        new Entry(new CivilizationAccess.Route("Nave gallery stair",2,List.of(
        new CivilizationAccess.Node(-61,0,18),new CivilizationAccess.Node(-61,29,78))),false),
        new Entry(new CivilizationAccess.Route("Nave gallery stair",2,List.of(
        new CivilizationAccess.Node(-19,0,18),new CivilizationAccess.Node(-19,29,78))),false)),
        List.of(new Entry(new CivilizationAccess.Route("Assembly yard and refuge",4,List.of(
        new CivilizationAccess.Node(0,0,-173),new CivilizationAccess.Node(-74,0,-66),new CivilizationAccess.Node(-91,0,-16),new CivilizationAccess.Node(-91,0,11))),false),
        new Entry(new CivilizationAccess.Route("Machine hall access",3,List.of(
        new CivilizationAccess.Node(-91,0,11),new CivilizationAccess.Node(-91,18,49),new CivilizationAccess.Node(-91,18,102),new CivilizationAccess.Node(-50,18,102),new CivilizationAccess.Node(0,18,102))),false),
        new Entry(new CivilizationAccess.Route("North service stair",3,List.of(
        new CivilizationAccess.Node(-55,18,87),new CivilizationAccess.Node(-55,40,131),new CivilizationAccess.Node(-33,40,131),new CivilizationAccess.Node(-33,61,89),
        new CivilizationAccess.Node(12,61,89),new CivilizationAccess.Node(12,78,123),new CivilizationAccess.Node(43,78,123),new CivilizationAccess.Node(43,95,89))),true)),
        List.of(new Entry(new CivilizationAccess.Route("Rear maintenance entrance",2,List.of(
        new CivilizationAccess.Node(-170,-5,-28),new CivilizationAccess.Node(-150,-5,-28),new CivilizationAccess.Node(-132,3,-24),
        new CivilizationAccess.Node(-93,3,-24),new CivilizationAccess.Node(-57,21,-24),new CivilizationAccess.Node(-32,21,-8),
        new CivilizationAccess.Node(-7,32,8),new CivilizationAccess.Node(-7,32,29))),false),
        new Entry(new CivilizationAccess.Route("Hand, arm and visor service chamber",2,List.of(
        new CivilizationAccess.Node(219,-1,5),new CivilizationAccess.Node(192,-1,5),new CivilizationAccess.Node(164,6,5),
        new CivilizationAccess.Node(140,6,5),new CivilizationAccess.Node(110,13,5),new CivilizationAccess.Node(86,18,5),
        new CivilizationAccess.Node(67,23,12),new CivilizationAccess.Node(42,35,8),new CivilizationAccess.Node(-7,31,10),
        new CivilizationAccess.Node(-7,32,21),new CivilizationAccess.Node(-7,32,29))),false)),
        List.of(new Entry(new CivilizationAccess.Route("Centered acropolis ascent",4,List.of(
        new CivilizationAccess.Node(0,17,-185),new CivilizationAccess.Node(0,17,-80),new CivilizationAccess.Node(0,22,-68),new CivilizationAccess.Node(0,22,-39),
        new CivilizationAccess.Node(0,42,1),new CivilizationAccess.Node(0,42,44))),false),
        new Entry(new CivilizationAccess.Route("Interior celestial ascent",3,List.of(
        new CivilizationAccess.Node(0,42,44),new CivilizationAccess.Node(45,42,44),new CivilizationAccess.Node(45,77,114),
        new CivilizationAccess.Node(24,77,114),new CivilizationAccess.Node(0,77,96))),false),
        new Entry(new CivilizationAccess.Route("Interior instrument stair",3,List.of(
        new CivilizationAccess.Node(45,77,114),new CivilizationAccess.Node(57,77,114),new CivilizationAccess.Node(57,99,70),
        new CivilizationAccess.Node(40,99,70),new CivilizationAccess.Node(40,115,104),new CivilizationAccess.Node(0,115,104))),false),
        new Entry(new CivilizationAccess.Route("Western study gallery",3,List.of(
        new CivilizationAccess.Node(0,77,104),new CivilizationAccess.Node(-44,77,104),new CivilizationAccess.Node(-70,66,104),
        new CivilizationAccess.Node(-112,66,104))),false),
        new Entry(new CivilizationAccess.Route("Eastern balcony landing",3,List.of(
        new CivilizationAccess.Node(45,42,44),new CivilizationAccess.Node(61,42,44),new CivilizationAccess.Node(61,64,88),
        new CivilizationAccess.Node(115,64,88),new CivilizationAccess.Node(150,64,88),new CivilizationAccess.Node(150,64,60))),false),
        new Entry(new CivilizationAccess.Route("Interior loggia stair",3,List.of(
        new CivilizationAccess.Node(40,115,104),new CivilizationAccess.Node(56,115,104),new CivilizationAccess.Node(80,115,104))),true),
        new Entry(new CivilizationAccess.Route("Upper instrument loggia",3,List.of(
        new CivilizationAccess.Node(80,115,66),new CivilizationAccess.Node(80,115,136))),true),
        new Entry(new CivilizationAccess.Route("Western open bridge",3,List.of(
        new CivilizationAccess.Node(0,77,65),new CivilizationAccess.Node(-40,77,65),new CivilizationAccess.Node(-40,77,74),
        new CivilizationAccess.Node(-66,66,74),new CivilizationAccess.Node(-80,66,74),new CivilizationAccess.Node(-80,66,60),
        new CivilizationAccess.Node(-150,66,60))),true),
        new Entry(new CivilizationAccess.Route("Eastern open bridge",3,List.of(
        new CivilizationAccess.Node(0,77,65),new CivilizationAccess.Node(40,77,65),new CivilizationAccess.Node(40,77,74),
        new CivilizationAccess.Node(66,64,74),new CivilizationAccess.Node(80,64,74),new CivilizationAccess.Node(80,64,60),
        new CivilizationAccess.Node(150,64,60))),true),
        new Entry(new CivilizationAccess.Route("Third-floor viewing arcade",3,List.of(
        new CivilizationAccess.Node(-45,77,65),new CivilizationAccess.Node(-45,77,46),new CivilizationAccess.Node(45,77,46),new CivilizationAccess.Node(45,77,65))),true),
        new Entry(new CivilizationAccess.Route("Western lower-court entrance",3,List.of(
        new CivilizationAccess.Node(-50,22,-20),new CivilizationAccess.Node(-50,22,25),new CivilizationAccess.Node(-31,22,25),
        new CivilizationAccess.Node(-31,42,65),new CivilizationAccess.Node(-20,42,65),new CivilizationAccess.Node(-20,42,56),
        new CivilizationAccess.Node(0,42,56))),false),
        new Entry(new CivilizationAccess.Route("Eastern lower-court entrance",3,List.of(
        new CivilizationAccess.Node(50,22,-20),new CivilizationAccess.Node(50,22,25),new CivilizationAccess.Node(31,22,25),
        new CivilizationAccess.Node(31,42,65),new CivilizationAccess.Node(20,42,65),new CivilizationAccess.Node(20,42,56),
        new CivilizationAccess.Node(0,42,56))),false),
        new Entry(new CivilizationAccess.Route("Upper front promenade",3,List.of(
        new CivilizationAccess.Node(-58,115,43),new CivilizationAccess.Node(0,115,43),new CivilizationAccess.Node(58,115,43))),true),
        new Entry(new CivilizationAccess.Route("Upper front gallery entrance",3,List.of(
        new CivilizationAccess.Node(0,115,43),new CivilizationAccess.Node(0,115,70),new CivilizationAccess.Node(0,115,104))),true)));

    /**
     * Indexed by the same chapter numbers as ROUTES but read independently, so both outer lists
     * must keep the same length, five now. Otherwise a chapter that is valid in one would throw in
     * the other. Rooms are neither sorted nor deduplicated by name; chapter 1 lists Side aisle,
     * Choir gallery, Bell tower, Cloister arcade and Cloister return twice each, with different
     * numbers. Route nodes sit inside these boxes. For example, the west switchbacks use first
     * values -65 and -55 and last values 54 and 66, all within the west Watch stair room's ranges
     * of -73 to -47 and 48 to 74.
     */
    private static final List<List<Room>> ROOMS = List.of(List.of(
        new Room("Arrival registry",-136,0,51,-100,20,91),new Room("Watch archive",-136,24,51,-100,37,91),new Room("Watch stair",-73,0,48,-47,94,74),
        new Room("Travelers waiting lodge",100,0,-3,136,20,37),new Room("Watch archive",100,24,-3,136,37,37),
        new Room("Watch stair",47,0,48,73,94,74),new Room("Covered gatehouse gallery",-44,90,46,44,99,62)),
        List.of(
        new Room("Great nave",-67,0,-135,-13,72,91),new Room("Side aisle",-96,0,-133,-70,25,89),new Room("Choir gallery",-96,29,-131,-70,41,87),
        new Room("Bell tower",-100,0,-160,-76,82,-136),new Room("Side aisle",-10,0,-133,16,25,89),new Room("Choir gallery",-10,29,-131,16,41,87),
        new Room("Bell tower",-4,0,-160,20,82,-136),new Room("Organ choir",-62,8,88,-14,47,134),new Room("Cloister arcade",29,0,-113,41,13,-5),
        new Room("Cloister arcade",103,0,-113,115,13,-5),new Room("Cloister return",29,0,-118,115,13,-106),new Room("Cloister return",29,0,-12,115,13,0),
        new Room("Recorder and infirmary",39,0,-12,105,11,0)),
        List.of(
        new Room("Lower machine hall",-67,18,76,67,55,142),new Room("Drawing and pattern floor",-65,61,78,65,89,140),
        new Room("Upper foundry hall",-62,95,80,62,145,138),new Room("Tool room",-64,18,82,-44,32,102),new Room("Pattern archive",-64,18,113,-44,32,133),
        new Room("Tool room",44,18,82,64,32,102),new Room("Pattern archive",44,18,113,64,32,133),
        new Room("Workers refuge",-109,0,-14,-73,17,40)),List.of(
        new Room("Visor service chamber",-18,32,23,2,42,43)),List.of(
        new Room("Lower archive",-20,2,-2,20,24,18),new Room("Arrival library",-23,42,21,23,66,67),
        new Room("Constellation chamber",-31,77,57,31,108,119),new Room("Upper instrument gallery",-32,115,54,32,130,118),
        new Room("Western research archive",-63,77,95,-35,98,121)));

    /**
     * A private constructor stops the class from being instantiated, so all access goes through
     * the two static methods routes and rooms.
     */
    private AuthoredRuinCatalog() {}
}
