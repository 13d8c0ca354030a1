/*
 * Captures on the main thread how a living entity is posed and what of it is hidden during
 * rituals, cinematics, devouring scenes, grab rides and relic bow draws. capture reads
 * ItemRitualPoses, CinematicCamera, DevouringScene, RelicDrawState and the worn armor; get fetches
 * the frame from a render state implementing PortActorFrameAccess, else returns null.
 */
package com.dorrolia.scorchedarchitect.client;

/**
 * Actor state captured on the main thread for rendering.
 *
 * @param ritualRight side of the ritual pose: the use hand for item rituals, otherwise the main arm
 * @param useRight whether the item in use is held on the right side
 * @param hideActor the local player is hidden from its own camera
 */
public record PortActorFrame(ItemRitualPoses.Frame ritual,
		boolean ritualRight,
		double starAge,
		double relicAge,
		boolean useRight,
		com.dorrolia.scorchedarchitect.core.CinematicKind grabKind,
		double grabAge,
		double bowWeight, boolean bowRight,
		boolean hideArmor, boolean hideHeld, boolean authoredCape, boolean hideActor, boolean hideName) {

	public static PortActorFrame get(Object state) {
		return state instanceof PortActorFrameAccess access ? access.architect$frame() : null;
	}

	public static PortActorFrame capture(net.minecraft.world.entity.LivingEntity actor, float partialTick) {
		var ritual = ItemRitualPoses.frame(actor, partialTick);
		var star = CinematicCamera.kind();
		boolean intendedRight = actor.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT;
		// The used hand is on the right when main arm and used hand agree: a right arm using the
		// main hand, or a left arm using the off hand.
		boolean useRight = intendedRight == (actor.getUsedItemHand() == net.minecraft.world.InteractionHand.MAIN_HAND);
		boolean ritualRight = ritual != null && ritual.kind().itemRitual() ? useRight : intendedRight;
		// A value of -1 marks no star cinematic; the age is sampled only when a star cinematic
		// runs and this actor owns it.
		double starAge = star != null && star.star()
				&& actor.getUUID().equals(CinematicCamera.owner())
						? CinematicCamera.sampleAge(partialTick) : -1;
		double relicAge = DevouringScene.actorAge(actor.getUUID(), partialTick);
		// When the devouring scene gives no age, falls back to the ticks the WORLD_EATER has been
		// in use plus the partial tick.
		if (relicAge < 0 && actor.isUsingItem()
				&& actor.getUseItem().is(com.dorrolia.scorchedarchitect.init.ItemRegistry.WORLD_EATER.get()))
			relicAge = actor.getTicksUsingItem() + partialTick;
		var vehicle = actor.getVehicle() instanceof com.dorrolia.scorchedarchitect.entity.GrabAnchorEntity grab ?
				grab : null;
		double bowWeight = 0;
		boolean bowRight = intendedRight;
		// No bow pose while riding a GrabAnchorEntity; otherwise the first hand holding a
		// HORIZON_PIERCER with positive pose weight sets both weight and side.
		if (vehicle == null)
			for (var hand : net.minecraft.world.InteractionHand.values()) {
				var stack = actor.getItemInHand(hand);
				if (!stack.is(com.dorrolia.scorchedarchitect.init.ItemRegistry.HORIZON_PIERCER.get())) continue;
				double use = actor.isUsingItem() && actor.getUseItem() == stack ? actor.getTicksUsingItem() + partialTick : -1;
				double weight = RelicDrawState.poseWeight(stack, (double) actor.level().getGameTime() + partialTick, use);
				if (weight <= 0) continue;
				bowWeight = weight;
				bowRight = intendedRight == (hand == net.minecraft.world.InteractionHand.MAIN_HAND);
				break;
			}
		// Any FracturedArmorItem worn in one of the four armor slots overrides the camera's armor
		// hiding below.
		boolean fractured = false;
		for (var slot : new net.minecraft.world.entity.EquipmentSlot[]{
				net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
				net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET})
			if (actor.getItemBySlot(slot).getItem() instanceof com.dorrolia.scorchedarchitect.item.FracturedArmorItem)
				fractured = true;
		boolean heldRise = ritual != null
				&& (ritual.kind() == com.dorrolia.scorchedarchitect.core.CinematicKind.GROUND_ARRIVAL
						|| ritual.kind().returning() || ItemRitualPoses.companion(actor));
		boolean authoredCape = ritual != null || DevouringScene.actor(actor) || vehicle != null || starAge >= 0;
		var mc = net.minecraft.client.Minecraft.getInstance();
		boolean self = actor == mc.player;
		// Hides the local player from itself when the cinematic camera asks, or while an attached
		// devouring scene is under age 65 and the camera is within 1.2 blocks of the eyes, 1.44
		// being 1.2 squared.
		boolean viewOwner = self && (CinematicCamera.hidesSelf(actor.getEyePosition(partialTick))
				|| DevouringScene.attached()
						&& DevouringScene.age(partialTick) < 65.0
						&& mc.gameRenderer.mainCamera().position().distanceToSqr(actor.getEyePosition(partialTick)) < 1.44);
		boolean silenced = ritual != null || DevouringScene.attached() && DevouringScene.actor(actor);
		return new PortActorFrame(ritual, ritualRight, starAge, relicAge, useRight, vehicle == null ? null : vehicle.visualKind(),
				vehicle == null ? 0 : vehicle.visualAge(partialTick), bowWeight, bowRight,
				CinematicCamera.hideArmor(actor.getUUID()) && !fractured, heldRise, authoredCape, viewOwner, silenced);
	}
}
