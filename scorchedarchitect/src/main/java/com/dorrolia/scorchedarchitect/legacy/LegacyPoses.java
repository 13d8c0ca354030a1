package com.dorrolia.scorchedarchitect.legacy;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** Restores a model part to its remembered pose, capturing the current one if none was remembered. */
public final class LegacyPoses {
    /**
     * Weak keys let parts that are no longer referenced drop out of the map.
     */
    private static final Map<ModelPart, PartPose> INITIAL = new WeakHashMap<>();

    /**
     * Overwrites any pose remembered earlier.
     */
    public static void remember(ModelPart part) { INITIAL.put(part, part.m_171308_()); }

    public static void reset(ModelPart part) {
        // On the first reset without remember, the current pose is stored and reapplied, so that
        // call changes nothing.
        part.m_171322_(INITIAL.computeIfAbsent(part, ModelPart::m_171308_));
    }
}
