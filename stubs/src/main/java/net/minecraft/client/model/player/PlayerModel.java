// Stand-in for Minecraft's net.minecraft.client.model.player.PlayerModel, written from the mod's callers.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public final ModelPart leftSleeve, rightSleeve, leftPants, rightPants, jacket;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        leftSleeve = leftArm.getChild("left_sleeve");
        rightSleeve = rightArm.getChild("right_sleeve");
        leftPants = leftLeg.getChild("left_pants");
        rightPants = rightLeg.getChild("right_pants");
        jacket = body.getChild("jacket");
    }

    public boolean slim() { return slim; }

    /**
     * Takes no deformation and builds every cube with none, unlike Minecraft's createMesh, which
     * takes a CubeDeformation to apply.
     */
    public static MeshDefinition createMesh(boolean slim) {
        CubeDeformation none = CubeDeformation.NONE;
        MeshDefinition mesh = HumanoidModel.createMesh(none, 0F);
        PartDefinition root = mesh.getRoot();
        float arm = slim ? 3F : 4F;
        PartDefinition left = root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(32, 48).addBox(-1F, -2F, -2F, arm, 12F, 4F, none), PartPose.offset(5F, 2F, 0F));
        left.addOrReplaceChild("left_sleeve", CubeListBuilder.create().texOffs(48, 48).addBox(-1F, -2F, -2F, arm, 12F, 4F, none.extend(0.25F)), PartPose.ZERO);
        PartDefinition right = root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16).addBox(-(arm - 1F), -2F, -2F, arm, 12F, 4F, none), PartPose.offset(-5F, 2F, 0F));
        right.addOrReplaceChild("right_sleeve", CubeListBuilder.create().texOffs(40, 32).addBox(-(arm - 1F), -2F, -2F, arm, 12F, 4F, none.extend(0.25F)), PartPose.ZERO);
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(16, 48).addBox(-2F, 0F, -2F, 4F, 12F, 4F, none), PartPose.offset(1.9F, 12F, 0F));
        leftLeg.addOrReplaceChild("left_pants", CubeListBuilder.create().texOffs(0, 48).addBox(-2F, 0F, -2F, 4F, 12F, 4F, none.extend(0.25F)), PartPose.ZERO);
        PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16).addBox(-2F, 0F, -2F, 4F, 12F, 4F, none), PartPose.offset(-1.9F, 12F, 0F));
        rightLeg.addOrReplaceChild("right_pants", CubeListBuilder.create().texOffs(0, 32).addBox(-2F, 0F, -2F, 4F, 12F, 4F, none.extend(0.25F)), PartPose.ZERO);
        root.getChild("body").addOrReplaceChild("jacket", CubeListBuilder.create().texOffs(16, 32).addBox(-4F, 0F, -2F, 8F, 12F, 4F, none.extend(0.25F)), PartPose.ZERO);
        return mesh;
    }
}
