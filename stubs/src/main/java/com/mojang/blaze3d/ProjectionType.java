// Stand-in for Minecraft's com.mojang.blaze3d.ProjectionType, written from the mod's callers.
package com.mojang.blaze3d;

public enum ProjectionType { PERSPECTIVE, ORTHOGRAPHIC }
