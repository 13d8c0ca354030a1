// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ExperienceOrbRenderer, written from the mod's callers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.ExperienceOrb;

/** Experience orbs: a small glowing sprite, drawn as nothing here. */
public class ExperienceOrbRenderer extends EntityRenderer<ExperienceOrb, EntityRenderState> {
    public ExperienceOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.15F;
        this.shadowStrength = 0.75F;
    }

    @Override public EntityRenderState createRenderState() { return new EntityRenderState(); }
}
