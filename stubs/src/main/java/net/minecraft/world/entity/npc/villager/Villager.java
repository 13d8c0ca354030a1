// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.Villager, written from the mod's callers.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A novice librarian (the host's only villager): its offers are made the first time they are asked
 * for on the server, and using it opens its trade screen.
 */
public class Villager extends PathfinderMob {
    private MerchantOffers offers;

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    public MerchantOffers getOffers() {
        if (!(level() instanceof ServerLevel server)) throw new IllegalStateException("Cannot load Villager offers on the client");
        if (offers == null) {
            offers = new MerchantOffers();
            updateTrades(server);
        }
        return offers;
    }

    /** A novice librarian's two offers: paper for an emerald, and an enchanted book for emeralds and a book. */
    protected void updateTrades(ServerLevel level) {
        RandomSource random = level.getRandom();
        offers.add(new MerchantOffer(new ItemStack(Items.PAPER, 24), new ItemStack(Items.EMERALD)));
        var enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).listElements()
                .filter(e -> e.key().identifier().getNamespace().equals("minecraft")).toList();
        var enchantment = enchantments.get(random.nextInt(enchantments.size()));
        int enchantLevel = 1 + random.nextInt(enchantment.value().getMaxLevel());
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        var stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        stored.set(enchantment, enchantLevel);
        book.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
        int cost = Math.min(64, 2 + random.nextInt(5 + enchantLevel * 10) + 3 * enchantLevel);
        offers.add(new MerchantOffer(new ItemStack(Items.EMERALD, cost), new ItemStack(Items.BOOK), book));
    }

    /**
     * Using a living villager with offers opens its trade screen and sends the offers to the player;
     * a sneaking player's use passes on to the held item.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (!(player instanceof ServerPlayer trader) || !isAlive() || player.isSecondaryUseActive()) return InteractionResult.PASS;
        if (getOffers().isEmpty()) return InteractionResult.PASS;
        trader.openMenu(new SimpleMenuProvider((id, inventory, p) -> new MerchantMenu(id, inventory, getOffers()), getDisplayName()))
                .ifPresent(id -> trader.sendMerchantOffers(id, getOffers()));
        return InteractionResult.SUCCESS;
    }
}
