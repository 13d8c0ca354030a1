/*
 * An unstackable, fire-resistant chart item whose display name is the name of the first note
 * parsed from the "Drawing" string in its chart data, or a fixed title when there are none. Using
 * it on the server passes the player and held stack to StarSurvey.paper.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.core.StarCharts;
import com.dorrolia.scorchedarchitect.port.PortItems;
import com.dorrolia.scorchedarchitect.world.StarSurvey;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class PrintedStarChart extends Item {
    public PrintedStarChart() { super(PortItems.properties("printed_star_chart").stacksTo(1).fireResistant()); }

    @Override public Component getName(ItemStack stack) {
        // The name is rebuilt on every call from the stored drawing, so changing the drawing
        // renames the item at once; an empty note list gives the default title.
        List<StarCharts.Note> notes = StarCharts.notes(StarSurvey.getString(StarSurvey.chart(stack), "Drawing"));
        return Component.literal(notes.isEmpty() ? "Printed Star Chart" : notes.get(0).name());
    }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the server copy calls paper, and both sides return SUCCESS whatever paper does.
        if (player instanceof ServerPlayer serverPlayer) StarSurvey.paper(serverPlayer, player.getItemInHand(hand));
        return InteractionResult.SUCCESS;
    }
}
