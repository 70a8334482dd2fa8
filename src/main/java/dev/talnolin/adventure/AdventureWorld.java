/*
 * Tracks the in-world side of the adventure feature. It covers admin selection wands and particle
 * outlines, a chunk-bucketed index of gym anchor points for discovery and proximity checks,
 * glass-bound badge and trophy display entities, and timed traveling events that place and later
 * undo gym structures. Per-player selection and preview state is keyed by player UUID, and forget
 * clears it. Each call to tick draws outlines for online players in the matching dimension. Every
 * fifth call it also reconciles display entities with saved display records and, when the
 * adventure config is enabled, advances traveling events. The anchor index is rebuilt lazily, at
 * most once per 5 seconds unless invalidate is called.
 */
package dev.talnolin.adventure;

import dev.talnolin.config.ConfigManager;
import dev.talnolin.config.GymConfig;
import dev.talnolin.model.PlayerRecord;
import dev.talnolin.permission.GymPermissions;
import dev.talnolin.service.GymService;
import dev.talnolin.storage.AuditLog;
import dev.talnolin.world.StructureDefinition;
import dev.talnolin.world.StructureMath;
import dev.talnolin.world.StructureWorldState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3f;

public final class AdventureWorld {
 private final AdventureService service;
 /**
  * Two corners per player: index 0 is pos1 and index 1 is pos2. Either can be null until both have
  * been clicked, and tick skips incomplete pairs.
  */
 private final Map<UUID,BlockPos[]> selections = new HashMap<>();
 /**
  * The dimension the stored corners were picked in. select discards the corners when the player
  * picks in a different dimension.
  */
 private final Map<UUID,String> selectionDimensions = new HashMap<>();
 /**
  * min and max are the box corners, leader is an absolute point, and until is an epoch-millisecond
  * expiry.
  */
 private record Preview(String dimension,BlockPos min,BlockPos max,double[] leader,long until){}
 /**
  * One preview per player, so a new preview replaces the previous one.
  */
 private final Map<UUID,Preview> previews = new HashMap<>();
 /**
  * ticks counts tick calls so that the heavier display and event work runs only on multiples of 5.
  */
 private int ticks; private record Anchor(String gym,String dimension,double x,double y,double z){}
 /**
  * Anchors bucketed by "dimension:chunkX:chunkZ", so discoverable looks up cells instead of
  * scanning every anchor.
  */
 private final Map<String,List<Anchor>> anchorCells = new HashMap<>();
 /**
  * All anchors per gym id, used by near. indexedAt is the millisecond time of the last rebuild,
  * and 0 marks the index stale.
  */
 private final Map<String,List<Anchor>> gymAnchors = new HashMap<>(); private long indexedAt;
 public void invalidate(){indexedAt=0L;}
 /**
  * A rebuild happens only when the index is stale or older than 5000 ms. Anchors added or removed
  * in config or placements can therefore take up to 5 seconds to show unless invalidate is called.
  */
 private void index(){if(indexedAt!=0L&&System.currentTimeMillis()-indexedAt<5_000L)return;
  anchorCells.clear();gymAnchors.clear();indexedAt=System.currentTimeMillis();
  // Gyms with an enabled NPC contribute the NPC position as an anchor.
  ConfigManager.gyms().values().forEach(g->{if(g.npc.enabled)addAnchor(new Anchor(g.id,g.npc.dimension,g.npc.x,g.npc.y,g.npc.z));});
  // Only COMPLETE placements count, anchored at the x/z centre of their footprint at base y. For
  // example, x=100 and width=9 give x=104.5.
  for(var p:GymService.structures().placements()) if(p.status.equals("COMPLETE")) addAnchor(new Anchor(p.gymId,p.dimension,p.x+p.width/2.0,p.y,p.z+p.depth/2.0));}
 /**
  * Coordinates are floored before the shift so negative positions land in the right chunk. For
  * x=-0.5, floor gives -1 and -1>>4 gives chunk -1, whereas a plain int cast would give 0 and
  * chunk 0.
  */
 private void addAnchor(Anchor a){gymAnchors.computeIfAbsent(a.gym,k->new ArrayList<>()).add(a);anchorCells.computeIfAbsent(a.dimension+":"+((int)Math.floor(a.x)>>4)+":"+((int)Math.floor(a.z)>>4),k->new ArrayList<>()).add(a);}
 /**
  * Only chunk cells within ±32 chunks of the player (a 65×65 grid) are searched, so anchors
  * farther than about 512 blocks are never found whatever discoveryRadius says. The LinkedHashSet
  * keeps first-found order and lists a gym once even if several of its anchors match.
  */
 public Set<String> discoverable(ServerPlayer player){index();Set<String>ids=new LinkedHashSet<>();int cx=player.blockPosition().getX()>>4,cz=player.blockPosition().getZ()>>4;String dimension=player.level().dimension().location().toString();
  // Distances are compared squared, with the radius cast to double before multiplying so large
  // radii cannot overflow int. Gyms absent from the service config are skipped.
  for(int x=cx-32;x<=cx+32;x++)for(int z=cz-32;z<=cz+32;z++)for(var a:anchorCells.getOrDefault(dimension+":"+x+":"+z,List.of()))
   {var definition=service.config().gyms.get(a.gym);if(definition!=null&&player.distanceToSqr(a.x,a.y,a.z)<=(double)definition.discoveryRadius*definition.discoveryRadius)ids.add(a.gym);}return ids;}
 /**
  * Unlike discoverable, this checks every anchor of the gym in the player's dimension with no
  * chunk window, using the caller's radius.
  */
 public boolean near(ServerPlayer player,String gym,int radius){index();String dim=player.level().dimension().location().toString();return gymAnchors.getOrDefault(gym,List.of()).stream().anyMatch(a->a.dimension.equals(dim)&&player.distanceToSqr(a.x,a.y,a.z)<=(double)radius*radius);}
 AdventureWorld(AdventureService service){this.service=service;}
 /**
  * The builder flag in custom data is what select checks to recognise the wand. If the inventory
  * is full, the rod is dropped at the player instead.
  */
 public void wand(ServerPlayer player){admin(player);ItemStack wand=new ItemStack(Items.BLAZE_ROD);CompoundTag d=new CompoundTag();d.putBoolean("TalnoLinBuilder",true);wand.set(DataComponents.CUSTOM_DATA,CustomData.of(d));wand.set(DataComponents.CUSTOM_NAME,Component.literal("TalnoLin Selection Wand"));if(!player.getInventory().add(wand))player.drop(wand,false);AdventureService.tell(player,"Left-click pos1; right-click pos2. The original blocks are not changed.");}
 /**
  * Returns false when the held item lacks the builder flag, so ordinary clicks pass through
  * untouched. The admin check runs only once the wand is recognised.
  */
 public boolean select(ServerPlayer player,BlockPos pos,int corner){var data=player.getMainHandItem().get(DataComponents.CUSTOM_DATA);if(data==null||!data.copyTag().getBoolean("TalnoLinBuilder"))return false;admin(player);
  String dimension=player.level().dimension().location().toString();if(!dimension.equals(selectionDimensions.get(player.getUUID())))selections.remove(player.getUUID());selectionDimensions.put(player.getUUID(),dimension);
  // corner is expected to be 1 or 2 and maps to array index corner-1. pos is stored as an
  // immutable copy because the caller's BlockPos may be mutable. The pick is also forwarded to the
  // structure service.
  selections.computeIfAbsent(player.getUUID(),k->new BlockPos[2])[corner-1]=pos.immutable();GymService.structures().select(player,corner,pos);AdventureService.tell(player,"Selected corner "+corner+": "+pos.toShortString());return true;}
 /**
  * Returns an empty map with no selection. pos1 and pos2 appear only once set, each as an [x, y,
  * z] list.
  */
 public Map<String,Object> selection(ServerPlayer player){var p=selections.get(player.getUUID());if(p==null)return Map.of();Map<String,Object>map=new LinkedHashMap<>();map.put("dimension",selectionDimensions.get(player.getUUID()));if(p[0]!=null)map.put("pos1",List.of(p[0].getX(),p[0].getY(),p[0].getZ()));if(p[1]!=null)map.put("pos2",List.of(p[1].getX(),p[1].getY(),p[1].getZ()));return map;}
 public void forget(UUID player){selections.remove(player);selectionDimensions.remove(player);previews.remove(player);}
 /**
  * rotation counts quarter turns, and odd values swap width and depth. A 10×6 template at rotation
  * 1 spans 6 on x and 10 on z. The box starts at the block under the player, and the leader offset
  * is rotated, then made absolute. The preview expires 60 seconds later.
  */
 public void preview(ServerPlayer player,String template,int rotation){admin(player);AdventureConfig.require(rotation>=0&&rotation<4,"Rotation must be 0-3");var def=GymService.structures().require(template);int width=rotation%2==0?def.width:def.depth,depth=rotation%2==0?def.depth:def.width;BlockPos origin=player.blockPosition().below();double[]leader=StructureMath.rotate(def.leaderX,def.leaderY,def.leaderZ,def.width,def.depth,rotation);previews.put(player.getUUID(),new Preview(player.level().dimension().location().toString(),origin,origin.offset(width,def.height,depth),new double[]{origin.getX()+leader[0],origin.getY()+leader[1],origin.getZ()+leader[2]},System.currentTimeMillis()+60_000L));AdventureService.tell(player,"Rotated build and leader preview shown for 60 seconds. No blocks were placed.");}
 /**
  * Selection boxes add 1 to each max so whole blocks are enclosed: corners at x=0 and x=2 span
  * 0..3. Boxes whose longest edge exceeds 128 are not drawn. Each of the 12 edges, chosen by axis
  * and the a/b end flags, gets 9 particles at eighths along it, sent only to that player. Expired
  * previews are dropped first. The leader shows as a column of 8 bursts spaced 0.25 apart.
  */
 public void tick(){ticks++;for(var entry:selections.entrySet()){ServerPlayer player=GymService.server().getPlayerList().getPlayer(entry.getKey());BlockPos[] p=entry.getValue();if(player==null||p[0]==null||p[1]==null||!player.level().dimension().location().toString().equals(selectionDimensions.get(entry.getKey())))continue;int minX=Math.min(p[0].getX(),p[1].getX()),minY=Math.min(p[0].getY(),p[1].getY()),minZ=Math.min(p[0].getZ(),p[1].getZ()),maxX=Math.max(p[0].getX(),p[1].getX())+1,maxY=Math.max(p[0].getY(),p[1].getY())+1,maxZ=Math.max(p[0].getZ(),p[1].getZ())+1;if(Math.max(Math.max(maxX-minX,maxY-minY),maxZ-minZ)>128)continue;var dust=new DustParticleOptions(new Vector3f(.25F,.95F,.8F),.8F);for(int axis=0;axis<3;axis++)for(int a=0;a<2;a++)for(int b=0;b<2;b++)for(int n=0;n<=8;n++){double t=n/8.0,x=axis==0?minX+(maxX-minX)*t:a==0?minX:maxX,y=axis==1?minY+(maxY-minY)*t:axis==0?(a==0?minY:maxY):(b==0?minY:maxY),z=axis==2?minZ+(maxZ-minZ)*t:(b==0?minZ:maxZ);player.serverLevel().sendParticles(player,dust,true,x,y,z,1,0,0,0,0);}}previews.entrySet().removeIf(preview->preview.getValue().until<System.currentTimeMillis());for(var e:previews.entrySet()){ServerPlayer player=GymService.server().getPlayerList().getPlayer(e.getKey());Preview p=e.getValue();if(player==null||!player.level().dimension().location().toString().equals(p.dimension))continue;var dust=new DustParticleOptions(new Vector3f(.7F,.45F,1.0F),.9F);for(int i=0;i<12;i++){int axis=i/4,a=(i/2)%2,b=i%2;for(int n=0;n<=8;n++){double t=n/8.0,x=axis==0?p.min.getX()+(p.max.getX()-p.min.getX())*t:a==0?p.min.getX():p.max.getX(),y=axis==1?p.min.getY()+(p.max.getY()-p.min.getY())*t:axis==0?(a==0?p.min.getY():p.max.getY()):(b==0?p.min.getY():p.max.getY()),z=axis==2?p.min.getZ()+(p.max.getZ()-p.min.getZ())*t:(b==0?p.min.getZ():p.max.getZ());player.serverLevel().sendParticles(player,dust,true,x,y,z,1,0,0,0,0);}}for(int y=0;y<=7;y++)player.serverLevel().sendParticles(player,new DustParticleOptions(new Vector3f(1,.75F,.3F),1.2F),true,p.leader[0],p.leader[1]+y*.25,p.leader[2],2,.1,0,.1,0);}if(ticks%5==0){displays();if(service.config().enabled)events();}}
 /**
  * Absolute steps match one exact block in one dimension. Relative steps are rotated into each
  * COMPLETE placement of the gym in the player's dimension and offset from its origin, and the
  * first match returns true. The extent passed to rotate is already swapped for odd rotations.
  */
 public boolean matchesSwitch(ServerPlayer player,String gym,AdventureConfig.Step step,BlockPos clicked){if(!step.relative)return step.dimension.equals(player.level().dimension().location().toString())&&clicked.equals(new BlockPos(step.x,step.y,step.z));for(StructureWorldState.Placement placement:GymService.structures().placements())if(placement.gymId.equals(gym)&&placement.status.equals("COMPLETE")&&placement.dimension.equals(player.level().dimension().location().toString())){int[]xyz=StructureMath.rotate(step.x,step.y,step.z,placement.rotation%2==0?placement.width:placement.depth,placement.rotation%2==0?placement.depth:placement.width,placement.rotation);if(clicked.equals(new BlockPos(placement.x+xyz[0],placement.y+xyz[1],placement.z+xyz[2])))return true;}return false;}
 /**
  * The checks run in order: feature enabled, blank access string (otherwise it becomes the
  * message), badge earned, a block hit within 6 blocks, glass, at most 4096 displays overall and
  * 32 per owner, and no display already on that block. The entity UUID is chosen up front so
  * displays() spawns the entity under it and later lookups find it.
  */
 public void badgeCase(ServerPlayer player,String gym){AdventureConfig.require(service.config().enabled,"Adventure badge displays are disabled");AdventureConfig.require(service.access(player).isBlank(),service.access(player));AdventureConfig.require(GymService.player(player).conqueredGyms.contains(gym),"Earn that badge before displaying it");HitResult hit=player.pick(6,0,false);AdventureConfig.require(hit instanceof BlockHitResult,"Look at a glass display-case block");BlockPos pos=((BlockHitResult)hit).getBlockPos();AdventureConfig.require(isGlass(player.serverLevel().getBlockState(pos).getBlock()),"Badge cases must be bound to a glass block");AdventureConfig.require(service.data().displays.size()<4096&&service.data().displays.stream().filter(other->other.owner.equals(player.getUUID().toString())).count()<32,"Display-case limit reached");String dimension=player.level().dimension().location().toString();AdventureConfig.require(service.data().displays.stream().noneMatch(other->other.dimension.equals(dimension)&&other.x==pos.getX()&&other.y==pos.getY()&&other.z==pos.getZ()),"This glass block already has a display");var d=new AdventureData.DisplayCase();d.id=UUID.randomUUID().toString();d.owner=player.getUUID().toString();d.gym=gym;d.dimension=dimension;d.x=pos.getX();d.y=pos.getY();d.z=pos.getZ();d.entity=UUID.randomUUID().toString();service.data().displays.add(d);service.save();displays();AuditLog.write("badge_case_created",Map.of("owner",d.owner,"gym",gym,"id",d.id));}
 /**
  * The season must be known and archived, and the player needs a standing in it whose rank is at
  * most trophyMaximumRank. With a maximum of 3, rank 3 qualifies and rank 4 does not. Placement
  * limits and the block check match badgeCase.
  */
 public void trophyCase(ServerPlayer player,String season){AdventureConfig.require(service.config().enabled&&service.access(player).isBlank(),"Adventure profile unavailable");var definition=service.season(season);AdventureConfig.require(definition!=null&&service.data().archives.containsKey(season),"Season must be archived before displaying its trophy");var standing=service.standings(season).stream().filter(s->s.uuid.equals(player.getUUID().toString())).findFirst().orElseThrow(()->new IllegalArgumentException("No standing in that season"));AdventureConfig.require(standing.rank<=definition.trophyMaximumRank,"Your season rank does not qualify for a trophy");HitResult hit=player.pick(6,0,false);AdventureConfig.require(hit instanceof BlockHitResult,"Look at a glass display block");BlockPos pos=((BlockHitResult)hit).getBlockPos();AdventureConfig.require(isGlass(player.serverLevel().getBlockState(pos).getBlock()),"Trophies must be bound to glass");String dimension=player.level().dimension().location().toString();AdventureConfig.require(service.data().displays.size()<4096&&service.data().displays.stream().filter(other->other.owner.equals(player.getUUID().toString())).count()<32,"Display-case limit reached");AdventureConfig.require(service.data().displays.stream().noneMatch(other->other.dimension.equals(dimension)&&other.x==pos.getX()&&other.y==pos.getY()&&other.z==pos.getZ()),"This block already has a display");var d=new AdventureData.DisplayCase();d.id=UUID.randomUUID().toString();d.owner=player.getUUID().toString();d.season=season;d.dimension=dimension;d.entity=UUID.randomUUID().toString();d.x=pos.getX();d.y=pos.getY();d.z=pos.getZ();service.data().displays.add(d);service.save();displays();AuditLog.write("season_trophy_display",Map.of("owner",d.owner,"season",season,"rank",standing.rank));}
 /**
  * Only the owner or an admin may remove a case. When the level exists, its chunk must be loaded
  * so the display entity can be found and discarded. When the level does not exist, the record is
  * removed without touching any entity.
  */
 public void removeCase(ServerPlayer player,String id){var d=service.data().displays.stream().filter(v->v.id.equals(id)).findFirst().orElseThrow(()->new IllegalArgumentException("Unknown display"));AdventureConfig.require(d.owner.equals(player.getUUID().toString())||GymPermissions.has(player,GymPermissions.ADMIN),"You do not own this case");ServerLevel level=level(d.dimension);if(level!=null){AdventureConfig.require(level.getChunkSource().hasChunk(d.x>>4,d.z>>4),"Load the display chunk first");Entity e=level.getEntity(UUID.fromString(d.entity));if(e!=null)e.discard();}service.data().displays.remove(d);service.save();}
 /**
  * Returns true when a display sits at the clicked block, so the caller treats the click as
  * handled. The owner's last name falls back to "Trainer", and the label is the gym badge name or
  * "<season> trophy".
  */
 public boolean openCase(ServerPlayer player,BlockPos pos){for(var d:service.data().displays)if(d.dimension.equals(player.level().dimension().location().toString())&&d.x==pos.getX()&&d.y==pos.getY()&&d.z==pos.getZ()){var owner=GymService.state().players.get(d.owner);AdventureService.tell(player,(owner==null?"Trainer":owner.lastName)+"'s "+(d.season.isBlank()?ConfigManager.gym(d.gym).map(g->g.fixed.badgeName).orElse("Badge"):service.season(d.season).name+" trophy"));return true;}return false;}
 /**
  * Iterates over a copy because records are removed inside the loop, and skips unloaded chunks. A
  * case whose block is no longer glass loses its entity and record. A missing entity is respawned
  * under the stored UUID. An unknown item id resolves to AIR and falls back to a gold nugget. Item
  * and display mode are set through a save/load tag round trip. Saves once at the end only if a
  * record was removed.
  */
 private void displays(){boolean changed=false;for(var d:List.copyOf(service.data().displays)){ServerLevel level=level(d.dimension);if(level==null||!level.getChunkSource().hasChunk(d.x>>4,d.z>>4))continue;var existing=level.getEntity(UUID.fromString(d.entity));if(!isGlass(level.getBlockState(new BlockPos(d.x,d.y,d.z)).getBlock())){if(existing!=null)existing.discard();service.data().displays.remove(d);changed=true;continue;}if(existing!=null)continue;GymConfig gym=ConfigManager.gym(d.gym).orElse(null);var season=d.season.isBlank()?null:service.season(d.season);if(gym==null&&season==null)continue;Item item=BuiltInRegistries.ITEM.get(ResourceLocation.parse(season==null?gym.badgeItem:season.trophyItem));if(item==Items.AIR)item=Items.GOLD_NUGGET;var display=new Display.ItemDisplay(EntityType.ITEM_DISPLAY,level);display.setUUID(UUID.fromString(d.entity));display.setPos(d.x+.5,d.y+.5,d.z+.5);display.setInvulnerable(true);CompoundTag tag=display.saveWithoutId(new CompoundTag());tag.put("item",new ItemStack(item).save(level.registryAccess()));tag.putString("item_display","fixed");tag.putString("billboard","vertical");display.load(tag);display.setCustomName(Component.literal(season==null?gym.fixed.badgeName:season.name+" trophy"));display.setCustomNameVisible(true);display.getPersistentData().putString("TalnoLinBadgeCase",d.id);level.addFreshEntity(display);}if(changed)service.save();}
 /**
  * repeatHours ≤ 0 makes a one-shot event with slot 0. With startsAt=0, repeatHours=2 and now=5h,
  * the period is 7,200,000 ms, slot=2, start=4h, and a 30-minute duration gives end=4.5h, so the
  * event is expired this pass.
  */
 private void events(){var now=System.currentTimeMillis();for(var entry:service.config().events.entrySet()){String id=entry.getKey();var e=entry.getValue();if(!e.enabled)continue;var state=service.data().events.computeIfAbsent(id,k->new AdventureData.EventState());if(now<e.startsAt)continue;long period=e.repeatHours<=0?Long.MAX_VALUE:e.repeatHours*3_600_000L,slot=period==Long.MAX_VALUE?0:(now-e.startsAt)/period,start=period==Long.MAX_VALUE?e.startsAt:e.startsAt+slot*period,end=start+e.durationMinutes*60_000L;
 // On entering a new slot, the previous slot's placement is expired first.
 if(state.slot!=slot){if(!state.placement.isBlank())expire(e,state);
  // While the old structure is still being undone, the slot switch is held back so later passes
  // retry expire until it reports REMOVED. Only then is the state reset to WAITING for the new
  // slot.
  if(!state.placement.isBlank()&&e.removeStructureOnEnd&&!state.status.equals("REMOVED"))continue;state.slot=slot;state.start=start;state.end=end;state.placement="";state.status="WAITING";state.location="";service.save();}
 // Past the window, expire runs each pass, and it saves only when something changed.
 if(now>=end){expire(e,state);continue;}
  // With a placement, the status becomes ACTIVE once the structure completes, and the clue is
  // announced only on that transition. A cancelled or errored placement gives BLOCKED. Without a
  // placement, the search starts at a location index derived from hash(id, slot) and wraps through
  // the list. It skips unloaded chunks, records rule failures, places at rotation 0 with that hash
  // as seed, and stops after the first placement. An exception marks BLOCKED and moves on to the
  // next location.
  if(!state.placement.isBlank()){var placed=GymService.structures().placements().stream().filter(p->p.id.equals(state.placement)).findFirst().orElse(null);if(placed!=null&&placed.status.equals("COMPLETE")&&!state.status.equals("ACTIVE")){state.status="ACTIVE";service.save();if(e.announce)GymService.server().getPlayerList().broadcastSystemMessage(Component.literal("[TalnoLin] "+e.name+": "+e.clue),false);}else if(placed!=null&&(placed.status.equals("CANCELLED")||placed.status.equals("ERROR"))&&!state.status.equals("BLOCKED")){state.status="BLOCKED";service.save();}continue;}ServerLevel level=level(e.dimension);if(level==null||e.locations.isEmpty())continue;int first=Math.floorMod(Objects.hash(id,slot),e.locations.size());for(int n=0;n<e.locations.size();n++){int[]pos=e.locations.get((first+n)%e.locations.size());if(!level.getChunkSource().hasChunk(pos[0]>>4,pos[2]>>4))continue;try{var definition=GymService.structures().require(e.structure);AdventureConfig.require(definition.gymId.equals(e.gym),"Traveling event template must reference its gym");String rule=GymService.structures().locationRule(level,definition,new BlockPos(pos[0],pos[1],pos[2]));if(!rule.isBlank()){state.status="BLOCKED: "+rule;continue;}state.placement=GymService.structures().place(level,e.structure,new BlockPos(pos[0],pos[1],pos[2]),0,Objects.hash(id,slot));state.status="BUILDING";state.location=pos[0]+", "+pos[1]+", "+pos[2];service.save();break;}catch(Exception error){state.status="BLOCKED";}}}}
 /**
  * REMOVED is final. A missing, UNDONE or CANCELLED (never built) placement becomes REMOVED.
  * COMPLETE or ERROR is undone and stays EXPIRED until a later pass sees UNDONE. Saves only when
  * something changed, since this runs every pass after the end.
  */
 private void expire(AdventureConfig.TravelingEvent e,AdventureData.EventState state){if(state.status.equals("REMOVED"))return;String previousStatus=state.status,previousPlacement=state.placement;state.status="EXPIRED";if(e.removeStructureOnEnd&&!state.placement.isBlank())try{var placement=GymService.structures().placements().stream().filter(p->p.id.equals(state.placement)).findFirst().orElse(null);if(placement==null||placement.status.equals("UNDONE")||placement.status.equals("CANCELLED")){state.status="REMOVED";state.placement="";}else if(placement.status.equals("COMPLETE")||placement.status.equals("ERROR"))GymService.structures().undo(placement.id);}catch(Exception ignored){state.status="EXPIRED_RETAINED";}if(!state.status.equals(previousStatus)||!state.placement.equals(previousPlacement))service.save();}
 /**
  * The radius is in spacing cells, so 2 inspects up to 25 cells. floorDiv keeps negative chunks in
  * the right cell: with spacing 8, chunk -3 is in cell -1.
  */
 public List<Map<String,Object>> planner(ServerPlayer player,String template,int radius){admin(player);AdventureConfig.require(radius>=0&&radius<=2,"Planner radius is 0-2 spacing cells");var def=GymService.structures().require(template);List<Map<String,Object>>rows=new ArrayList<>();int spacing=def.generation.spacingChunks,cx=Math.floorDiv(player.blockPosition().getX()>>4,spacing),cz=Math.floorDiv(player.blockPosition().getZ()>>4,spacing);
  // Each cell's candidate chunk is its origin plus an offset from the cell seed, low bits for x
  // and the upper 32 bits for z. floorMod keeps the offset in 0..spacing-1, so with spacing 8,
  // cell 2 gives chunkX 16..23.
  for(int x=cx-radius;x<=cx+radius;x++)for(int z=cz-radius;z<=cz+radius;z++){long seed=StructureMath.cellSeed(player.serverLevel().getSeed(),def.id,x,z);int chunkX=x*spacing+Math.floorMod(seed,spacing),chunkZ=z*spacing+Math.floorMod(seed>>>32,spacing);rows.add(GymService.structures().inspectCandidate(player.serverLevel(),template,chunkX,chunkZ));}return rows;}
 /**
  * Returns null when the server has no level for that dimension id, and callers test for this.
  */
 public static ServerLevel level(String dimension){return GymService.server().getLevel(ResourceKey.create(Registries.DIMENSION,ResourceLocation.parse(dimension)));}
 /**
  * Accepts plain, tinted and stained glass blocks. Panes are a separate block class and do not
  * match.
  */
 private static boolean isGlass(Block block){return block==Blocks.GLASS||block==Blocks.TINTED_GLASS||block instanceof StainedGlassBlock;}
 /**
  * Both ADMIN and STRUCTURE permissions are needed.
  */
 private static void admin(ServerPlayer player){AdventureConfig.require(GymPermissions.has(player,GymPermissions.ADMIN)&&GymPermissions.has(player,GymPermissions.STRUCTURE),"Structure permission required");}
}
