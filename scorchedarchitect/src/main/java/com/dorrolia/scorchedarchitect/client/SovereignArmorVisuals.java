/*
 * Supplies a custom armor model for worn items: each equipment slot gets one model, baked on first
 * request from a vanilla humanoid mesh plus extra parts, then reused for every later stack in that
 * slot. Every slot other than legs gets head crown spikes, a chest brace, tilted shoulder plates
 * and knee plates; the legs mesh stays plain with a thinner inflation.
 */
package com.dorrolia.scorchedarchitect.client;

import java.util.EnumMap;
import java.util.Map;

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
import net.minecraft.world.item.equipment.Equippable;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class SovereignArmorVisuals implements IClientItemExtensions {

    /**
     * Cache of baked models, one per slot, filled lazily by getHumanoidArmorModel; it belongs to
     * this instance, so separate instances bake their own.
     */
    private final Map<EquipmentSlot, PortArmorModel> models = new EnumMap<>(EquipmentSlot.class);

    private static PortArmorModel create(EquipmentSlot slot) {
        boolean legs = slot == EquipmentSlot.LEGS;
        // Legs use the smaller 0.5 inflation and other slots 1.0, so the leg layer hugs the body
        // more tightly than the other layers.
        MeshDefinition mesh = HumanoidModel.createMesh(new CubeDeformation(legs ? 0.5F : 1.0F), 0.0F);
        PartDefinition root = mesh.getRoot();
        if (!legs) {
            // Crown spikes on both sides of the head.
            for (int side : new int[] {-1, 1}) {
                // Three spikes per side: i=1 is one unit taller (5 instead of 4), and each step
                // moves a spike 0.7 outward and 1.8 back, so side 1, i=2 sits at x 3.4, z -2.6;
                // the tilt is mirrored by side.
                for (int i = 0; i < 3; i++) {
                    root.getChild("head").addOrReplaceChild(
                            "crown_" + side + "_" + i, CubeListBuilder.create()
                                    .texOffs(0, 32)
                                    .addBox(-0.7F, -4F - (i % 2), -0.8F, 1.4F, 4F + (i % 2), 1.6F),
                            PartPose.offsetAndRotation(side * (2.0F + i * 0.7F),
                                    -8.0F, 1.0F - i * 1.8F, 0.0F, 0.0F, side * 0.13F));
                }
            }

            // A brace over the chest.
            root.getChild("body").addOrReplaceChild("heart_cage", CubeListBuilder.create()
                    .texOffs(16, 32)
                    .addBox(-2.6F, 2.0F, -3.8F, 5.2F, 6.0F, 1.6F), PartPose.ZERO);
            for (String side : new String[] {"left", "right"}) {
                // sign mirrors the 0.14 radian pauldron tilt so the two shoulders lean in opposite
                // directions.
                float sign = side.equals("left") ? 1.0F : -1.0F;
                root.getChild(side + "_arm").addOrReplaceChild("pauldron", CubeListBuilder.create()
                        .texOffs(32, 32)
                        .addBox(-3.0F, -4.0F, -3.0F, 6.0F, 5.0F, 6.0F),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -sign * 0.14F));
                root.getChild(side + "_leg").addOrReplaceChild("knee", CubeListBuilder.create()
                        .texOffs(16, 48)
                        .addBox(-2.4F, 4.0F, -3.4F, 4.8F, 4.0F, 1.6F), PartPose.ZERO);
            }
        }
        // All texture offsets used above (up to 32, 48) fall inside the 64 by 64 sheet declared
        // here.
        return new PortArmorModel(LayerDefinition.create(mesh, 64, 64).bakeRoot(), slot);
    }

    @Override
    public Model getHumanoidArmorModel(ItemStack stack, EquipmentClientInfo.LayerType layerType, Model original) {
        Equippable equipped = stack.get(DataComponents.EQUIPPABLE);
        if (equipped == null) {
            return original; // not equippable: keep the original model
        }
        EquipmentSlot slot = equipped.slot();
        // layerType is ignored, so every layer of a slot gets the same cached model; only the
        // first call for a slot bakes it.
        return models.computeIfAbsent(slot, SovereignArmorVisuals::create);
    }
}
