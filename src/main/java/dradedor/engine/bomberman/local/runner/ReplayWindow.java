/*
 * Plays back a growing list of World snapshots in a Swing window with play/pause, slower/faster
 * buttons, a speed readout and a seek slider. Worlds arrive through addWorld, are appended on the
 * event dispatch thread and extend the slider range. A Swing Timer advances the shown tick,
 * redraws MainPanel and releases one waiting pointer read. WorldStorage's monitor is shared
 * between the timer and the thread reading MouseObserver, which blocks until playback sits on the
 * newest world. Construct with Rules, then call init before anything is shown.
 */
package dradedor.engine.bomberman.local.runner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.model.World;

public class ReplayWindow {
	private static final String PLAY_STRING = "⏵︎";
	private static final String PAUSE_STRING = "⏸︎";
	private static final String FASTER_STRING = "⏫︎";
	private static final String SLOWER_STRING = "⏬︎";

	/**
	 * Speed levels run from -2 to 7, giving ten captions; level 0 is normal speed.
	 */
	private static final int MIN_SPEED = -2;
	private static final int MAX_SPEED = 7;

	/**
	 * One caption per level, indexed by speed - MIN_SPEED.
	 */
	private static final String[] SPEED_CAPTIONS = new String[MAX_SPEED - MIN_SPEED + 1];

	static {
		for (int i = MIN_SPEED; i <= MAX_SPEED; i++) {
			// For example, level -2 gives "x0.33", 0 gives "x1.00" and 7 gives "x8.00". Locale.US
			// keeps the decimal point a dot, so setSpeed's exact text match does not depend on the
			// default locale.
			SPEED_CAPTIONS[i - MIN_SPEED] = String.format(Locale.US, "x%.2f", getSpeedMultiplier(i));
		}
	}

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// Built with default Rules and no worlds, so the window shows only the empty
					// placeholder world.
					ReplayWindow frame = new ReplayWindow(new Rules());
					frame.init();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	JFrame window;
	public MainPanel replayPanel;

	private JPanel contentPane;

	/**
	 * Input is written by Swing listeners on the event dispatch thread and read by another thread
	 * through MouseControls, with reads paced by timer ticks.
	 */
	class MouseObserver implements MouseControls {
		private boolean buttonPressed;
		private boolean pressedThisTick;
		private boolean waitingForTick = true;
		private Point p = new Point(0, 0);

		@Override
		public Point getPointerPosition() {
			synchronized (this) {
				try {
					// Each call consumes one tick: it blocks until tick() has run since the
					// previous call, then re-arms the flag, so a reader gets at most one position
					// per timer period.
					while (waitingForTick)
						wait();
					waitingForTick = true;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// controls are only read while the replay is on its last tick
			worldStorage.waitUntilOnLastTick();

			return p;
		}

		@Override
		public boolean isMouseButtonPressed() {
			// controls are only read while the replay is on its last tick
			worldStorage.waitUntilOnLastTick();

			// a short press since the last call is reported even if already released; the monitor
			// keeps a press from landing between the read and the copy below
			synchronized (this) {
				boolean result = pressedThisTick;
				// Trace: a press sets both flags true and a release clears only buttonPressed. The
				// next call returns true and copies false into pressedThisTick, so the call after that
				// returns false. While the button is held, every call returns true.
				pressedThisTick = buttonPressed;
				return result;
			}
		}

		public void setPointerPosition(Point point) {
			p = point;
		}

		public synchronized void setMouseButtonPressed(boolean pressed) {
			buttonPressed = pressed;
			if (pressed) {
				pressedThisTick = true;
			}
		}

		/**
		 * Called on every timer firing, whether or not the replay advanced, so readers keep
		 * getting ticks while playback waits at the newest world.
		 */
		public synchronized void tick() {
			waitingForTick = false;
			notifyAll();
		}
	}

	/**
	 * Holds every recorded world and the shown tick. Its monitor also carries the wait/notify for
	 * waitUntilOnLastTick.
	 */
	class WorldStorage {
		private List<World> replay = new ArrayList<>();
		private int currentTick;

		public synchronized World getWorld(int tick) {
			return replay.get(tick);
		}

		public synchronized void addWorld(World world) {
			// The append is deferred to the event dispatch thread so list growth and the slider
			// maximum change together. Until that task runs, the new world is invisible to
			// getWorld and onLastTick.
			SwingUtilities.invokeLater(() -> {
				// Under this monitor, like every other access to the list.
				synchronized (this) {
					replay.add(world);
				}
				inUpdateReplayState = true;
				slider.setMaximum(replay.size() - 1);
				inUpdateReplayState = false;
			});
		}

		public synchronized void setTick(int value) {
			currentTick = value;
			// Wakes threads in waitUntilOnLastTick so they recheck after every seek or advance.
			notifyAll();
		}

		public synchronized boolean isEmpty() {
			return replay.isEmpty();
		}

		public synchronized int getTick() {
			return currentTick;
		}

		public synchronized World getWorld() {
			return getWorld(currentTick);
		}

		public synchronized boolean nextTick() {
			// At the newest world this returns false and playback waits there. Once more worlds
			// are appended, the next timer tick continues, so playback follows a live replay.
			if (currentTick + 1 < replay.size()) {
				setTick(currentTick + 1);
				return true;
			}
			return false;
		}

		public synchronized boolean onLastTick() {
			// With 5 worlds only tick 4 counts. An empty replay also counts, so readers are not
			// blocked before the first world arrives.
			if (replay.isEmpty() || currentTick + 1 == replay.size())
				return true;
			return false;
		}

		public synchronized void waitUntilOnLastTick() {
			try {
				// wait releases the monitor so setTick can run, and the loop rechecks after each
				// notify.
				while (!onLastTick())
					wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private WorldStorage worldStorage = new WorldStorage();
	private Timer timer;
	private JSlider slider;
	private JButton btnPausePlay;
	private JButton btnSlower;
	private JLabel lblSpeed;
	private JButton btnFaster;
	/**
	 * Set while updateReplayState or addWorld changes the slider, so the slider's listener can tell
	 * programmatic changes from user seeks.
	 */
	private boolean inUpdateReplayState;
	private Rules rules;
	private MouseObserver mouseObserver = new MouseObserver();

	private int speed = 0;

	private ActionListener timerListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Defers onTimerTick to a later event on the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					onTimerTick();
				}
			});
		}
	};

	/**
	 * Create the frame.
	 */
	public void init() {
		window = new JFrame();
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		contentPane = new JPanel();

		// Empty placeholder world, shown until updateReplayState supplies a real one.
		replayPanel = new MainPanel(
				new World(0, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()),
				rules);
		replayPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					mouseObserver.setMouseButtonPressed(true);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					mouseObserver.setMouseButtonPressed(false);
				}
			}
		});
		replayPanel.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				mouseObserver.setPointerPosition(e.getPoint());
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				mouseMoved(e);
			}
		});
		replayPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		// Leaves 200 pixels beyond rules.WIDTH.
		replayPanel.setPreferredSize(new Dimension((int) rules.WIDTH + 200, (int) rules.HEIGHT));
		replayPanel.setLayout(new BorderLayout(0, 0));
		window.setContentPane(contentPane);
		GridBagLayout gbl_contentPane = new GridBagLayout();
		gbl_contentPane.columnWidths = new int[8];
		gbl_contentPane.rowHeights = new int[3];
		// Only column 5 has weight, so it absorbs extra window width.
		gbl_contentPane.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE };
		gbl_contentPane.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		contentPane.setLayout(gbl_contentPane);

		GridBagConstraints gbc_replayPanel = new GridBagConstraints();
		gbc_replayPanel.gridwidth = 5;
		gbc_replayPanel.insets = new Insets(0, 0, 5, 5);
		gbc_replayPanel.gridx = 0;
		gbc_replayPanel.gridy = 0;
		contentPane.add(replayPanel, gbc_replayPanel);

		btnPausePlay = new JButton(PLAY_STRING);
		btnPausePlay.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A non-null timer means playing. Because startTimer and stopTimer queue their
				// work, the label and timer change only after this handler returns.
				if (timer != null) {
					stopTimer();
				} else {
					startTimer();
				}
			}

		});
		btnPausePlay.setFont(new Font("Dialog", Font.BOLD, 18));
		GridBagConstraints gbc_btnPausePlay = new GridBagConstraints();
		gbc_btnPausePlay.insets = new Insets(0, 0, 0, 5);
		gbc_btnPausePlay.gridx = 0;
		gbc_btnPausePlay.gridy = 1;
		contentPane.add(btnPausePlay, gbc_btnPausePlay);

		btnSlower = new JButton(SLOWER_STRING);
		btnSlower.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSlowerClicked();
			}
		});

		btnSlower.setFont(new Font("Dialog", Font.BOLD, 18));
		GridBagConstraints gbc_btnSlow = new GridBagConstraints();
		gbc_btnSlow.insets = new Insets(0, 0, 0, 5);
		gbc_btnSlow.gridx = 1;
		gbc_btnSlow.gridy = 1;
		contentPane.add(btnSlower, gbc_btnSlow);

		lblSpeed = new JLabel("x1");
		GridBagConstraints gbc_lblSpeed = new GridBagConstraints();
		gbc_lblSpeed.insets = new Insets(0, 0, 0, 5);
		gbc_lblSpeed.gridx = 2;
		gbc_lblSpeed.gridy = 1;
		contentPane.add(lblSpeed, gbc_lblSpeed);

		btnFaster = new JButton(FASTER_STRING);
		btnFaster.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onFasterClicked();
			}
		});
		btnFaster.setFont(new Font("Dialog", Font.BOLD, 18));
		GridBagConstraints gbc_btnFast = new GridBagConstraints();
		gbc_btnFast.insets = new Insets(0, 0, 0, 5);
		gbc_btnFast.gridx = 3;
		gbc_btnFast.gridy = 1;
		contentPane.add(btnFaster, gbc_btnFast);

		slider = new JSlider();
		slider.setMinorTickSpacing(15);
		slider.setMajorTickSpacing(150);
		slider.setPaintLabels(true);
		slider.setPaintTicks(true);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Skipping programmatic changes means only user moves seek; otherwise every
				// refresh would queue another setCurrentTick.
				if (!inUpdateReplayState)
					setCurrentTick(slider.getValue());
			}
		});
		slider.setValue(0);
		GridBagConstraints gbc_slider = new GridBagConstraints();
		gbc_slider.insets = new Insets(0, 0, 0, 5);
		gbc_slider.fill = GridBagConstraints.HORIZONTAL;
		gbc_slider.gridx = 4;
		gbc_slider.gridy = 1;
		contentPane.add(slider, gbc_slider);

		slider.setMinimum(0);
		// Stays at 0 until worlds arrive; addWorld raises it to size - 1.
		slider.setMaximum(0);

		// With timer still null, updateTimer only sets the caption; startTimer then creates the
		// timer at the current speed.
		updateTimer();
		startTimer();

		window.setVisible(true);
		window.pack();
	}

	/**
	 * Matches the exact caption, e.g. "x2.00" selects level 1, and applies it on the event
	 * dispatch thread. Unknown text only prints the valid captions.
	 */
	public void setSpeed(String speedText) {
		for (int i = MIN_SPEED; i <= MAX_SPEED; i++) {
			if (SPEED_CAPTIONS[i - MIN_SPEED].equals(speedText)) {
				final int speedValue = i;
				SwingUtilities.invokeLater(() -> {
					speed = speedValue;
					updateTimer();
				});
				return;
			}
		}

		System.out.println("Speed with text " + speedText + " is not found among: " + Arrays.toString(SPEED_CAPTIONS));
	}

	private static double getSpeedMultiplier(int speed) {
		if (speed >= 0) {
			return speed + 1;
		} else {
			// For example, -1 gives 0.5 and -2 gives 1/3.
			return 1.0 / (-speed + 1);
		}
	}

	private int getTimeout() {
		// 200 ms per tick at x1; level 7 gives 25 ms and level -2 gives 600 ms.
		return (int) Math.round(200.0 / getSpeedMultiplier(speed));
	}

	private void startTimer() {
		SwingUtilities.invokeLater(() -> {
			// Any running timer is stopped first so only one timer drives playback.
			if (timer != null) {
				timer.stop();
			}
			timer = new Timer(getTimeout(), timerListener);
			timer.start();
			btnPausePlay.setText(PAUSE_STRING);
		});
	}

	private void stopTimer() {
		SwingUtilities.invokeLater(() -> {
			if (timer != null) {
				timer.stop();
			}
			timer = null;
			btnPausePlay.setText(PLAY_STRING);
		});
	}

	private void updateTimer() {
		SwingUtilities.invokeLater(() -> {
			if (timer != null) {
				timer.stop();
				// The timer is restarted only while playing, so changing speed while paused does
				// not resume playback.
				timer = new Timer(getTimeout(), timerListener);
				timer.start();
			}
			lblSpeed.setText(SPEED_CAPTIONS[speed - MIN_SPEED]);
		});
	}

	private void onSlowerClicked() {
		SwingUtilities.invokeLater(() -> {
			// Clamped so speed - MIN_SPEED stays a valid caption index.
			if (speed > MIN_SPEED) {
				speed--;
				updateTimer();
			}
		});
	}

	private void onFasterClicked() {
		SwingUtilities.invokeLater(() -> {
			if (speed < MAX_SPEED) {
				speed++;
				updateTimer();
			}
		});
	}

	public void onTimerTick() {
		if (window.isVisible()) {
			if (worldStorage.nextTick())
				updateReplayState();
			mouseObserver.tick();
		} else {
			// Once the window is hidden, the timer stops and tick() is no longer called, so
			// pointer readers get no further ticks.
			timer.stop();
		}
	}

	private void setCurrentTick(int value) {
		SwingUtilities.invokeLater(() -> {
			// Seeking back makes onLastTick false, so control reads block until playback catches
			// up to the newest world.
			worldStorage.setTick(value);
			updateReplayState();
		});
	}

	private void updateReplayState() {
		inUpdateReplayState = true;

		// Skipped when there are no worlds, since getWorld would index an empty list.
		if (!worldStorage.isEmpty()) {
			slider.setValue(worldStorage.getTick());
			replayPanel.updateWorldState(worldStorage.getWorld());
		}

		inUpdateReplayState = false;
	}

	/**
	 * Only stores rules; init builds the UI.
	 */
	public ReplayWindow(Rules rules) {
		this.rules = rules;
	}

	public MouseObserver getMouseObserver() {
		return mouseObserver;
	}

	/**
	 * May be called from any thread, because the append itself is queued onto the event dispatch
	 * thread.
	 */
	public void addWorld(World world) {
		worldStorage.addWorld(world);
	}
}
