/*
 * Copies a source GPU texture into a texture this object owns, and exposes that copy as a view.
 * copy compares the width, height and format of mip level 0 with the current copy and recreates
 * the texture and view only when one of them differs; otherwise it reuses the existing allocation.
 * texture() throws until a copy has succeeded, and again after close.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/// <summary>Copy of a GPU texture, reallocated whenever the source size or format changes.</summary>
class PortTextureSnapshot implements AutoCloseable {
    private GpuTexture texture;
    private GpuTextureView view;

    public GpuTextureView texture() {
        if (view == null) throw new IllegalStateException("Snapshot not captured");
        return view;
    }

    boolean copy(GpuTexture source) {
        if (source == null) {
            return false;
        }

        var w = source.getWidth(0);
        var h = source.getHeight(0);
        // An empty or zero-sized source returns false without touching the existing snapshot, so a
        // previously captured view stays usable.
        if (w <= 0 || h <= 0) {
            return false;
        }

        GpuDevice device = RenderSystem.getDevice();
        if (texture == null || texture.getWidth(0) != w || texture.getHeight(0) != h
                || texture.getFormat() != source.getFormat()) {
            // Releases the old texture and view before replacing them; close also nulls both
            // fields.
            close();
            texture = device.createTexture("Architect snapshot", 5, source.getFormat(), w, h, 1, 1);
            view = device.createTextureView(texture);
        }

        // Copies the whole w × h area of mip level 0 from origin to origin, so both textures must
        // already match in size, which the check above ensures.
        device.createCommandEncoder().copyTextureToTexture(source, texture, 0, 0, 0, 0, 0, w, h);
        return true;
    }

    @Override
    public void close() {
        if (view != null) view.close();
        if (texture != null) texture.close();
        // Nulling both fields lets close run twice safely and makes texture() throw afterwards.
        view = null;
        texture = null;
    }
}
