/*
 * Supplies the GeckoLib geometry, texture and animation files for the remnant entity, and after
 * animation processing moves each fallen fragment bone to the point the entity reports for that
 * fragment. The texture path changes with the entity's fade frame, so fading shows as a texture
 * swap. Fragment placement turns world coordinates into the entity's own frame and then into model
 * pixels.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.entity.ArchitectRemnantEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class ArchitectRemnantModel extends GeoModel<ArchitectRemnantEntity> {

    @Override
    public ResourceLocation getModelResource(ArchitectRemnantEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("scorchedarchitect", "geo/architect_remnant.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ArchitectRemnantEntity entity) {
        // A fade frame of 3 resolves to textures/entity/remnant_3.png, so each frame value the
        // entity reports needs a matching texture file.
        return ResourceLocation.fromNamespaceAndPath("scorchedarchitect", "textures/entity/remnant_" + entity.fadeFrame() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(ArchitectRemnantEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("scorchedarchitect", "animations/remnant.animation.json");
    }

    @Override
    public void setCustomAnimations(ArchitectRemnantEntity entity, long instanceId, AnimationState<ArchitectRemnantEntity> state) {
        super.setCustomAnimations(entity, instanceId, state);
        // Indexes 0 to 47 are tried; any bone absent from the geometry is skipped, so a model with
        // fewer fragments still works.
        for (int i = 0; i < 48; i++) {
            CoreGeoBone bone = getAnimationProcessor().getBone("fallen_fragment_" + i);
            if (bone == null) {
                continue;
            }
            Vec3 world = entity.fragmentWorld(i);
            // The fragment's world point, the entity position as origin and the entity's angle
            // converted from degrees to radians yield the fragment's offset in the entity's frame.
            CinematicMath.Point local = CinematicMath.worldToLocal(
                    new CinematicMath.Point(world.f_82479_, world.f_82480_, world.f_82481_),
                    new CinematicMath.Point(entity.m_20185_(), entity.m_20186_(), entity.m_20189_()),
                    Math.toRadians(entity.m_146908_()));
            // Block units to model pixels (16 per block); Z is mirrored in model space.
            bone.setPosX((float) (local.x() * 16.0));
            bone.setPosY((float) (local.y() * 16.0));
            // A local z offset of 0.5 blocks becomes -8 pixels, while 0.5 on x or y becomes 8.
            bone.setPosZ((float) (-local.z() * 16.0));
        }
    }
}
