/*
 * Tests how Session runs its stack of panels: which panels are entered, updated and exited, and in
 * what order. Every Panel writes into one shared log, and each test compares that log with the
 * expected sequence of calls.
 */
package net.kairosoft.android.cruise_jamod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.screen.BasePanel;
import app.screen.Session;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	/** Writes what Session does to it into log. */
	private static final class Panel extends BasePanel {
		private final String name;
		private final StringBuilder log;

		Panel(String name, StringBuilder log) {
			super(9);
			this.name = name;
			this.log = log;
		}

		@Override
		public boolean enter() {
			log.append('+').append(name);
			return true;
		}

		@Override
		public boolean update() {
			log.append('u').append(name);
			return true;
		}

		@Override
		public boolean exit() {
			log.append('-').append(name);
			return true;
		}
	}

	private final StringBuilder log = new StringBuilder();
	/**
	 * All three panels write to the same log, so the log keeps the order of calls across them.
	 */
	private final Panel a = new Panel("a", log), b = new Panel("b", log), c = new Panel("c", log);
	private Session session;

	@Before
	public void setUp() throws Exception {
		GameRun.reset();
		session = Session.getInstance();
	}

	@Test
	public void panelsAreEnteredWhenTheyComeAndExitedWhenTheyLeave() {
		session.show(a);
		session.show(b);
		session.setScreen(c);
		// setScreen exits the panels from the top down (b, then a) before it enters c, which
		// leaves one layer.
		assertEquals("+a+b-b-a+c", log.toString());
		assertSame(c, session.top());
		assertEquals(1, session.size());

		session.show(a);
		// finish(c) on the only screen logs nothing and leaves c on top.
		session.finish(c);
		session.finish(a);
		// a second finish(a) adds nothing, since a has already left.
		session.finish(a);
		assertEquals("the screen stays", "+a+b-b-a+c+a-a", log.toString());
		assertSame(c, session.top());
	}

	@Test
	public void onlyTheTopPanelUpdatesAndNoneWhileSuspended() throws Exception {
		session.show(a);
		session.show(b);
		log.setLength(0);
		session.tick();
		session.suspend();
		session.tick();
		session.resume();
		session.tick();
		// Of the three ticks, only the first and the third reach a panel, and each updates only b,
		// the top one.
		assertEquals("ubub", log.toString());
	}
}
