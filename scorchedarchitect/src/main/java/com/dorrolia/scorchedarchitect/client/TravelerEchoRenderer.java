/*
 * Draws a traveler echo entity as a posed player figure holding a written book. getTextureLocation
 * picks the skin: a fixed musician texture, the owner's non-default live skin, a skin from a
 * profile parsed out of the entity's "Profile" data, or a default skin. draw calls
 * getTextureLocation first because that call fills the profile cache that draw then reads to
 * choose the slim or wide model. The "Pose" value picks one of four fixed poses, pose 2 adds the
 * extra "sword" mesh, and every pose adds the book.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.entity.TravelerEchoEntity;
import com.dorrolia.scorchedarchitect.world.PortProfiles;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class TravelerEchoRenderer extends PortMeshEntityRenderer<TravelerEchoEntity> {
    private static final Identifier MUSICIAN = Identifier.fromNamespaceAndPath("scorchedarchitect",
            "textures/entity/rowan_vale.png");
    private final PlayerModel wide;
    private final PlayerModel slim;
    private final ModelPart spike;
    /**
     * Parsed profiles keyed by entity UUID. A plain LinkedHashMap keeps insertion order, so once a
     * 129th entry goes in, the first-inserted one is dropped.
     */
    private final Map<UUID, GameProfile> profiles = new LinkedHashMap<>() {
        @Override protected boolean removeEldestEntry(Map.Entry<UUID, GameProfile> e) { return size() > 128; }
    };
    /**
     * Hash of the "Profile" compound last seen for each entity, used to tell when the stored
     * profile data changed. It has the same 128-entry cap as profiles.
     */
    private final Map<UUID, Integer> profileVersions = new LinkedHashMap<>() {
        @Override protected boolean removeEldestEntry(Map.Entry<UUID, Integer> e) { return size() > 128; }
    };

    public TravelerEchoRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The second constructor argument is the slim flag, so one model has wide arms and the
        // other slim arms. Both are shared across every entity this renderer draws.
        wide = new PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false);
        slim = new PlayerModel(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        shadowRadius = 0.35F;
        // One part named "sword" made of five boxes stacked along Y: a long thin box from -24 to
        // -2, a narrower box above it, a wide crosspiece at -2, a thin 7-long box below, and a
        // small block at the end.
        var mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("sword", CubeListBuilder.create()
                .texOffs(8, 8).addBox(-1.4F, -24F, -0.45F, 2.8F, 22F, 0.9F)
                .addBox(-0.7F, -28F, -0.4F, 1.4F, 4F, 0.8F)
                .addBox(-4F, -2F, -1F, 8F, 1.5F, 2F)
                .addBox(-0.65F, -0.5F, -0.65F, 1.3F, 7F, 1.3F)
                .addBox(-1.1F, 6F, -1.1F, 2.2F, 2F, 2.2F), PartPose.ZERO);
        // Baked against a 128×128 texture; the returned root holds the "sword" child and is drawn
        // only in pose 2.
        spike = LayerDefinition.create(mesh, 128, 128).bakeRoot();
    }

    /**
     * Returns the owner's skin only when it differs from the default skin for the owner's UUID.
     * The skin is read from the loaded player entity if there is one, otherwise from the
     * connection's player info. It returns null when there is no owner, no skin can be found, or
     * the skin is the default.
     */
    private static PlayerSkin worn(TravelerEchoEntity entity) {
        UUID owner = entity.owner();
        if (owner == null) return null;
        PlayerSkin skin = null;
        if (entity.level().getPlayerByUUID(owner) instanceof AbstractClientPlayer player) {
            skin = player.getSkin();
        } else {
            ClientPacketListener link = Minecraft.getInstance().getConnection();
            PlayerInfo info = link == null ? null : link.getPlayerInfo(owner);
            if (info != null) skin = info.getSkin();
        }
        // Treating a default skin as "no live skin" lets the stored profile take over for owners
        // who are offline or wear the default.
        return skin == null || skin.body().texturePath().equals(DefaultPlayerSkin.get(owner).body().texturePath())
                ? null : skin;
    }

    @Override
    public Identifier getTextureLocation(TravelerEchoEntity entity) {
        // The musician flag wins over every skin source.
        if (entity.data().getBooleanOr("Musician", false)) return MUSICIAN;
        PlayerSkin live = worn(entity);
        if (live != null) return live.body().texturePath();
        // The compound's hashCode acts as a version. put returns the previous value, so on first
        // sight (null) or after a change the cached profile is dropped and parsed again below.
        int version = entity.data().getCompoundOrEmpty("Profile").hashCode();
        if (!Objects.equals(profileVersions.put(entity.getUUID(), version), version)) {
            profiles.remove(entity.getUUID());
        }
        // computeIfAbsent records nothing when the read returns null, so an unreadable profile is
        // tried again on each call.
        GameProfile profile = profiles.computeIfAbsent(entity.getUUID(),
                id -> PortProfiles.read(entity.data().getCompoundOrEmpty("Profile")));
        // With no profile, the default skin is keyed by the owner, or by the entity's own UUID
        // when there is no owner.
        return profile == null
                ? DefaultPlayerSkin.get(entity.owner() == null ? entity.getUUID() : entity.owner()).body().texturePath()
                : PortSkins.get(profile).body().texturePath();
    }

    @Override
    public void draw(TravelerEchoEntity entity, float yaw, float partial, PoseStack poseStack,
                     PortVertexSource buffers, int light) {
        // Must come before profiles.get below; this call is what puts the parsed profile into the
        // cache.
        Identifier texture = getTextureLocation(entity);
        PlayerSkin live = worn(entity);
        GameProfile profile = profiles.get(entity.getUUID());
        // A live skin decides the arm width; otherwise the cached profile's skin does; with
        // neither, the wide model is used.
        boolean small = live != null ? live.model() == PlayerModelType.SLIM
                : (profile != null && PortSkins.get(profile).model() == PlayerModelType.SLIM);
        PlayerModel model = small ? slim : wide;
        int pose = entity.data().getIntOr("Pose", 0);
        // The models are shared, so every part is reset to avoid carrying rotations over from the
        // previously drawn entity.
        for (ModelPart part : List.of(model.head, model.hat, model.body, model.rightArm, model.leftArm,
                model.rightLeg, model.leftLeg, model.jacket, model.rightSleeve, model.leftSleeve,
                model.rightPants, model.leftPants)) part.resetPose();
        // Base head tilt and arm spread for all poses; the branches below override some of these.
        model.head.xRot = 0.4F;
        model.head.zRot = 0.12F;
        model.rightArm.zRot = 0.1F;
        model.leftArm.zRot = -0.1F;
        poseStack.pushPose();
        poseStack.rotate(Axis.YP.rotationDegrees(180F - entity.getYRot()));
        // Pose 0 lowers the figure half a block, raises both legs to horizontal (-π/2), and angles
        // both arms forward.
        if (pose == 0) {
            poseStack.translate(0, -0.5, 0);
            model.body.xRot = 0.1F;
            model.leftLeg.xRot = model.rightLeg.xRot = -1.5707964F;
            model.rightLeg.yRot = 0.1F;
            model.leftLeg.yRot = -0.1F;
            model.rightArm.xRot = model.leftArm.xRot = -0.7F;
        } else if (pose == 1) {
            poseStack.translate(0, 0.2, -0.72);
            poseStack.rotate(Axis.XP.rotationDegrees(90F));
            model.head.yRot = 0.6F;
            model.rightArm.zRot = 0.42F;
            model.leftArm.xRot = -0.35F;
            model.leftLeg.xRot = -0.25F;
        } else if (pose == 2) {
            poseStack.translate(0, 0.12, 0);
            model.body.xRot = 0.08F;
            model.head.xRot = 0.9F;
            model.head.zRot = -0.2F;
            model.rightArm.zRot = 0.18F;
            model.leftArm.zRot = -0.23F;
            model.leftLeg.xRot = -0.28F;
            model.rightLeg.xRot = -0.12F;
        } else {
            poseStack.translate(0, 0.25, -0.4);
            poseStack.rotate(Axis.XP.rotationDegrees(-90F));
            model.head.yRot = -0.7F;
            model.rightArm.xRot = -0.9F;
            model.leftLeg.zRot = 0.2F;
        }
        // The outer layers copy the finished rotations of the parts they cover, so this must run
        // after the pose branches.
        model.hat.loadPose(model.head.storePose());
        model.jacket.loadPose(model.body.storePose());
        model.leftSleeve.loadPose(model.leftArm.storePose());
        model.rightSleeve.loadPose(model.rightArm.storePose());
        model.leftPants.loadPose(model.leftLeg.storePose());
        model.rightPants.loadPose(model.rightLeg.storePose());
        // Model space has Y pointing down; lifting by about 1.5 blocks and flipping X and Y stands
        // the figure upright at the entity's feet.
        poseStack.translate(0, 1.501, 0);
        poseStack.scale(-1F, -1F, 1F);
        model.renderToBuffer(poseStack, buffers.getBuffer(RenderTypes.entityCutout(texture)),
                light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        poseStack.popPose();
        // The "sword" mesh is drawn only in pose 2, in its own push/pop, with the same yaw and
        // tilted -88° about X.
        if (pose == 2) {
            poseStack.pushPose();
            poseStack.rotate(Axis.YP.rotationDegrees(180F - entity.getYRot()));
            poseStack.translate(0, 1.04, -0.07);
            poseStack.rotate(Axis.XP.rotationDegrees(-88F));
            spike.render(poseStack, buffers.getBuffer(RenderTypes.entityCutout(Identifier.fromNamespaceAndPath(
                    "scorchedarchitect", "textures/item3d/celestial_material.png"))),
                    light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
            poseStack.popPose();
        }
        poseStack.pushPose();
        poseStack.rotate(Axis.YP.rotationDegrees(180F - entity.getYRot()));
        // The book sits at (0, 0.46, -0.5) for pose 0 and at (0.8, 0.1, 0) otherwise, in the
        // yaw-turned frame. It is then laid flat, turned 14° and scaled to 0.48.
        poseStack.translate(pose == 0 ? 0 : 0.8, pose == 0 ? 0.46 : 0.1, pose == 0 ? -0.5 : 0);
        poseStack.rotate(Axis.XP.rotationDegrees(90F));
        poseStack.rotate(Axis.ZP.rotationDegrees(14F));
        poseStack.scale(0.48F, 0.48F, 0.48F);
        PortMesh.item(buffers, poseStack, new ItemStack(Items.WRITTEN_BOOK), ItemDisplayContext.FIXED,
                light, OverlayTexture.NO_OVERLAY, entity.level(), entity.getId());
        poseStack.popPose();
    }
}
