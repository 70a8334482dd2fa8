/*
 * Draws an AdventureUI.View as a read-only 9x6 chest menu and turns left clicks into navigation or
 * actions. Building the menu fills all 54 slots from the view: a header, one slot per row from 10,
 * a detail slot for the selected row, up to eight row actions from 36, up to eight view actions
 * from 27, and paging at 45, 49 and 53. Row clicks only change the selection and redraw. Paging
 * and home reopen through AdventureCommands.open. Other buttons either print a typed-command hint
 * or call AdventureCommands.perform.
 */
package dev.talnolin.adventure;

import dev.talnolin.command.AdventureCommands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * actions and rows map slot indexes back to what was drawn there. Both are cleared on every
 * rebuild so old slots stop responding. selected indexes view.rows and starts at 0.
 */
public final class AdventureFallbackMenu extends AbstractContainerMenu{private final SimpleContainer contents=new SimpleContainer(54);private final ServerPlayer viewer;private final AdventureUI.View view;private final Map<Integer,AdventureUI.Action>actions=new HashMap<>();private final Map<Integer,Integer>rows=new HashMap<>();private int selected;
/**
 * Every slot refuses placement and pickup, so players can only click. Slot positions follow the
 * 9-column chest grid with 18-unit spacing.
 */
private AdventureFallbackMenu(int id,Inventory inventory,AdventureUI.View view){super(MenuType.GENERIC_9x6,id);viewer=(ServerPlayer)inventory.player;this.view=view;for(int i=0;i<54;i++)addSlot(new Slot(contents,i,8+i%9*18,18+i/9*18){public boolean mayPlace(ItemStack s){return false;}public boolean mayPickup(Player p){return false;}});rebuild();}
public static void open(ServerPlayer player,AdventureUI.View view){player.openMenu(new SimpleMenuProvider((id,inventory,p)->new AdventureFallbackMenu(id,inventory,view),Component.literal(view.title)));}
/**
 * An unparsable ID falls back to paper, and an ID that resolves to air is also shown as paper.
 * Lore is split on newlines, each line is cut into 60-character pieces, and at most 14 lines are
 * kept. For example, a 130-character line becomes pieces of 60, 60 and 10.
 */
private ItemStack item(String id,String name,String body){var item=BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(id)==null?ResourceLocation.withDefaultNamespace("paper"):ResourceLocation.parse(id));var stack=new ItemStack(item==Items.AIR?Items.PAPER:item);stack.set(DataComponents.CUSTOM_NAME,Component.literal(name));List<Component>lore=new ArrayList<>();for(String line:body.split("\n"))for(int i=0;i<line.length()&&lore.size()<14;i+=60)lore.add(Component.literal(line.substring(i,Math.min(i+60,line.length()))));stack.set(DataComponents.LORE,new ItemLore(lore));return stack;}
/**
 * Buttons that need typed input look the same and differ only in their lore. The slot-to-action
 * entry is what clicked looks up.
 */
private void button(int slot,AdventureUI.Action action){contents.setItem(slot,item("minecraft:lime_dye",action.label(),action.inputKey().isBlank()?"Click to run this server-validated action":"Requires typed input; click for the command"));actions.put(slot,action);}
/**
 * selected is clamped to the last row, so if the view now has fewer rows the detail slot shows the
 * last one. Every slot is first filled with a blank pane so empty positions still show something.
 * broadcastChanges sends the redrawn contents to the client.
 */
private void rebuild(){contents.clearContent();rows.clear();actions.clear();for(int i=0;i<54;i++)contents.setItem(i,item("minecraft:black_stained_glass_pane"," ",""));contents.setItem(4,item("minecraft:compass",view.title,view.subtitle+"\n"+view.message));for(int i=0;i<view.rows.size();i++){var row=view.rows.get(i);int slot=10+i;contents.setItem(slot,item(row.icon,(row.earned?"★ ":"")+row.title,row.subtitle+"\n"+row.body));rows.put(slot,i);}if(!view.rows.isEmpty()){var row=view.rows.get(Math.min(selected,view.rows.size()-1));contents.setItem(24,item(row.icon,row.title,row.body));for(int i=0;i<Math.min(8,row.actions.size());i++)button(36+i,row.actions.get(i));}for(int i=0;i<Math.min(8,view.actions.size());i++)button(27+i,view.actions.get(i));if(view.page>0)contents.setItem(45,item("minecraft:arrow","Previous page",""));contents.setItem(49,item("minecraft:compass","Adventure Home",""));if(view.page+1<view.pages)contents.setItem(53,item("minecraft:arrow","Next page",""));broadcastChanges();}
/**
 * Only plain left clicks by the viewer count. The carried stack is cleared first so nothing stays
 * on the cursor. Actions with an inputKey are not run; the player is told the command text built
 * from the action's args. Otherwise the menu closes first when closeAfter is set, perform gets a
 * deep copy of the args so the stored action is not altered, and any exception message goes to the
 * player.
 */
public void clicked(int slot,int button,ClickType type,Player player){if(player!=viewer||type!=ClickType.PICKUP||button!=0)return;setCarried(ItemStack.EMPTY);if(rows.containsKey(slot)){selected=rows.get(slot);rebuild();return;}if(slot==45&&view.page>0){AdventureCommands.open(viewer,view.view,view.target,view.kind,view.page-1);return;}if(slot==53&&view.page+1<view.pages){AdventureCommands.open(viewer,view.view,view.target,view.kind,view.page+1);return;}if(slot==49){AdventureCommands.open(viewer,"overview","","",0);return;}var action=actions.get(slot);if(action==null)return;if(!action.inputKey().isBlank()){String example=action.args().toString();AdventureService.tell(viewer,"Typed action: /gyms adventure action "+action.op()+" "+example+" — add field '"+action.inputKey()+"' with your chosen value. "+action.prompt());return;}try{if(action.closeAfter())viewer.closeContainer();AdventureCommands.perform(viewer,action.op(),action.args().deepCopy(),view.view,view.target,view.kind,view.page);}catch(Exception error){AdventureService.tell(viewer,error.getMessage());}}
/**
 * Shift-click, dragging and double-click collection are all disabled, and the menu stays valid
 * only for the player it was opened for.
 */
@Override public ItemStack quickMoveStack(Player player,int slot){return ItemStack.EMPTY;}@Override public boolean stillValid(Player player){return player==viewer;}@Override public boolean canDragTo(Slot slot){return false;}@Override public boolean canTakeItemForPickAll(ItemStack stack,Slot slot){return false;}}
