/*
 * Builds and runs the barracks screen on a shared sprite stage. show() clears and rebuilds the
 * "Main" group: background, barracks image, unit count box, header panel and, once the barracks is
 * built, the scrolling unit list. Mouse moves show price or refund tooltips and a detail panel for
 * the row under the pointer. The row is found through sprite IDs of the form "prefix:unitId".
 * Clicks arrive as action commands in actionPerformed. It runs local checks that only choose
 * sounds and red warning flashes, then sends a BARRACKS_ACTION message with action type 0
 * (upgrade), 1 (buy or unlock) or 2 (sell). attach must run before anything else because it fills
 * every collaborator. setBarracksLevel and setUnitSpecs supply state that show and the info panel
 * read later. popupOpen gates hovering and list commands while a dialog is up.
 */
package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;

import base.Filter;
import base.ImageBox;
import base.KImage;
import base.module.Protocol;
import base.module.Server;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evnotix.barracks.BarracksHandler$Exception;
import evnotix.tutorial.EvnoTixTutorial;

/**
 * Barracks screen. It lists unit types by tier, lets the player buy, unlock and sell units and
 * upgrade the barracks, and shows a detail panel for the row under the pointer. It registers
 * itself on the stage as the key, mouse and action listener.
 */
public class BarracksScreen implements SettingsListener{
	/**
	 * Set in attach together with the other collaborators below; every drawing and sending method
	 * dereferences them, so none may run before attach.
	 */
	private GameContext gameContext;
	private Protocol protocol;
	private ProtocolSender sender;
	private Server server;
	private Stage stage;
	/**
	 * Bound to the stage in attach. It draws tooltips, loose images, red warning text and
	 * highlights, and hides the tooltip again on mouse moves.
	 */
	private SpriteFactory tooltips;
	
	/**
	 * Command strings carried by clickable sprites. The buy and sell ones get ":" plus the unit id
	 * appended, and actionPerformed splits that id back out.
	 */
	public static final String upgradeBarracksAction="UpgradeBarracks";
	public static final String sellUnitAction="SellUnit";
	public static final String buyUnitAction="BuyUnit";
	private static final String hoverInfoPrefix="HoverInfo";
	private static final String specialPrefix="Special";
	/**
	 * "SellUnitConfirm" also starts with "SellUnit". It is only told apart from a plain sell click
	 * because actionPerformed tests the popupOpen branch before the list commands.
	 */
	public static final String sellUnitConfirmAction=sellUnitAction+"Confirm";
	private static final String sellUnitAbortAction=sellUnitAction+"Abort";
	
	/**
	 * Sprite ID prefixes for the row buttons. buyUnit looks up "Buy Unit:id" and "Unlock Unit:id"
	 * to draw a red highlight on whichever of the two exists.
	 */
	public static final String unlockUnitLabel="Unlock Unit";
	public static final String removeUnitLabel="Remove Unit";
	public static final String buyUnitLabel="Buy Unit";
	
	/**
	 * True while a sell confirmation or a server message dialog is open. mouseMoved returns early
	 * and actionPerformed only accepts dialog commands until it is cleared.
	 */
	private boolean popupOpen=false;
	private EvnoTixTutorial tutorial;
	/**
	 * The context's unit list. addUnitList sorts it in place on every show, so its order changes
	 * between calls.
	 */
	private List<UnitDefinition> units;
	/**
	 * Spec key to definition. It stays null until setUnitSpecs runs, and showUnitInfo then draws
	 * no special icons.
	 */
	private Map<String,ActionDef> specsById;
	/**
	 * 0 means the barracks is not built. With level L, chestPrices[L], repairCosts[L] and
	 * upgradeCosts[L] describe the next upgrade, and upgradeCosts[L-1] is the current unit
	 * capacity.
	 */
	private byte barracksLevel;
	private GameBalance levelData;
	private PlayerState2 playerStats;
	private List<ClassMatch> upgrades;
	/**
	 * ID of the row hover sprite currently lit, so highlightUnit can reset it before lighting
	 * another.
	 */
	private String hoverSpriteId=null;
	private boolean listenersAdded=false;
	/**
	 * Owned units counted by addUnitCountBox during show. buyUnit compares against this value from
	 * the last rebuild.
	 */
	private int unitCount;

	@Override
	public void attach(GameContext context){
		this.gameContext = context;
		units=gameContext.getUnitDefinitions();
		this.stage=gameContext.getStage();
		this.tooltips=new SpriteFactory(stage);
		this.protocol=gameContext.getProtocol();
		this.sender=gameContext.getClient();
		this.server=gameContext.getServer();
		this.levelData=gameContext.getBalance();
		playerStats=gameContext.getProfile();
		upgrades=gameContext.getClassMatches();
		// The flag keeps repeated attach calls from registering this screen twice; detach clears
		// it so the next attach registers again.
		if(!listenersAdded){
			listenersAdded=true;
			stage.addKeyListener(this);
			stage.addMouseListener(this);
			stage.addMouseMotionListener(this);
			stage.setActionListener(this);
		}
		// A fresh attach never starts with a stale dialog gate from an earlier session.
		popupOpen=false;
	}
	
	@Override
	public void detach(){
		if(tutorial!=null)tutorial.cancel();
		stage.removeKeyListener(this);
		stage.removeMouseListener(this);
		stage.removeMouseMotionListener(this);
		stage.setActionListener(null);
		stage.removeAll();
		listenersAdded=false;
	}
	
	@Override
	public void keyTyped(KeyEvent e) {
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
	}
	
	@Override
	public void keyReleased(KeyEvent e) {
		// Key code 27 is Escape. In debug mode it rebuilds the whole screen from current state.
		if(ColorUtil.debugMode&&e.getKeyCode()==27)
			show();
	}
	
	@Override
	public void mouseClicked(MouseEvent event) {
	}
	
	@Override
	public void mousePressed(MouseEvent event) {
	}
	
	@Override
	public void mouseReleased(MouseEvent event) {
	}
	
	@Override
	public void mouseEntered(MouseEvent event) {
	}
	
	@Override
	public void mouseExited(MouseEvent event) {
		// Leaving the stage hides the tooltip so it does not stay where the pointer was last seen.
		try{tooltips.hideTooltip();}catch(BarracksHandler$Exception e){;}
	}
	
	@Override
	public void mouseDragged(MouseEvent event) {
	}
	
	@Override
	public void mouseMoved(MouseEvent event) {
		// The tooltip is hidden on every move and redrawn below only if the pointer is still over
		// a matching sprite. While a popup is open nothing is redrawn and the info panel is left
		// as it was.
		tooltips.hideTooltip();
		if(popupOpen)return;
		List<ani.Sprite> all=stage.getSpritesAtWithSomeClick(event.getX(), event.getY());
		if(all.size()>0){
			// Only the first clickable sprite at the point is considered.
			Sprite src=all.get(0);
			if(src.getClickFunction()!=null&&((String)src.getClickFunction()).equals(upgradeBarracksAction)){
				// Tooltip only while a next level exists. For example, at barracksLevel 2 it reads
				// chestPrices[2] as the price, repairCosts[2] as the required player level and
				// upgradeCosts[2] as the new capacity.
				if(barracksLevel<levelData.chestPrices.length){
					String tip="Preis: "+gameContext.formatTime(levelData.chestPrices[barracksLevel])+" Gold";
					// When the player level is too low, the price line is replaced by the required
					// level; the capacity line is appended in both cases.
					if(playerStats.level<levelData.repairCosts[barracksLevel]){
						tip="Erforderliches Level: "+levelData.repairCosts[barracksLevel];
					}
					tip+="#Neues Fassungsvermögen: "+levelData.upgradeCosts[barracksLevel]+"";
					tooltips.showTooltip(event.getPoint(), tip);
				}
			}else if(src.getClickFunction()!=null&&((String)src.getClickFunction()).startsWith(sellUnitAction+":")){
				// "SellUnit:7" yields 7. The refund shown is goldCost/10 with integer division, so
				// a cost of 95 shows 9.
				int unitType=Integer.parseInt(((String)src.getClickFunction()).split(":")[1]);
				UnitDefinition uDef=gameContext.getUnitsById().get((byte)unitType);
				if(uDef!=null){
					String tip="Rückerstattung: "+uDef.getGoldCost()/10+" Gold";
					tooltips.showTooltip(event.getPoint(), tip);
				}
			}
		}
		// The detail panel is torn down on every move and rebuilt only for a hovered row, so it
		// always belongs to the row under the pointer and vanishes off the list.
		stage.removeSpritesOfGroup("LOBBY_UNIT_INFOextra");
		all=stage.getSpritesAt(event.getX(), event.getY(), new Filter() {
			@Override
			public boolean matchesFilter(Object obj) {
				Sprite spr=(Sprite)obj;
				return spr.getID()!=null&&spr.getID().startsWith(hoverInfoPrefix);
			}
		});
		if(all.size()>0){
			// The invisible hover box ID "HoverInfo:12" yields unit 12.
			int unitType=Integer.parseInt(all.get(0).getID().split(":")[1]);
			highlightUnit(unitType);
			showUnitInfo(unitType);
		}else{
			// No row has ID "HoverBack:-1" because addUnitList skips negative ids, so this only
			// switches off the previous highlight.
			highlightUnit(-1);
		}
	}

	/**
	 * Puts the previous row's hover sprite back to the same step it got at creation, then applies
	 * the lit step to "HoverBack:unitType" and remembers it. If no such sprite exists, the old ID
	 * is kept.
	 */
	private final void highlightUnit(int unitType){
		Sprite spr;
		if(hoverSpriteId!=null&&(spr=stage.getSprite(hoverSpriteId))!=null)
			spr.addAnimationStep(new TimedAnimationStep(0, 0, false));
		if((spr=stage.getSprite("HoverBack:"+unitType))!=null){
			spr.addAnimationStep(new TimedAnimationStep(0, -1, false));
			hoverSpriteId=spr.getID();
		}
	}
	
	/**
	 * Every sprite joins group "LOBBY_UNIT_INFOextra", nested in the header panel box
	 * "LOBBY_UNIT_INFO" and offset by (-104,-45). All coordinates below are relative to that
	 * group, and mouseMoved removes the whole group at once.
	 */
	private final void showUnitInfo(final int unitType){
		int depth=10;
		UnitDefinition room=gameContext.getUnitsById().get((byte)unitType);
		// Unknown unit ids draw nothing, and the group is not created.
		if(room==null)return;
		String grId="LOBBY_UNIT_INFOextra";
		stage.addGroup(grId, "LOBBY_UNIT_INFO");
		stage.getSprite(grId).addAnimationStep(new AnimationStep(-104, -45));
		ImageSprite is_behindp=new ImageSprite(depth, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/box_unitinfo_nonick.png"), null, null, null);
		is_behindp.setGroupID(grId);
		is_behindp.addAnimationStep(new AnimationStep(is_behindp.getWidth()/2,is_behindp.getHeight()/2-16));
		stage.addSprite(is_behindp);
		
		TextSprite ts_title=new TextSprite(depth+2, room.getName(), 11, 1, Color.WHITE, Color.BLACK);
		ts_title.setGroupID(grId);
		ts_title.setAlignment(1);
		ts_title.addAnimationStep(new AnimationStep(106,-4));
		stage.addSprite(ts_title);
			
		if(room.getDescription()!=null&&!room.getDescription().equals("")){
			BoxSprite unitDescription=new BoxSprite(depth+2, "Info Unit Description:"+room.getDescription(), Color.BLACK, new Rectangle(-ts_title.getWidth()/2,-ts_title.getHeight()/2,ts_title.getWidth(),ts_title.getHeight()), true, "UnitDescription");
			unitDescription.setGroupID(grId);
			unitDescription.setInvisible(true);
			unitDescription.addAnimationStep(new AnimationStep(106,14));
			stage.addSprite(unitDescription);
		}
		// background circle
		tooltips.addImage(depth+1,server.getImage("pics/telvotia/smileys/back_t1-p1.png"),null,grId,41,42,null);
		
		// A throwaway unit instance exists only so the preview and shadow sprites have something
		// to render.
		Unit unit=new Unit(room,0,0, 0, true);
		SmileyUnitSprite is_unit=new SmileyUnitSprite(depth+2, "UnitInfoUnit", unit, null, server);
		is_unit.setMode(0, Anchor.BOTTOM_CENTER.getValue(), server,-1,false);
		is_unit.setGroupID(grId);
		// The preview stands at (41,52) within the background circle, shifted by the unit's own
		// position offset; the shadow below uses the overall offset instead.
		is_unit.addAnimationStep(new AnimationStep(41+room.getAbsolutePosition()[0],52+room.getAbsolutePosition()[1]));
		stage.addSprite(is_unit);
		
		UnitShadowSprite us=new UnitShadowSprite(depth+1, null, unit, server);
		us.setGroupID(grId);
		us.addAnimationStep(new AnimationStep(41+room.getOverallOffset()[0],52+room.getOverallOffset()[1]));
		stage.addSprite(us);

		String[] levelclasses=new String[]{"attackdistance-1","attackdistance-2","attackdistance-3","heal"};
		// getDamageType() indexes both four-entry arrays here and below, so it must be 0 to 3. Index 3
		// picks the heal icon in both.
		KImage is_levelclass=server.getImage("pics/telvotia/icons_skills_"+levelclasses[room.getDamageType()]+".png");
		tooltips.addNamedImage(depth+2,"Info Attack Distance", is_levelclass,null,grId,167,16,"Info");
		
		// A range of [1,3] prints "1-3", and [2,2] prints "2".
		int levelDown=room.getRange()[0],levelUp=room.getRange()[1];
		String text=levelDown==levelUp?""+levelDown:""+levelDown+"-"+levelUp;
		TextSprite ts_level=new TextSprite(depth+2, text, 11, 1, Color.WHITE,Color.BLACK);
		ts_level.setGroupID(grId);
		ts_level.setAlignment(1);
		ts_level.addAnimationStep(new AnimationStep(206-ts_level.getWidth()/2,9+ts_level.getHeight()/2));
		stage.addSprite(ts_level);
		
		KImage is_sight=server.getImage("pics/telvotia/icons_skills_sightdistance.png");
		tooltips.addNamedImage(depth+2, "Info Sight Distance", is_sight,null,grId,164,34,"Info");
		
		// Half values print with a ½ sign: 2.5 becomes "2½" and 3.0 becomes "3".
		TextSprite ts_sight=new TextSprite(depth+2, (""+room.getSightPoints()).replace(".5", "½").replace(".0", ""), 11, 1, Color.WHITE,Color.BLACK);
		ts_sight.setGroupID(grId);
		ts_sight.setAlignment(1);
		ts_sight.addAnimationStep(new AnimationStep(206-ts_sight.getWidth()/2,27+ts_sight.getHeight()/2));
		stage.addSprite(ts_sight);
		
		String[] classes=new String[]{"attack-1","attack-2","attack-3","heal"};
		KImage is_class=server.getImage("pics/telvotia/icons_skills_"+classes[room.getDamageType()]+".png");
		tooltips.addNamedImage(depth+2, "Info Attack Type",is_class,null,grId,105,16,"Info");
		
		// A damage of 0 or below prints as an empty string, so only the icon shows.
		TextSprite ts_power=new TextSprite(depth+2, ""+(room.getDamage()>0?room.getDamage():""), 11, 1, Color.WHITE,Color.BLACK);
		ts_power.setGroupID(grId);
		ts_power.setAlignment(1);
		ts_power.addAnimationStep(new AnimationStep(143-ts_power.getWidth()/2,9+ts_power.getHeight()/2));
		stage.addSprite(ts_power);
		
		// Any attack count other than 1 adds a grey "n ×" right-aligned just left of the damage
		// number; 2.0 prints as "2 ×".
		if(room.getAttackCount()!=1){
			TextSprite ts_poweradd=new TextSprite(depth+2, (int)room.getAttackCount()+" " + '×', 11, 1, ColorUtil.parseColor("193,193,193"),Color.BLACK);
			ts_poweradd.setGroupID(grId);
			ts_poweradd.setAlignment(1);
			ts_poweradd.addAnimationStep(new AnimationStep(135-ts_poweradd.getWidth(),9+ts_power.getHeight()/2));
			stage.addSprite(ts_poweradd);
		}
		
		KImage is_speed=server.getImage("pics/telvotia/icons_skills_move.png");
		tooltips.addNamedImage(depth+2, "Info Movement", is_speed,null,grId,106,34,"Info");
		
		TextSprite ts_speed=new TextSprite(depth+2, (""+room.getMovementPoints()).replace(".5", "½").replace(".0", ""), 11, 1, Color.WHITE,Color.BLACK);
		ts_speed.setGroupID(grId);
		ts_speed.setAlignment(1);
		ts_speed.addAnimationStep(new AnimationStep(143-ts_speed.getWidth()/2,27+ts_speed.getHeight()/2));
		stage.addSprite(ts_speed);
		
		if(room.getMovementCount()!=1){
			TextSprite ts_speedadd=new TextSprite(depth+2, (int)room.getMovementCount()+" " + '×', 11, 1, ColorUtil.parseColor("193,193,193"),Color.BLACK);
			ts_speedadd.setGroupID(grId);
			ts_speedadd.setAlignment(1);
			ts_speedadd.addAnimationStep(new AnimationStep(135-ts_speedadd.getWidth(),27+ts_speed.getHeight()/2));
			stage.addSprite(ts_speedadd);
		}
		List<Sprite> skill_sprites=new ArrayList<Sprite>();
		Map<String,ActionDef> map;
		// Entries of getSpecials() are "key" or "key:arg". "$X" in the title is replaced by arg, or
		// removed when there is none. Keys without a spec are skipped. No special icons appear at
		// all until setUnitSpecs has been called. The spec's description is used as the image
		// path.
		if((map=specsById)!=null)for(String unitSpecKey:room.getSpecials()){
			// "poison:3" gives key "poison" and argument "3"; a plain "poison" leaves the argument
			// empty.
			String key=unitSpecKey.split(":")[0];
			String sbarg="";
			if(unitSpecKey.split(":").length>1){
				sbarg=unitSpecKey.split(":")[1];
			}
			ActionDef spec=map.get(key);
			if(spec!=null){
				ImageSprite isp=new ImageSprite(depth+2, "Info "+specialPrefix+":"+spec.title.replace("$X",sbarg), server.getImage("pics/telvotia/"+spec.description), null, null, specialPrefix);
				isp.setGroupID(grId);
				skill_sprites.add(isp);
				stage.addSprite(isp);
			}
		}
		// Lays the collected special icons out as a group starting at (117,90).
		stage.alignSprites(skill_sprites, 117, 90, 0, 3);	
		BarSprite hpbar=new BarSprite(depth+3, "HpBar", server.getImage("pics/telvotia/_interface/bars/bar-small_green_left.png"), server.getImage("pics/telvotia/_interface/bars/bar-small_green_center.png"), server.getImage("pics/telvotia/_interface/bars/bar-small_green_right.png"), 70);
		hpbar.setGroupID(grId);
		hpbar.addAnimationStep(new AnimationStep(41-2,92));
		stage.addSprite(hpbar);
		TextSprite ts_hp=new TextSprite(depth+4, ""+room.getHitpoints(), 12, 1,Color.WHITE,Color.BLACK);
		ts_hp.setGroupID(grId);
		ts_hp.addAnimationStep(new AnimationStep(41-2,92));
		stage.addSprite(ts_hp);
		
		// Unit class icon, then a "vs" icon, then the trait icons of the ClassMatch for that
		// class.
		byte unitLevel=room.getUnitClass();
		String is_healthLevel_path=BattleScreen.classIconPath(unitLevel,false);
		String description=BattleScreen.unitClassName(unitLevel);
		ImageSprite is_healthLevel=new ImageSprite(depth+2, description, server.getImage(is_healthLevel_path), null, null, "Info");
		is_healthLevel.setGroupID(grId);
		is_healthLevel.addAnimationStep(new AnimationStep(117,56));
		stage.addSprite(is_healthLevel);
		
		ImageSprite is_vs=new ImageSprite(depth+2, server.getImage("pics/telvotia/_interface/icons/icon-cm-blackglow_vs.png"), null, null, null);
		is_vs.setGroupID(grId);
		is_vs.addAnimationStep(new AnimationStep(139,57));
		stage.addSprite(is_vs);
		
		ClassMatch ut=findUpgradeByType(unitLevel);
		int startx=117+42;
		// Traits run left to right from x=159, each stepping by its width minus 2, so icons 20 px
		// wide land at 159, 177 and 195 and overlap by 2 px.
		for(Byte b:ut.traits){
			is_healthLevel_path=BattleScreen.classIconPath(b,true);
			description=BattleScreen.unitClassName(b);
			is_healthLevel=new ImageSprite(depth+2, description, server.getImage(is_healthLevel_path), null, null, "Info");
			is_healthLevel.setGroupID(grId);
			is_healthLevel.addAnimationStep(new AnimationStep(startx,56));
			stage.addSprite(is_healthLevel);
			startx+=is_healthLevel.getWidth()-2;
		}
	}
	
	/**
	 * Linear search that returns the first ClassMatch whose unitType equals the class, or null
	 * when none matches.
	 */
	private final ClassMatch findUpgradeByType(byte unitLevel){
		for(ClassMatch u:upgrades){
			if(u.unitType==unitLevel)
				return u;
		}
		return null;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try{
		// A running tutorial can veto any command; allowed commands are passed to it before the
		// screen acts on them.
		if(tutorial!=null&&!tutorial.isAllowed(e.getActionCommand()))return;
		if(tutorial!=null)tutorial.actionPerformed(e);
		// Tutorial tip bubbles report their clicks here. A finished bubble wakes the tutorial, an
		// unfinished one opens.
		if(e.getActionCommand().equals("BUBBLECLICK")){
			TipBubbleSprite tip=(TipBubbleSprite)e.getSource();
			if(tip.isFinished()){
				if(tutorial!=null)tutorial.wake();
			}else{
				tip.open();
			}
		}else if(popupOpen){
			// While a dialog is open only its own buttons are honoured, and clicks on list buttons
			// behind it are dropped.
			if(e.getActionCommand().startsWith(sellUnitConfirmAction)){
				// "SellUnitConfirm:7" yields 7. The dialog is closed before the sell request is
				// sent.
				int unitl=Integer.parseInt(e.getActionCommand().split(":")[1]);
				cancelSell();
				sendSell(unitl);
				stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_cancel_acclivity_converted.wav"), 0l, null);
			}else if(e.getActionCommand().equals(sellUnitAbortAction)){
				cancelSell();
			}else if(e.getActionCommand().equals("Close Popup")){
				popupOpen=false;
				gameContext.hideDialogs();
			}
		}else if(e.getActionCommand().equals(upgradeBarracksAction)){
			upgradeBarracks();
		}else if(e.getActionCommand().startsWith(buyUnitAction)){
			// Buy and unlock buttons both carry "BuyUnit:id", so buyUnit handles both.
			buyUnit(Integer.parseInt(e.getActionCommand().split(":")[1]));
		}else if(e.getActionCommand().startsWith(sellUnitAction)){
			// Reaches here only for "SellUnit:id" from a remove button, because the confirm and
			// abort forms were taken by the popup branch above.
			confirmSell(Integer.parseInt(e.getActionCommand().split(":")[1]));
		}
		}catch(BarracksHandler$Exception ex){
			
		}
	}
	
	private final void cancelSell(){
		// Clears the dialog gate and removes the dialog; used by abort and just before a confirmed
		// sell.
		try{popupOpen=false;gameContext.hideDialogs();}catch(BarracksHandler$Exception e){;}
	}
	
	/**
	 * Opens the sell confirmation. popupOpen is set first so hovering and list commands stop
	 * reacting. Units with tier -1 are dismissed rather than sold, and no refund is shown
	 * for them.
	 */
	private final void confirmSell(int unitl){
		popupOpen=true;gameContext.hideDialogs();
		UnitDefinition uDef=gameContext.getUnitsById().get((byte)unitl);
		if(uDef!=null){
			// A unit costing 250 gold offers a refund of 25, the same value the remove button
			// tooltip shows.
			String text="Möchtest du eine Einheit "+uDef.getName()+"#wirklich für "+(uDef.getGoldCost()/10)+" Gold verkaufen?";
			if(uDef.getTier()==-1)text="Möchtest du eine Einheit "+uDef.getName()+"#wirklich entlassen?";
			// The two buttons map to the confirm command carrying the unit id and to the plain
			// abort command.
			gameContext.addDialog(14,text,new String[]{"OK","Abbrechen"},new String[]{sellUnitConfirmAction+":"+unitl,sellUnitAbortAction})
					.addAnimationStep(new AnimationStep(stage.getDefaultWidth()/2,stage.getDefaultHeight()/2));
		}
	}
	
	private final void sendSell(final int unitl){
		try{
			// Sell request: ACTION_TYPE 2, DATA1 the unit id, DATA2 fixed at 1.
			Protocol p=protocol.newProtocol("BARRACKS_ACTION");
			p.setByte("ACTION_TYPE", (byte)2);
			p.setInt("DATA1", unitl);
			p.setInt("DATA2", 1);
			sender.send(p);
		}catch(BarracksHandler$Exception e){
			
		}
	}
	
	/**
	 * The local checks only choose feedback: a warning sound and red flashes when buyable turns
	 * false, otherwise a success sound. The request at the end is sent in every case.
	 */
	private final void buyUnit(final int unitl){
		boolean buyable=true;
		UnitDefinition uDef=gameContext.getUnitsById().get((byte)unitl);
		// Capacity check, skipped for locked units (availability -1). At barracksLevel 2 the limit
		// is upgradeCosts[1]; with a limit of 20 and unitCount 20 the buy is flagged.
		if(uDef.getAvailability()!=-1&&unitCount>=levelData.upgradeCosts[barracksLevel-1]){
			buyable=false;
			// Red copies of the current and maximum counts, tied to the names that addUnitCountBox
			// gives its count sprites, each with a timed step of 500.
			tooltips.addText(2,""+unitCount,"TotalUnitCount",15,1,Color.RED,Color.BLACK,0,0).addAnimationStep(new TimedAnimationStep(500, 0, true));
			tooltips.addText(2,""+levelData.upgradeCosts[barracksLevel-1],"MaxUnitCount",15,1,Color.RED,Color.BLACK,0,0).addAnimationStep(new TimedAnimationStep(500, 0, true));
			stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_warning_Splashdust_converted.wav"), 0l, null);
			// Outlines whichever row button exists for this unit, the buy button or the unlock
			// button.
			if(stage.getSprite("Buy Unit:"+unitl)!=null){
				tooltips.addHighlight(2,"Buy Unit:"+unitl,false,Color.RED,new RoundRectangle2D.Double(0,0,86,15,8,8),0,0,null).addAnimationStep(new TimedAnimationStep(500, 0, true));
			}else if(stage.getSprite("Unlock Unit:"+unitl)!=null){
				tooltips.addHighlight(2,"Unlock Unit:"+unitl,false,Color.RED,new RoundRectangle2D.Double(0,0,86,15,8,8),0,0,null).addAnimationStep(new TimedAnimationStep(500, 0, true));
			}
		}
		// Units with tier -1 are paid in rubies and the rest in gold. For gold units
		// the sell price is checked first. For a locked unit, the unlock price from getUnlockCost() is
		// checked next.
		if(uDef.getTier()!=-1){
			if(uDef.getGoldCost()>playerStats.gold){
				tooltips.addText(3,gameContext.formatTime(playerStats.gold),"MoneyString",14,1,Color.RED,null,0,0).addAnimationStep(new TimedAnimationStep(500, 0, true));
				stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_warning_Splashdust_converted.wav"), 0l, null);
				buyable=false;
			}else if(uDef.getAvailability()==-1&&uDef.getUnlockCost()>playerStats.gold){
				tooltips.addText(3,gameContext.formatTime(playerStats.gold),"MoneyString",14,1,Color.RED,null,0,0).addAnimationStep(new TimedAnimationStep(500, 0, true));
				stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_warning_Splashdust_converted.wav"), 0l, null);
				buyable=false;
			}
		}else if(uDef.getGoldCost()>playerStats.rubies){
			tooltips.addText(3,gameContext.formatTime(playerStats.rubies),"MaxMoneyString2",14,1,Color.RED,null,0,0).addAnimationStep(new TimedAnimationStep(500, 0, true));
			stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_warning_Splashdust_converted.wav"), 0l, null);
			buyable=false;
		}
		if(buyable){
			UnitDefinition unit=gameContext.getUnitsById().get((byte)unitl);
			// Unlocking a locked unit and buying an unlocked one get different success sounds.
			if(unit.getAvailability()==-1){
				stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_getReward_JustinBW_converted.wav"), 0l, null);
			}else{
				stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_getUnit_junggle_converted.wav"), 0l, null);
			}
		}
		// Buy or unlock request: ACTION_TYPE 1, DATA1 the unit id, DATA2 0.
		Protocol p=protocol.newProtocol("BARRACKS_ACTION");
		p.setByte("ACTION_TYPE", (byte)1);
		p.setInt("DATA1", unitl);
		p.setInt("DATA2", 0);
		sender.send(p);
	}
	
	private final void upgradeBarracks(){
		try{
		// Same cost and level test that mouseMoved shows in the tooltip. It only picks the build
		// or warning sound, and the upgrade request below is sent either way.
		if(levelData.chestPrices[barracksLevel]<=playerStats.gold&&playerStats.level>=levelData.repairCosts[barracksLevel]){
			stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_build_klankbeeld_converted.wav"), 0l, null);
		}else{
			stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_warning_Splashdust_converted.wav"), 0l, null);
		}
		Protocol p=protocol.newProtocol("BARRACKS_ACTION");
		// Upgrade request: ACTION_TYPE 0 with both data fields 0.
		p.setByte("ACTION_TYPE", (byte)0);
		p.setInt("DATA1", 0);
		p.setInt("DATA2", 0);
		sender.send(p);
		}catch(BarracksHandler$Exception e){
			
		}
	}

	@Override
	public void show() {
		// Rebuilding always closes the dialog gate, and removing "Main" first keeps repeated shows
		// from stacking sprites.
		popupOpen=false;
		stage.removeGroupRecursive("Main");
		stage.addGroup("Main").addAnimationStep(new AnimationStep(0,0));
		addBackground();
		addBarracksImage();
		gameContext.setFlag(playerStats.premiumEnabled);
		addUnitCountBox();
		addHeaderPanel();
		// The list is drawn only once the barracks is built; addUnitCountBox also stops after its
		// empty box at level 0.
		if(barracksLevel>0){
			addUnitList();
		}
		gameContext.update();
	}
	
	private final void addHeaderPanel(){
		try{
			// The box ID "LOBBY_UNIT_INFO" is the parent that showUnitInfo attaches its detail
			// group to, so this panel must exist before hovering.
			DisplayBox box=new DisplayBox(1, "LOBBY_UNIT_INFO", 212, 126);
			box.setGroupID("Main");
			box.addAnimationStep(new AnimationStep(135, 578));
			stage.addSprite(box);
			ImageBox ib=ImageBox.getInstance("reliefbox", -1, "telvotia/_interface/boxes-n-bubbles");
			FrameSprite lc=new FrameSprite(2, null, 250, 168, ib);
			lc.setGroupID(box.getID());
			lc.addAnimationStep(new AnimationStep(0, 0));
			stage.addSprite(lc);
		}catch(BarracksHandler$Exception e){
			
		}
	}
	
	private final void addUnitList(){
		// Column x positions are offsets from each row name's left edge: count at 200, remove at
		// 230, buy at 270, price icon at 380 and price text at 405. yy is the next row's y.
		int yy=11;
		int xStart=-232;
		int xText=200;
		int xRemove=230;
		int xBuy=xRemove+40;
		int xHard=xBuy+110;
		int xText2=xHard+25;
		int yDiff=23;
		int lastTier=1;
		boolean fill=false;
		DisplayBox viewPort=new DisplayBox(1, "UnitListBack", 482, 575);
		viewPort.setGroupID("Main");
		viewPort.addAnimationStep(new AnimationStep(135+380, 578-205));
		viewPort.addAnimationStep(new TimedAnimationStep(new Rectangle(-482>>1,-578>>1,482,577)));
		stage.addSprite(viewPort);
		String unitListViewID="UnitListScrollGroup";
		stage.addGroup(unitListViewID, viewPort.getID());
		// Group content is shifted up by 288, about half the 575 px viewport, so yy 11 sits near
		// its top edge.
		stage.getSprite(unitListViewID).addAnimationStep(new AnimationStep(0, -288));
		// a tier is known once any of its units is owned or unlockable
		boolean locked[]=new boolean[10];
		for(UnitDefinition slot:units){
			// Only tiers 0 to 9 fit the array. A unit marks its tier known when it is owned
			// (availability 0 or more) or the player level has reached its level.
			if(slot.getTier()>=0&&slot.getId()>=0&&(slot.getAvailability()>=0||slot.getLevel()<=playerStats.level)){
				locked[slot.getTier()]=true;
			}
		}
		// Collections.sort is stable. Sorting by level first and then by tier leaves units ordered
		// by level within each tier, with tier -1 last.
		Collections.sort(units, new Comparator() {
			// Ascending by unit level, so a level 3 unit sorts before a level 5 one.
			public int compareByLevel(UnitDefinition a, UnitDefinition b){
				return a.getLevel()<b.getLevel()?-1:a.getLevel()>b.getLevel()?1:0;
			}

			@Override
			public int compare(Object o1, Object o2) {
				try{
				return compareByLevel((UnitDefinition)o1, (UnitDefinition)o2);
				}catch(BarracksHandler$Exception e){
					return 0;
				}
			}
		});
		Collections.sort(units, new Comparator() {
			public int compareByTier(UnitDefinition a, UnitDefinition b){
				try{
				// Tier -1 sorts after every other tier, and two tier -1 units keep their level
				// order.
				if(a.getTier()==-1&&b.getTier()==-1){
					return 0;
				}
				if(a.getTier()==-1)return 1;
				if(b.getTier()==-1)return -1;
				
				return a.getTier()<b.getTier()?-1:a.getTier()>b.getTier()?1:0;
				}catch(BarracksHandler$Exception e){
					return 0;
				}
			}

			@Override
			public int compare(Object o1, Object o2) {
				try{
				return compareByTier((UnitDefinition)o1, (UnitDefinition)o2);
				}catch(BarracksHandler$Exception e){
					return 0;
				}
			}
		});

		for(UnitDefinition unit:units){
			UnitDefinition room=unit;
			// Negative ids never get a row, and tier -1 rows appear only for premium players.
			if(room.getId()<0||room.getTier()==-1&&!playerStats.premiumEnabled)continue;
			// A 21 px gap row starts each new tier block and the tier -1 block.
			// lastTier starts at 1, so tiers 0 and 1 share the first block without a gap. The
			// gap row is striped when fill is set, and fill flips for it like for a unit row.
			if(room.getTier()>lastTier||(room.getTier()==-1&&lastTier!=-1)){
				// With tiers 1, 1, 2 the gap comes before the first tier 2 row, and a later tier
				// -1 block gets its own gap.
				if(fill){
					BoxSprite boxSm=new BoxSprite(1, null, Color.WHITE, new Rectangle(482,21));
					boxSm.setGroupID(unitListViewID);
					boxSm.addAnimationStep(new AnimationStep(xStart+(boxSm.getWidth()>>1)-9,yy));
					boxSm.addAnimationStep(new TimedAnimationStep(0,64,false));
					stage.addSprite(boxSm);
				}
				fill=!fill;
				yy+=21;
				lastTier=room.getTier();
			}
			// Units of a tier that is not yet known show "?" instead of their name.
			TextSprite ts_unit=new TextSprite("UnitName:"+room.getName(), 2, room.getTier()!=-1&&!locked[room.getTier()]?"?":room.getName(), 12, 1, Color.WHITE,Color.BLACK,-1);
			ts_unit.setGroupID(unitListViewID);
			ts_unit.addAnimationStep(new AnimationStep(xStart+(ts_unit.getWidth()>>1),yy));
			stage.addSprite(ts_unit);		
			
			// Shows "×n" for the owned count, nothing for tier -1, and "gesperrt" for locked
			// units.
			TextSprite ts_unit_count=new TextSprite(2, room.getAvailability()>=0?"×"+room.getAvailability():room.getTier()==-1?"":"gesperrt", 12, 1, Color.WHITE,Color.BLACK);
			ts_unit_count.setGroupID(ts_unit.getID());
			// Children are grouped under the name sprite, so "-nameWidth/2 + childWidth/2" puts
			// the child's left edge at the column offset. A name 60 wide and count 20 wide gives
			// 200-30+10 = 180.
			ts_unit_count.addAnimationStep(new AnimationStep(xText-ts_unit.getWidth()/2+ts_unit_count.getWidth()/2,0));
			stage.addSprite(ts_unit_count);
			
			// The remove button appears only when at least one unit is owned and the tier is
			// not -1.
			if(room.getAvailability()>0&&room.getTier()!=-1){
				KImage ia1=server.getImage("pics/telvotia/_interface/buttons/delete_button_barrackslist.png");
				KImage ia2=server.getImage("pics/telvotia/_interface/buttons/delete_button_barrackslist_hover.png");
				// Carries "SellUnit:id", which opens confirmSell on click and shows the refund
				// tooltip on hover.
				ImageSprite ts_remove=new ImageSprite(2, removeUnitLabel+":"+room.getId(), ia1, ia2, null,sellUnitAction+":"+room.getId());
				ts_remove.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				ts_remove.setGroupID(ts_unit.getID());
				ts_remove.addAnimationStep(new AnimationStep(xRemove-ts_unit.getWidth()/2+ts_remove.getWidth()/2,0));
				stage.addSprite(ts_remove);
			}
			
			// There are four row variants: unlocked (gold price), tier -1 (hard currency,
			// premium players only), unlockable (unlock price from getUnlockCost()), and padlocked
			// with the required level. Only the first three get a hover box, and with it the info
			// panel.
			if(room.getAvailability()>=0&&room.getTier()!=-1){
				// Unlocked standard row: buy button and gold price from getGoldCost(). Its hover
				// box at depth 10 lets mouseMoved open the info panel.
				ButtonSprite bs=new ButtonSprite(2, buyUnitLabel+":"+room.getId(), "pics/telvotia/_interface/buttons/button-small-blackglow",  "pics/telvotia/_interface/buttons/button-small-blackglow_hover", 25, 16, "Kaufen", 12,Color.WHITE,Color.BLACK, buyUnitAction+":"+room.getId(), false, true);
				bs.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				bs.setGroupID(ts_unit.getID());
				bs.addAnimationStep(new AnimationStep(xBuy-ts_unit.getWidth()/2+bs.getWidth()/2,1));
				stage.addSprite(bs);
				
				ImageSprite is3=new ImageSprite(2,server.getImage("pics/telvotia/_interface/icons/icon-blackglow_gold-short.png"),null,null,null);
				is3.setGroupID(ts_unit.getID());
				is3.addAnimationStep(new AnimationStep(xHard-ts_unit.getWidth()/2+is3.getWidth()/2,0));
				stage.addSprite(is3);
				TextSprite tsHard=new TextSprite(2, room.getGoldCost()+"", 12, 1, Color.WHITE,Color.BLACK);
				tsHard.setGroupID(ts_unit.getID());
				tsHard.addAnimationStep(new AnimationStep(xText2-ts_unit.getWidth()/2+tsHard.getWidth()/2, 0));
				stage.addSprite(tsHard);
				// Invisible hover box spanning the row; its "HoverInfo:id" ID is what mouseMoved
				// searches for.
				BoxSprite info=new BoxSprite(10, hoverInfoPrefix+":"+room.getId(), Color.BLUE, new Rectangle(470,20), true);
				info.setInvisible(true);
				info.setGroupID(ts_unit.getID());
				info.addAnimationStep(new AnimationStep(-ts_unit.getWidth()/2+info.getWidth()/2, 0));
				stage.addSprite(info);
			}else if(room.getTier()==-1){
				ButtonSprite bs=new ButtonSprite(2, buyUnitLabel+":"+room.getId(), "pics/telvotia/_interface/buttons/button-small-blackglow",  "pics/telvotia/_interface/buttons/button-small-blackglow_hover", 25, 16, "Kaufen", 12,Color.WHITE,Color.BLACK, buyUnitAction+":"+room.getId(), false, true);
				bs.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				bs.setGroupID(ts_unit.getID());
				bs.addAnimationStep(new AnimationStep(xBuy-ts_unit.getWidth()/2+bs.getWidth()/2,1));
				stage.addSprite(bs);
				ImageSprite is3=new ImageSprite(2,server.getImage("pics/telvotia/_interface/icons/icon-blackglow_hc-small.png"),null,null,null);
				is3.setGroupID(ts_unit.getID());
				is3.addAnimationStep(new AnimationStep(xHard-ts_unit.getWidth()/2+is3.getWidth()/2,0));
				stage.addSprite(is3);
				TextSprite tsHard=new TextSprite(2, room.getGoldCost()+"", 12, 1, Color.WHITE,Color.BLACK);
				tsHard.setGroupID(ts_unit.getID());
				tsHard.addAnimationStep(new AnimationStep(5+xText2-ts_unit.getWidth()/2+tsHard.getWidth()/2, 0));
				stage.addSprite(tsHard);
				BoxSprite info=new BoxSprite(10, hoverInfoPrefix+":"+room.getId(), Color.BLUE, new Rectangle(470,20), true);
				info.setInvisible(true);
				info.setGroupID(ts_unit.getID());
				info.addAnimationStep(new AnimationStep(-ts_unit.getWidth()/2+info.getWidth()/2, 0));
				stage.addSprite(info);
			}else if(room.getLevel()<=playerStats.level&&room.getTier()!=-1){
				// Unlock button labelled "Unlock Unit:id" but sending the buy command, so buyUnit
				// tests getUnlockCost() and skips the capacity check for it.
				ButtonSprite bs=new ButtonSprite(2, unlockUnitLabel+":"+room.getId(), "pics/telvotia/_interface/buttons/button-small-blackglow",  "pics/telvotia/_interface/buttons/button-small-blackglow_hover", 25, 0, "Freischalten", 12,Color.WHITE,Color.BLACK, buyUnitAction+":"+room.getId(), false, true);
				bs.setGroupID(ts_unit.getID());
				bs.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				bs.addAnimationStep(new AnimationStep(xBuy-ts_unit.getWidth()/2+bs.getWidth()/2,1));
				stage.addSprite(bs);
				ImageSprite is3=new ImageSprite(2,server.getImage("pics/telvotia/_interface/icons/icon-blackglow_gold-short.png"),null,null,null);
				is3.setGroupID(ts_unit.getID());
				is3.addAnimationStep(new AnimationStep(xHard-ts_unit.getWidth()/2+is3.getWidth()/2,0));
				stage.addSprite(is3);
				TextSprite tsHard=new TextSprite(2, room.getUnlockCost()+"", 12, 1, Color.WHITE,Color.BLACK);
				tsHard.setGroupID(ts_unit.getID());
				tsHard.addAnimationStep(new AnimationStep(xText2-ts_unit.getWidth()/2+tsHard.getWidth()/2, 0));
				stage.addSprite(tsHard);
				BoxSprite info=new BoxSprite(4, hoverInfoPrefix+":"+room.getId(), Color.BLUE, new Rectangle(470,20), true);
				info.setInvisible(true);
				info.setGroupID(ts_unit.getID());
				info.addAnimationStep(new AnimationStep(-ts_unit.getWidth()/2+info.getWidth()/2, 0));
				stage.addSprite(info);
			}else if(room.getTier()!=-1){
				ImageSprite is0=new ImageSprite(2, server.getImage("pics/telvotia/icon_padlock-disabled.png"), null, null, null);
				is0.setGroupID(ts_unit.getID());
				is0.addAnimationStep(new AnimationStep(xHard-ts_unit.getWidth()/2+is0.getWidth()/2-4,0));
				stage.addSprite(is0);
				TextSprite tsHard=new TextSprite(2, "Level "+room.getLevel(), 12, 1, Color.WHITE,Color.BLACK);
				tsHard.setGroupID(ts_unit.getID());
				tsHard.addAnimationStep(new AnimationStep(xText2-ts_unit.getWidth()/2+tsHard.getWidth()/2, 0));
				stage.addSprite(tsHard);
			}
			// Striped background on every other row, including gap rows in the count.
			if(fill){
				ImageSprite is_fill=new ImageSprite(1, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/barracks_listline.png"), null, null, null);
				is_fill.setGroupID(ts_unit.getID());
				is_fill.addAnimationStep(new AnimationStep(-ts_unit.getWidth()/2+is_fill.getWidth()/2-9,0));
				stage.addSprite(is_fill);
			}
			// Per-row hover background created in its default step; highlightUnit switches it by
			// the "HoverBack:id" ID.
			ImageSprite is_hover=new ImageSprite(1,"HoverBack:"+room.getId(), server.getImage("pics/telvotia/_interface/boxes-n-bubbles/barracks_listline_hover.png"), null, null, null);
			is_hover.setGroupID(ts_unit.getID());
			is_hover.addAnimationStep(new AnimationStep(-ts_unit.getWidth()/2+is_hover.getWidth()/2-8,0));
			is_hover.addAnimationStep(new TimedAnimationStep(0, 0, false));
			stage.addSprite(is_hover);
			yy+=yDiff;
			fill=!fill;
		}
		// Pads the remaining space with alternating stripes until yy reaches 575, so the list
		// looks striped to the bottom of the viewport.
		while(yy<575){
			if(fill){
				ImageSprite is_fill=new ImageSprite(1, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/barracks_listline.png"), null, null, null);
				is_fill.setGroupID(unitListViewID);
				is_fill.addAnimationStep(new AnimationStep(0,yy));
				stage.addSprite(is_fill);
			}
			fill=!fill;
			yy+=yDiff;
		}
	}

	private final void addUnitCountBox(){
		try{
			// The empty box is always added so the layout stays the same before the barracks is
			// built.
			DisplayBox dbox=new DisplayBox(1, "ClassCountBox", 220, 126);
			dbox.setGroupID("Main");
			dbox.addAnimationStep(new AnimationStep(135-1, 578-201));
			stage.addSprite(dbox);
			int gInf=0,gCav=0,gArt=0;
			int xName=18,xVal=145;
			if(barracksLevel==0)return;
			for(UnitDefinition slot:units){
				// Only owned units (availability above 0) with valid ids outside tier -1 count
				// toward capacity.
				if(slot.getId()<0||slot.getAvailability()<=0||slot.getTier()==-1)continue;
				// Unit class below 2 counts as infantry, 2 to 3 as cavalry, and 4 and above as
				// artillery. Each adds its owned count.
				if(slot.getUnitClass()<2)gInf+=slot.getAvailability();
				else if(slot.getUnitClass()<4)gCav+=slot.getAvailability();
				else gArt+=slot.getAvailability();
			}
			// Owning 3 of class 1, 2 of class 2 and 1 of class 5 gives 3 infantry, 2 cavalry and 1
			// artillery, total 6.
			unitCount=gInf+gCav+gArt;
			// Capacity of the current level, the same limit buyUnit checks.
			int avail=levelData.upgradeCosts[barracksLevel-1];
			
			TextSprite tsInf=new TextSprite("InfantrieText", 1, "Infanterie", 12, 1, Color.WHITE,Color.BLACK,-1);
			tsInf.setGroupID(dbox.getID());
			tsInf.addAnimationStep(new AnimationStep(-dbox.getWidth()/2+xName+tsInf.getWidth()/2,-45));
			stage.addSprite(tsInf);
			TextSprite tcInf=new TextSprite(1, ""+gInf, 12, 1, Color.WHITE,Color.BLACK);
			tcInf.setGroupID(tsInf.getID());
			tcInf.addAnimationStep(new AnimationStep(xVal-tsInf.getWidth()/2+tcInf.getWidth()/2, 0));
			stage.addSprite(tcInf);
			
			TextSprite tsCav=new TextSprite("CavalleryText", 1, "Kavallerie", 12, 1, Color.WHITE,Color.BLACK,-1);
			tsCav.setGroupID(dbox.getID());
			tsCav.addAnimationStep(new AnimationStep(-dbox.getWidth()/2+xName+tsCav.getWidth()/2,-26));
			stage.addSprite(tsCav);
			TextSprite tcCav=new TextSprite(1, ""+gCav, 12, 1, Color.WHITE,Color.BLACK);
			tcCav.setGroupID(tsCav.getID());
			tcCav.addAnimationStep(new AnimationStep(xVal-tsCav.getWidth()/2+tcCav.getWidth()/2, 0));
			stage.addSprite(tcCav);
			
			TextSprite tsArt=new TextSprite("ArtilleryText", 1, "Artillerie", 12, 1, Color.WHITE,Color.BLACK,-1);
			tsArt.setGroupID(dbox.getID());
			tsArt.addAnimationStep(new AnimationStep(-dbox.getWidth()/2+xName+tsArt.getWidth()/2,-7));
			stage.addSprite(tsArt);
			TextSprite tcArt=new TextSprite(1, ""+gArt, 12, 1, Color.WHITE,Color.BLACK);
			tcArt.setGroupID(tsArt.getID());
			tcArt.addAnimationStep(new AnimationStep(xVal-tsArt.getWidth()/2+tcArt.getWidth()/2, 0));
			stage.addSprite(tcArt);
			
			TextSprite tsOverall=new TextSprite("OverallText", 1, "Gesamt", 15, 1, Color.WHITE,Color.BLACK,-1);
			tsOverall.setGroupID(dbox.getID());
			tsOverall.addAnimationStep(new AnimationStep(-dbox.getWidth()/2+xName+tsOverall.getWidth()/2,27));
			stage.addSprite(tsOverall);
			// The "TotalUnitCount" and "MaxUnitCount" IDs are the names buyUnit reuses when it
			// flashes red counts.
			TextSprite tcOverall=new TextSprite("TotalUnitCount", 1, ""+unitCount, 15, 1, Color.WHITE,Color.BLACK,-1);
			tcOverall.setGroupID(tsOverall.getID());
			tcOverall.addAnimationStep(new AnimationStep(xVal-tsOverall.getWidth()/2+tcOverall.getWidth()/2, 0));
			stage.addSprite(tcOverall);
			
			ImageSprite line=new ImageSprite(1, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/barracks_infobox_mainline.png"), null, null, null);
			line.setGroupID(dbox.getID());
			line.addAnimationStep(new AnimationStep(0, 28));
			stage.addSprite(line);
			
			TextSprite tsMaxText=new TextSprite("MaxCount", 1, "Maximal", 12, 1, ColorUtil.parseColor("187,180,193"),Color.BLACK,-1);
			tsMaxText.setGroupID(dbox.getID());
			tsMaxText.addAnimationStep(new AnimationStep(-dbox.getWidth()/2+xName+tsMaxText.getWidth()/2,46));
			stage.addSprite(tsMaxText);
			TextSprite tsMaxNumber=new TextSprite("MaxUnitCount", 1, ""+avail, 15, 1, ColorUtil.parseColor("187,180,193"),Color.BLACK,-1);
			tsMaxNumber.setGroupID(tsMaxText.getID());
			tsMaxNumber.addAnimationStep(new AnimationStep(xVal-tsMaxText.getWidth()/2+tsMaxNumber.getWidth()/2, 0));
			stage.addSprite(tsMaxNumber);
			
			KImage image=server.getImage("pics/telvotia/_interface/boxes-n-bubbles/barracks_infobox_vbar.png");
			ImageSprite imgSpr=new ImageSprite(1, image, null, null, null);
			imgSpr.setGroupID(dbox.getID());
			imgSpr.addAnimationStep(new AnimationStep(0, 46, 0, new Rectangle(-1,-54,2,107)));
			stage.addSprite(imgSpr);
		}catch(BarracksHandler$Exception e){
			
		}
	}
	
	private final void addBarracksImage(){
		// Level 0 shows the inactive image variant.
		KImage iconBarn=server.getImage("pics/telvotia/_artwork/dialogs/image-baracke"+(barracksLevel==0?"_inactive":"")+"_TEMP.png");
		
		TextSprite typeSprite=new TextSprite(1, "Baracke", 16, 1, Color.WHITE, Color.BLACK);
		typeSprite.setGroupID("Main");
		typeSprite.addAnimationStep(new AnimationStep(135-78, 81-44));
		stage.addSprite(typeSprite);
		
		ImageSprite icon=new ImageSprite(1, "BarracksImage", iconBarn, null, null, null);
		icon.setGroupID("Main");
		icon.addAnimationStep(new AnimationStep(134,359-178));
		stage.addSprite(icon);
		
		TextSprite levelText=new TextSprite("LevelTextSprite", 1, "Stufe "+barracksLevel, 12, 1, Color.WHITE,Color.BLACK,-1);
		levelText.setGroupID(icon.getID());
		levelText.addAnimationStep(new AnimationStep(0,-91));
		stage.addSprite(levelText);

		// The upgrade or build button is shown only while barracksLevel is below
		// levelData.startingLevel. A built barracks shows a "+" at 16 pt offset to the right; an
		// unbuilt one shows build text at 14 pt, centred.
		if(barracksLevel<levelData.startingLevel){		
			ButtonSprite upgradetedBarn=new ButtonSprite(12, null, "pics/telvotia/_interface/buttons/button-large-noglow", "pics/telvotia/_interface/buttons/button-large-noglow_hover", 41, 4, barracksLevel>0?"+":"Baracke bauen",barracksLevel>0?16:14, Color.WHITE, Color.BLACK, upgradeBarracksAction, false, true);
			upgradetedBarn.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			upgradetedBarn.setTextOffset(-2);
			upgradetedBarn.setGroupID(icon.getID());
			upgradetedBarn.addAnimationStep(new AnimationStep(barracksLevel>0?90-2:0, -88));
			// A player below the required level still sees the button, but greyed, marked inactive
			// and without the hand cursor.
			if(playerStats.level<levelData.repairCosts[barracksLevel]){
				upgradetedBarn.setImagePath("pics/telvotia/_interface/buttons/button-grey-large-noglow");
				upgradetedBarn.setInactive(true);
				upgradetedBarn.setMouseCursor(null);
			}
			stage.addSprite(upgradetedBarn);
		}
	}
	
	private final void addBackground(){
		try{
			// Tiled pattern centred on the stage, followed by rivets placed near the stage corners
			// and along both sides.
			PanelSprite ps=new PanelSprite(0,"Background",server.getImage("pics/telvotia/panel_pattern.gif"),3,1,0,0);
			ps.setGroupID("Main");
			ps.addAnimationStep(new AnimationStep(stage.getDefaultWidth()/2,stage.getDefaultHeight()/2));
			stage.addSprite(ps);
			
			KImage rivet=server.getImage("pics/telvotia/_interface/other/rivet.png");
			tooltips.addImage(1,rivet,null,"Main",5,8,null);
			tooltips.addImage(1,rivet,null,"Main",5,452,null);
			tooltips.addImage(1,rivet,null,"Main",5,471,null);
			tooltips.addImage(1,rivet,null,"Main",5,stage.getDefaultHeight()-8,null);
			tooltips.addImage(1,rivet,null,"Main",stage.getDefaultWidth()-7,8,null);
			tooltips.addImage(1,rivet,null,"Main",stage.getDefaultWidth()-7,63,null);
			tooltips.addImage(1,rivet,null,"Main",stage.getDefaultWidth()-7,79,null);
			tooltips.addImage(1,rivet,null,"Main",stage.getDefaultWidth()-7,stage.getDefaultHeight()-8,null);
			
			PanelSprite tcPanel=new PanelSprite(1, null, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tc.png"), 8, 1, 0, 0);
			tcPanel.setGroupID("Main");
			tcPanel.addAnimationStep(new AnimationStep(stage.getDefaultWidth()-252,74));
			stage.addSprite(tcPanel);
			
			ImageSprite tlSprite=new ImageSprite(1, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tl.png"), null, null, null);
			tlSprite.setGroupID("Main");
			tlSprite.addAnimationStep(new AnimationStep(stage.getDefaultWidth()-508,74));
			stage.addSprite(tlSprite);
			
			// Vertical strip at x 254 between the left column and the list, given a clip rectangle
			// 8 by 378.
			PanelSprite rPanel=new PanelSprite(1, null, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_cr.png"), 1, 6, 0, 0);
			rPanel.setGroupID("Main");
			rPanel.addAnimationStep(new AnimationStep(254, 267));
			rPanel.addAnimationStep(new TimedAnimationStep(new Rectangle(-4, -189,8,378)));
			stage.addSprite(rPanel);
			
			ImageSprite brSprite=new ImageSprite(1, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_br.png"), null, null, null);
			brSprite.setGroupID("Main");
			brSprite.addAnimationStep(new AnimationStep(254,460));
			stage.addSprite(brSprite);
	
			PanelSprite bcPanel=new PanelSprite(1, null, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tc.png"), 4, 1, 0, 0);
			bcPanel.setGroupID("Main");
			bcPanel.addAnimationStep(new AnimationStep(124,466));
			stage.addSprite(bcPanel);
		}catch(BarracksHandler$Exception e){
			
		}
	}

	/**
	 * Replaces the whole map on each call; a later definition with the same key overwrites an
	 * earlier one. Must run before hovering for special icons to appear.
	 */
	public void setUnitSpecs(List<ActionDef> spec){
		try{
		specsById=new HashMap<String,ActionDef>();
		for(ActionDef sp:spec){
			specsById.put(sp.key,sp);
		}
		}catch(BarracksHandler$Exception e){
			
		}
	}

	/**
	 * Only stored; the screen and the index math in buyUnit, mouseMoved and addUnitCountBox use it
	 * at the next show or event.
	 */
	public void setBarracksLevel(byte level){
		try{
		barracksLevel=level;
		}catch(BarracksHandler$Exception e){
			
		}
	}

	@Override
	public void onTutorialStep(EvnoTixTutorial tutor){
		try{
		// The stored tutorial gates actionPerformed and is cancelled in detach.
		tutorial=tutor;
		}catch(BarracksHandler$Exception e){
			
		}
	}

	@Override
	public boolean isTutorialRunning(){
		try{
		return tutorial!=null&&tutorial.isRunning();
		}catch(BarracksHandler$Exception e){
			
		}
		return false;
	}

	@Override
	public void handleCommand(String com,byte type){
		// Type 1 shows the given text in a single "Ok" dialog whose button sends "Close Popup";
		// other types are ignored.
		if(type==1){
			setPopupOpen(true);
			gameContext.addDialog(20,com,new String[]{"Ok"},new String[]{"Close Popup"})
					.addAnimationStep(new AnimationStep(stage.getDefaultWidth()/2,stage.getDefaultHeight()/2));
		}
	}

	@Override
	public void setPopupOpen(boolean b){
		try{
		// Lets outside code open or close the dialog gate that mouseMoved and actionPerformed
		// check.
		popupOpen=b;
		}catch(BarracksHandler$Exception e){
			
		}
	}
}
