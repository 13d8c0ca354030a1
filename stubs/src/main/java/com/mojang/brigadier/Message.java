// Stand-in for Mojang brigadier's com.mojang.brigadier.Message, written from the mod's callers.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
