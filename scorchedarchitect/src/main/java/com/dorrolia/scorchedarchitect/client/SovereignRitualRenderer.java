/*
 * Draws the mod's client-side world effects once per frame, after particles: observed-sky strokes,
 * idle pedestal offerings, alchemy reactions, the construction guide, and the three-mode ritual
 * preview animation. `render` is the single entry point and calls the others in a fixed order; an
 * active construction guide replaces the preview for that frame. All drawing goes through shared
 * static state. `pose` and `v` must be assigned before any primitive helper runs, and are cleared
 * after. `time` and `mode` drive every animated helper. `line`, `vertex` and `texturedQuad` are
 * the low-level primitives every shape reduces to.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.MotionCurves;
import com.dorrolia.scorchedarchitect.core.RitualItemRest;
import com.dorrolia.scorchedarchitect.core.SovereignRitualBlueprint;
import com.dorrolia.scorchedarchitect.core.SovereignRitualLighting;
import com.dorrolia.scorchedarchitect.core.SovereignRitualMotion;
import com.dorrolia.scorchedarchitect.core.SovereignRitualSigils;
import com.dorrolia.scorchedarchitect.core.StarCharts;
import com.dorrolia.scorchedarchitect.core.VoyageLayout;
import com.dorrolia.scorchedarchitect.item.HorizonPiercerItem;
import com.dorrolia.scorchedarchitect.ritual.SovereignAlchemyBench;
import com.dorrolia.scorchedarchitect.ritual.SovereignPedestalLedger;
import com.dorrolia.scorchedarchitect.world.CivilizationBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members. Primitive helpers read the current `pose` and `v` fields instead of
 * taking them as parameters, so every entry method sets both before drawing and resets them to
 * null when it finishes.
 */
public final class SovereignRitualRenderer {
 /**
  * `pose` and `v` are the active transform and vertex buffer for the helpers. `time` is the
  * authored animation clock, capped at 480 in `render`. `mode` selects the preview variant: 0 runs
  * the `sanctum` path, 1 the `foundry` path, anything else the `observatory` path. The texture
  * tint multiplies every `textureVertex` colour and must be reset to 1 after tinted drawing.
  */
 private static PoseStack pose; private static VertexConsumer v; private static double time; private static int mode; private static float textureR = 1; private static float textureG = 1; private static float textureB = 1;
 /**
  * Colour arrays are RGB in the 0..1 range and are read by index in `vertex`. `STATES` memoises
  * `state()` lookups by key string and only ever grows.
  */
 private static final float[] GOLD={1,.2706F,0},BLUE={.12F,.7F,1},METAL={.48F,.3F,.14F},DARK={.0706F,.0392F,.1098F}; private static final Map<String,BlockState> STATES=new HashMap<>();
 /**
  * `LAVA` receives lava sprites and molten ribbons, `LIT` receives the tinted sanctum wall faces,
  * and `FIRE` receives flame sprites. All three sample the block atlas, so sprite UVs from
  * `sprite()` are valid in them.
  */
 private static final RenderType LAVA=CrownRenderType.emissive(TextureAtlas.LOCATION_BLOCKS);private static final RenderType LIT=CrownRenderType.soft(TextureAtlas.LOCATION_BLOCKS), FIRE=CrownRenderType.soft(TextureAtlas.LOCATION_BLOCKS);
 /**
  * Textured square used by `sealPlane`, which maps the full image onto UV 0..1.
  */
 private static final RenderType SIGIL=CrownRenderType.soft(Identifier.fromNamespaceAndPath("scorchedarchitect","textures/effect/crucible_sigil.png"));
 private static final RenderType RITUAL_SEAL=CrownRenderType.soft(Identifier.fromNamespaceAndPath("scorchedarchitect","textures/effect/sanctum_binding_v1.png"));
 /**
  * Receives most glow work: traced seals, light strokes, energy shells and spark lines.
  */
 private static final RenderType SOFT=CrownRenderType.soft(Identifier.fromNamespaceAndPath("scorchedarchitect","textures/effect/sundering_white.png"));
  // Keys are "block" or "block:facing"; unknown blocks fall back to polished blackstone bricks.
  public static BlockState state(String key){return STATES.computeIfAbsent(key,k->{String[] p=k.split(":");Block b=BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("minecraft",p[0]));BlockState s=(b==null?Blocks.POLISHED_BLACKSTONE_BRICKS:b).defaultBlockState();if(p.length>1&&s.hasProperty(BlockStateProperties.HORIZONTAL_FACING))s=s.setValue(BlockStateProperties.HORIZONTAL_FACING,Direction.byName(p[1]));return s;});}

 /**
  * Pale blue-white used for chart stars and constellation edges.
  */
 private static final float[] STAR_LIGHT={.91F,.95F,1F};
 /**
  * Draws a cross at `at` that faces the camera-relative direction. `along` is perpendicular to
  * `at` and world up, with half-length .45. `across` is perpendicular to both, with half-length
  * about .57. If `at` points straight up or down, the cross product is zero and both lines
  * collapse below `line`'s minimum length, so nothing is drawn.
  */
 private static void chartStar(Vec3 at){Vec3 along=at.cross(new Vec3(0,1,0)).normalize().scale(.45),across=at.normalize().cross(along).scale(1.27);line(at.subtract(along),at.add(along),.14,STAR_LIGHT,1);line(at.subtract(across),at.add(across),.14,STAR_LIGHT,1);}
 /**
  * The sky index is 0 if sky 0 is shown, otherwise 1 if sky 1 is shown, otherwise -1. Strokes with
  * an origin are shifted by origin minus camera and skipped beyond 384 blocks. Exhibit strokes
  * also need a starlight block or prism 1.6 below the origin; they draw thin and without end
  * crosses. Only the first and last vertex of a path are joined. In sky 1, within 72 blocks of the
  * sanctuary ceiling, up to 24 notes tile an 8×3 grid 8 blocks apart (slot 0 sits at offset
  * -28,-8; slot 23 at 28,8). Chart coordinate 50 is each tile's centre. The 12 restored stars
  * carry no offset, so they stay fixed around the camera.
  */
 private static void drawObservedSky(PortWorldFrame e){Minecraft mc=Minecraft.getInstance();if(mc.level==null||mc.player==null)return;List<ObservationScreen.SkyStroke>notes=ObservationScreen.ink();boolean restored=FallenStarsAtlas.starsRestored()&&ObservationScreen.showSky(1);if(notes.isEmpty()&&!restored)return;pose=PortRenderState.pose(e);v=PortWorldPass.geometry().getBuffer(CrownRenderType.BEAM);float[]ink={.59F,.77F,.96F};int sky=ObservationScreen.showSky(0)?0:ObservationScreen.showSky(1)?1:-1;Vec3 chartCamera=e.getCamera().position();for(ObservationScreen.SkyStroke stroke:notes)if(stroke.sky()==sky){Vec3 source=stroke.origin(),offset=source==null?Vec3.ZERO:source.subtract(chartCamera);if(source!=null&&offset.lengthSqr()>384D*384D)continue;if(stroke.exhibit()&&!mc.level.getBlockState(new BlockPos((int)Math.floor(source.x),(int)Math.round(source.y-1.6),(int)Math.floor(source.z))).is(CivilizationBlocks.STARLIGHT.get())&&!mc.level.getBlockState(new BlockPos((int)Math.floor(source.x),(int)Math.round(source.y-1.6),(int)Math.floor(source.z))).is(CivilizationBlocks.STARLIGHT_PRISM.get()))continue;List<Vec3>path=stroke.vertices();Vec3 first=path.get(0).add(offset),last=path.get(path.size()-1).add(offset);line(first,last,stroke.exhibit()?.025:.14,ink,.92F);if(!stroke.exhibit()){chartStar(first);chartStar(last);}}if(sky==1&&FallenStarsAtlas.shared().getBooleanOr("Sanctuary",false)){VoyageLayout.Ruin ruin=VoyageLayout.chapter(VoyageLayout.viewerSet(),4);Vec3 ceiling=new Vec3(ruin.x(),ruin.floor()+9.6,ruin.z()-44);if(ceiling.distanceToSqr(chartCamera)<72D*72D){int slot=0;for(StarCharts.Note n:ObservationScreen.sharedNotes()){if(slot>=24)break;Vec3 tile=ceiling.add((slot%8-3.5)*8,0,(slot/8-1)*8).subtract(chartCamera);slot++;for(StarCharts.Link edge:StarCharts.links(n.sector(),n.route())){int[]a=StarCharts.point(n.sky(),edge.a()/24,edge.a()%24),b=StarCharts.point(n.sky(),edge.b()/24,edge.b()%24);line(tile.add((a[0]-50)*.064,0,(a[1]-50)*.064),tile.add((b[0]-50)*.064,0,(b[1]-50)*.064),.045,STAR_LIGHT,1);}}}}if(restored)for(int i=0;i<12;i++){Vec3 at=ObservationScreen.direction(1,3,i).scale(92);chartStar(at);}}
 /**
  * Skips the shadow pass and every stage except after-particles. Time is the authored curve
  * sampled at ticks plus the partial tick. The pose moves to the preview origin relative to the
  * camera, then turns by quarter turns about (.5,.5) in mode 0 or about the origin otherwise.
  * Layers draw in order: blueprint blocks (unless the real structure stands), machinery, lit
  * faces, floor channels, mode effects, transformation, seal, then items. Each item draws with its
  * crucible ingot shrinking by remaining material. The finally block pops the pose even if drawing
  * throws.
  */
 public static void render(PortWorldFrame e){if(e.getStage()!=PortWorldFrame.Stage.AFTER_PARTICLES||ShaderPackCompat.shadowPass())return;drawObservedSky(e);renderStoredOfferings(e);renderAlchemy(e);if(SovereignConstructionGuide.active()){renderConstructionGuide(e);return;}if(!SovereignRitualPreview.active())return;Minecraft mc=Minecraft.getInstance();if(mc.level==null)return;mode=SovereignRitualPreview.mode();time=Math.min(480,SovereignRitualMotion.authoredTime(mode,SovereignRitualPreview.ticks()+e.getPartialTick()));pose=PortRenderState.pose(e);Vec3 o=SovereignRitualPreview.origin(),cam=e.getCamera().position();pose.pushPose();pose.translate(o.x-cam.x,o.y-cam.y,o.z-cam.z);double c=mode==0?.5:0;pose.translate(c,0,c);pose.rotate(Axis.YP.rotationDegrees(-90*SovereignRitualPreview.orientation()));pose.translate(-c,0,-c);try{if(!SovereignRitualPreview.worldStructure())for(SovereignRitualBlueprint.Block b:SovereignRitualBlueprint.blocks(mode))block(state(b.material()),b.x()-.5,b.y(),b.z()-.5,1,1,1);machinery();if(mode==0)lightSanctum(localCamera(cam.subtract(o)));v=PortWorldPass.geometry().getBuffer(CrownRenderType.BEAM);double charge=SovereignRitualMotion.charge(time),seal=SovereignRitualMotion.seal(time);floorChannels(charge);if(mode==0){sanctum(charge,seal);animatedCircles();}else if(mode==1)foundry(charge,seal);else observatory(charge,seal);transformation();if(mode==0){v=PortWorldPass.geometry().getBuffer(SOFT);tracedSeal(new Vec3(.5,5.03,.5),2.5,Math.max(0,SovereignRitualMotion.playbackTime(time)-100)*.002,0,2,SovereignRitualSigils.lifecycle(SovereignRitualMotion.playbackTime(time),20,78,326,34),GOLD,.72F);}else{v=PortWorldPass.geometry().getBuffer(SIGIL);sealPlane(new Vec3(0,3.03,0),1.45,time*.001,0,GOLD,(float)(.15+.6*charge));}if(mode==2)sealPlane(new Vec3(0,7,0),4,-time*.001,.65,BLUE,(float)(charge*.24));v=PortWorldPass.geometry().getBuffer(SOFT);if(charge>0&&mode!=0)ring(new Vec3(0,1.04,0),5.35,0,0,.16,GOLD,(float)(charge*.11));int count=mode==1?1:4;double remain=SovereignRitualMotion.materialRemaining(time);for(int i=0;i<count;i++){Vec3 from=crucible(i);if(mode!=0&&remain>.001)item(new ItemStack(Items.NETHERITE_INGOT),from,remain,45+i*90,1,RitualItemRest.ritualPitch(mode,time),0);CinematicMath.Point p=SovereignRitualMotion.offering(mode,i,time);item(SovereignRitualPreview.item(i),new Vec3(p.x(),p.y(),p.z()),mode==0?1:(mode==1?2.7:2.25),SovereignRitualMotion.yaw(mode,i,time),1,RitualItemRest.ritualPitch(mode,time),0);
// In mode 0, each pedestal's ring ingredients orbit using the shared orbit angle as yaw, and scale
// by the remaining ingredient amount, shrinking to nothing. The braces close the offering loop,
// the mode branch and the try.
if(mode==0){double left=SovereignRitualMotion.ingredientRemaining(time);if(left>.001){int ringSlots=SovereignPedestalDisplay.ritualSlots(i);for(int j=0;j<ringSlots;j++){ItemStack shown=SovereignPedestalDisplay.ritualItem(i,j);if(!shown.isEmpty()){CinematicMath.Point at=SovereignRitualMotion.ingredient(i,j,ringSlots,time);item(shown,new Vec3(at.x(),at.y(),at.z()),left,Math.toDegrees(SovereignRitualMotion.orbitAngle(time)),1,RitualItemRest.ritualPitch(0,time),0);}}}}}}finally{pose.popPose();pose=null;v=null;}}
 /**
  * Only reactions within 100 blocks draw (10000 squared); the pivot is origin plus (1,5,1).
  * Progress p is age over 144 ticks for mode 2 and 96 otherwise, so age 48 in mode 0 gives p .5.
  * An idle reaction (age 0) draws only a small faint seal. The spin angle reaches two full turns
  * at p .64. The two side items orbit opposite each other and merge as `join` eases in from p .54
  * to .73. Beams run from p .35 to .84, a ring contracts from .65 to .78, and a ring bursts from
  * .78 to .91. The centre shows slot 5, else slot 0, and switches to the bench preview result once
  * `alchemyResult` allows.
  */
 private static void renderAlchemy(PortWorldFrame e){Minecraft mc=Minecraft.getInstance();if(mc.level==null)return;Vec3 cam=e.getCamera().position();for(SovereignPedestalDisplay.Alchemy reaction:SovereignPedestalDisplay.alchemy()){BlockPos o=reaction.origin();if(cam.distanceToSqr(new Vec3(o.getX(),o.getY(),o.getZ()))>10000)continue;pose=PortRenderState.pose(e);pose.pushPose();pose.translate(o.getX()+1-cam.x,o.getY()+5-cam.y,o.getZ()+1-cam.z);try{double age=SovereignPedestalDisplay.reactionTime(reaction,e.getPartialTick());double duration=reaction.mode()==2?144:96;double p=Math.min(1,age/duration);boolean active=reaction.age()>0;boolean fusion=reaction.mode()==2;double lift=RitualItemRest.alchemyLift(p,active),join=active?SovereignRitualMotion.ease((p-.54)/.19):0,angle=active?Math.min(1,p/.64)*Math.min(1,p/.64)*Math.PI*4:0,fade=1;v=PortWorldPass.geometry().getBuffer(SOFT);tracedSeal(new Vec3(0,1.025,0),active?2.2:.94,angle*.07,0,2,active?SovereignRitualSigils.lifecycle(p,0,.23,.78,.22):1,GOLD,(float)(active?.55:.32));Vec3 target=new Vec3(0,1.08+lift*1.5,0);tracedSeal(target.add(0,-.15,0),.8,-angle*.3,0,1,active?SovereignRitualSigils.lifecycle(p,0,.28,.75,.23):0,new float[]{1,.77F,.33F},(float)fade);Vec3[]books=new Vec3[2];for(int k=0;k<2;k++){double a=angle+k*Math.PI;books[k]=new Vec3(Math.cos(a)*(.68+.87*lift)*(1-join),1.08+lift*1.45,Math.sin(a)*(.68+.87*lift)*(1-join));if(!reaction.items()[k+1].isEmpty()){tracedSeal(books[k].add(0,-.13,0),.62,angle*(k==0?1:-1),0,0,active?SovereignRitualSigils.lifecycle(p,0,.30,.58+k*.025,.18):0,GOLD,(float)fade);if(active&&p>.35&&p<.84){double span=1-SovereignRitualSigils.progress(p,.71,.13);line(books[k],books[k].lerp(target,span),.025,new float[]{1,.62F,.12F},1);}}}if(active&&p>.65&&p<.78)ring(target,1.8*(1-SovereignRitualMotion.ease((p-.65)/.13)),0,0,.045,GOLD,1);if(active&&p>.78&&p<.91)ring(target,(p-.78)/.13*(fusion?4:2),0,0,.06,GOLD,(float)(1-(p-.78)/.13));ItemStack focus=reaction.items()[5].isEmpty()?reaction.items()[0]:reaction.items()[5];if(active&&RitualItemRest.alchemyResult(p)){ItemStack result=SovereignAlchemyBench.preview(reaction.items()[0],reaction.items()[1],reaction.items()[2],Minecraft.getInstance().level);if(!result.isEmpty())focus=result;}if(!focus.isEmpty())item(focus,target,1,RitualItemRest.alchemyYaw(p,Math.toDegrees(angle),active),1,RitualItemRest.alchemyPitch(p,active),0);for(int k=0;k<2;k++)if(!reaction.items()[k+1].isEmpty())item(reaction.items()[k+1],books[k],active?Math.max(0,1-SovereignRitualMotion.ease((p-.71)/.07)):1,RitualItemRest.alchemyYaw(p,Math.toDegrees(angle),active),1,RitualItemRest.alchemyPitch(p,active),0);}finally{pose.popPose();pose=null;v=null;}}}
 /**
  * Skips a pedestal whose origin is within one block of an active preview origin, since `render`
  * already draws that one. Offering and ingredient positions are sampled at time 0, giving their
  * resting layout, while the seal turns on game time. The seal half-width is 1.65 × distance ÷
  * window height, clamped to .01..0.046: at 20 blocks on a 1080-pixel window it is about .031,
  * keeping the stroke near constant on screen.
  */
 private static void renderStoredOfferings(PortWorldFrame e){List<SovereignPedestalDisplay.Offering>all=SovereignPedestalDisplay.offerings();if(all.isEmpty())return;Vec3 cam=e.getCamera().position();pose=PortRenderState.pose(e);for(SovereignPedestalDisplay.Offering stored:all){BlockPos o=stored.origin();if(SovereignRitualPreview.active()&&SovereignRitualPreview.origin().distanceToSqr(new Vec3(o.getX()+.5,o.getY(),o.getZ()+.5))<1)continue;pose.pushPose();pose.translate(o.getX()+.5-cam.x,o.getY()-cam.y,o.getZ()+.5-cam.z);pose.translate(.5,0,.5);pose.rotate(Axis.YP.rotationDegrees(-90*stored.turn()));pose.translate(-.5,0,-.5);var offering=SovereignRitualMotion.offering(0,stored.index(),0);double idleSealClock=(double)Minecraft.getInstance().level.getGameTime()+e.getPartialTick();v=PortWorldPass.geometry().getBuffer(SOFT);SovereignPedestalLedger.Site site=new SovereignPedestalLedger.Site(o,stored.turn(),stored.index());BlockPos anchor=SovereignPedestalLedger.anchor(site);double distance=cam.distanceTo(Vec3.atCenterOf(anchor));int frameHeight=Math.max(1,Minecraft.getInstance().getWindow().getHeight());double halfWidth=Math.max(.01,Math.min(.046,1.65*distance/frameHeight));tracedSeal(new Vec3(offering.x(),3.045,offering.z()),1.24,idleSealClock*.002,0,0,1,new float[]{1,.61F,.19F},.95F,halfWidth);if(!stored.items()[0].isEmpty())item(stored.items()[0],new Vec3(offering.x(),offering.y(),offering.z()),1,0);int ringSlots=SovereignPedestalDisplay.slotCount(stored.items());for(int j=0;j<ringSlots;j++)if(!stored.items()[j+1].isEmpty()){var point=SovereignRitualMotion.ingredient(stored.index(),j,ringSlots,0);item(stored.items()[j+1],new Vec3(point.x(),point.y(),point.z()),1,0);}pose.popPose();}pose=null;}
 /**
  * Inverts the yaw turn `render` applies, rotating a preview-relative point about (.5,.5) by +90°
  * per orientation step so lighting sees the camera in unrotated local space. With orientation 1,
  * the point (1.5,y,.5) maps to (.5,y,-.5).
  */
 private static Vec3 localCamera(Vec3 p){double a=SovereignRitualPreview.orientation()*Math.PI/2,c=Math.cos(a),s=Math.sin(a);return new Vec3(.5+(p.x-.5)*c+(p.z-.5)*s,p.y,.5-(p.x-.5)*s+(p.z-.5)*c);}
 /**
  * With a layer selected (layer ≥ 0), only that layer's cells draw. Status 2 cells are hidden
  * unless `showComplete` is set, and status 0 cells also get a ghost block. Every box of the
  * expected shape, queried at the cell's real position, is outlined by its 12 edges, grown by .006
  * so the outline sits outside the block faces. Status 1 outlines are red, the rest orange. The
  * tint is reset in finally as well as before each outline.
  */
 private static void renderConstructionGuide(PortWorldFrame e){Minecraft mc=Minecraft.getInstance();if(mc.level==null)return;Vec3 cam=e.getCamera().position();BlockPos anchor=SovereignConstructionGuide.anchor;pose=PortRenderState.pose(e);pose.pushPose();pose.translate(anchor.getX()-cam.x,anchor.getY()-cam.y,anchor.getZ()-cam.z);try{for(SovereignConstructionGuide.Cell cell:SovereignConstructionGuide.cells()){if(SovereignConstructionGuide.layer>=0&&cell.layer()!=SovereignConstructionGuide.layer)continue;int status=SovereignConstructionGuide.status(cell);if(status==2&&!SovereignConstructionGuide.showComplete)continue;double x=cell.position().getX()-anchor.getX(),y=cell.position().getY()-anchor.getY(),z=cell.position().getZ()-anchor.getZ();if(status==0)block(cell.expected(),x,y,z,1,1,1);for(AABB box:cell.expected().getShape(mc.level,cell.position()).toAabbs()){double x0=x+box.minX-.006,x1=x+box.maxX+.006,y0=y+box.minY-.006,y1=y+box.maxY+.006,z0=z+box.minZ-.006,z1=z+box.maxZ+.006;Vec3[]p={new Vec3(x0,y0,z0),new Vec3(x1,y0,z0),new Vec3(x1,y0,z1),new Vec3(x0,y0,z1),new Vec3(x0,y1,z0),new Vec3(x1,y1,z0),new Vec3(x1,y1,z1),new Vec3(x0,y1,z1)};textureR=textureG=textureB=1;v=PortWorldPass.geometry().getBuffer(CrownRenderType.BEAM);float[]color=status==1?new float[]{1,.13F,.08F}:new float[]{1,.58F,.12F};for(int[]edge:new int[][]{{0,1},{1,2},{2,3},{3,0},{4,5},{5,6},{6,7},{7,4},{0,4},{1,5},{2,6},{3,7}})line(p[edge[0]],p[edge[1]],.009,color,.54F);}}}finally{textureR=textureG=textureB=1;pose.popPose();pose=null;v=null;}}
 /**
  * Only mode 1 has machinery. The iron column's top stays at y 9 while its base drops .6 as the
  * seal closes (7−.6s plus height 2+.6s). Both side arms and copper plates move .8 toward the
  * centre as lift goes from 0 to 1.
  */
 private static void machinery(){double l=SovereignRitualMotion.lift(time),seal=SovereignRitualMotion.seal(time);if(mode==1){block(state("iron_block"),-.3,7-.6*seal,-.3,.6,2+.6*seal,.6);block(state("cut_copper"),-1.3,6.8-.6*seal,-1.3,2.6,.45,2.6);for(int s:new int[]{-1,1}){block(state("iron_block"),s>0?1.25+.8*(1-l):-3.05+.8*l,4.5,-.25,1.8,.5,.5);block(state("cut_copper"),s*(1.4+.8*(1-l))-.25,4.1,-.75,.5,1.3,1.5);}}}
 /**
  * In mode 0, a single gold arc of radius 10.5 starts at −π/2 and sweeps a full circle over
  * playback ticks 0 to 60. Other modes grow four channels outward from radius 2.6 to 6, each
  * starting 9 ticks after the previous one (channel 2 starts at time 48). Those channels are
  * ringed at 5.35 with 32 runes facing along the circle. Mode 2 uses blue.
  */
 private static void floorChannels(double charge){if(mode==0){arc(new Vec3(.5,2.04,.5),10.5,-Math.PI/2,Math.PI*2*SovereignRitualSigils.progress(SovereignRitualMotion.playbackTime(time),0,60),.05,GOLD,(float)(.1+charge*.7));return;}for(int i=0;i<4;i++){double a=i*Math.PI/2,reach=6*SovereignRitualMotion.ease((time-30-i*9)/55);line(polar(2.6,a,1.025),polar(Math.max(2.6,reach),a,1.025),.065,GOLD,(float)(.15+.85*charge));}ring(new Vec3(0,1.03,0),5.35,0,0,.035,mode==2?BLUE:GOLD,(float)(.2+.8*charge));for(int i=0;i<32;i++){double a=i*Math.PI/16;Vec3 c=polar(5.35,a,1.05);rune(c,new Vec3(-Math.sin(a)*.2,0,Math.cos(a)*.2),new Vec3(Math.cos(a)*.18,0,Math.sin(a)*.18),i,mode==2?BLUE:GOLD,(float)(.2+.8*charge));}}
 /**
  * Nothing draws before charge begins. The four corner beams rise from y 6 to 22 over 85 ticks,
  * each starting 12 ticks after the previous one from time 65.
  */
 private static void sanctum(double charge,double seal){if(charge<=0)return;for(int i=0;i<4;i++){double x=i<2?-12.5:13.5,z=i%2==0?-10.5:11.5,y=6+16*SovereignRitualMotion.ease((time-65-i*12)/85);line(new Vec3(x,6,z-1.53),new Vec3(x,y,z-1.53),.065,GOLD,(float)charge);}}
 /**
  * Uses ceil(|sweep|·16) segments, at least one, so a full circle uses 101. A zero sweep gives one
  * zero-length segment, which `line` skips.
  */
 private static void arc(Vec3 c,double radius,double start,double sweep,double width,float[]color,float alpha){int count=Math.max(1,(int)Math.ceil(Math.abs(sweep)*16));for(int i=0;i<count;i++){double a=start+sweep*i/count,b=start+sweep*(i+1)/count;line(c.add(Math.cos(a)*radius,0,Math.sin(a)*radius),c.add(Math.cos(b)*radius,0,Math.sin(b)*radius),width,color,alpha);}}
 /**
  * For each pedestal, draws a wide and a narrow seal under the offering. The ink warms toward
  * (1,.72,.38) as `bond` eases in over ticks 236 to 266. Ingredient seals alternate spin direction
  * by slot parity and start 2 ticks apart. Between ticks 142 and 273, each offering gets a faint
  * tether to the point (.5,12.1,.5), with a bright dash travelling up it; pedestals are offset by
  * a quarter cycle. The large crown seal above appears from tick 118.
  */
 private static void animatedCircles(){double tick=SovereignRitualMotion.playbackTime(time),bond=SovereignRitualMotion.ease((tick-236)/30),spin=SovereignRitualMotion.orbitAngle(time);v=PortWorldPass.geometry().getBuffer(SOFT);for(int i=0;i<4;i++){var point=SovereignRitualMotion.offering(0,i,time);Vec3 c=new Vec3(point.x(),point.y()-.1,point.z());float alpha=1F;float[]ink={1F,.4F+(float)(bond*.32),.08F+(float)(bond*.30)};tracedSeal(c.add(0,-.014,0),2.55,spin*.09,0,1,SovereignRitualSigils.lifecycle(tick,3+i*2,69,310+i*2,36),ink,alpha*.66F);tracedSeal(c.add(0,.028,0),.78,-spin*.36+tick*.006*SovereignRitualMotion.ease((tick-80)/12),0,0,SovereignRitualSigils.lifecycle(tick,7+i*2,58,306+i*2,30),new float[]{1,.88F,.5F},alpha*.9F);double visible=1;int sealSlots=SovereignPedestalDisplay.ritualSlots(i);if(visible>.001)for(int material=0;material<sealSlots;material++)if(!SovereignPedestalDisplay.ritualItem(i,material).isEmpty()){var at=SovereignRitualMotion.ingredient(i,material,sealSlots,time);double rotation=(material%2==0?1:-1)*(Math.max(0,tick-80)*.017+spin*.13)+material*.83;tracedSeal(new Vec3(at.x(),at.y()-.075,at.z()),.59,rotation,0,0,SovereignRitualSigils.lifecycle(tick,9+i*2+material*2,54,244+i*.5+material*.7,24),new float[]{1,.88F,.5F},(float)(alpha*visible*.8));}if(tick>142&&tick<273){Vec3 center=new Vec3(.5,12.1,.5);double u=((tick-142)*.016+i*.25)%1;line(c,center,.014,ink,alpha*.45F);Vec3 tip=c.lerp(center,u);line(tip,c.lerp(center,Math.max(0,u-.1)),.055,new float[]{1,.9F,.5F},alpha);}}double appear=SovereignRitualSigils.lifecycle(tick,118,72,274,30),af=1;if(appear>0&&af>0)tracedSeal(new Vec3(.5,11.83,.5),5.45,-spin*.12,0,2,appear,new float[]{1,.58F,.15F},(float)(af*.7));}
 /**
  * Uses the default minimum half-width of .008.
  */
 private static void tracedSeal(Vec3 center,double radius,double spin,double tilt,int detail,double progress,float[]color,float alpha){tracedSeal(center,radius,spin,tilt,detail,progress,color,alpha,.008);}
 /**
  * Reveals the pattern as if drawn by a pen. Progress becomes a length budget that is spent stroke
  * by stroke and segment by segment. The last reached segment is cut at the remaining fraction,
  * and while progress is below 1, a small vertical spark marks the pen tip. Stroke half-width is
  * radius × stroke width × 1.8, never below the minimum. Nothing draws when progress or alpha is
  * non-positive or the radius is under .001.
  */
 private static void tracedSeal(Vec3 center,double radius,double spin,double tilt,int detail,double progress,float[]color,float alpha,double minimumHalfWidth){if(progress<=0||alpha<=0||radius<.001)return;SovereignRitualSigils.Pattern pattern=SovereignRitualSigils.pattern(detail);double remaining=SovereignRitualSigils.visibleLength(pattern,progress);for(SovereignRitualSigils.Stroke stroke:pattern.strokes()){if(remaining<=0)break;var points=stroke.points();double budget=Math.min(remaining,stroke.length());for(int i=1;i<points.size()&&budget>1e-10;i++){var a=points.get(i-1);var b=points.get(i);double length=Math.hypot(b.x()-a.x(),b.z()-a.z());double fraction=Math.min(1,budget/length);Vec3 from=sigilPoint(center,radius,spin,tilt,a.x(),a.z()),to=sigilPoint(center,radius,spin,tilt,a.x()+(b.x()-a.x())*fraction,a.z()+(b.z()-a.z())*fraction);sigilLine(from,to,Math.max(minimumHalfWidth,radius*stroke.width()*1.8),tilt,color,alpha);if(budget<=length&&progress<1)line(to.add(0,-.012,0),to.add(0,.012,0),Math.max(.015,radius*.009),new float[]{1,1,.82F},alpha);budget-=length;}remaining-=stroke.length();}}
 /**
  * Turns pattern coordinates by `spin`, scales by radius, then tips the plane about X. Tilt 0
  * keeps the pattern flat in XZ, and tilt π/2 stands it upright in XY. For example, (0,1) at
  * radius .34 with tilt π/2 lands .34 above the centre.
  */
 private static Vec3 sigilPoint(Vec3 c,double radius,double spin,double tilt,double x,double z){double xx=(x*Math.cos(spin)-z*Math.sin(spin))*radius,zz=(x*Math.sin(spin)+z*Math.cos(spin))*radius;return c.add(xx,zz*Math.sin(tilt),zz*Math.cos(tilt));}
 /**
  * Builds one flat quad lying in the tilted seal plane. `side` is the half-width vector
  * perpendicular to the stroke and to the plane normal.
  */
 private static void sigilLine(Vec3 a,Vec3 b,double width,double tilt,float[]color,float alpha){Vec3 normal=new Vec3(0,Math.cos(tilt),-Math.sin(tilt)),side=b.subtract(a).cross(normal).normalize().scale(width);Vec3[]corners={a.subtract(side),b.subtract(side),b.add(side),a.add(side)};for(int i=0;i<4;i++)vertex(corners[i],normal,color,alpha,i);}
 /**
  * Mirrored gear pairs sit at x ±2 and ±4; the large gears speed up with charge. Each side emits
  * five sparks that rise 3 blocks above y 13 on a loop and fade as they climb. The two crown rings
  * above the seal appear only while charge is positive.
  */
 private static void foundry(double charge,double seal){for(int s:new int[]{-1,1}){gear(new Vec3(s*2,7,-3.8),1.2,time*(.004+charge*.012)*s,METAL);gear(new Vec3(s*4,8,-3.8),.65,-time*.013*s,METAL);for(int j=0;j<5;j++){double q=(time*.04+j*.9)%3;Vec3 c=new Vec3(s*5+Math.sin(j*2.4+time*.01)*q*.18,13+q,-6);star(c,.05+j*.01,GOLD,(float)(charge*(1-q/3)));}}if(charge>0){ring(new Vec3(0,5.25,0),1.05,0,time*.01,.06,GOLD,(float)charge);ring(new Vec3(0,5.25,0),1.3,.8,-time*.008,.04,GOLD,(float)charge);}}
 /**
  * The three rings have radii 2.2, 2.8 and 3.4 and base tilts .28, .85 and 1.42; each tilt is
  * pulled toward π/2 as the seal closes. Each ring carries 24 stars and an orbiting sphere. The
  * dark eclipse sphere slides .8 onto the core as the seal closes. The twelve constellation stars
  * are spaced by the golden angle (2.399963 rad), each linked to the one before it.
  */
 private static void observatory(double charge,double seal){Vec3 c=new Vec3(0,7,0);for(int i=0;i<3;i++){double tilt=.28+i*.57;tilt+=(Math.PI/2-tilt)*seal;double spin=time*(.003+i*.001)*(i%2==0?1:-1);ring(c,2.2+i*.6,tilt,spin,.1,METAL,1);for(int j=0;j<24;j++){double a=j*Math.PI/12+spin;Vec3 p=c.add(Math.cos(a)*(2.2+i*.6),Math.sin(a)*(2.2+i*.6)*Math.sin(tilt),Math.sin(a)*(2.2+i*.6)*Math.cos(tilt));star(p,.05,BLUE,(float)(.3+charge*.7));}double a=time*(.01+i*.004);sphere(c.add(Math.cos(a)*(2.2+i*.6),Math.sin(a)*(2.2+i*.6)*Math.sin(tilt),Math.sin(a)*(2.2+i*.6)*Math.cos(tilt)),.2+i*.06,i==1?BLUE:GOLD);}line(new Vec3(0,3.5,0),new Vec3(0,10.7,0),.09,METAL,1);sphere(c,.65,GOLD);if(seal>0)sphere(c.add(.8*(1-seal),0,.5),.66*seal,DARK);if(charge>0)for(int i=0;i<12;i++){double a=i*2.399963;Vec3 p=c.add(Math.cos(a)*4.2,Math.sin(i*1.2)*2,Math.sin(a)*4.2);star(p,.09,BLUE,(float)charge);if(i>0){double b=(i-1)*2.399963;line(p,c.add(Math.cos(b)*4.2,Math.sin((i-1)*1.2)*2,Math.sin(b)*4.2),.018,BLUE,(float)(charge*.45));}}}
 /**
  * Mode 0 places each crucible under that pedestal's resting offering at y 3.08. Mode 1 returns
  * the single point (0,3.7,2) for every index. Other modes place four crucibles at radius 2.2 on
  * the diagonals.
  */
 private static Vec3 crucible(int i){if(mode==0){var p=SovereignRitualMotion.offering(0,i,0);return new Vec3(p.x(),3.08,p.z());}return mode==1?new Vec3(0,3.7,2):polar(2.2,i*Math.PI/2+Math.PI/4,3.12);}
 /**
  * Mode 0 hands off to the sanctum effects. Otherwise, for each crucible: a melt ring grows with
  * molten fraction and fades over ticks 245 to 275; a 28-segment infusion arc bows up 1.1 at its
  * middle, sideways ±.65 by index parity, carrying five beads; a 12-bar cage closes from radius
  * .85 to .6 as the shell forms; cooling sparks spread and fall; and a base ring fades in from
  * tick 330. A floor shock ring expands from radius 2 to 7.5 over ticks 325 to 380.
  */
 private static void transformation(){if(mode==0){sanctumFireAndLava();return;}int count=mode==1?1:4;double melt=1-SovereignRitualMotion.materialRemaining(time),infuse=SovereignRitualMotion.infusion(time),shell=SovereignRitualMotion.seal(time),cool=SovereignRitualMotion.cooling(time);for(int i=0;i<count;i++){Vec3 from=crucible(i);CinematicMath.Point p=SovereignRitualMotion.offering(mode,i,time);Vec3 to=new Vec3(p.x(),p.y()+.25,p.z());if(melt>0&&time<275)ring(from.add(0,-.18,0),.3*melt,0,0,.09,GOLD,(float)(1-SovereignRitualMotion.ease((time-245)/30)));if(infuse>0){Vec3 prev=from;for(int j=1;j<=28;j++){double u=j/28.0;Vec3 q=from.scale(1-u).add(to.scale(u)).add(Math.sin(u*Math.PI)*(i%2==0?.65:-.65),Math.sin(u*Math.PI)*1.1,Math.sin(u*Math.PI)*.3);line(prev,q,.06+Math.sin(u*Math.PI)*.025,GOLD,(float)infuse);prev=q;}for(int j=0;j<5;j++){double u=(time*.012+j*.2)%1;Vec3 c=from.scale(1-u).add(to.scale(u)).add(Math.sin(u*Math.PI)*(i%2==0?.65:-.65),Math.sin(u*Math.PI)*1.1,Math.sin(u*Math.PI)*.3);sphere(c,.08,GOLD);}}if(shell>0){for(int j=0;j<12;j++){double a=j*Math.PI/6+time*.012,r=.85-.25*shell;Vec3 low=to.add(Math.cos(a)*r,-.7,Math.sin(a)*r),high=to.add(Math.cos(a)*r,.9,Math.sin(a)*r);line(low,high,.035,GOLD,(float)shell);}ring(to.add(0,-.7,0),.85-.25*shell,0,0,.055,GOLD,(float)shell);ring(to.add(0,.9,0),.85-.25*shell,0,0,.055,GOLD,(float)shell);}if(cool>0&&cool<1)for(int j=0;j<16;j++){double a=j*2.399963;Vec3 q=to.add(Math.cos(a)*(.7+cool*2),Math.sin(j*1.7)*(.6+cool)-cool*cool*1.1,Math.sin(a)*(.7+cool*2));star(q,.12*(1-cool),j%3==0?BLUE:GOLD,(float)(1-cool));}if(time>=330){double a=SovereignRitualMotion.ease((time-330)/20);ring(to.add(0,-.75,0),.85,0,0,.025,GOLD,(float)(a*.7));}}double wave=(time-325)/55;if(wave>0&&wave<1)ring(new Vec3(0,1.08,0),2+wave*5.5,0,0,.1,GOLD,(float)((1-wave)*.8));}
 /**
  * Looks up a vanilla block texture such as "lava_still" in the block atlas; `getAtlasOrThrow`
  * throws if that atlas is not loaded.
  */
 private static TextureAtlasSprite sprite(String name){return Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(Identifier.fromNamespaceAndPath("minecraft","block/"+name));}
 /**
  * The light value 15728880 is the packed full-bright value, so these faces ignore world lighting.
  * The colour is the current tint.
  */
 private static void textureVertex(Vec3 p,Vec3 n,float u,float vv,float alpha){v.addVertex(pose.last().pose(),(float)p.x,(float)p.y,(float)p.z).setColor(textureR,textureG,textureB,alpha).setUv(u,vv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(pose.last(),(float)n.x,(float)n.y,(float)n.z);}
 /**
  * Corners run a, b, c, d around the quad; a gets the sprite's bottom-left UV and d its top-left.
  * The normal comes from (b−a)×(d−a).
  */
 private static void texturedQuad(Vec3 a,Vec3 b,Vec3 c,Vec3 d,TextureAtlasSprite sprite,float alpha){Vec3 normal=b.subtract(a).cross(d.subtract(a)).normalize();textureVertex(a,normal,sprite.getU0(),sprite.getV1(),alpha);textureVertex(b,normal,sprite.getU1(),sprite.getV1(),alpha);textureVertex(c,normal,sprite.getU1(),sprite.getV0(),alpha);textureVertex(d,normal,sprite.getU0(),sprite.getV0(),alpha);}
 /**
  * Maps only a sub-rectangle of the sprite, with u0..u1 and v0..v1 as 0..1 fractions.
  * `moltenRibbon` uses this to stretch one copy of the lava texture along the ribbon's length.
  */
 private static void texturePatch(Vec3 a,Vec3 b,Vec3 c,Vec3 d,TextureAtlasSprite sprite,float alpha,double u0,double v0,double u1,double v1){Vec3 n=b.subtract(a).cross(d.subtract(a)).normalize();float left=(float)(sprite.getU0()+(sprite.getU1()-sprite.getU0())*u0),right=(float)(sprite.getU0()+(sprite.getU1()-sprite.getU0())*u1),bottom=(float)(sprite.getV0()+(sprite.getV1()-sprite.getV0())*v0),top=(float)(sprite.getV0()+(sprite.getV1()-sprite.getV0())*v1);textureVertex(a,n,left,bottom,alpha);textureVertex(b,n,right,bottom,alpha);textureVertex(c,n,right,top,alpha);textureVertex(d,n,left,top,alpha);}
 /**
  * Flat square of side 2·half, centred on `c`.
  */
 private static void lavaPool(Vec3 c,double half,TextureAtlasSprite sprite,float alpha){texturedQuad(c.add(-half,0,-half),c.add(half,0,-half),c.add(half,0,half),c.add(-half,0,half),sprite,alpha);}
 /**
  * Two crossed vertical quads, 90° apart and offset by .3 radians, each 2w wide and h tall. Flames
  * under .05 tall or .01 alpha are skipped.
  */
 private static void flame(Vec3 c,double w,double h,TextureAtlasSprite sprite,float alpha){if(h<.05||alpha<.01)return;for(int i=0;i<2;i++){double a=i*Math.PI/2+.3;Vec3 right=new Vec3(Math.cos(a)*w,0,Math.sin(a)*w),up=new Vec3(0,h,0);texturedQuad(c.subtract(right),c.add(right),c.add(right).add(up),c.subtract(right).add(up),sprite,alpha);}}
 /**
  * Interpolates from `from` to `to`, adding a sine bow that is zero at both ends and largest at u
  * .5. At u .5 with zero pressure, the point sits 1.6 above the midpoint. The twist term drifts
  * with time, and `id` phase-shifts each ribbon.
  */
 private static Vec3 ribbonPoint(Vec3 from,Vec3 to,int id,double u){double bow=Math.sin(Math.PI*u),surge=SovereignRitualMotion.corePressure(time);double twist=u*4.3-time*.055+id*1.73;return from.scale(1-u).add(to.scale(u)).add(Math.sin(twist)*bow*(.48+.35*surge),bow*(1.6+surge*.6),Math.cos(twist*1.17)*bow*(.43+.29*surge));}
 /**
  * Builds 36 segments, each a pair of crossed textured strips whose width swells from about .09 at
  * the ends to .33 mid-span, with a travelling wobble. The textured strips go into whatever buffer
  * is current, so callers must set `LAVA` first. The three glowing pulses temporarily switch to
  * `SOFT`; the method always leaves `v` on `LAVA` when it returns.
  */
 private static void moltenRibbon(Vec3 from,Vec3 target,int index,TextureAtlasSprite lava,double strength){double surge=SovereignRitualMotion.corePressure(time);Vec3 previous=from;for(int j=1;j<=36;j++){double u=j/36.0,old=(j-1)/36.0;Vec3 next=ribbonPoint(from,target,index,u);Vec3 axis=next.subtract(previous).normalize();Vec3 right=axis.cross(new Vec3(0,1,0)).normalize();if(right.lengthSqr()<.01)right=new Vec3(1,0,0);double w=(.09+.24*Math.sin(Math.PI*u))*(1+.24*Math.sin(u*21-time*.13+index));Vec3 width=right.scale(w),cross=axis.cross(right).scale(w*.55);texturePatch(previous.subtract(width),previous.add(width),next.add(width),next.subtract(width),lava,(float)strength,0,old,1,u);texturePatch(previous.subtract(cross),previous.add(cross),next.add(cross),next.subtract(cross),lava,(float)strength,0,old,1,u);previous=next;}v=PortWorldPass.geometry().getBuffer(SOFT);for(int pulse=0;pulse<3;pulse++){double u=(time*.047+index*.227+pulse*.333)%1;double tail=Math.max(0,u-.11-.05*surge);Vec3 a=ribbonPoint(from,target,index,tail),b=ribbonPoint(from,target,index,u);line(a,b,.055+.07*surge,new float[]{1,.86F,.42F},(float)(strength*.85));line(a,b,.025,new float[]{1,1,.88F},(float)strength);}v=PortWorldPass.geometry().getBuffer(LAVA);}
 /**
  * One triangle of the energy shell, with unit-length corners.
  */
 private record EnergyFace(Vec3 a,Vec3 b,Vec3 c){}
 /**
  * Built once at class initialisation and immutable.
  */
 private static final List<EnergyFace>ENERGY_FACES=energyFaces();
 /**
  * Starts from the 12 golden-ratio icosahedron vertices projected onto the unit sphere. Each of
  * the 20 faces is split into four through normalised edge midpoints, giving 80 triangles.
  */
 private static List<EnergyFace>energyFaces(){double t=(1+Math.sqrt(5))/2;Vec3[]p={new Vec3(-1,t,0),new Vec3(1,t,0),new Vec3(-1,-t,0),new Vec3(1,-t,0),new Vec3(0,-1,t),new Vec3(0,1,t),new Vec3(0,-1,-t),new Vec3(0,1,-t),new Vec3(t,0,-1),new Vec3(t,0,1),new Vec3(-t,0,-1),new Vec3(-t,0,1)};for(int i=0;i<p.length;i++)p[i]=p[i].normalize();ArrayList<EnergyFace>list=new ArrayList<>();int[][]indices={{0,11,5},{0,5,1},{0,1,7},{0,7,10},{0,10,11},{1,5,9},{5,11,4},{11,10,2},{10,7,6},{7,1,8},{3,9,4},{3,4,2},{3,2,6},{3,6,8},{3,8,9},{4,9,5},{2,4,11},{6,2,10},{8,6,7},{9,8,1}};for(int[]f:indices){Vec3 a=p[f[0]],b=p[f[1]],c=p[f[2]],ab=a.add(b).normalize(),bc=b.add(c).normalize(),ca=c.add(a).normalize();list.add(new EnergyFace(a,ab,ca));list.add(new EnergyFace(b,bc,ab));list.add(new EnergyFace(c,ca,bc));list.add(new EnergyFace(ab,bc,ca));}return List.copyOf(list);}
 /**
  * Primitives in these buffers take four vertices each, so the third corner is repeated to turn
  * the quad into a triangle.
  */
 private static void energyTriangle(Vec3 a,Vec3 b,Vec3 c,float[]color,float alpha){Vec3 n=b.subtract(a).cross(c.subtract(a)).normalize();vertex(a,n,color,alpha,0);vertex(b,n,color,alpha,1);vertex(c,n,color,alpha,2);vertex(c,n,color,alpha,3);}
 /**
  * Colours a direction on the unit sphere. `field` sums drifting sine waves; `vein` =
  * exp(−2|field|) peaks at 1 where the field crosses zero. `heat` widens those veins, while
  * `white` sharpens them and grows with pressure. `shade` brightens faces toward +y, +z and +x.
  * For example, with vein 1, pressure 1 and shade 1, the result is (1, 1, .263).
  */
 private static float[]plasma(Vec3 n,double clock,double pressure){double drift=clock*.026,field=Math.sin(n.x*6+Math.sin(n.y*4+drift)*1.3)+Math.cos(n.y*7-n.z*3-drift*.79)+.6*Math.sin(n.z*9+n.x*3+drift*1.1),vein=Math.exp(-Math.abs(field)*2),heat=Math.pow(vein,.6),white=Math.pow(vein,6)*(.2+.6*pressure),shade=.72+.28*Math.max(0,n.y*.4+n.z*.7+n.x*.25);return new float[]{(float)Math.min(1,(.38+.62*heat)*shade+white),(float)Math.min(1,(.055+.48*heat)*shade+white*.75),(float)Math.min(1,.007+white*.32)};}
 /**
  * Stops if the sun radius is below .01. A 48×24 quad sphere at .86 of the radius turns slowly
  * under `plasma` colours. A second, differently turned frame draws the 80 shell triangles at full
  * radius with a dark fill. Each edge gets a wide faint stroke under a narrow bright one, and
  * every fourth face gets a spark. Four feeder beams run from the corners at y 14 to the sphere
  * surface, ramping in over ticks 162 to 194 and cutting off within three ticks after 325.
  */
 private static void moltenCore(){double radius=SovereignRitualMotion.sunRadius(time);if(radius<.01)return;double pressure=SovereignRitualMotion.corePressure(time);Vec3 center=new Vec3(.5,14.2,.5);pose.pushPose();pose.translate(center.x,center.y,center.z);pose.rotate(Axis.YP.rotationDegrees((float)(time*.16)));pose.rotate(Axis.ZP.rotationDegrees(19));v=PortWorldPass.geometry().getBuffer(CrownRenderType.BEAM);for(int y=0;y<24;y++)for(int x=0;x<48;x++){double a=x*Math.PI/24,b=(x+1)*Math.PI/24,h=-Math.PI/2+y*Math.PI/24,k=h+Math.PI/24;Vec3[]n={ball(Vec3.ZERO,1,a,h),ball(Vec3.ZERO,1,b,h),ball(Vec3.ZERO,1,b,k),ball(Vec3.ZERO,1,a,k)};for(int j=0;j<4;j++)vertex(n[j].scale(radius*.86),n[j],plasma(n[j],time,pressure),1,j);}pose.popPose();pose.pushPose();pose.translate(center.x,center.y,center.z);pose.rotate(Axis.YP.rotationDegrees((float)(-time*.11)));pose.rotate(Axis.XP.rotationDegrees(-23));v=PortWorldPass.geometry().getBuffer(SOFT);int i=0;for(EnergyFace f:ENERGY_FACES){Vec3 midpoint=f.a.add(f.b).add(f.c).scale(1/3.0);double breathe=1+.012*Math.sin(time*.12+i*.7)*pressure,scale=radius*breathe;Vec3 a=f.a.scale(scale),b=f.b.scale(scale),c=f.c.scale(scale);double pulse=.5+.5*Math.sin(time*.055-i*.48);energyTriangle(a,b,c,new float[]{.055F,.015F,.025F},.16F);float alpha=(float)(.35+.3*pressure+.15*pulse);float[]edge={1,.24F+(float)(pressure*.24),.035F};line(a,b,.07+pressure*.025,edge,alpha*.16F);line(a,b,.018+pressure*.012,edge,alpha);line(b,c,.07+pressure*.025,edge,alpha*.16F);line(b,c,.018+pressure*.012,edge,alpha);line(c,a,.07+pressure*.025,edge,alpha*.16F);line(c,a,.018+pressure*.012,edge,alpha);if(i%4==0){Vec3 q=midpoint.normalize().scale(radius*1.018);star(q,.06+.05*pulse,new float[]{1,.77F,.24F},(float)(.25+pressure*.6));}i++;}pose.popPose();v=PortWorldPass.geometry().getBuffer(SOFT);double strength=SovereignRitualMotion.ease((time-162)/32)*(1-SovereignRitualMotion.ease((time-325)/3));if(strength>.01)for(int arm=0;arm<4;arm++){double x=arm<2?-12.5:13.5,z=arm%2==0?-10.5:11.5;Vec3 from=new Vec3(x,14,z),toward=center.subtract(from).normalize(),end=center.subtract(toward.scale(radius));line(from,end,.035,new float[]{1,.35F,.06F},(float)(strength*.7));double u=(time*.016+arm*.23)%1;Vec3 head=from.lerp(end,u);line(head,from.lerp(end,Math.max(0,u-.1)),.065,new float[]{1,.82F,.38F},(float)strength);}}
 /**
  * A precomputed wall quad: the surface it lights, its four corners, its normal and its block
  * sprite name.
  */
 private record LightQuad(SovereignRitualLighting.Surface face,Vec3[]corners,Vec3 normal,String spriteName){}
 /**
  * Built once at class initialisation from the lighting surfaces.
  */
 private static final List<LightQuad>LIGHT_FACES=lightFaces();
 /**
  * Centres a unit quad on each surface and pushes it .008 along the normal so it sits just off the
  * block face. Horizontal faces span X and Z; side faces span the horizontal tangent (−nz,nx) and
  * Y. Polished basalt and lodestone choose top or side textures by normal; every other material is
  * used as the sprite name directly.
  */
 private static List<LightQuad>lightFaces(){ArrayList<LightQuad>out=new ArrayList<>();for(SovereignRitualLighting.Surface face:SovereignRitualLighting.surfaces()){Vec3 n=new Vec3(face.nx(),face.ny(),face.nz()),center=new Vec3(face.x(),face.y(),face.z()).add(n.scale(.008));Vec3 right=face.ny()!=0?new Vec3(.5,0,0):new Vec3(-face.nz()*.5,0,face.nx()*.5),up=face.ny()!=0?new Vec3(0,0,.5):new Vec3(0,.5,0);out.add(new LightQuad(face,new Vec3[]{center.subtract(right).subtract(up),center.add(right).subtract(up),center.add(right).add(up),center.subtract(right).add(up)},n,face.material().equals("polished_basalt")?(face.ny()!=0?"polished_basalt_top":"polished_basalt_side"):face.material().equals("lodestone")?(face.ny()!=0?"lodestone_top":"lodestone_side"):face.material()));}return List.copyOf(out);}
 /**
  * Shades every wall quad from the lights at the current time, seen from the local-space camera.
  * Quads with alpha under .008 are skipped. Each quad's colour goes through the texture tint,
  * which is reset to white afterwards.
  */
 private static void lightSanctum(Vec3 camera){var lights=SovereignRitualLighting.lights(time);var eye=new CinematicMath.Point(camera.x,camera.y,camera.z);v=PortWorldPass.geometry().getBuffer(LIT);for(LightQuad quad:LIGHT_FACES){var shade=SovereignRitualLighting.shade(quad.face(),lights,eye);if(shade.alpha()<.008)continue;textureR=shade.red();textureG=shade.green();textureB=shade.blue();Vec3[]c=quad.corners();texturedQuad(c[0],c[1],c[2],c[3],sprite(quad.spriteName()),shade.alpha());}textureR=textureG=textureB=1;}
 /**
  * Runs the sanctum sequence, switching buffers to match each primitive type. In order: basin lava
  * fills, step flows and spills; basin-to-offering ribbons during infusion (basins paired
  * crosswise via {3,2,0,1}); the core; the shell fragments flying out over ticks 325 to 353;
  * sun-to-offering ribbons; rush streaks over 318 to 331; basin flames; basin-to-sun ribbons while
  * `pull` is active; eruption flames; a fire shock ring over 325 to 339; blast rays; pedestal
  * sparks; motion smears; branding seals; the rising spark vortex; and collapse sparks over 326 to
  * 376.
  */
 private static void sanctumFireAndLava(){TextureAtlasSprite lava=sprite("lava_still"),fire=sprite("fire_0");double clock=SovereignRitualMotion.flameTime(time),charge=SovereignRitualMotion.charge(time),progress=SovereignRitualMotion.vortex(time),infuse=SovereignRitualMotion.ease((time-175)/55)*(1-SovereignRitualMotion.ease((time-325)/20));int[][]basins={{-8,-13},{9,-13},{-8,14},{9,14}};v=PortWorldPass.geometry().getBuffer(LAVA);for(int i=0;i<4;i++){double fill=SovereignRitualMotion.basinFill(i,time);Vec3 c=new Vec3(basins[i][0],3.04,basins[i][1]);if(fill>.002)lavaPool(c,1.45,lava,(float)fill);int sign=basins[i][1]<0?-1:1;for(int j=0;j<7;j++){double flow=SovereignRitualMotion.basinFill(i,time-j*1.8-6.3);Vec3 at=new Vec3(c.x,1.22,sign<0?-12+j:13-j);if(flow>.002)lavaPool(at,.94,lava,(float)flow);}double spill=SovereignRitualMotion.basinFill(i,time);Vec3 a=c.add(-.9,0,-sign*1.45),b=c.add(.9,0,-sign*1.45);if(spill>.002)texturedQuad(a,b,b.add(0,-1.82,-sign*.65),a.add(0,-1.82,-sign*.65),lava,(float)spill);}for(int i=0;i<4;i++){Vec3 from=crucible(i);CinematicMath.Point p=SovereignRitualMotion.offering(0,i,time);Vec3 target=new Vec3(p.x(),p.y()+.30,p.z());if(infuse>0){int bi=new int[]{3,2,0,1}[i];moltenRibbon(new Vec3(basins[bi][0],3.10,basins[bi][1]),target,i,lava,infuse);}}moltenCore();double shellBurst=(time-325)/28;if(shellBurst>=0&&shellBurst<1){v=PortWorldPass.geometry().getBuffer(SOFT);int i=0;for(EnergyFace face:ENERGY_FACES){Vec3 direction=face.a.add(face.b).add(face.c).normalize();Vec3 center=new Vec3(.5,14.2,.5).add(direction.scale(1+14*Math.pow(shellBurst,.65)));double size=.5*(1-shellBurst);energyTriangle(center.add(face.a.subtract(direction).scale(size)),center.add(face.b.subtract(direction).scale(size)),center.add(face.c.subtract(direction).scale(size)),new float[]{1,.45F,.06F},(float)(1-shellBurst));i++;}}v=PortWorldPass.geometry().getBuffer(LAVA);double tension=SovereignRitualMotion.ease((time-242)/34)*(1-SovereignRitualMotion.ease((time-325)/2));if(tension>.001){for(int i=0;i<4;i++){CinematicMath.Point p=SovereignRitualMotion.offering(0,i,time);Vec3 item=new Vec3(p.x(),p.y(),p.z());Vec3 sun=new Vec3(.5,14.2,.5);moltenRibbon(sun,item,i+8,lava,tension);}}if(time>=318&&time<331){double rush=SovereignRitualMotion.ease((time-318)/4),fade=1-SovereignRitualMotion.ease((time-326)/5);v=PortWorldPass.geometry().getBuffer(SOFT);for(int i=0;i<4;i++){CinematicMath.Point p=SovereignRitualMotion.offering(0,i,time);Vec3 target=new Vec3(p.x(),p.y(),p.z()),from=new Vec3(.5,14.2,.5),tip=ribbonPoint(from,target,i+8,rush),tail=ribbonPoint(from,target,i+8,Math.max(0,rush-.36));line(tail,tip,.26,GOLD,(float)fade);line(tail,tip,.095,new float[]{1,1,.88F},(float)fade);}}v=PortWorldPass.geometry().getBuffer(FIRE);double pull=SovereignRitualMotion.ease((time-120)/80)*(1-SovereignRitualMotion.ease((time-326)/22));for(int i=0;i<4;i++){double ignite=SovereignRitualMotion.basinFill(i,time);Vec3 c=new Vec3(basins[i][0],3.10,basins[i][1]);flame(c,1,1.3+3.4*pull,fire,(float)(ignite*(.35+.45*charge)));}if(pull>.001)for(int arm=0;arm<4;arm++){v=PortWorldPass.geometry().getBuffer(LAVA);moltenRibbon(new Vec3(basins[arm][0],3.10,basins[arm][1]),new Vec3(.5,14.2,.5),arm+12,lava,pull*.72);}v=PortWorldPass.geometry().getBuffer(FIRE);double eruption=MotionCurves.strike(time-325,.35,.5,16);if(eruption>0)for(int arm=0;arm<4;arm++){Vec3 source=new Vec3(basins[arm][0],3.10,basins[arm][1]);flame(source,1.8,12*eruption,fire,(float)eruption);}double shock=(time-325)/14;if(shock>=0&&shock<1){double r=3+26*MotionCurves.snap(shock),width=.55+2.1*(1-shock);float alpha=(float)Math.pow(1-shock,.8);for(int j=0;j<48;j++){double a=j*Math.PI/24,b=(j+1)*Math.PI/24;Vec3 c=new Vec3(.5,3.15,.5);texturedQuad(c.add(Math.cos(a)*(r-width),0,Math.sin(a)*(r-width)),c.add(Math.cos(b)*(r-width),0,Math.sin(b)*(r-width)),c.add(Math.cos(b)*(r+width),3.7*(1-shock),Math.sin(b)*(r+width)),c.add(Math.cos(a)*(r+width),3.7*(1-shock),Math.sin(a)*(r+width)),fire,alpha);}}v=PortWorldPass.geometry().getBuffer(SOFT);double blast=time-325;if(blast>=0&&blast<20){double q=MotionCurves.strike(blast,1,1,18);Vec3 center=new Vec3(.5,12,.5);for(int i=0;i<96;i++){double a=i*2.399963,h=-.65+i%9*.16,q2=SovereignRitualMotion.weighted(time,325,1,19),r=1+22*q2;Vec3 d=new Vec3(Math.cos(a)*Math.cos(h),Math.sin(h),Math.sin(a)*Math.cos(h)),tip=center.add(d.scale(r)),tail=center.add(d.scale(Math.max(0,r-2.4*(1-q2))));line(tail,tip,.04+.09*(1-q2),i%4==0?new float[]{1,1,.8784F}:GOLD,(float)((1-q2)*.9));}}if(blast>=0&&blast<14){double q=SovereignRitualMotion.ease(blast/14);for(int gear=0;gear<4;gear++){CinematicMath.Point p=SovereignRitualMotion.offering(0,gear,time);Vec3 c=new Vec3(p.x(),p.y(),p.z());for(int j=0;j<18;j++){double a=j*2.399963+gear*.7,h=-.75+j%7*.25;Vec3 dir=new Vec3(Math.cos(a)*Math.cos(h),Math.sin(h),Math.sin(a)*Math.cos(h));line(c.add(dir.scale(q*4)),c.add(dir.scale(.6+q*7)),.055*(1-q),j%3==0?new float[]{1,1,.8784F}:GOLD,(float)(1-q));}}}double smear=SovereignRitualMotion.smear(time);if(smear>.001)for(int i=0;i<4;i++)for(int j=0;j<5;j++){CinematicMath.Point a=SovereignRitualMotion.offering(0,i,time-j*.55),b=SovereignRitualMotion.offering(0,i,time-(j+1)*.55);line(new Vec3(a.x(),a.y(),a.z()),new Vec3(b.x(),b.y(),b.z()),.11+.08*smear,GOLD,(float)(smear*.32*(1-j/5.0)));}v=PortWorldPass.geometry().getBuffer(SOFT);double branding=SovereignRitualMotion.ease((time-282)/32)*(1-SovereignRitualMotion.ease((time-326)/20));if(branding>0)for(int i=0;i<4;i++){CinematicMath.Point p=SovereignRitualMotion.offering(0,i,time);tracedSeal(new Vec3(p.x(),p.y()+.14,p.z()+.12),.34,0,Math.PI/2,0,SovereignRitualSigils.progress(time,282,28),GOLD,(float)(branding*.85));}v=PortWorldPass.geometry().getBuffer(CrownRenderType.BEAM);if(pull>.001)for(int i=0;i<96;i++){double age=(clock+i*.67)%24/20,angle=i*2.399963+clock*.025,r=(9.8-4*age)*(1-.22*progress);Vec3 c=new Vec3(.5+Math.cos(angle)*r+.18*Math.sin(age*12+i),2.3+5*age+1.4*age*age,.5+Math.sin(angle)*r+.18*Math.cos(age*9+i));star(c,.035+i%3*.016,i%5==0?new float[]{1,1,.8784F}:GOLD,(float)(pull*(1-age/1.2)));}double collapse=SovereignRitualMotion.weighted(time,326,2,18);if(time>=326&&time<376)for(int i=0;i<4;i++){CinematicMath.Point p=SovereignRitualMotion.offering(0,i,time);Vec3 c=new Vec3(p.x(),p.y(),p.z());for(int j=0;j<12;j++){double a=j*2.399963,q=SovereignRitualMotion.ease((time-326)/50);star(c.add(Math.cos(a)*(.5+q*2),Math.sin(j)*(.4+q)-q*q,Math.sin(a)*(.5+q*2)),.1*(1-q),GOLD,(float)(1-q));}}}
 private static Vec3 vortexEdge(int arm,double u,int side,double clock,double progress){double[][]basins={{-8,-13},{9,-13},{-8,14},{9,14}};double x=basins[arm][0],z=basins[arm][1],strength=SovereignRitualMotion.basinFill(arm,time),bend=Math.sin(Math.PI*u),curl=Math.sin(u*4.1+clock*.034+arm*1.37)*bend*(.24+progress*.41),width=side*(.31+.37*bend)*strength;return new Vec3(x*(1-u)+.5*u+curl+width,3.10+12.4*u,z*(1-u)+.5*u-curl+width*.37);}
 /**
  * Builds a small glyph from two to four strokes. Even indices get a closing diagonal and odd ones
  * a short slash; multiples of three add a base bar. Index 6, for example, gets the diagonal and
  * the bar.
  */
 private static void rune(Vec3 c,Vec3 right,Vec3 up,int index,float[]color,float a){line(c.subtract(up),c.add(up),.015,color,a);line(c.add(up),c.add(right),.015,color,a);if(index%2==0)line(c.add(right),c.subtract(up),.015,color,a);else line(c,c.subtract(right).add(up),.015,color,a);if(index%3==0)line(c.subtract(up).subtract(right),c.subtract(up).add(right),.015,color,a);}
 /**
  * Standing gear in the XY plane: an outer rim and an inner rim at .8 of the radius, 16 teeth, and
  * a spoke on every fourth tooth, giving four spokes.
  */
 private static void gear(Vec3 center,double radius,double spin,float[]color){ring(center,radius,Math.PI/2,spin,.055,color,1);ring(center,radius*.8,Math.PI/2,spin,.028,color,1);for(int i=0;i<16;i++){double a=i*Math.PI/8+spin;Vec3 edge=center.add(Math.cos(a)*radius,Math.sin(a)*radius,0);line(edge,edge.add(Math.cos(a)*.12,Math.sin(a)*.12,0),.055,color,1);if(i%4==0)line(center,edge,.035,color,1);}}
 /**
  * Plus-shaped spark made of one horizontal and one vertical line in the XY plane, each 2·size
  * long.
  */
 private static void star(Vec3 c,double size,float[]color,float alpha){line(c.add(-size,0,0),c.add(size,0,0),.012,color,alpha);line(c.add(0,-size,0),c.add(0,size,0),.012,color,alpha);}
 private static void sealAnnulus(Vec3 c,double radius,double inner,double spin,float[]color,float alpha){for(int segment=0;segment<48;segment++)for(int corner=0;corner<4;corner++){double angle=(segment+(corner==1||corner==2?1:0))*Math.PI/24,r=corner<2?1:inner,u=.5+.5*Math.cos(angle)*r,w=.5+.5*Math.sin(angle)*r;Vec3 at=c.add(Math.cos(angle+spin)*radius*r,0,Math.sin(angle+spin)*radius*r);v.addVertex(pose.last().pose(),(float)at.x,(float)at.y,(float)at.z).setColor(color[0],color[1],color[2],alpha).setUv((float)u,(float)w).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(pose.last(),0,1,0);}}
 /**
  * Square of side 2r, spun and tilted in the same way as `sigilPoint`, with the full texture
  * mapped across it. The normal follows the tilt.
  */
 private static void sealPlane(Vec3 c,double r,double spin,double tilt,float[]color,float alpha){for(int i=0;i<4;i++){double x=i==0||i==3?-r:r,z=i<2?-r:r;double xx=x*Math.cos(spin)-z*Math.sin(spin),zz=x*Math.sin(spin)+z*Math.cos(spin);Vec3 at=c.add(xx,zz*Math.sin(tilt),zz*Math.cos(tilt));v.addVertex(pose.last().pose(),(float)at.x,(float)at.y,(float)at.z).setColor(color[0],color[1],color[2],alpha).setUv(i==0||i==3?0:1,i<2?0:1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(pose.last(),0,(float)Math.cos(tilt),(float)-Math.sin(tilt));}}
 /**
  * `polar` places a point on a horizontal circle at height y. `ring` joins 64 segments; tilt 0
  * lies flat, and tilt π/2 stands the circle upright in the XY plane.
  */
 private static Vec3 polar(double r,double a,double y){return new Vec3(Math.cos(a)*r,y,Math.sin(a)*r);}private static void ring(Vec3 c,double r,double tilt,double spin,double w,float[]color,float alpha){for(int i=0;i<64;i++){double a=i*Math.PI/32+spin,b=(i+1)*Math.PI/32+spin;line(c.add(Math.cos(a)*r,Math.sin(a)*r*Math.sin(tilt),Math.sin(a)*r*Math.cos(tilt)),c.add(Math.cos(b)*r,Math.sin(b)*r*Math.sin(tilt),Math.sin(b)*r*Math.cos(tilt)),w,color,alpha);}}
 /**
  * 24 longitude × 12 latitude quads with outward normals, drawn at full alpha.
  */
 private static void sphere(Vec3 c,double r,float[]color){for(int j=0;j<12;j++)for(int i=0;i<24;i++){double a=i*Math.PI/12,b=(i+1)*Math.PI/12,h=-Math.PI/2+j*Math.PI/12,k=h+Math.PI/12;Vec3[]points={ball(c,r,a,h),ball(c,r,b,h),ball(c,r,b,k),ball(c,r,a,k)};for(int q=0;q<4;q++)vertex(points[q],points[q].subtract(c).normalize(),color,1,q);}}
 /**
  * `line` draws a square prism with half-width w, as four side faces around the segment. It skips
  * segments shorter than about .001. For vertical segments, where the cross product with up
  * vanishes, it falls back to the X axis. `vertex` assigns UV (k%2, k/2) and full-bright light.
  */
 private static Vec3 ball(Vec3 c,double r,double a,double h){return c.add(Math.cos(a)*Math.cos(h)*r,Math.sin(h)*r,Math.sin(a)*Math.cos(h)*r);}private static void line(Vec3 a,Vec3 b,double w,float[]color,float alpha){if(a.distanceToSqr(b)<1e-6)return;Vec3 axis=b.subtract(a).normalize();Vec3 right=axis.cross(new Vec3(0,1,0)).normalize();if(right.lengthSqr()<.01)right=new Vec3(1,0,0);Vec3 up=right.cross(axis).normalize();for(int i=0;i<4;i++){double q=i*Math.PI/2,z=(i+1)*Math.PI/2;Vec3 n=right.scale(Math.cos(q)).add(up.scale(Math.sin(q))),m=right.scale(Math.cos(z)).add(up.scale(Math.sin(z)));Vec3[]points={a.add(n.scale(w)),b.add(n.scale(w)),b.add(m.scale(w)),a.add(m.scale(w))};for(int k=0;k<4;k++)vertex(points[k],n,color,alpha,k);}}private static void vertex(Vec3 p,Vec3 n,float[]c,float a,int k){v.addVertex(pose.last().pose(),(float)p.x,(float)p.y,(float)p.z).setColor(c[0],c[1],c[2],a).setUv(k%2,k/2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(pose.last(),(float)n.x,(float)n.y,(float)n.z);}
 /**
  * Draws a block scaled within the current pose. The block position used as world context is the
  * guide anchor offset by the truncated coordinates while the guide is active, and otherwise the
  * block containing preview origin plus offset.
  */
 private static void block(BlockState state,double x,double y,double z,double sx,double sy,double sz){pose.pushPose();pose.translate(x,y,z);pose.scale((float)sx,(float)sy,(float)sz);PortMesh.block(PortWorldPass.geometry(),pose,state,Minecraft.getInstance().level,SovereignConstructionGuide.active()?SovereignConstructionGuide.anchor.offset((int)x,(int)y,(int)z):BlockPos.containing(SovereignRitualPreview.origin().add(x,y,z)));pose.popPose();}
 /**
  * The short form lays the item flat with pitch 90. `stretch` scales height by s and width and
  * depth by 1/√s, preserving volume. Horizon piercer items get an extra quarter turn of yaw. Items
  * render in ground display context at full brightness.
  */
 private static void item(ItemStack stack,Vec3 at,double scale,double yaw){item(stack,at,scale,yaw,1,90,0);}private static void item(ItemStack stack,Vec3 at,double scale,double yaw,double stretch,double pitch,double roll){pose.pushPose();pose.translate(at.x,at.y,at.z);pose.rotate(Axis.YP.rotationDegrees((float)yaw));pose.rotate(Axis.XP.rotationDegrees((float)pitch));pose.rotate(Axis.ZP.rotationDegrees((float)roll));if(stack.getItem()instanceof HorizonPiercerItem)pose.rotate(Axis.YP.rotationDegrees(90));pose.scale((float)(scale/Math.sqrt(stretch)),(float)(scale*stretch),(float)(scale/Math.sqrt(stretch)));Minecraft mc=Minecraft.getInstance();PortMesh.item(PortWorldPass.geometry(),pose,stack,ItemDisplayContext.GROUND,15728880,OverlayTexture.NO_OVERLAY,mc.level,0);pose.popPose();}
}
