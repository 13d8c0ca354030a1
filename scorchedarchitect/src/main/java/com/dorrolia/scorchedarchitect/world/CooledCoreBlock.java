package com.dorrolia.scorchedarchitect.world;

import net.minecraft.world.level.block.Block;

/**
 * The cooled core of a fallen star: plain heavy stone. Its id is retired (old saves map it to relic
 * basalt), so nothing registers it now; WorldContent.stone keeps the branch for it.
 */
public class CooledCoreBlock extends Block {
    public CooledCoreBlock(Properties properties) {
        super(properties);
    }
}
