/*
 * Handles a wrench click on a starwire piece or filter. A filter is switched. For a piece, the
 * clicked end is found and that end's port for the piece's ink is toggled, then a click sound
 * plays and a message names the ink, the side and whether the port is now open or closed. The work
 * runs on the server only.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.port.PortItems;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Opens or closes the starwire port at the clicked end of a piece, or switches a filter.
 */
public final class StarwireWrench extends Item {
	public StarwireWrench() {
		super(PortItems.properties("starwire_wrench").stacksTo(1));
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		Level level = context.getLevel();
		BlockPos pos = context.getClickedPos();
		BlockState state = StarwireCover.state(level, pos);
		Player player = context.getPlayer();
		if (!(state.getBlock() instanceof StarwirePiece) && !(state.getBlock() instanceof StarwireFilter)
			|| player == null)
			return InteractionResult.PASS;
		// The client only reports SUCCESS; the server runs the same call and makes the change.
		if (!(level instanceof ServerLevel server))
			return InteractionResult.SUCCESS;
		if (!level.mayInteract(player, pos) || !player.mayUseItemAt(pos, context.getClickedFace(),
			context.getItemInHand()))
			return InteractionResult.FAIL;
		if (state.getBlock() instanceof StarwireFilter) {
			return StarwireFilter.switchAt(level, pos, state, player, new BlockHitResult(
				context.getClickLocation(), context.getClickedFace(), pos, false));
		}
		BlockState material = state;
		// An assembly holds several parts, so the part under the click decides the ink and the
		// end, while the toggle still gets the assembly's own state.
		if (state.getBlock() instanceof StarwireAssembly) {
			if (!(StarwireCover.entity(level, pos) instanceof StarwireAssembly.Parts parts))
				return InteractionResult.FAIL;
			StarwireMining.Target target = StarwireMining.atPoint(parts, level, pos, player,
				context.getClickLocation());
			if (target == null)
				return InteractionResult.FAIL;
			material = target.material();
		}
		StarwirePiece.Ink ink = ((StarwirePiece) material.getBlock()).ink();
		// The click point is made relative to the block center before an end is picked; if no end
		// can be chosen, the player gets a hint and nothing is toggled.
		Direction side = StarwirePorts.end(material, context.getClickedFace(),
			context.getClickLocation().subtract(Vec3.atCenterOf(pos)));
		if (side == null) {
			player.sendSystemMessage(Component.translatable("item.scorchedarchitect.starwire_wrench.aim"));
			return InteractionResult.SUCCESS;
		}
		if (!StarwirePorts.toggle(server, pos, state, ink, side))
			return InteractionResult.FAIL;
		// The port is read back after the toggle, so the pitch (0.8 closed, 1.2 open) and the
		// message show the new status.
		boolean closed = StarwirePorts.closed(server, pos, ink, side);
		level.playSound(null, pos, SoundEvents.TRIPWIRE_CLICK_ON, SoundSource.BLOCKS,
			0.6f, closed ? 0.8f : 1.2f);
		player.sendSystemMessage(Component.translatable(closed
				? "item.scorchedarchitect.starwire_wrench.closed"
				: "item.scorchedarchitect.starwire_wrench.open",
			ink.name().toLowerCase(Locale.ROOT), side.getName()));
		return InteractionResult.SUCCESS;
	}
}
