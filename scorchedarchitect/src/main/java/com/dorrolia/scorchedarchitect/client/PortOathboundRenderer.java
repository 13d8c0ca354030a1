/*
 * Fills OathboundRenderState for fighters and sentinels: hostility, role, seed, speed, guard and
 * downed flags, and a sentinel slash pose. For each sentinel, a weakly keyed Recovery record notes
 * the tick a slash ends. For the next 8 ticks it blends from the last shown pose toward the
 * current sample. Role-3 sentinels are drawn at 1.3 times scale, and the texture is chosen by
 * hostility.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dorrolia.scorchedarchitect.core.SentinelMotion;
import com.dorrolia.scorchedarchitect.entity.CinderSentinelEntity;
import com.dorrolia.scorchedarchitect.entity.TestFighterEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;

/**
 * Shared humanoid renderer for allied fighters and hostile sentinels; sentinels ease back
 * out of their slash pose over eight ticks once a slash ends.
 */
abstract class PortOathboundRenderer<T extends Mob> extends HumanoidMobRenderer<T, OathboundRenderState, OathboundModel> {
    /**
     * last is the pose shown at the previous extraction, from is that pose frozen when a slash
     * ended, released is ageInTicks at that moment, and active is whether a slash was running at
     * the previous extraction.
     */
    private static final class Recovery {
        SentinelMotion.Pose last;
        SentinelMotion.Pose from;
        double released;
        boolean active;
    }

    /**
     * Weak keys let an entry go once the entity is no longer referenced elsewhere.
     */
    private final Map<T, Recovery> recovery = new WeakHashMap<>();

    PortOathboundRenderer(EntityRendererProvider.Context context) {
        super(context, new OathboundModel(context.bakeLayer(OathboundModel.LAYER)), 0.5f);
        addLayer(new OathboundGlow(this));
        addLayer(new OathboundFaction(this));
    }

    @Override
    public OathboundRenderState createRenderState() { return new OathboundRenderState(); }

    @Override
    public void extractRenderState(T actor, OathboundRenderState state, float partial) {
        super.extractRenderState(actor, state, partial);
        state.hostile = (Object) actor instanceof CinderSentinelEntity;
        // A fighter keeps its own role, a sentinel's role is offset by 3 (role 1 becomes 4), and
        // anything else gets 3.
        state.role = actor instanceof TestFighterEntity fighter ? fighter.role()
                : (Object) actor instanceof CinderSentinelEntity sentinel ? 3 + sentinel.role() : 3;
        state.entitySeed = actor.getId();
        state.horizontalSpeed = actor.getDeltaMovement().horizontalDistance();
        state.guarding = actor instanceof TestFighterEntity fighter && fighter.guarding();
        state.downed = actor instanceof TestFighterEntity fighter && fighter.downed();
        state.bulwark = (Object) actor instanceof CinderSentinelEntity sentinel && sentinel.role() == 3;
        // Reset on every extraction, so actors that are not sentinels carry null.
        state.slashPose = null;
        if ((Object) actor instanceof CinderSentinelEntity sentinel) {
            SentinelMotion.Pose pose = SentinelMotion.sample(
                    sentinel.role(), sentinel.slashAge(partial));
            Recovery prior = recovery.computeIfAbsent(actor, a -> new Recovery());
            boolean active = sentinel.slashAge() > 0;
            // Triggers on the first extraction where slashAge() is 0 after being positive.
            if (prior.active && !active) {
                prior.from = prior.last;
                prior.released = state.ageInTicks;
            }
            prior.active = active;
            // Example: released at tick 100 and ageInTicks 102 gives a mix factor of 0.25 from the
            // frozen pose toward the current sample. From tick 108 on, no blending is applied.
            if (!active && prior.from != null && state.ageInTicks - prior.released < 8.0) {
                pose = SentinelMotion.mix(
                        prior.from, pose, (state.ageInTicks - prior.released) / 8.0);
            }
            // Stores the pose actually shown, which becomes the starting point if a slash ends on
            // a later extraction.
            prior.last = pose;
            state.slashPose = pose;
        }
    }

    @Override
    protected void scale(OathboundRenderState state, PoseStack pose) {
        if (state.bulwark) pose.scale(1.3f, 1.3f, 1.3f);
    }

    @Override
    public Identifier getTextureLocation(OathboundRenderState state) {
        return Identifier.fromNamespaceAndPath("scorchedarchitect",
                "textures/entity/oathbound_" + (state.hostile ? 3 : 1) + ".png");
    }
}
