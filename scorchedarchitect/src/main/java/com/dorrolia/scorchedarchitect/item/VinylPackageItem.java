/*
 * Item whose use, when level.f_46443_ is false and the m_41519_ check on player.m_36335_() passes,
 * spends one package and creates one new stack per entry of MusicDiscs.items() for the player. The
 * same use also records a stat and plays a sound, and its tooltip adds a fixed gray line.
 */
package com.dorrolia.scorchedarchitect.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class VinylPackageItem extends Item {
    public VinylPackageItem() {
        super(new Properties().m_41487_(16).m_41486_().m_41497_(Rarity.EPIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && !player.m_36335_().m_41519_(this)) {
            // One package is consumed unless instabuild is set.
            if (!player.m_150110_().instabuild) stack.m_41774_(1);
            // Written on the same m_36335_() object the gate above reads, keyed by this item with
            // 20.
            player.m_36335_().m_41524_(this, 20);
            // One fresh stack per list entry, so duplicate entries yield duplicate discs.
            for (Item item : MusicDiscs.items()) {
                ItemStack disc = new ItemStack(item);
                // m_36176_ runs only when m_36356_ returns false, and a null drop is skipped so
                // the follow-up calls never see null.
                if (!player.m_36356_(disc)) {
                    ItemEntity drop = player.m_36176_(disc, false);
                    if (drop != null) {
                        drop.m_149678_();
                        drop.m_266426_(player.m_20148_());
                    }
                }
            }
            player.m_36246_(Stats.f_12982_.m_12902_(this));
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_184214_, SoundSource.PLAYERS, 1f, .85f);
        }
        // The holder is built from level.f_46443_, so client and server calls return different
        // results around the same stack.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237113_("Open to receive the complete 20-record score collection.")
                .m_130940_(net.minecraft.ChatFormatting.GRAY));
    }
}
