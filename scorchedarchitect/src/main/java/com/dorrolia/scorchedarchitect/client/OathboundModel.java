package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.HandArticulation;
import com.dorrolia.scorchedarchitect.core.SentinelMotion;
import com.dorrolia.scorchedarchitect.core.WingMotion;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.Identifier;

/** An armored humanoid rig with wings and weapons; the role decides which parts are shown. */
public final class OathboundModel extends HumanoidModel<OathboundRenderState> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("scorchedarchitect", "oathbound"), "main");

    /** The whole part tree, so every part can be reset before posing. */
    private final ModelPart root;
    private final ModelPart cloak;
    private final ModelPart leftWing;
    private final ModelPart rightWing;
    private final ModelPart shield;
    private final ModelPart staff;
    private final ModelPart blade;

    /** Copies a rotation onto a part's angles. */
    private static void rotation(ModelPart part, HandArticulation.Rotation turn) {
        part.xRot = (float) turn.pitch();
        part.yRot = (float) turn.yaw();
        part.zRot = (float) turn.roll();
    }

    /**
     * Every getChild name must exist in the mesh built by layer(), or construction fails.
     */
    public OathboundModel(ModelPart root) {
        super(root);
        this.root = root;
        // The cloak hangs from the torso so it follows the body's rotation.
        this.cloak = this.body.getChild("mantle");
        this.leftWing = this.body.getChild("left_wing");
        this.rightWing = this.body.getChild("right_wing");
        this.shield = this.leftArm.getChild("shield");
        this.staff = this.rightArm.getChild("staff");
        this.blade = this.rightArm.getChild("blade");
    }

    public static LayerDefinition layer() {
        MeshDefinition def = HumanoidModel.createMesh(new CubeDeformation(0f), 0f);
        PartDefinition root = def.getRoot();

        // The head has no cubes of its own and only carries the helm, visor, crest and horns.
        root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(16, 16).addBox(-3.8f, 0f, -2f, 7.6f, 11.5f, 4f),
                PartPose.ZERO);
        root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                        .texOffs(40, 16).addBox(-1.5f, -2f, -1.8f, 3.5f, 12f, 3.6f),
                PartPose.offset(5f, 2f, 0f));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                        .texOffs(40, 16).addBox(-2f, -2f, -1.8f, 3.5f, 12f, 3.6f),
                PartPose.offset(-5f, 2f, 0f));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                        .texOffs(0, 16).addBox(-1.8f, 0f, -1.8f, 3.6f, 12f, 3.6f),
                PartPose.offset(2f, 12f, 0f));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                        .texOffs(0, 16).addBox(-1.8f, 0f, -1.8f, 3.6f, 12f, 3.6f),
                PartPose.offset(-2f, 12f, 0f));

        PartDefinition head = root.getChild("head");
        // The great helm takes the place of the bare head.
        head.addOrReplaceChild("helm", CubeListBuilder.create()
                        .texOffs(32, 0).addBox(-3.8f, -8.5f, -3.8f, 7.6f, 8.5f, 7.6f),
                PartPose.ZERO);
        // The visor slit.
        head.addOrReplaceChild("visor", CubeListBuilder.create()
                        .texOffs(64, 0).addBox(-2.9f, -5.3f, -4.0f, 5.8f, 0.65f, 0.4f),
                PartPose.ZERO);
        // The crest, slightly tilted.
        head.addOrReplaceChild("crest", CubeListBuilder.create()
                        .texOffs(80, 0).addBox(-0.8f, -13f, -1f, 1.6f, 6f, 5f),
                PartPose.rotation(-0.16f, 0f, 0f));
        // Horns, angled outward; shown only on hostiles.
        for (int side : new int[] {-1, 1}) {
            // This produces "horn-1" and "horn1", the exact names setupAnim looks up.
            head.addOrReplaceChild("horn" + side, CubeListBuilder.create()
                            .texOffs(80, 0).addBox(-1f, -7f, -1f, 2f, 8f, 2f),
                    PartPose.offsetAndRotation(side * 3, -7f, 0f, 0f, 0f, side * 0.65f));
        }

        // Breastplate over the torso.
        PartDefinition body = root.getChild("body");
        body.addOrReplaceChild("cuirass", CubeListBuilder.create()
                        .texOffs(32, 24).addBox(-4.2f, -0.3f, -2.5f, 8.4f, 9.8f, 5f),
                PartPose.ZERO);
        // The mantle hangs down the back.
        body.addOrReplaceChild("mantle", CubeListBuilder.create()
                        .texOffs(64, 24).addBox(-5f, 0f, 0f, 10f, 16f, 1f),
                PartPose.offset(0f, 0f, 3f));

        // Per side: pauldron and gauntlet on the arm, greave on the leg, and a wing on the back.
        for (String arm : new String[] {"left", "right"}) {
            // Side sign, +1 for left and -1 for right. It mirrors offsets, box starts and
            // rotations.
            int yaw = arm.equals("left") ? 1 : -1;
            PartDefinition limb = root.getChild(arm + "_arm");
            limb.addOrReplaceChild("pauldron", CubeListBuilder.create()
                            .texOffs(32, 48).addBox(-2.4f, -2.7f, -2.6f, 4.8f, 3.8f, 5.2f),
                    PartPose.offset(yaw * 0.6f, 0f, 0f));
            // Armored forearm.
            limb.addOrReplaceChild("gauntlet", CubeListBuilder.create()
                            .texOffs(64, 48).addBox(-2.1f, 5f, -2.1f, 4.2f, 4.5f, 4.2f),
                    PartPose.ZERO);
            // Greave over the lower leg.
            root.getChild(arm + "_leg").addOrReplaceChild("greave", CubeListBuilder.create()
                            .texOffs(88, 48).addBox(-2.3f, 3f, -2.8f, 4.6f, 9f, 5.1f),
                    PartPose.ZERO);
            // Wing bone reaching outward from the back, with a tip segment at its end.
            PartDefinition wing = body.addOrReplaceChild(arm + "_wing", CubeListBuilder.create()
                            .texOffs(0, 80).addBox(yaw > 0 ? 0f : -15f, -1f, 0f, 15f, 2f, 2f),
                    PartPose.offset(yaw * 3, -1f, 4f));
            // The tip joint sits at 14 along a bone 15 long, so the two segments overlap by one
            // unit.
            PartDefinition tip = wing.addOrReplaceChild("tip", CubeListBuilder.create()
                            .texOffs(0, 86).addBox(yaw > 0 ? 0f : -15f, -1f, 0f, 15f, 2f, 1.5f),
                    PartPose.offset(yaw * 14, 0f, 0f));
            // Seven feathers hang from the wing bone and seven pinions from the tip,
            // spaced along the span and fanned outward.
            for (int finger = 0; finger < 7; finger++) {
                // Feathers sit at 2 to 13.4 along the bone and grow from 9 to 15 long. They fan
                // from 0.35 to 0.65 rad.
                float reach = 2f + finger * 1.9f;
                wing.addOrReplaceChild("feather_" + finger, CubeListBuilder.create()
                                .texOffs(40 + finger * 4, 80).addBox(-1f, 0f, -0.4f, 2f, 9 + finger, 1f),
                        PartPose.offsetAndRotation(
                                yaw * reach,
                                0f,
                                0f,
                                0f,
                                0f,
                                -yaw * (0.35f + finger * 0.05f)));
                // Pinions sit at 1 to 12.4 along the tip and shrink from 14 to 8 long. They fan
                // from 0.8 down to 0.41 rad.
                tip.addOrReplaceChild("pinion_" + finger, CubeListBuilder.create()
                                .texOffs(76 + finger * 4, 80).addBox(-1f, 0f, -0.3f, 2f, 14 - finger, 1f),
                        PartPose.offsetAndRotation(
                                yaw * (1f + finger * 1.9f),
                                0f,
                                0f,
                                0f,
                                0f,
                                -yaw * (0.8f - finger * 0.065f)));
            }
        }

        root.getChild("left_arm").addOrReplaceChild("shield", CubeListBuilder.create()
                        .texOffs(0, 104).addBox(-4f, -2f, -4.6f, 8f, 13f, 2f),
                PartPose.offset(0f, 4f, 0f));
        // Staff: a long shaft with a block head.
        root.getChild("right_arm").addOrReplaceChild("staff", CubeListBuilder.create()
                        .texOffs(32, 104).addBox(-0.7f, -15f, -0.7f, 1.4f, 29f, 1.4f)
                        .texOffs(40, 104).addBox(-2.5f, -19f, -2.5f, 5f, 5f, 5f),
                PartPose.offset(0f, 8f, -1f));
        // Sword: grip, cross-guard and a long blade.
        root.getChild("right_arm").addOrReplaceChild("blade", CubeListBuilder.create()
                        .texOffs(60, 104).addBox(-0.7f, -1f, -2.3f, 1.4f, 6f, 1.4f)
                        .texOffs(72, 104).addBox(-3f, -2f, -2.3f, 6f, 1f, 1.4f)
                        .texOffs(90, 104).addBox(-1f, -21f, -2f, 2f, 19f, 0.8f),
                PartPose.offset(0f, 8f, 0f));

        // The texture size must match the glow and skin textures drawn with this model.
        return LayerDefinition.create(def, 128, 144);
    }

    @Override
    public void setupAnim(OathboundRenderState state) {
        int role = state.role;
        float ticks = state.ageInTicks;
        float gait = state.walkAnimationSpeed;

        // The reset must come first. Below, y and xRot are raised with +=, and role-specific
        // angles are only set for some roles, so stale values would otherwise carry into the next
        // frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        super.setupAnim(state);

        // Hostiles wear horns instead of the crest.
        boolean hostile = state.hostile;
        head.getChild("crest").visible = !hostile;
        ModelPart hornR = head.getChild("horn-1");
        head.getChild("horn1").visible = hostile;
        hornR.visible = hostile;

        // The mantle is shorter on hostiles and swings out with movement and a slow breath.
        cloak.yScale = hostile ? 0.55f : 1.0f;
        float draw = (float) Math.sin(ticks * 0.105);
        float frond = (float) Math.sin(ticks * 0.055);
        // abs makes walking backward lift the cloak too. At rest with frond 0 the angle is 0.13
        // rad.
        cloak.xRot = 0.13f + Math.abs(gait) * 0.32f + frond * 0.04f;

        // Parts shown per role.
        leftWing.visible = rightWing.visible = role == 2 || role == 5;
        shield.visible = role == 0 || role == 6;
        staff.visible = role == 1 || role == 4 || role == 2 || role == 5;
        blade.visible = role == 0 || role == 3 || role == 6;

        if (role == 2 || role == 5) {
            // Wing pose comes from the shared wing motion, mirrored for the right side.
            WingMotion.Pose wingstroke = WingMotion.sample(ticks, state.entitySeed);
            leftWing.yRot = (float) wingstroke.sweep();
            // The right side mirrors the left by negating yaw and roll. Feather pitch is shared
            // unnegated.
            rightWing.yRot = -leftWing.yRot;
            leftWing.zRot = (float) wingstroke.flap();
            rightWing.zRot = -leftWing.zRot;
            leftWing.getChild("tip").yRot = (float) wingstroke.tip();
            rightWing.getChild("tip").yRot = -leftWing.getChild("tip").yRot;
            // Feathers bend with the stroke, the outer ones more; pinions bend further still.
            for (int finger = 0; finger < 7; finger++) {
                // The scale runs from 0.5 for finger 0 up to 1.25 for finger 6.
                float beat = (float) (wingstroke.feather() * (0.5 + finger / 8.0));
                leftWing.getChild("feather_" + finger).xRot = beat;
                rightWing.getChild("feather_" + finger).xRot = beat;
                leftWing.getChild("tip").getChild("pinion_" + finger).xRot = beat * 1.35f;
                rightWing.getChild("tip").getChild("pinion_" + finger).xRot = beat * 1.35f;
            }
            // Legs and body lean further with horizontal speed.
            float stride = (float) Math.min(1.0, state.horizontalSpeed * 3.0);
            leftLeg.xRot = 0.25f + frond * 0.05f + stride * 0.15f;
            rightLeg.xRot = 0.40f - frond * 0.05f + stride * 0.15f;
            body.xRot = 0.06f + stride * 0.12f;
        }

        // For progress in 0..1, this is 0 at both ends and peaks at 1 halfway.
        double swing = Math.sin(Math.PI * state.swingAnimation);
        // Every positive role replaces the inherited arm pose, so only role 0 or below can guard.
        if (role > 0) {
            rightArm.xRot = -0.28f - (float) swing * 0.85f;   // Aim / cast beyond the rest pose
            rightArm.zRot = 0.10f;
            leftArm.xRot = -0.40f - (float) swing * 0.50f;    // Bracing arm follows the effort
        } else if (state.guarding) {
            // The shield arm comes up to cover.
            leftArm.xRot = -1.05f;
            leftArm.yRot = 0.35f;
            body.yRot = 0.12f;
        }

        // Downed: slumped forward with bent legs and lowered arms.
        if (state.downed) {
            // Downed comes after the role and guard poses, so it overrides them. A slash below
            // still overrides arms and body.
            body.xRot = 0.62f;
            head.xRot = 0.38f;
            leftLeg.xRot = -1.10f;
            rightLeg.xRot = -0.65f;
            rightArm.xRot = leftArm.xRot = -0.40f;
            cloak.xRot = 0.35f;
        }

        if (state.slashPose != null) {
            SentinelMotion.Pose slash = state.slashPose;
            rotation(rightArm, slash.right());
            rotation(leftArm, slash.left());
            // Role 5 keeps its flight pitch through the slash.
            float inherited = state.role == 5 ? body.xRot : 0f;
            rotation(body, slash.body());
            body.xRot += inherited;
            // The crouch lowers body, head and arms but not the legs, so the feet stay put.
            body.y += (float) slash.crouch();
            head.y += (float) slash.crouch();
            leftArm.y += (float) slash.crouch();
            rightArm.y += (float) slash.crouch();
            // The head turns back against part of the body's yaw.
            head.yRot -= body.yRot * 0.35f;
            // Only a forward lean lifts the cloak. A backward lean adds nothing.
            cloak.xRot += Math.max(0f, body.xRot) * 0.4f;
        }

        // The helm replaces the hat layer.
        hat.visible = false;
    }
}
