/*
 * Supplies custom armour models for an item through NeoForge's client item extensions.
 * `getHumanoidArmorModel` reads the stack's equippable component to find the slot and returns a
 * cached model for that slot. Each model is built once by `model`: a humanoid mesh whose head,
 * body, arm and leg parts are stone shells with metal trim and ember marks. The mesh is baked
 * against a 128x128 texture. Stacks without an equippable component keep the game's original
 * model.
 */
package com.dorrolia.scorchedarchitect.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class FracturedArmorVisuals implements IClientItemExtensions {
    /**
     * Filled lazily, so each slot's model is baked on first use and reused afterwards.
     */
    private final java.util.Map<EquipmentSlot, PortArmorModel> models =
            new java.util.EnumMap<>(EquipmentSlot.class);

    @Override
    public Model getHumanoidArmorModel(ItemStack stack, EquipmentClientInfo.LayerType type, Model original) {
        var equippable = stack.get(DataComponents.EQUIPPABLE);
        // Without an equippable component no slot is known, so the vanilla model stays in use.
        if (equippable == null) return original;
        EquipmentSlot slot = equippable.slot();
        // One model per slot; leggings use a thinner shell.
        return models.computeIfAbsent(slot,
                s -> model(s == EquipmentSlot.LEGS ? 0.20F : 0.55F, s));
    }

    // Texture regions on the 128x128 armour sheet.
    private static CubeListBuilder stone() {
        return CubeListBuilder.create().texOffs(68, 3);
    }
    private static CubeListBuilder metal(CubeListBuilder b) {
        return b.texOffs(10, 8);
    }
    private static CubeListBuilder ember(CubeListBuilder b) {
        return b.texOffs(80, 80);
    }

    private static PortArmorModel model(float inflate, EquipmentSlot slot) {
        // The base mesh takes the same inflation, and every named part is then replaced below.
        MeshDefinition mesh = HumanoidModel.createMesh(new CubeDeformation(inflate), 0F);
        PartDefinition root = mesh.getRoot();
        // Only the stone shells use this inflation; the trim and ember boxes are added at their
        // exact sizes.
        var shell = new CubeDeformation(inflate);

        // Head: stone shell with metal trim and ember marks.
        CubeListBuilder head = stone()
                .addBox(-4F, -8F, -4F, 8F, 8F, 8F, shell);
        // `texOffs` moves the UV origin of the same builder, so each later box takes metal UVs;
        // the order stone, metal, ember decides every box's texture.
        metal(head)
                .addBox(-4.3F, -7.9F, -4.7F, 8.6F, 0.7F, 0.7F)
                .addBox(-4.4F, -1.6F, -4.6F, 1.0F, 1.6F, 0.8F)
                .addBox(3.4F, -1.6F, -4.6F, 1.0F, 1.6F, 0.8F);
        ember(head)
                .addBox(-3.5F, -4.0F, -4.64F, 2.5F, 0.18F, 0.16F)
                .addBox(1.5F, -6.1F, -4.64F, 0.18F, 2.4F, 0.16F);
        // Parts use a zero pose so they follow the humanoid pivots set by the model.
        root.addOrReplaceChild("head", head, PartPose.ZERO);
        // Empty hat part, so only the head shell renders.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);

        CubeListBuilder body = stone()
                .addBox(-4F, 0F, -2F, 8F, 12F, 4F, shell);
        metal(body)
                .addBox(-4.6F, 0.2F, -2.7F, 9.2F, 0.55F, 0.8F)
                .addBox(-4.6F, 10.9F, -2.7F, 9.2F, 0.65F, 0.8F)
                .addBox(-0.25F, 1F, -2.76F, 0.5F, 8.8F, 0.18F);
        ember(body)
                .addBox(-2.4F, 3.2F, -2.8F, 0.2F, 3.8F, 0.16F)
                .addBox(-2.4F, 6.9F, -2.8F, 1.8F, 0.2F, 0.16F)
                .addBox(1.2F, 1.4F, -2.8F, 0.2F, 3.5F, 0.16F);
        root.addOrReplaceChild("body", body, PartPose.ZERO);

        // Each pass builds one arm and one leg; left and right differ only in box x, pivot and
        // part name.
        for (boolean left : new boolean[] {false, true}) {
            // Right arm boxes span -3 to 1 about a pivot at -5, and left boxes span -1 to 3 about
            // +5, so both sit mirrored around the body.
            float x = left ? -1F : -3F;
            CubeListBuilder arm = stone()
                    .addBox(x, -2F, -2F, 4F, 12F, 4F, shell);
            metal(arm)
                    .addBox(x - 0.7F, -2.5F, -2.7F, 5.4F, 1.1F, 5.4F)
                    .addBox(x - 0.55F, 7.7F, -2.65F, 5.1F, 0.6F, 5.3F);
            ember(arm)
                    .addBox(x + 1.2F, 0.8F, -2.7F, 0.18F, 4.6F, 0.16F);
            root.addOrReplaceChild(left ? "left_arm" : "right_arm", arm,
                    PartPose.offset(left ? 5F : -5F, 2F, 0F));

            CubeListBuilder leg = stone()
                    .addBox(-2F, 0F, -2F, 4F, 12F, 4F, shell);
            metal(leg)
                    .addBox(-2.5F, 5.2F, -2.7F, 5F, 1.1F, 0.8F)
                    .addBox(-2.5F, 10.5F, -2.7F, 5F, 0.7F, 5.4F);
            ember(leg)
                    .addBox(0.8F, 1.0F, -2.72F, 0.18F, 3.5F, 0.12F)
                    .addBox(-1.1F, 7.2F, -2.72F, 0.18F, 2.7F, 0.12F);
            // Leg pivots sit at ±1.9 and y 12, the hip height where the 12-tall body ends.
            root.addOrReplaceChild(left ? "left_leg" : "right_leg", leg,
                    PartPose.offset(left ? 1.9F : -1.9F, 12F, 0F));
        }
        // The 128x128 size must match the UV offsets above, or the regions sample the wrong part
        // of the sheet.
        return new PortArmorModel(
                LayerDefinition.create(mesh, 128, 128).bakeRoot(), slot);
    }
}
