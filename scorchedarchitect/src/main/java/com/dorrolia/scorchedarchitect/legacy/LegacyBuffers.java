/*
 * Calls m_85721_ on the builder, then passes it to BufferUploader.m_85761_, in that order.
 */
package com.dorrolia.scorchedarchitect.legacy;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;

public final class LegacyBuffers {
    public static void draw(BufferBuilder b) { b.m_85721_(); BufferUploader.m_85761_(b); }
}
