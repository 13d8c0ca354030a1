// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.kinds.K1, written from the mod's callers.
package com.mojang.datafixers.kinds;

public interface K1 {
}
