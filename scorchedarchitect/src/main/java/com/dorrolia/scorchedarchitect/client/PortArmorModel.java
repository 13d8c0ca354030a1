/*
 * Armor model whose part visibility is reset after each humanoid pose setup, so the slot's parts
 * follow the animated pose while the rest stay hidden.
 */
package com.dorrolia.scorchedarchitect.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/** Humanoid armor model that shows only the parts of its slot; HEAD excludes the hat layer. */
final class PortArmorModel extends HumanoidModel<HumanoidRenderState> {

	private final net.minecraft.world.entity.EquipmentSlot slot;

	PortArmorModel(net.minecraft.client.model.geom.ModelPart root, net.minecraft.world.entity.EquipmentSlot slot) {
		super(root);
		this.slot = slot;
	}

	@Override
	public void setupAnim(HumanoidRenderState state) {
		super.setupAnim(state);
		// Clear every part, then the switch re-enables just this slot's set; a slot outside the
		// four armor slots shows nothing.
		head.visible = body.visible = leftArm.visible = rightArm.visible = leftLeg.visible = rightLeg.visible = false;
		hat.visible = false;
		switch (slot) {
			case HEAD -> head.visible = true;
			case CHEST -> body.visible = leftArm.visible = rightArm.visible = true;
			case LEGS -> body.visible = leftLeg.visible = rightLeg.visible = true;
			case FEET -> leftLeg.visible = rightLeg.visible = true;
			default -> {
			}
		}
	}
}
