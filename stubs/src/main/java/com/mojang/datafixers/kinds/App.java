// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.kinds.App, written from the mod's callers.
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}
