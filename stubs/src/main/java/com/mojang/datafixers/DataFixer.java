// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.DataFixer, written from the mod's callers.
package com.mojang.datafixers;

public interface DataFixer {
}
