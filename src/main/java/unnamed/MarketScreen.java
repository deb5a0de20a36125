/*
 * Builds and runs a market screen on a shared Stage: a header with the ruby balance, a row of
 * category tabs, and a scrollable grid of item cards. The caller first supplies data through
 * setCategories and setItems, then calls attach to take the stage and services from the
 * GameContext, then calls show. show clears the "Main" group and rebuilds everything from the
 * current fields. Clicks arrive as action commands in actionPerformed, which updates
 * selectedCategory and rebuilds, opens warning dialogs, or sends a purchase packet. The scroll
 * bar, mouse wheel and stateChanged share scrollPosition, so the scroll position survives each
 * rebuild.
 */
package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;
import ani.layout.Orientation;

import base.KImage;
import base.module.Protocol;
import base.module.Server;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import evnotix.market.MarketHandler$NullPointerException;
import evnotix.tutorial.EvnoTixTutorial;

public class MarketScreen implements SettingsListener, ChangeListener, MouseWheelListener {

	private GameContext context;
	private Stage stage;
	private SpriteFactory spriteFactory;
	private Protocol protocol;
	private ProtocolSender protocolSender;
	private Server server;
	private GameBalance userProfile;
	private PlayerState2 playerState;

	/**
	 * Kept in the order set by setItems. It must be non-null before show or stateChanged runs,
	 * because both iterate it.
	 */
	private List<MarketItem> items;
	/**
	 * Rebuilt by setItems so that "ITEM:" and "FORCEBUY:" commands can resolve an id. If two items
	 * share an id, the one later in sorted order overwrites the earlier one.
	 */
	private Map<Integer, MarketItem> itemsById = new HashMap<Integer, MarketItem>();
	private TabEntry[] categories;
	/**
	 * -1 means the "Alle" tab, which shows every item. Any other value must match
	 * MarketItem.category for an item to be drawn or counted for scrolling.
	 */
	private byte selectedCategory = -1;

	/**
	 * Guards attach, so that attaching twice without a detach does not register this listener
	 * twice on the stage.
	 */
	private boolean listening = false;

	private ScrollBar scrollBar;

	private int scrollOffset;

	/**
	 * While true, actionPerformed handles only "FORCEBUY:" and "ClosePopup", so clicks on tabs or
	 * items behind a dialog are ignored.
	 */
	private boolean popupOpen = false;

	/**
	 * Last scroll bar value. buildItems copies it back into the new bar, so a rebuild (tab switch,
	 * Escape) keeps the value instead of resetting it.
	 */
	private float scrollPosition = 0f;

	private boolean scrollable = true;
	
	private EvnoTixTutorial tutorial;

	@Override
	public void attach(GameContext context) {
		this.context = context;
		this.stage = context.getStage();
		this.spriteFactory = new SpriteFactory(stage);
		this.protocol = context.getProtocol();
		this.protocolSender = context.getClient();
		this.server = context.getServer();
		this.userProfile = context.getBalance();
		this.playerState = context.getProfile();

		if (!listening) {
			listening = true;
			stage.addKeyListener(this);
			stage.addMouseListener(this);
			stage.addMouseMotionListener(this);
			stage.setActionListener(this);
			stage.addMouseWheelListener(this);
		}
	}

	@Override
	public void detach() {
		// Cancels any tutorial before the stage is cleared. removeAll then drops every sprite, so
		// a later attach must be followed by show to draw again.
		if (tutorial!=null) {
			tutorial.cancel();
		}
		stage.removeKeyListener(this);
		stage.removeMouseListener(this);
		stage.removeMouseMotionListener(this);
		stage.setActionListener(null);
		stage.removeMouseWheelListener(this);
		stage.removeAll();

		listening = false;
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Escape triggers a full rebuild only when the shared ColorUtil flag is set, for example
		// to refresh the balance shown in the header.
		if (ColorUtil.escapeRefreshEnabled && e.getKeyCode()==KeyEvent.VK_ESCAPE) {
			show();
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The tutorial sees every command first, even ones it then blocks through isAllowed.
		if (tutorial!=null)
			tutorial.actionPerformed(e);
		
		if (tutorial==null || tutorial.isAllowed(e.getActionCommand())) {
			// Tip bubbles are handled before the popup check, so they still respond while a dialog
			// is open. The event source is cast to TipBubbleSprite, so only bubble sprites may
			// send this command.
			if (e.getActionCommand().equals("BUBBLECLICK")) {
				TipBubbleSprite bubble = (TipBubbleSprite)e.getSource();
				if (bubble.isFinished()) {
					if (tutorial!=null)
						tutorial.wake();
				}
				else
					bubble.open();
			}
			else if (popupOpen) {
				if (e.getActionCommand().startsWith("FORCEBUY:")) {
					popupOpen = false;
					context.hideDialogs();

					// The command has the form "FORCEBUY:<id>". Only the "Trotzdem Kaufen" button
					// of the energy-waste dialog produces it. Unlike a normal purchase, no reward
					// sound is played here.
					int itemId = Integer.parseInt(e.getActionCommand().split(":")[1]);
					MarketItem item = itemsById.get(itemId);

					if (item != null)
						purchase(item);
				}
				else if (e.getActionCommand().equals("ClosePopup")) {
					popupOpen = false;
					context.hideDialogs();
				}
			}
			else if (e.getActionCommand().startsWith("CATEGORY:")) {
				// The tab id is parsed back from "CATEGORY:<id>", so "CATEGORY:-1" selects all
				// items.
				selectedCategory = Byte.parseByte(e.getActionCommand().split(":")[1]);
				show();

				// Menu: A click sound was played
				stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav"), 0, null);
			}
			else if (e.getActionCommand().startsWith("ITEM:")) {
				int itemId = Integer.parseInt(e.getActionCommand().split(":")[1]);
				MarketItem item = itemsById.get(itemId);

				if (item != null) {
					// The price is checked against the local ruby count before any packet is sent.
					// An item that costs exactly the balance passes this check.
					if (item.price > playerState.rubies) {
						// GAME ERROR: Not enough hardcurrency
						context.addDialog(10, item.name+"#kostet mehr Rubine als du besitzt.",
								new String[] { "Abbrechen" },
								new String[] { "ClosePopup" })
								.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, stage.getDefaultHeight() / 2));

						popupOpen = true;
						
						// Menu: Wrong action sound was played
						stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_warning_Splashdust_converted.wav"), 0, null);
					}
					else if (item.id <= 2 && playerState.energy == 10) {
						// GAME ERROR: Already full energy and trying to buy energy trank
						context.addDialog(10, "Du hast bereits Maximale Energie.",
								new String[] { "OK" },
								new String[] { "ClosePopup" })
								.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, stage.getDefaultHeight() / 2));

						popupOpen = true;
						
						// Menu: Wrong action sound was played
						stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_warning_Splashdust_converted.wav"), 0, null);
					}
					else if (item.id <= 2 && playerState.energy + 5 * item.id > 13) {
						context.addDialog(10, "Ein Grosser Teil des Energietrank würde#verschwendet werden. Möchtest du nicht#lieber einen kleineren Kaufen?",
								new String[] { "Trotzdem Kaufen", "Abbrechen" },
								new String[] { "FORCEBUY:"+item.id, "ClosePopup" })
								.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, stage.getDefaultHeight() / 2));

						popupOpen = true;
					}
					else {
						purchase(item);

						// Menu: Item was bought sound played
						stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_getReward_JustinBW_converted.wav"), 0, null);
					}
				}
			}
		}
	}

	/**
	 * Sends a MARKET_ACTION packet with ACTION_TYPE 0 and the item id in DATA1. Rubies and energy
	 * are not changed locally here.
	 */
	private final void purchase(MarketItem item) {
		Protocol packet = null;

		try {
			packet = protocol.newProtocol("MARKET_ACTION");

			packet.setByte("ACTION_TYPE", 0);
			packet.setInt("DATA1", item.id);

			protocolSender.send(packet);
		} catch (MarketHandler$NullPointerException e) {
		}
	}

	@Override
	public void show() {
		try {
			// Removing the group first keeps repeated calls from stacking duplicate sprites. The
			// order header, tabs, items also fixes the stacking of groups that later builds attach
			// to.
			this.stage.removeGroupRecursive("Main");
			this.stage.addGroup("Main").addAnimationStep(new AnimationStep(0, 0));

			buildHeader();
			buildCategoryTabs();
			buildItems();

			context.update();
		} catch (MarketHandler$NullPointerException e) {
		}
	}

	private final void buildItems() {
		stage.setDebug(false);
		// Every card is parented to "ScrollGroup" under this background. stateChanged then moves
		// that single group to scroll all cards together.
		Sprite background = stage.addGroup("Scroll Background" ,"Main");
		background.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, stage.getDefaultHeight() / 2 + 60));
		background.addAnimationStep(new TimedAnimationStep(new Rectangle(-stage.getDefaultWidth() / 2, -232,
																		 stage.getDefaultWidth(), 15 + 440 + 7)));

		Sprite scrollGroup = stage.addGroup("ScrollGroup", "Scroll Background");
		scrollGroup.addAnimationStep(new AnimationStep(0, 0));
		
		KImage upImg, knobImg, downImg, upHover, knobHover, downHover, upPress, knobPress, downPress;

		upImg = server.getImage("pics/telvotia/_interface/buttons/scroll_button-up.png");
		knobImg = server.getImage("pics/telvotia/_interface/buttons/scroll_knob.png");
		downImg = server.getImage("pics/telvotia/_interface/buttons/scroll_button-down.png");
		upHover = server.getImage("pics/telvotia/_interface/buttons/scroll_button-up_hover.png");
		knobHover = server.getImage("pics/telvotia/_interface/buttons/scroll_knob_hover.png");
		downHover = server.getImage("pics/telvotia/_interface/buttons/scroll_button-down_hover.png");
		upPress = server.getImage("pics/telvotia/_interface/buttons/scroll_button-up_press.png");
		knobPress = server.getImage("pics/telvotia/_interface/buttons/scroll_knob_press.png");
		downPress = server.getImage("pics/telvotia/_interface/buttons/scroll_button-down_press.png");

		scrollBar = new ScrollBar(3, "MainSchieber", new KImage[]{upImg, knobImg, downImg},
													new KImage[]{upHover, knobHover, downHover},
													new KImage[]{upPress, knobPress, downPress},
													server.getImage("pics/telvotia/_interface/buttons/scroll_bar-right.png"), 23, 460, Orientation.Vertical);
		scrollBar.setGroupID("Main");
		scrollBar.addAnimationStep(new AnimationStep(stage.getDefaultWidth() - 30, stage.getDefaultHeight() / 2 + 54));
		// Restores the saved scroll value before the listener is attached, so the restore itself
		// does not reach stateChanged through this listener.
		scrollBar.setValue(scrollPosition);
		scrollBar.setChangeListener(this);
		stage.addSprite(scrollBar);

		// iX and iY are card offsets inside ScrollGroup. Cards sit at x = -300 + iX and y = -130 +
		// iY.
		int iX = 0;
		int iY = 0;

		for (int idx=0;idx<items.size();idx++) {
				
			MarketItem item = items.get(idx);
			if (selectedCategory == -1 || selectedCategory == item.category) {
				// All further sprites of a card use the group "ITEM:<id>", so their positions are
				// relative to this 180×205 box. The box's command lets a click on the card raise
				// "ITEM:<id>".
				BoxSprite box = spriteFactory.addBox(5, "ITEM:"+item.id, "ScrollGroup", true, Color.BLACK, new Rectangle(180, 205), -300 + iX, -130 + iY, null);
				box.setOutlined(true);
	
				DisplayBox dispBox = new DisplayBox(2, null, 180, 205);
				dispBox.setGroupID("ITEM:"+item.id);
				dispBox.addAnimationStep(new AnimationStep(0, 0));
				stage.addSprite(dispBox);
	
				spriteFactory.addText(4, item.name, "ITEM:"+item.id, 12, 1, Color.WHITE, Color.BLACK, 0, -78);
				spriteFactory.addRectangle(3, "ITEM:"+item.id, false, Color.WHITE, new Rectangle(180 - 2 - 8, 22), 0, -78, null).addAnimationStep(new TimedAnimationStep(0, 64, false));
	
				spriteFactory.addImage(2, server.getImage(item.imagePath), null, "ITEM:"+item.id, 0, -34, null);
	
				TextPanelSprite itemInfo = new TextPanelSprite(4, server, "ITEMPANEL:"+item.id, 150, 80);
				itemInfo.setTextPanelStandardTextColor(Color.WHITE);
				itemInfo.setTextBorderSize(2);
				itemInfo.print("°>CENTER<°°>{textborder}<°_"+item.description);
				itemInfo.setGroupID("ITEM:"+item.id);
				itemInfo.addAnimationStep(new AnimationStep(0, 39));
				stage.addSprite(itemInfo);
	
				spriteFactory.addRectangle(3, "ITEM:"+item.id, false, Color.WHITE, new Rectangle(170, 1), 0, 39, null).addAnimationStep(new TimedAnimationStep(0, 128, false));
				
				TextSprite price = spriteFactory.addText(3, context.formatTime(item.price), "ITEM:"+item.id, 12, 1, Color.WHITE, Color.BLACK, 0, 80);
				// The label is moved so that its left edge sits 7 px right of centre, beside the
				// ruby icon placed at x = -9.
				price.addAnimationStep(new AnimationStep(7 + price.getWidth()/2, 58));
				spriteFactory.addImage(3, server.getImage("pics/telvotia/_interface/icons/icon-blackglow_hc-small.png"), null, "ITEM:"+item.id, -9, 57, null);
				
				ButtonSprite btnBuy = new ButtonSprite(3, "BuyButton:"+item.id, "pics/telvotia/_interface/buttons/button-small-blackglow", "pics/telvotia/_interface/buttons/button-small-blackglow_hover", 25, 29, "Kaufen", 12, Color.WHITE, Color.BLACK, "ITEM:"+item.id, false, true);
				btnBuy.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				btnBuy.setGroupID("ITEM:"+item.id);
				btnBuy.addAnimationStep(new AnimationStep(0, 83));
				stage.addSprite(btnBuy);
	
				// Each card advances by 190 px. After offsets 0, 190, 380 and 570, the next value
				// 760 reaches 700, so the row wraps after four cards and moves down by 215 px.
				// stateChanged assumes this four-column layout.
				iX += 180 + 10;
				if (iX >= 700) {
					iX = 0;
					iY += 205 + 10;
				}
			}
		}
	}

	private final void buildCategoryTabs() {
		// Prepends a synthetic "Alle" tab with id -1 to the supplied categories, so tabs has one
		// more entry than categories.
		TabEntry[] tabs = new TabEntry[categories.length+1];
		tabs[0] = new TabEntry("Alle", (byte) -1);
		for (int i=1;i<tabs.length;i++)
			tabs[i] = categories[i-1];

		// Divides the stage width among all tabs. With a default width of 800 and 4 tabs: (800 -
		// (30 - 16)) / 4 = 196 px per tab.
		int tW = (stage.getDefaultWidth() - (30 - (tabs.length << 2))) / tabs.length;
		int tH = 30;

		List<Sprite> tabSprites = new ArrayList<Sprite>();
		boolean selectedCap = true;
		for (TabEntry tab: tabs) {
			// The box carries the "CATEGORY:<id>" command that actionPerformed parses. The
			// selected tab gets white title text, and the others get light blue.
			BoxSprite boxLeft = spriteFactory.addBox(1, "CATEGORY:"+tab.id, "Main", true, Color.BLUE, new Rectangle(tW, tH), 0, 0, "CATEGORY:"+tab.id);
			boxLeft.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			boxLeft.setOutlined(true);

			TextSprite catTitle = spriteFactory.addText(1, tab.title, boxLeft.getID(), 15, 1, 
							(selectedCategory == tab.id) ? Color.WHITE : 
								ColorUtil.parseColor("136,210,248"),
								Color.BLACK, 0, 3);

			tabSprites.add(boxLeft);

			final int w = tW;

			// the left edge is only drawn for the first tab
			if (selectedCap)
				spriteFactory.addImage(1, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_cl.png"), null, boxLeft.getID(), -w / 2 + 4, 2, null).addAnimationStep(new TimedAnimationStep(new Rectangle(-4, -7, 8, 23)));
			spriteFactory.addImage(1, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tl.png"), null, boxLeft.getID(), -w / 2 + 4, -catTitle.getHeight() / 2, null);

			// A narrow tab gets a single stretched top piece. Wider tabs are tiled below with
			// 63-px pieces.
			if (w <= 63)
				spriteFactory.addImage(1, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tc.png"), null, boxLeft.getID(), 0, -catTitle.getHeight() / 2, null).addAnimationStep(new TimedAnimationStep(new Rectangle(-w / 2 + 4, -4, w - 8, 8)));
			else {
				// top line
				for (int x=0;x<w;x+=63) {
					// Full 63-px tiles are used until the last one would pass w-16; that piece is
					// then cut to fit. For w=150 the pieces are 63, 63 and 150-126-16=8. The first
					// piece is centred at -75+0+31+8 = -36.
					int _w = ((x+63)<=(w-16))?63:w-x-16;
					int _x = -w/2 + x + _w/2 + 8;
					spriteFactory.addImage(1, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tc.png"), null, boxLeft.getID(), _x, -catTitle.getHeight() / 2, null).addAnimationStep(new TimedAnimationStep(new Rectangle(-_w / 2, -4, _w, 8)));
				}
			}

			spriteFactory.addImage(1, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tr.png"), null, boxLeft.getID(), w / 2 - 4, -catTitle.getHeight() / 2, null);
			spriteFactory.addImage(1, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_cr.png"), null, boxLeft.getID(), w / 2 - 4, 2, null).addAnimationStep(new TimedAnimationStep(new Rectangle(-4, -7, 8, 23)));

			// The bottom edge is drawn only for unselected tabs, so the selected tab looks open
			// towards the item area.
			if (selectedCategory != tab.id) {
				// bottom line
				for (int x=0;x<w;x+=63) {
					// Uses the same tiling as the top line but with a 2-px margin. For w=150 the
					// pieces are 63, 63 and 150-126-3=21.
					int _w = ((x+63)<=(w-2))?63:w-x-3;
					int _x = -w/2 + x + _w/2 + 2;
					spriteFactory.addImage(1, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_bc.png"), null, boxLeft.getID(), _x, catTitle.getHeight() / 2 + 5, null).addAnimationStep(new TimedAnimationStep(new Rectangle(-_w / 2, -4, _w, 8)));
				}
			}

			selectedCap = false;
		}

		// aligns the tab buttons
		stage.alignSprites(tabSprites, 108, 87, 0, -2);
	}

	private final void buildHeader() {
		try {
			Sprite background = new PanelSprite(0,"Background",server.getImage("pics/telvotia/panel_pattern.gif"), 4, 1, 0, 0);
			background.setGroupID("Main");
			background.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, stage.getDefaultHeight() / 2));
			stage.addSprite(background);
			
			TextSprite pageName = new TextSprite(1, "Markt", 16, 1, Color.WHITE, Color.BLACK);
			pageName.setGroupID("Main");
			pageName.addAnimationStep(new AnimationStep(57, 37));
			stage.addSprite(pageName);

			KImage rivet = server.getImage("pics/telvotia/_interface/other/rivet.png");

			spriteFactory.addImage(1, rivet, null, "Main", 7, 8, null);
			spriteFactory.addImage(1, rivet, null, "Main", 7, stage.getDefaultHeight() - 8, null);
			spriteFactory.addImage(1, rivet, null, "Main", stage.getDefaultWidth() - 7, 8, null);
			spriteFactory.addImage(1, rivet, null, "Main", stage.getDefaultWidth() - 7, stage.getDefaultHeight() - 8, null);

			// hardcurrency
			DisplayBox hcBox = new DisplayBox(1, "HCBox", 138, 35);
			hcBox.setGroupID("Main");
			hcBox.addAnimationStep(new AnimationStep(stage.getDefaultWidth()/2 + 84, 33));
			stage.addSprite(hcBox);

			// The balance is formatted through context.formatTime. Placing the text at 24 -
			// width/2 aligns its right edge at x=24, just left of the icon at x=44.
			TextSprite hcText = new TextSprite(2, context.formatTime(playerState.rubies)+" Rubine", 12, 1, Color.WHITE, Color.BLACK);
			hcText.setGroupID("HCBox");
			hcText.addAnimationStep(new AnimationStep(24 - hcText.getWidth()/2, 0));
			stage.addSprite(hcText);

			spriteFactory.addImage(2, server.getImage("pics/telvotia/_interface/icons/icon-blackglow_hc-big.png"), null, "HCBox", 24 + 20, 0, null);
		} catch (MarketHandler$NullPointerException npe) {
		}
	}

	public void setCategories(TabEntry[] categories) {
		try {
			this.categories = categories;
		} catch (MarketHandler$NullPointerException e) {
		}
	}

	public void setItems(List<MarketItem> items) {
		try {
			this.items = items;
			
			// Sorting items (first: sort order, then category)
			Collections.sort(items, new Comparator() {
				public int compareItems(MarketItem item1, MarketItem item2){
					try {
						if (item1.sortOrder < item2.sortOrder)
							return -1;
						else if (item1.sortOrder > item2.sortOrder)
							return 1;
						else
							return 0;
					} catch (MarketHandler$NullPointerException e) {
					return 0;
				}
				}
				@Override
				public int compare(Object o1, Object o2) {
					try {
						return compareItems((MarketItem)o1, (MarketItem)o2); } catch (MarketHandler$NullPointerException e) {
						return 0;
					}
				};
			});
			Collections.sort(items, new Comparator() {
				public int compareItems(MarketItem item1, MarketItem item2){
					try {
						if (item1.category < item2.category)
							return -1;
						else if (item1.category > item2.category)
							return 1;
						else
							return 0;
					} catch (MarketHandler$NullPointerException e) {
					return 0;
				}
				}
				@Override
				public int compare(Object o1, Object o2) {
					try {
						return compareItems((MarketItem)o1, (MarketItem)o2); } catch (MarketHandler$NullPointerException e) {
						return 0;
					}
				};
			});
	
			// The map is filled after sorting, so for duplicate ids the entry that sorts last
			// wins.
			itemsById.clear();
			for (MarketItem item: items)
				itemsById.put(item.id, item);
		} catch (MarketHandler$NullPointerException e) {
				}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() instanceof ScrollBar) {
			ScrollBar oSchieber = (ScrollBar)stage.getSprite("MainSchieber");
			if (oSchieber != null) {
				List<MarketItem> list = itemsInCategory(selectedCategory);
				// Scrolling applies only when more than two full rows of four are in the selected
				// category. Otherwise the bar is forced back to 0.
				if (list.size() > 2 * 4 && scrollable) {
					// Counts the rows hidden below the first two. For 13 items: ceil((13-8)/4) =
					// ceil(1.25) = 2.
					int rows = (int)Math.ceil((list.size() - 2 * 4) / (float)4);
					// Maps the bar value linearly onto the hidden height of rows·205 px and
					// negates it to move the group up. With 2 rows, a value of 95.07 gives an
					// offset of -410.
					scrollOffset = (int) ((float) (rows * 205.0) * -oSchieber.getValue() / 95.07f);
					TimedAnimationStep ms = new TimedAnimationStep(Integer.MAX_VALUE, scrollOffset);
					stage.getSprite("ScrollGroup").addAnimationStep(ms);
				}
				else {
					oSchieber.setValue(0.0f);
				}
				scrollPosition = oSchieber.getValue();
			}
		}
	}

	/**
	 * Uses the same filter as buildItems, so the row count in stateChanged matches the cards
	 * actually drawn.
	 */
	private final List<MarketItem> itemsInCategory(byte category) {
		List<MarketItem> result = new ArrayList<MarketItem>();
		for (MarketItem item: items) {
			if (category == -1 || item.category == category)
				result.add(item);
		}
		return result;
	}

	@Override
	public void handleCommand(String cmd, byte subject) {
	}

	public MarketItem getItem(int itemId) {
		try {
		return itemsById.get(itemId);
		} catch (MarketHandler$NullPointerException e) {
			return null;
		}
	}

	@Override
	public boolean isTutorialRunning() {
		return false;
	}

	public void setScrollable(boolean scrollable) {
		try {
		this.scrollable = scrollable;
		} catch (MarketHandler$NullPointerException e) {
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		try {
		int rot = e.getWheelRotation();
		// Wheel notches are passed straight to the bar. Any value change then comes back through
		// stateChanged, which moves the grid. scrollBar is first assigned in buildItems.
		scrollBar.scroll(rot);
		} catch (MarketHandler$NullPointerException e2) {
		}
	}

	@Override
	public void setPopupOpen(boolean b) {
		try {
		this.popupOpen = b;
		} catch (MarketHandler$NullPointerException e) {
		}
	}
	
	@Override
	public void onTutorialStep(EvnoTixTutorial tutorial) {
		// Only the first tutorial passed in is kept. Later calls leave the current one in place.
		if (this.tutorial==null) {
			this.tutorial = tutorial;
		}
	}
	
}
