/*
 * Limits healing, strips outside beneficial potion effects, gates damage to the boss on attuned
 * armor, and applies periodic damage while a player's armor is fractured, all for players standing
 * in a live Architect arena. owner() decides arena membership on every call, and each rule is
 * skipped when it returns null. A per-player State carries the healing budget window, the health
 * expected at tick end, and the fracture and penalty timestamps. The heal event and the post-tick
 * pass draw on one budget: pre-tick records health, the heal event raises the expected value by
 * what it grants, and post-tick clamps any other gain against what is left.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.item.HandPassiveEffects;
import com.dorrolia.scorchedarchitect.item.SovereignAttunement;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Owns every arena survival rule: regen, potions, hand effects, and the four-slot armor gate. */
public final class ArenaSurvival { private ArenaSurvival() {}
 /**
  * Keyed weakly by player object, so an entry is dropped when the player object is collected;
  * tick() also removes it as soon as the player leaves every arena.
  */
 private static final Map<ServerPlayer,State> STATES=new WeakHashMap<>();
 /**
  * Damage type for the fracture penalty, resolved from the level's registry at the moment damage
  * is dealt.
  */
 private static final ResourceKey<DamageType> EXPOSURE=ResourceKey.create(Registries.DAMAGE_TYPE,Identifier.fromNamespaceAndPath("scorchedarchitect","armor_exposure"));
 /**
  * fracturedAt uses Long.MIN_VALUE to mean "not fractured", and penaltyAt uses -1 to mean "no
  * penalty scheduled". owner remembers the boss, so moving to a different boss starts a fresh
  * State.
  */
 private static final class State{UUID owner;long enteredAt,healAt,penaltyAt=-1,fracturedAt=Long.MIN_VALUE;float expected;double healedFraction;State(ServerPlayer p,ScorchedArchitectEntity boss){owner=boss.getUUID();enteredAt=healAt=p.level().getGameTime();expected=p.getHealth();}}

 /**
  * Takes the first boss whose arena holds the player: horizontally within arenaRadius+20 of the
  * anchor and within 96 blocks vertically. The 180-block box only narrows the entity search before
  * those checks run.
  */
 public static ScorchedArchitectEntity owner(ServerPlayer p){if(!EncounterDamage.valid(p))return null;return p.level().getEntitiesOfClass(ScorchedArchitectEntity.class,p.getBoundingBox().inflate(180),b->!b.isRemoved()&&b.isAlive()&&!b.dormant()&&b.encounter().phase().stage()>=0&&!ArenaBindings.excluded(b,p)&&p.position().subtract(b.arenaAnchor()).horizontalDistanceSqr()<=Math.pow(b.arenaRadius()+20.0,2)&&Math.abs(p.getY()-b.arenaAnchor().y)<96).stream().findFirst().orElse(null);}
 public static boolean required(ScorchedArchitectEntity boss){return !boss.rehearsalProfile()&&AttunementAccess.required();}
 public static boolean equipped(ServerPlayer p){return AttunementAccess.equipped(p);}
 public static boolean allowed(ItemStack stack,EquipmentSlot slot){return(slot==EquipmentSlot.HEAD||slot==EquipmentSlot.CHEST||slot==EquipmentSlot.LEGS||slot==EquipmentSlot.FEET)&&SovereignAttunement.has(stack);}
 /**
  * Refuses damage from an unequipped survival player, sending the overlay hint at most once per 40
  * ticks. The next allowed time is kept in the player's persistent data.
  */
 public static boolean mayDamage(ScorchedArchitectEntity boss,ServerPlayer p){if(required(boss)&&!p.isCreative()&&!p.isSpectator()&&!equipped(p)){long now=p.level().getGameTime();if(now>=p.getPersistentData().getLongOr("ArchitectArmorHint",0L)){p.getPersistentData().putLong("ArchitectArmorHint",now+40);p.sendOverlayMessage(Component.literal("ARMOR REQUIRED — equip the allowed armor in all four slots to damage the Architect."));}return false;}return true;}
 /**
  * Resets the healed fraction once a full ARENA_HEAL_INTERVAL has passed, or when game time has
  * gone backwards, so each window starts with a full budget.
  */
 private static State state(ServerPlayer p,ScorchedArchitectEntity b){State s=STATES.get(p);if(s==null||!s.owner.equals(b.getUUID())){s=new State(p,b);STATES.put(p,s);}long now=p.level().getGameTime();if(now-s.healAt>=ArchitectConfig.ARENA_HEAL_INTERVAL.get()||now<s.healAt){s.healAt=now;s.healedFraction=0;}return s;}
 /**
  * The budget is ARENA_HEAL_PERCENT of max health per second across the window. For example, at 1%
  * and a 100-tick interval the limit is 0.05, so with 20 max health a 3-point heal gets 1 point
  * and every later request in that window gets 0.
  */
 private static float permitHealing(ServerPlayer player,State state,float requested){double max=player.getMaxHealth();if(!Double.isFinite(max)||max<=0||!Float.isFinite(requested)||requested<=0)return 0;double limit=ArchitectConfig.ARENA_HEAL_PERCENT.get()/100*ArchitectConfig.ARENA_HEAL_INTERVAL.get()/20;float granted=(float)Math.min(requested,max*Math.max(0,limit-state.healedFraction));state.healedFraction+=granted/max;return granted;}
 /**
  * Only beneficial effects are targeted, with night vision and this mod's own effects exempt; an
  * effect with no registry id counts as foreign.
  */
 private static boolean suppressed(Holder<MobEffect> effect){Identifier id=BuiltInRegistries.MOB_EFFECT.getKey(effect.value());return effect.value().isBeneficial()&&effect!=MobEffects.NIGHT_VISION&&(id==null||!id.getNamespace().equals("scorchedarchitect"));}
 public static boolean preserveArmorEffect(Player player,Holder<MobEffect> effect){Identifier id=BuiltInRegistries.MOB_EFFECT.getKey(effect.value());return id!=null&&id.getNamespace().equals("scorchedarchitect")&&(player.level().isClientSide()||player instanceof ServerPlayer p&&owner(p)!=null);}
 /**
  * owner() is checked last because it runs an entity search, while the other checks are cheap.
  */
 public static boolean suppresses(ServerPlayer p,Holder<MobEffect> effect){return ArchitectConfig.SUPPRESS_POTIONS.get()&&suppressed(effect)&&!HandPassiveEffects.protects(p,effect)&&owner(p)!=null;}
 public static boolean suppressesIncoming(ServerPlayer p,MobEffectInstance effect){return ArchitectConfig.SUPPRESS_POTIONS.get()&&suppressed(effect.getEffect())&&!HandPassiveEffects.applying(p,effect)&&owner(p)!=null;}
 /**
  * Runs at lowest priority so its DO_NOT_APPLY result has the last word over earlier listeners.
  */
 @SubscribeEvent(priority=EventPriority.LOWEST) public static void effect(MobEffectEvent.Applicable e){if(e.getEntity() instanceof ServerPlayer p&&suppressesIncoming(p,e.getEffectInstance()))e.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);}
 /**
  * Outside the arena, or with limiting off, it clears any cancellation made earlier. The request
  * is first clamped to the missing health. The granted amount is added to expected so the
  * post-tick pass does not charge the same healing twice.
  */
 @SubscribeEvent(priority=EventPriority.LOWEST) public static void heal(LivingHealEvent e){if(!(e.getEntity() instanceof ServerPlayer p)||!ArchitectConfig.LIMIT_ARENA_HEALING.get()){e.setCanceled(false);return;}ScorchedArchitectEntity boss=owner(p);if(boss==null){e.setCanceled(false);return;}State s=state(p,boss);float amount=permitHealing(p,s,Math.max(0,Math.min(e.getAmount(),p.getMaxHealth()-p.getHealth())));if(amount<=0)e.setCanceled(true);else{s.expected=p.getHealth()+amount;e.setAmount(amount);e.setCanceled(false);}}
 @SubscribeEvent(priority=EventPriority.LOWEST) public static void tickPre(PlayerTickEvent.Pre e){tick(e);}
 @SubscribeEvent(priority=EventPriority.LOWEST) public static void tickPost(PlayerTickEvent.Post e){tick(e);}
 /**
  * The Pre tick only records health as the baseline; all enforcement happens in the Post tick.
  */
 public static void tick(PlayerTickEvent e){var tickPlayer=e instanceof PlayerTickEvent.Pre pre?pre.getEntity():((PlayerTickEvent.Post)e).getEntity();if(!(tickPlayer instanceof ServerPlayer p))return;ScorchedArchitectEntity boss=owner(p);if(boss==null){STATES.remove(p);return;}State s=state(p,boss);if((e instanceof PlayerTickEvent.Pre?TickPhase.START:TickPhase.END)==TickPhase.START){s.expected=p.getHealth();return;}
  // Iterates over a copy because removeEffect changes the active effect collection.
  if(ArchitectConfig.SUPPRESS_POTIONS.get())for(var effect:List.copyOf(p.getActiveEffects()))if(suppresses(p,effect.getEffect()))p.removeEffect(effect.getEffect());
  // Health gained during the tick outside the heal event is capped by the same budget.
  if(ArchitectConfig.LIMIT_ARENA_HEALING.get()&&p.getHealth()>s.expected){float recovered=permitHealing(p,s,p.getHealth()-s.expected);p.setHealth(s.expected+recovered);}s.expected=p.getHealth();
  // The fracture start is taken once, from FractureCleansing, on the first fractured tick, and is
  // cleared as soon as neither fracture source applies.
  long now=p.level().getGameTime();boolean fractured=p.hasEffect(ModContent.ARMOR_FRACTURE)||FractureCleansing.bound(p);if(!fractured)s.fracturedAt=Long.MIN_VALUE;else if(s.fracturedAt==Long.MIN_VALUE)s.fracturedAt=FractureCleansing.startedAt(p,now);
  // No penalty is scheduled during CORE_EXPOSED or while the boss is using FIRE_STORM.
  long grace=ArchitectConfig.MISSING_ARMOR_GRACE.get();long penaltyAt=Long.MAX_VALUE;boolean fireStorm=boss.encounter().phase()==Phase.CORE_EXPOSED||boss.attack()==Attack.FIRE_STORM;if(ArchitectConfig.FRACTURE_PENALTY.get()&&fractured&&!fireStorm)penaltyAt=s.fracturedAt+grace;
  // Damage per hit covers a whole interval. For example, 20 max health at 2% per second over a
  // 20-tick interval deals 0.4. The message is sent only when the hurt call succeeds.
  if(boss.rehearsalProfile()||penaltyAt==Long.MAX_VALUE){s.penaltyAt=-1;return;}int interval=ArchitectConfig.MISSING_ARMOR_INTERVAL.get();if(s.penaltyAt<0)s.penaltyAt=Math.max(now,penaltyAt);if(now>=penaltyAt&&now>=s.penaltyAt){s.penaltyAt=now+interval;float amount=(float)(p.getMaxHealth()*ArchitectConfig.FRACTURE_DAMAGE_PERCENT.get()/100*interval/20);if(amount>0&&p.hurtOrSimulate(new DamageSource(p.level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(EXPOSURE)),amount))p.sendOverlayMessage(Component.literal("The fire singes your bare skin"));}}}
