/*
 * Combines the AWT key, mouse, motion and action listener interfaces with a screen lifecycle:
 * attach receives the GameContext, show draws the screen and detach removes it again.
 */
package unnamed;

import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import evnotix.tutorial.EvnoTixTutorial;

public interface SettingsListener extends KeyListener, MouseListener,
		MouseMotionListener, ActionListener {

	public void attach(GameContext controller);

	public void detach();

	public void show();

	public void onTutorialStep(EvnoTixTutorial metaTutorial);

	public boolean isTutorialRunning();

	public void handleCommand(String command, byte option);

	public void setPopupOpen(boolean onPopup);
}
