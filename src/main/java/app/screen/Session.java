package app.screen;

import java.io.IOException;
import java.util.Vector;

import app.core.Game;
import gfx.Gfx;
import kairo.android.input.TouchEvent;
import kairo.android.ui.Graphics;
import kairo.android.ui.UiManager;

/**
 * The scene manager: a stack of panels whose bottom one is the base screen and whose top one gets
 * the touches and the updates. A panel that comes gets enter(), one that leaves gets exit(). The
 * game loop calls tick() and paint(Graphics) once a frame, on its own thread.
 */
public final class Session {
	private static Session instance;
	private final Vector<BasePanel> panels = new Vector<>();
	private boolean suspended;
	/** The area that the pointer went down on, until it comes up. */
	private Gfx.Area touched;

	private Session() {
	}

	public static synchronized Session getInstance() {
		if (instance == null) {
			instance = new Session();
		}
		return instance;
	}

	/** Goes on with the panels as they are. */
	public boolean proceed() {
		return true;
	}

	/** Puts the panel on top; one that is already shown comes back to the top, and those above it leave. */
	public boolean show(BasePanel panel) {
		if (panels.contains(panel)) {
			while (top() != panel) {
				dismiss();
			}
			return true;
		}
		panels.addElement(panel);
		panel.enter();
		return true;
	}

	/** Makes the panel the only one; the screen that is already the screen stays, not entered again. */
	public boolean setScreen(BasePanel panel) {
		while (!panels.isEmpty() && (size() > 1 || top() != panel)) {
			dismiss();
		}
		return show(panel);
	}

	/** Takes the panel away; the screen that setScreen set stays. */
	public void finish(BasePanel panel) {
		if (panels.indexOf(panel) > 0) {
			remove(panel);
		}
	}

	/** Takes the top panel away. */
	public void dismiss() {
		if (!panels.isEmpty()) {
			remove(top());
		}
	}

	private void remove(BasePanel panel) {
		panels.removeElement(panel);
		panel.exit();
	}

	public BasePanel top() {
		return panels.isEmpty() ? null : panels.lastElement();
	}

	/** The i-th panel from the bottom. */
	public BasePanel getLayer(int i) {
		return panels.elementAt(i);
	}

	public int size() {
		return panels.size();
	}

	/** Every frame is painted, so this asks for nothing more. */
	public void repaint() {
	}

	/** Stops the updates until resume() (the activity is in the background). */
	public void suspend() {
		suspended = true;
	}

	public void resume() {
		suspended = false;
	}

	/** Starts the game again from the boot. */
	public boolean restart() {
		return setScreen(new BootForm());
	}

	/** The left (0) or right (1) soft key fires the command that the top panel gave it. */
	public void pressSoftKey(int which) {
		BasePanel top = top();
		int command = top == null ? 0 : which == 0 ? top.softLeft : top.softRight;
		if (command != 0) {
			Game.getInstance().pressButton(command);
		}
	}

	/** One frame: the touches go to the top panel, then the keys move on and it updates. */
	public void tick() throws IOException, InterruptedException {
		for (TouchEvent event; (event = TouchEvent.poll()) != null;) {
			touch(event);
		}
		UiManager.getInstance().tick();
		BasePanel top = top();
		if (top != null && !suspended) {
			top.update();
		}
	}

	/**
	 * A touch goes to the top panel with the area that the pointer went down on as its hotspot;
	 * a touch on no area of it is dropped. A tap that the panel lets through does the area's action.
	 */
	private void touch(TouchEvent event) {
		BasePanel top = top();
		Screen.cursorX = event.x;
		Screen.cursorY = event.y;
		if (event.action == TouchEvent.DOWN) {
			touched = Gfx.find(top, event.x, event.y);
		}
		Gfx.Area area = touched;
		if (event.action == TouchEvent.TAP) {
			touched = null;
		}
		Screen.heldKind = area == null || event.action == TouchEvent.UP || event.action == TouchEvent.TAP ? -1 : area.kind;
		if (area == null || area.owner != top) {
			return;
		}
		event.hotspot = area.hotspot();
		if (top.onTouch(event) && event.action == TouchEvent.TAP && area.contains(event.x, event.y)) {
			area.perform();
		}
	}

	/** Paints every panel from the bottom up; each one decides itself whether it shows. */
	public void paint(Graphics g) {
		Gfx.clear();
		for (int i = 0; i < panels.size(); i++) {
			BasePanel panel = getLayer(i);
			Gfx.begin(panel);
			g.setOrigin(0, 0);
			g.resetClip();
			panel.render(g);
		}
	}
}
