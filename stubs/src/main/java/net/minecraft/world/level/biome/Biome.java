// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome, written from the mod's callers.
package net.minecraft.world.level.biome;

public final class Biome {
    private final boolean hasPrecipitation;
    private final float temperature;

    public Biome(boolean hasPrecipitation, float temperature) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
    }

    public boolean hasPrecipitation() { return hasPrecipitation; }
    public boolean m_264473_() { return hasPrecipitation(); }
    /** What falls here when it rains: nothing in a dry biome, snow where it is cold enough. */
    public Precipitation getPrecipitationAt(net.minecraft.core.BlockPos pos, int seaLevel) {
        if (!hasPrecipitation) return Precipitation.NONE;
        return temperature < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation { NONE, RAIN, SNOW }
}
