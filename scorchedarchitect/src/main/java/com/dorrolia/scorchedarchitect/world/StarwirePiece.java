/*
 * Common contract of starwire blocks: an ink, an inverted flag and the LIT property; the ink's
 * ordinal is the bit index in assembly power masks.
 */
package com.dorrolia.scorchedarchitect.world;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public interface StarwirePiece {
    enum Ink { EMBER, GOLD, JADE, GLACIER, COBALT, ORCHID }
    BooleanProperty LIT = BlockStateProperties.LIT;
    Ink ink();
    boolean inverted();
    default boolean smooth() { return false; }
}
