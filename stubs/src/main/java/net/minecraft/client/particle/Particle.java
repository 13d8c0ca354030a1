// Stand-in for Minecraft's net.minecraft.client.particle.Particle, written from the mod's callers.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

/** A particle that moves by its speed, slows by friction, falls by gravity and dies at its lifetime. */
public abstract class Particle {
    protected final ClientLevel level;
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected final RandomSource random = RandomSource.create();

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }
    /**
     * Speeds stay as given; Minecraft's constructor randomizes, rescales and lifts them.
     */
    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.xd = xd; this.yd = yd; this.zd = zd;
    }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setLifetime(int lifetime) { this.lifetime = lifetime; }
    public int getLifetime() { return lifetime; }
    public Particle setPower(float power) { xd *= power; yd = (yd - 0.1) * power + 0.1; zd *= power; return this; }
    public void setParticleSpeed(double xd, double yd, double zd) { this.xd = xd; this.yd = yd; this.zd = zd; }

    public void tick() {
        xo = x; yo = y; zo = z;
        if (age++ >= lifetime) { remove(); return; }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction; yd *= friction; zd *= friction;
        if (onGround) { xd *= 0.7F; zd *= 0.7F; }
    }

    public void move(double dx, double dy, double dz) {
        x += dx; y += dy; z += dz;
        // Only falling into a non-air block stops here, on y alone; Minecraft collides with block
        // shapes on all axes.
        onGround = hasPhysics && dy < 0 && level != null && !level.getBlockState(net.minecraft.core.BlockPos.containing(x, y, z)).isAir();
        if (onGround) { y -= dy; yd = 0; }
    }

    /**
     * Fixed full brightness; Minecraft reads the level's light there.
     */
    public int getLightCoords(float partialTick) { return 0x00F000F0; }
    public void remove() { removed = true; }
    public boolean isAlive() { return !removed; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public int age() { return age; }
}
