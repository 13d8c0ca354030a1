/*
 * Builds the "ruin" test command. With no argument or with "list" it prints all seventeen ruin
 * names, "refresh <name>" rebuilds one of the first five ruins near the player, and a bare name
 * teleports the player beside that ruin. For teleport, a name becomes an index, locate turns the
 * index into a VoyageLayout.Ruin, and the code then searches the arena dimension outward from the
 * ruin for a safe standing block.
 */
package com.dorrolia.scorchedarchitect.event;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.dorrolia.scorchedarchitect.core.VoyageLayout;
import com.dorrolia.scorchedarchitect.port.PortPlayers;
import com.dorrolia.scorchedarchitect.world.VoyageArchive;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Test access to the seventeen authored structures. */
public final class RuinTestCommands {
   // First five are VoyageLayout chapters; the remaining twelve are searched
   // by ruin kind (index - 5). See locate() for the branching.
   public static final String[] NAMES = {"processional_gate", "ashen_basilica", "furnace_citadel", "buried_colossus", "melted_observatory",
       "wayfarers_hall", "lens_court", "signal_cairn", "hollow_keep", "ash_aqueduct", "bridge_ruins", "buried_kiln", "silent_quarter",
       "processional_road", "wind_observatory", "choir_stones", "long_shelter"};

   private RuinTestCommands(){}

   /**
    * Brigadier matches a literal child before an argument when the input equals the literal, so
    * "refresh" and "list" are never read as ruin names.
    */
   public static LiteralArgumentBuilder<CommandSourceStack> command(){
      return Commands.literal("ruin")
         .executes(c->list(c.getSource()))
         .then(Commands.literal("refresh")
            .then(Commands.argument("name", StringArgumentType.word())
            .suggests((ctx,b)->SharedSuggestionProvider.suggest(Arrays.copyOf(NAMES, 5), b))
            .executes(c -> {
               // getPlayerOrException throws for sources that are not players, which ends the
               // command before any lookup.
               CommandSourceStack source=c.getSource(); ServerPlayer player=source.getPlayerOrException();
               // indexOf returns -1 for an unknown name, and the next check rejects that value
               // along with indices 5..16, because only the chapter ruins can be refreshed.
               String name=StringArgumentType.getString(c,"name"); int i=Arrays.asList(NAMES).indexOf(name);
               if(i<0||i>=5){source.sendFailure(Component.literal("Choose one of the five major ruins."));return 0;}
               VoyageLayout.Ruin ruin=VoyageLayout.chapter(i);
               // Comparing squared distance against 384*384 = 147456 avoids a square root, so the
               // player must be in the arena and within 384 blocks of the ruin's (x, floor, z).
               if(player.level().dimension()!=WorldContent.ARENA||player.distanceToSqr(ruin.x(),ruin.floor(),ruin.z())>384*384){source.sendFailure(Component.literal("Visit that ruin first. Refresh replaces blocks in its authored footprint."));return 0;}
               // Returns 1 when refreshRuined reports success and 0 otherwise.
               return VoyageArchive.get(player.level()).refreshRuined(player,ruin)?1:0;
            })))
         .then(Commands.literal("list")
         .executes(c->list(c.getSource())))
         .then(Commands.argument("name", StringArgumentType.word())
            .suggests((c,b)->SharedSuggestionProvider.suggest(NAMES,b))
            .executes(c->teleport(c.getSource(),StringArgumentType.getString(c,"name"))));
   }

   private static int list(CommandSourceStack s){
      s.sendSuccess(()->Component.literal("/architect test ruin <name> \u2014 "+String.join(", ",NAMES)),false);
      // The command result is the name count, 17.
      return NAMES.length;
   }

   /** Indices 0..4 are VoyageLayout chapters (deterministic, no search).
    *  Indices 5..16 search outward ring-by-ring from the given position's
    *  288-block cell for the nearest ruin of kind index - 5. */
   public static VoyageLayout.Ruin locate(int index, int x, int z){
      // An out-of-range index yields null rather than an exception.
      if(index<0||index>=NAMES.length)return null;
      if(index<5)return VoyageLayout.chapter(index);
      // floorDiv keeps negative coordinates in the right cell: x = -1 gives cell -1 (plain
      // division would give 0), and x = 600 gives cell 2.
      int cx=Math.floorDiv(x,288), cz=Math.floorDiv(z,288);
      int kind=index-5;
      for(int radius=0; radius<=64; radius++)
         for(int dx=-radius; dx<=radius; dx++)
            for(int dz=-radius; dz<=radius; dz++){
               // Only cells on the border of the square ring at this radius pass, so each cell is
               // checked once; radius 0 is the player's own cell, and radius 64 bounds the scan to
               // 129 by 129 cells.
               if(Math.max(Math.abs(dx),Math.abs(dz))!=radius) continue;
               VoyageLayout.Ruin r=VoyageLayout.ruin(cx+dx,cz+dz);
               // The first match in dx-then-dz order wins, so the result is nearest by ring, not
               // necessarily by straight-line distance.
               if(r!=null&&r.kind()==kind)return r;
            }
      return null;
   }

   private static int teleport(CommandSourceStack source,String name) throws CommandSyntaxException{
      int i=-1; for(int q=0;q<NAMES.length;q++)if(NAMES[q].equals(name)){i=q;break;}
      if(i<0){source.sendFailure(Component.literal("Unknown ruin. Use /architect test ruin list."));return 0;}
      ServerPlayer p=source.getPlayerOrException();
      ServerLevel level=p.level().getServer().getLevel(WorldContent.ARENA);
      if(level==null){source.sendFailure(Component.literal("The Sovereign Summit is unavailable."));return 0;}
      // The search starts from the player's position only if the player is already in the arena;
      // otherwise it starts from (0, 0).
      int ex=p.level().dimension().equals(WorldContent.ARENA)?p.blockPosition().getX():0, ez=p.level().dimension().equals(WorldContent.ARENA)?p.blockPosition().getZ():0;
      VoyageLayout.Ruin r=locate(i,ex,ez);
      if(r==null){source.sendFailure(Component.literal("No matching ruin in the bounded search. Try from another settlement."));return 0;}
      // Start in free air above the ruin, then descend to the first safe standing spot.
      int approach=r.chapter()>=0?7:r.kind()==12?-65:0;
      // Same border-only ring scan as locate, up to 10 blocks out from the landing column.
      for(int radius=0;radius<=10;radius++)for(int dx=-radius;dx<=radius;dx++)for(int dz=-radius;dz<=radius;dz++){
         if(java.lang.Math.max(java.lang.Math.abs(dx),java.lang.Math.abs(dz))!=radius)continue;
         // Loads the chunk holding this column so the block reads below see real terrain; >> 4
         // floors negative coordinates correctly.
         int px=r.x()+approach+dx, pz=r.z()+dz; level.getChunk(px>>4,pz>>4);
         // Scans downward from 3 above the ruin's top (at most 370) to 16 below its floor (at
         // least 2); for example, floor 100 and height 30 gives 133 down to 84.
         for(int y=Math.min(370,r.floor()+r.height()+3);y>=Math.max(2,r.floor()-16);y--){
            BlockPos pos=new BlockPos(px,y,pz), floor=pos.below();
            BlockState below=level.getBlockState(floor);
            // Rejects a standing block whose top face is not sturdy, magma underfoot, and any
            // fluid at the feet.
            if(!below.isFaceSturdy(level,floor,Direction.UP)||below.is(Blocks.MAGMA_BLOCK)||!level.getFluidState(pos).isEmpty())continue;
            // A player-sized box, 0.6 wide and 1.9 tall, centered in the block.
            AABB bounds=new AABB(px+.2,y,pz+.2,px+.8,y+1.9,pz+.8);
            if(level.noCollision(p,bounds)&&level.getBlockState(pos).isAir()&&level.getBlockState(pos.above()).isAir()){
               // atan2 gives a math angle from +x, and subtracting 90 converts it to yaw, so the
               // player faces the ruin center; a ruin due east gives atan2 0 and yaw -90, which
               // faces east.
               float yaw=(float)(Math.toDegrees(Math.atan2(r.z()+.5-(pz+.5),r.x()+.5-(px+.5)))-90.0);
               // Resetting fallDistance stops fall damage built up before the teleport from
               // applying on landing.
               PortPlayers.teleport(p,level,px+.5,y,pz+.5,yaw,10F); p.fallDistance=0.0;
               source.sendSuccess(()->Component.literal(name+" at "+r.x()+", "+r.floor()+", "+r.z()+". Terrain is preserved; use a fresh region to review newly generated architecture."),false);
               return 1;
            }
         }
      }
      source.sendFailure(Component.literal("No safe landing found beside this ruin. Its center is "+r.x()+", "+r.floor()+", "+r.z()+"."));
      return 0;
   }
}
