// Stand-in for Minecraft's com.mojang.renderpearl.api.device.GpuDevice, written from the mod's callers.
package com.mojang.renderpearl.api.device;

import java.nio.ByteBuffer;
import java.util.function.Supplier;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlTexture;

/** A device with no GPU behind it: textures and buffers are plain objects. */
public class GpuDevice {
    /**
     * Fixed values, where a real device reports its own backend.
     */
    private final DeviceInfo info = new DeviceInfo("stand-in", false);

    public DeviceInfo getDeviceInfo() { return info; }
    public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }

    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers,
                                    int mipLevels) {
        return new GlTexture(label, usage, format, width, height, depthOrLayers, mipLevels);
    }
    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
                                    int depthOrLayers, int mipLevels) {
        return createTexture(label.get(), usage, format, width, height, depthOrLayers, mipLevels);
    }
    public GpuTextureView createTextureView(GpuTexture texture) { return new GpuTextureView(texture); }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        // Only the remaining byte count becomes the size; the bytes themselves are not stored, as
        // a real upload would store them.
        return new GpuBuffer(label.get(), usage, data == null ? 0 : data.remaining());
    }
    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label.get(), usage, (int) size);
    }
}
