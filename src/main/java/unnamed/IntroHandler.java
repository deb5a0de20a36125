/*
 * Plays a three-part text intro with a continue button on the shared stage, and sends a mission
 * action when that button is used. attach must run before show, because show draws on the stage
 * and sprite factory that attach takes from the game context. show queues animation steps on each
 * sprite. Stop observers on the timed steps call advanceStep, which moves the shared phase counter
 * forward. A mouse release reads that counter and replaces the pending steps of the current and
 * later sprites with shorter ones, so a click jumps ahead. detach removes the listeners and clears
 * the stage.
 */
package unnamed;

import ani.AnimationStep;
import ani.AnimationStepStopObserver;
import ani.Sprite;
import ani.Stage;

import base.module.Protocol;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import evnotix.tutorial.EvnoTixTutorial;

/**
 * Handles input for the intro screen; all key events, and all mouse events except release, are
 * ignored.
 */
public class IntroHandler implements SettingsListener {
	
	/**
	 * Game context from the latest attach; it supplies the stage, protocol and client, and
	 * actionPerformed calls reconnect on it.
	 */
	private GameContext screen;
	
	private Stage stage;
	
	private SpriteFactory textFactory;
	
	private Protocol protocol;
	
	private ProtocolSender sender;
	
	/**
	 * Set on the first attach and cleared by detach, so the listeners are registered once per
	 * attach cycle even when attach is called again.
	 */
	private boolean initialized;
	
	private TextSprite firstText;
	
	private TextSprite secondText;
	
	private TextSprite thirdText;
	
	/**
	 * Intro phase: 0 to 3 while the sequence runs and -1 after the final click. Stop observers
	 * raise it and mouseReleased reads it.
	 */
	private byte step = 0;
	
	private ButtonSprite continueButton;

	@Override
	public void keyTyped(KeyEvent e) {
		
	}

	@Override
	public void keyPressed(KeyEvent e) {
		
	}

	@Override
	public void keyReleased(KeyEvent e) {
		
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		
	}

	@Override
	public void mousePressed(MouseEvent e) {
		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// The field is tested here. Inside this block a local variable named step, declared
		// further down, hides it.
		if(step == 0){
			
			firstText.cancelAnimationSteps();
			firstText.addAnimationStep(new TimedAnimationStep(0, -1, false));
			
			secondText.cancelAnimationSteps(false);
			TimedAnimationStep timedStep = new TimedAnimationStep(4000, -1, false);
			timedStep.setStopObserver(new AnimationStepStopObserver() {
				
				@Override
				public void animationStoped(Sprite s) {
					advanceStep();
				}
			});
			
			secondText.addAnimationStep(timedStep);
			
			thirdText.cancelAnimationSteps(false);
			thirdText.addAnimationStep(new TimedAnimationStep(5000));
			
			// This local hides the phase field, so the step calls below act on the animation step,
			// not the counter.
			TimedAnimationStep step = new TimedAnimationStep(4000, -1, false);
			step.setStopObserver(new AnimationStepStopObserver() {
				
				@Override
				public void animationStoped(Sprite s) {
					advanceStep();
				}
			});
			
			thirdText.addAnimationStep(step);
			
			// From phase 0, three observers are attached (second text, third text, button), so the
			// phase can climb further as each of them finishes.
			continueButton.cancelAnimationSteps(false);
			continueButton.addAnimationStep(new TimedAnimationStep(1000));
			
			TimedAnimationStep continueStep = new TimedAnimationStep(4000, -1, false);
			continueStep.setStopObserver(new AnimationStepStopObserver() {
				
				@Override
				public void animationStoped(Sprite s) {
					advanceStep();
				}
			});
			continueButton.addAnimationStep(continueStep);
		}
		else if(step == 1){
			
            // Phase 1 leaves the first text alone and only cuts short the second text, the third
            // text and the button.
            secondText.cancelAnimationSteps();
			secondText.addAnimationStep(new TimedAnimationStep(0, -1, false));
			
			thirdText.cancelAnimationSteps(false);
			
			AnimationStep step = new TimedAnimationStep(4000, -1, false);
			step.setStopObserver(new AnimationStepStopObserver() {
				
				@Override
				public void animationStoped(Sprite s) {
					advanceStep();
				}
			});
			thirdText.addAnimationStep(step);
	
			continueButton.cancelAnimationSteps(false);
			continueButton.addAnimationStep(new TimedAnimationStep(1000));
			
			AnimationStep continueStep = new TimedAnimationStep(4000, -1, false);
			continueStep.setStopObserver(new AnimationStepStopObserver() {
				
				@Override
				public void animationStoped(Sprite s) {
					advanceStep();
				}
			});
			continueButton.addAnimationStep(continueStep);
		}
		else if(step == 2){
			// Phase 2 leaves only the third text and the button to cut short.
			thirdText.cancelAnimationSteps(true);
			
			AnimationStep step = new TimedAnimationStep(0, -1, false);
			thirdText.addAnimationStep(step);
			
			continueButton.cancelAnimationSteps(false);
			continueButton.addAnimationStep(new TimedAnimationStep(1000));
			
			AnimationStep continueStep = new TimedAnimationStep(4000, -1, false);
			continueStep.setStopObserver(new AnimationStepStopObserver() {
				
				@Override
				public void animationStoped(Sprite s) {
					advanceStep();
				}
			});
			continueButton.addAnimationStep(continueStep);
		}
		else if(step == 3){
			// No local named step exists in this branch, so the next assignment sets the phase
			// field.
			continueButton.cancelAnimationSteps();
			continueButton.addAnimationStep(new TimedAnimationStep(0, -1, false));
			// With the phase at -1 no branch matches, and later releases do nothing until show
			// sets the phase back to 0.
			step = -1;
		}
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
		// The button built in show carries "Weiter" as its text and action command, so only that
		// button reaches the send below.
		if(e.getActionCommand().equals("Weiter")){
			// The message is sent with fixed type and data values, and then the context
			// reconnects; the send always comes before reconnect.
			Protocol p = protocol.newProtocol("MISSION_ACTION");
			
			p.setByte("ACTION_TYPE", (byte) 1);
			p.setInt("DATA1", -9);
			
			sender.send(p);
			screen.reconnect();
		}
	}

	@Override
	public void attach(GameContext context) {
		this.screen = context;
		stage = screen.getStage();
		// A new factory is built on each attach so that text sprites always go to the stage of the
		// current context.
		textFactory = new SpriteFactory(stage);
		protocol = screen.getProtocol();
		sender = screen.getClient();
		
		if(!initialized){
			initialized = true;
			
			stage.addKeyListener(this);
			stage.addMouseListener(this);
			stage.addMouseMotionListener(this);
			stage.setActionListener(this);
			System.out.println("initiated Introhandler");
		}
	}

	@Override
	public void detach() {
		stage.removeKeyListener(this);
		stage.removeMouseListener(this);
		stage.removeMouseMotionListener(this);
		stage.setActionListener(null);
		// Clears the sprites built by show, so a later show starts from an empty stage.
		stage.removeAll();
		
		initialized = false;
		System.out.println("deactivated Introhandler");
	}

	@Override
	public void show() {
		// Each call rebuilds all sprites and resets the phase field, so no state is kept from an
		// earlier showing.
		this.step = 0;
		// Removes the previous sprites before new ones are made, so a second show does not stack
		// duplicate texts.
		stage.removeAll();
		stage.setBackground(Color.BLACK);
		
		firstText = textFactory.addNamedText(1, "1", 
				"Auf der magischen Scheibenwelt Kalea lebt das Volk der Knuddels"
				+ "#in Einklang mit seiner Umwelt. Diese fröhlichen Geschöpfe"
				+ "#entspringen aus Blumen und leben glücklich und sorgenfrei"
				+ "#in den Tag hinein. Sie wohnen zusammen in Siedlungen unter der"
				+ "#Obhut eines Stadtvaters oder einer Stadtmutter."
				, null, 16, 1, 
				Color.WHITE, Color.BLACK, (stage.getDefaultWidth()/2), 100);
		firstText.setAlignment(4);

		
		// Each sprite first gets a placement step, then optional waits, then one observed step.
		firstText.addAnimationStep(new AnimationStep(0, (stage.getDefaultWidth()/2)-24, 100, (float) 0));
		
		TimedAnimationStep step = new TimedAnimationStep(4000, -1, false);
		step.setStopObserver(new AnimationStepStopObserver() {
			
			@Override
			public void animationStoped(Sprite s) {
				advanceStep();
			}
		});
		
		firstText.addAnimationStep(step);
		
		secondText = textFactory.addNamedText(1, "2", 
				"Ist ein Knuddel ausgewachsen und hat eine starke Leidenschaft,"
				+ "#so kann er sich in einen Smiley verwandeln. Dazu trinkt er einen"
				+ "#Zaubertrank, der aus magischen Pflanzen gebraut wurde. Diese"
				+ "#Mixturen können völlig unterschiedliche Smileys hervorbringen."
				+ "#Als Smiley bekommt er dann besondere Fähigkeiten und Kräfte,"
				+ "#die ihm und seiner Stadt zugutekommen."
				, null, 16, 1, 
				Color.WHITE, Color.BLACK, (stage.getDefaultWidth()/2), 250);
		secondText.setAlignment(4);
		
		// The extra timed steps before the observed ones (5000 for this text, 10000 for the third,
		// 15000 for the button) stagger when each part appears.
		secondText.addAnimationStep(new AnimationStep(0, (stage.getDefaultWidth()/2)-20, 250, (float) 0));
		
		secondText.addAnimationStep(new TimedAnimationStep(5000));
		
		step = new TimedAnimationStep(4000, -1, false);
		step.setStopObserver(new AnimationStepStopObserver() {
			
			@Override
			public void animationStoped(Sprite s) {
				advanceStep();
			}
		});
		
		secondText.addAnimationStep(step);
		
		thirdText = textFactory.addNamedText(1, "3", 
				"Eine ausgesprochen wichtige Form ist die der Stadteltern. Als"
				+ "#solcher ist es jetzt deine Aufgabe, für deine junge Siedlung zu"
				+ "#sorgen. In Schlachten mit anderen Stadteltern kannst du für Ruhm"
				+ "#und Gold kämpfen und in den Rängen der Stadteltern aufsteigen."
				+ "#Vielleicht schaffst du es sogar zum König oder Königin, denn"
				+ "#dafür brauchen wir die Besten. Besonders jetzt, da sich am"
				+ "#Horizont dunkle Wolken abzeichnen..."
				, null, 16, 1, 
				Color.WHITE, Color.BLACK, (stage.getDefaultWidth()/2), 250);
		thirdText.setAlignment(4);
		
		thirdText.addAnimationStep(new AnimationStep(0, (stage.getDefaultWidth()/2)+4, 418, (float) 0));
		
		thirdText.addAnimationStep(new TimedAnimationStep(10000));
		
		step = new TimedAnimationStep(4000, -1, false);
		step.setStopObserver(new AnimationStepStopObserver() {
			
			@Override
			public void animationStoped(Sprite s) {
				advanceStep();
			}
		});
		
		thirdText.addAnimationStep(step);
		
		// The button is built directly with its images, size, label and action command, and is
		// added to the stage by hand below, unlike the texts made by the factory.
		continueButton = new ButtonSprite(1, null, "pics/telvotia/_interface/buttons/button-large-noglow", "pics/telvotia/_interface/buttons/button-large-noglow_hover", 55, 50, "Weiter", 14, Color.WHITE, Color.BLACK, "Weiter", false, true);
		continueButton.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		continueButton.addAnimationStep(new AnimationStep(0, (stage.getDefaultWidth()/2), 545, (float) 0));
		TimedAnimationStep continueStep = new TimedAnimationStep(15000);
		continueButton.addAnimationStep(continueStep);
		// The button's last step has no stop observer, so its end does not move the phase; only
		// the three text steps do, taking it from 0 to 3.
		continueButton.addAnimationStep(new TimedAnimationStep(5000, -1, false));
		stage.addSprite(continueButton);

	}

	@Override
	public void onTutorialStep(EvnoTixTutorial tutorial) {
		
	}

	@Override
	public void handleCommand(String command, byte state) {
		
	}

	@Override
	public void setPopupOpen(boolean open) {
		
	}

	@Override
	public boolean isTutorialRunning() {
		// Always false, so this screen never reports a running tutorial.
		return false;
	}
	
	// Moves on to the next intro phase once a fade step has finished
	public byte advanceStep(){
		// Post-increment returns the old phase: at 2 it returns 2 and leaves 3 stored. Being a
		// byte, it would wrap from 127 to -128.
		return step++;
	}

}
