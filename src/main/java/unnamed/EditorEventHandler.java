/*
 * Declares the operations an editor handler offers: taking an EditorContext, reacting to AWT
 * action and mouse events and tile selection, loading and returning a PluginSave, handling and
 * sending Protocol messages, and reporting its label, mode and tile names.
 */
package unnamed;

import base.module.Protocol;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import solravan.plugins.PluginSave;
import solravan.util.EditorTile;

public interface EditorEventHandler {
  void setCommand(final EditorContext editor);

  void run();

  void actionPerformed(final ActionEvent event);

  void selectTile(final EditorTile tile);

  void onMousePressed(final MouseEvent event);

  void onMouseReleased(final MouseEvent event);

  String getLabel();

  void loadPluginSave(final PluginSave pluginSave);

  void handleProtocol(final Protocol protocol);

  PluginSave getPluginSave();

  String getTileName(final EditorTile tile);

  void sendProtocol(final Protocol protocol);

  EditorPlugin.EditorMode getMode();

  void setTitle(final String s);
}
