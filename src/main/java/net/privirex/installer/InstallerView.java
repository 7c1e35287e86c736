/*
 * Draws the whole installer window by hand in one panel and turns mouse input into state changes
 * and callbacks. Each paint clears the hit map, then the background, title bar, left column and
 * card painters draw and register one rectangle per clickable id. The mouse handlers look the
 * pointer up in that map, so clicks are tested against the last painted frame. A 16 ms timer eases
 * shownProgress toward progress and repaints, and each repaint also advances the per-id hover
 * blends in anim. The card's contents follow state, and install, launcher and folder actions go
 * out through the three callback fields, which do nothing until they are replaced.
 */
package net.privirex.installer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** The entire installer window, painted by hand. */
public final class InstallerView extends JPanel {

	/**
	 * Fixed window size in pixels; every painter uses absolute coordinates inside this area, so
	 * changing it means moving the hard-coded positions too.
	 */
	public static final int W = 780, H = 480;

	/** One visual phase of the flow. */
	enum State { IDLE, INSTALLING, DONE, ERROR }

	// ── palette ──────────────────────────────────────────────────────────────
	static final Color BG       = new Color(0x0A0A0C);
	static final Color CARD     = new Color(0x111115);
	static final Color CARD_2   = new Color(0x17171C);
	static final Color BORDER   = new Color(0x24242C);
	static final Color RED      = new Color(0xE11D2E);
	static final Color RED_HI   = new Color(0xFF4153);
	static final Color TEXT     = new Color(0xF4F4F6);
	static final Color DIM      = new Color(0x9B9BA6);
	static final Color FAINT    = new Color(0x5E5E69);
	static final Color OK       = new Color(0x3DDC84);

	// ── resources ────────────────────────────────────────────────────────────
	private final Font inter, interBold, chakra;
	private final Image mark, word;

	// ── state ────────────────────────────────────────────────────────────────
	State state = State.IDLE;
	/**
	 * Starts at the default folder; the "change" chooser replaces it, rereads what is installed
	 * and reports the new path through onFolderChanged.
	 */
	Path minecraftDir = InstallerCore.defaultMinecraftDir();
	int memoryGb = 4;
	boolean copySettings = true;
	/**
	 * While this is null the install button is drawn disabled and its click does nothing, and the
	 * idle info line and chips show checking or offline text instead.
	 */
	InstallerCore.Release release;          // what will be installed
	String releaseError;                    // set if we couldn't fetch it
	InstallerCore.Installed installed;      // what's already on disk
	/**
	 * Target progress; this class never writes it, it only reads it for the step ticks and lets
	 * the timer ease shownProgress toward it for the percent and the bar.
	 */
	double progress;                        // 0..1
	double shownProgress;                   // eased
	String status = "";
	String error = "";
	final List<String> stepsDone = new ArrayList<>();

	// ── layout ───────────────────────────────────────────────────────────────
	private final Map<String, Rectangle> hits = new HashMap<>();
	/**
	 * Per-id blend values from 0 to 1 that anim keeps between frames, unlike hits, which is
	 * rebuilt on every paint.
	 */
	private final Map<String, Float> hover = new HashMap<>();
	private String hovered;
	private Point dragFrom;
	/**
	 * Time origin for the shimmer and spinner phases, so both animations count from the panel's
	 * creation.
	 */
	private final long start = System.currentTimeMillis();

	// ── actions ──────────────────────────────────────────────────────────────
	Runnable onInstall = () -> {};
	/**
	 * Default no-op callbacks let clicks run safely before the owner wires in real actions.
	 */
	Runnable onOpenLauncher = () -> {};
	Consumer<Path> onFolderChanged = p -> {};

	public InstallerView() {
		// Resource loads never throw: font falls back to a plain SansSerif and image to a 1x1
		// transparent image, so a missing file only changes the look.
		inter     = font("/evade/inter-medium.ttf");
		interBold = font("/evade/inter-bold.ttf");
		chakra    = font("/evade/chakra-bolditalic.ttf");
		mark = image("/evade/mark.png");
		word = image("/evade/word.png");

		setPreferredSize(new Dimension(W, H));
		setOpaque(true);
		// Reads what is already installed in the default folder so the first idle frame can choose
		// between the install, update and reinstall wording.
		refreshInstalled();

		MouseAdapter ma = new MouseAdapter() {
			@Override public void mouseMoved(MouseEvent e) {
				updateHover(e.getPoint());
			}

			@Override public void mouseExited(MouseEvent e) {
				hovered = null;
				setCursor(Cursor.getDefaultCursor());
			}

			@Override public void mousePressed(MouseEvent e) {
				// Pressing on the title strip outside any button starts a window drag.
				if (e.getY() < 44 && hit(e.getPoint()) == null) {
					// Remembers the press point in panel coordinates; the drag handler subtracts
					// it from the screen position so the grab offset is kept while moving. The
					// title buttons sit at y 12 to 38 inside this 44 px strip and are excluded by
					// the hit test.
					dragFrom = e.getPoint();
				}
			}

			@Override public void mouseReleased(MouseEvent e) {
				dragFrom = null;
			}

			@Override public void mouseDragged(MouseEvent e) {
				if (dragFrom == null) {
					return;
				}
				Window w = SwingUtilities.getWindowAncestor(InstallerView.this);
				if (w != null) {
					w.setLocation(e.getXOnScreen() - dragFrom.x, e.getYOnScreen() - dragFrom.y);
				}
			}

			@Override public void mouseClicked(MouseEvent e) {
				// A click on no control gives null, which click ignores.
				click(hit(e.getPoint()));
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);

		// Single ~60fps tick that drives every animation (eased progress + hover blends).
		new Timer(16, e -> {
			// Moves shownProgress 18% of the remaining gap per tick: with progress 1 and shown 0
			// it reads 0.18, then 0.3276, then about 0.449, so jumps look smooth. The repaint also
			// drives the hover blends, since anim only advances while painting.
			shownProgress += (progress - shownProgress) * 0.18;
			repaint();
		}).start();
	}

	/** Re-reads the existing install for the folder the user picked. */
	void refreshInstalled() {
		// Looks up the game folder under the chosen folder and stores what readInstalled finds
		// there; null switches the idle label to the install wording.
		installed = InstallerCore.readInstalled(InstallerCore.defaultGameDir(minecraftDir));
	}

	// ── interaction ──────────────────────────────────────────────────────────

	private String hit(Point p) {
		// Returns the first rectangle that contains the point; HashMap order is not fixed, so this
		// relies on registered rectangles not overlapping.
		for (Map.Entry<String, Rectangle> e : hits.entrySet()) {
			if (e.getValue().contains(p)) {
				return e.getKey();
			}
		}
		return null;
	}

	private void updateHover(Point p) {
		hovered = hit(p);
		// Shows the hand cursor only over a live control; the install button counts as disabled
		// while no release is known, matching the check in click.
		boolean enabled = hovered != null
			&& !(hovered.equals("install") && release == null);
		setCursor(enabled
			? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
			: Cursor.getDefaultCursor());
	}

	private void click(String id) {
		if (id == null) {
			return;
		}
		Window w = SwingUtilities.getWindowAncestor(this);
		switch (id) {
			case "close" -> {
				// Closing is refused while installing so the process is not exited mid-install;
				// the finish screen's close exits unconditionally.
				if (state != State.INSTALLING) {
					System.exit(0);
				}
			}
			case "min" -> {
				if (w instanceof Frame f) {
					f.setState(Frame.ICONIFIED);
				}
			}
			case "change" -> {
				JFileChooser fc = new JFileChooser(minecraftDir.toFile());
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fc.setDialogTitle("Choose your .minecraft folder");
				if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
					// Only an approved choice changes the folder; cancelling leaves the old folder
					// and installed data untouched.
					minecraftDir = fc.getSelectedFile().toPath();
					refreshInstalled();
					onFolderChanged.accept(minecraftDir);
				}
			}
			case "copy" -> copySettings = !copySettings;
			case "install", "retry" -> {
				// Both the idle and the error buttons need a release, since the install callback
				// has nothing to install without one.
				if (release != null) {
					onInstall.run();
				}
			}
			case "open" -> onOpenLauncher.run();
			case "done-close" -> System.exit(0);
			default -> {
				// Memory segments use ids "mem" plus the size, so the suffix parses back to
				// gigabytes: "mem6" gives 6.
				if (id.startsWith("mem")) {
					memoryGb = Integer.parseInt(id.substring(3));
				}
			}
		}
		// Repaints at once so a toggle, memory choice or new folder shows without waiting for the
		// next tick.
		repaint();
	}

	// ── rendering ────────────────────────────────────────────────────────────

	@Override protected void paintComponent(Graphics graphics) {
		// Works on a copy so the rendering hints and strokes set here don't leak into the caller's
		// graphics; the copy is disposed at the end.
		Graphics2D g = (Graphics2D) graphics.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		// Hit areas are rebuilt every frame, so only controls drawn in the current state can be
		// clicked, and a control from another state leaves the map along with its drawing.
		// Painting order puts the card on top of the backdrop.
		hits.clear();

		paintBackground(g);
		paintTitleBar(g);
		paintLeft(g);
		paintCard(g);
		g.dispose();
	}

	/** Backdrop: red glow top-right, red glow bottom-left, a faint grid. */
	private void paintBackground(Graphics2D g) {
		g.setColor(BG);
		g.fillRect(0, 0, W, H);
		// Two radial red washes, strong near the top right and faint near the bottom left, each
		// fading to full transparency at its radius.
		g.setPaint(new RadialGradientPaint(560, 90, 420,
			new float[] {0f, 1f}, new Color[] {new Color(225, 29, 46, 70), new Color(225, 29, 46, 0)}));
		g.fillRect(0, 0, W, H);
		g.setPaint(new RadialGradientPaint(80, 470, 300,
			new float[] {0f, 1f}, new Color[] {new Color(225, 29, 46, 28), new Color(225, 29, 46, 0)}));
		g.fillRect(0, 0, W, H);

		// Grid, faded to nothing by the bottom.
		for (int x = 0; x < W; x += 40) {
			// Vertical lines fade from alpha 10 at the top to 0 at the bottom through a gradient
			// along y.
			g.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 10),
				0, H, new Color(255, 255, 255, 0)));
			g.fillRect(x, 0, 1, H);
		}
		for (int y = 0; y < H; y += 40) {
			// Horizontal lines lose one alpha step per row: y 0 gets 10, y 200 gets 5, and from y
			// 400 on the alpha is clamped to 0.
			g.setColor(new Color(255, 255, 255, Math.max(0, 10 - y / 40)));
			g.fillRect(0, y, W, 1);
		}

		// Outer hairline around the window edge.
		g.setColor(new Color(255, 255, 255, 18));
		// The half-pixel offset centers the 1 px stroke on a pixel row so the edge stays sharp.
		g.draw(new RoundRectangle2D.Double(0.5, 0.5, W - 1, H - 1, 22, 22));
	}

	private void paintTitleBar(Graphics2D g) {
		// Close ends at 766, 14 px inside the 780 px edge.
		button(g, "min", 706, 12, 28, 26, "–", false);
		// Both title buttons share one helper; danger picks the red hover fill and draws a cross
		// instead of a dash.
		button(g, "close", 738, 12, 28, 26, "✕", true);
	}

	private void button(Graphics2D g, String id, int x, int y, int w, int h,
		String label, boolean danger) {
		// The hover blend t fades the fill from transparent to the hover color and the glyph from
		// DIM to TEXT; the hit rectangle matches the drawn box.
		float t = anim(id, id.equals(hovered));
		g.setColor(mix(new Color(255, 255, 255, 0), danger ? RED : new Color(255, 255, 255, 30), t));
		g.fill(new RoundRectangle2D.Double(x, y, w, h, 8, 8));
		g.setColor(mix(DIM, TEXT, t));
		g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		double cx = x + w / 2.0, cy = y + h / 2.0;
		if (danger) {
			g.draw(new Line2D.Double(cx - 4.5, cy - 4.5, cx + 4.5, cy + 4.5));
			g.draw(new Line2D.Double(cx + 4.5, cy - 4.5, cx - 4.5, cy + 4.5));
		} else {
			g.draw(new Line2D.Double(cx - 5, cy, cx + 5, cy));
		}
		g.setStroke(new BasicStroke(1f));
		hits.put(id, new Rectangle(x, y, w, h));
	}

	private void paintLeft(Graphics2D g) {
		int x = 44;
		g.drawImage(mark, x, 64, 54, 54, null);
		// Wordmark height is 62 and width keeps a 320:96 ratio, so 206.67 rounds to 207; the y
		// offset centers it on the 54 px mark: 64 + (54 - 62) / 2 + 2 = 62.
		int wh = 62, ww = Math.round(wh * 320f / 96f);
		g.drawImage(word, x + 60, 64 + (54 - wh) / 2 + 2, ww, wh, null);

		g.setFont(interBold.deriveFont(9.5f));
		g.setColor(FAINT);
		spaced(g, "INSTALLER", x + 64, 130, 3.2f);

		g.setFont(interBold.deriveFont(33f));
		g.setColor(TEXT);
		g.drawString("Evade Client,", x, 196);
		g.setColor(RED);
		g.drawString("one click away.", x, 236);

		g.setFont(inter.deriveFont(13.5f));
		g.setColor(DIM);
		// Before a release is known the text names no version.
		String ver = release != null ? "v" + release.evadeVersion() : "the latest version";
		wrap(g, "Installs Fabric, Fabric API and Evade Client " + ver
			+ " in their own folder, then adds an Evade Client profile to your Minecraft Launcher.",
			x, 270, 320, 21);

		// Compatibility chips.
		int cx = x;
		// With a release there are three chips; without one there are two, the second showing
		// offline after a fetch error and a checking message otherwise.
		String[] chips = release != null
			? new String[] {"Minecraft " + InstallerCore.MC_VERSION, "Fabric " + release.loaderVersion(),
				"Fabric API " + shortApi(release.fabricApiVersion())}
			: new String[] {"Minecraft " + InstallerCore.MC_VERSION, releaseError != null ? "Offline" : "Checking versions…"};
		g.setFont(inter.deriveFont(11.5f));
		for (String c : chips) {
			// Each chip is its text width plus 22 px padding, and the next one starts 8 px after
			// it, so the row grows with the version strings.
			int w = g.getFontMetrics().stringWidth(c) + 22;
			g.setColor(new Color(255, 255, 255, 10));
			g.fill(new RoundRectangle2D.Double(cx, 352, w, 26, 26, 26));
			g.setColor(BORDER);
			g.draw(new RoundRectangle2D.Double(cx + 0.5, 352.5, w - 1, 25, 25, 25));
			g.setColor(DIM);
			center(g, c, cx, 352, w, 26);
			cx += w + 8;
		}

		g.setFont(inter.deriveFont(11.5f));
		g.setColor(FAINT);
		g.drawString("installer.example", x, 446);
	}

	private void paintCard(Graphics2D g) {
		int x = 420, y = 60, w = 316, h = 376;
		// Soft shadow under the card.
		for (int i = 0; i < 6; i++) {
			// Six translucent layers, each 1 px wider per side and shifted 6 px down; where they
			// overlap the black adds up, so the shadow is darkest under the card and fades
			// outward.
			g.setColor(new Color(0, 0, 0, 22));
			g.fill(new RoundRectangle2D.Double(x - i, y - i + 6, w + 2 * i, h + 2 * i, 22 + i, 22 + i));
		}
		g.setColor(CARD);
		g.fill(new RoundRectangle2D.Double(x, y, w, h, 18, 18));
		g.setColor(BORDER);
		g.draw(new RoundRectangle2D.Double(x + 0.5, y + 0.5, w - 1, h - 1, 18, 18));
		// Red top rail.
		g.setColor(RED);
		g.fill(new RoundRectangle2D.Double(x + 24, y, 46, 2, 2, 2));

		// Card content is inset 24 px per side, leaving 268 px of width for the state painters.
		int ix = x + 24;
		int iw = w - 48;
		switch (state) {
			case IDLE -> paintIdle(g, ix, y, iw, h);
			case INSTALLING -> paintInstalling(g, ix, y, iw, h);
			case DONE -> paintDone(g, ix, y, iw, h);
			case ERROR -> paintError(g, ix, y, iw, h);
		}
	}

	private void paintIdle(Graphics2D g, int x, int y, int w, int h) {
		label(g, "MINECRAFT FOLDER", x, y + 34);
		box(g, x, y + 44, w, 38);
		g.setFont(inter.deriveFont(12.5f));
		g.setColor(TEXT);
		// The path keeps its tail, which names the folder, and leaves 92 px free for the Change
		// button.
		g.drawString(ellipsize(g, minecraftDir.toString(), w - 92), x + 12, y + 67);
		float hc = anim("change", "change".equals(hovered));
		g.setColor(mix(CARD_2.brighter(), RED, hc));
		g.fill(new RoundRectangle2D.Double(x + w - 72, y + 50, 64, 26, 8, 8));
		g.setFont(interBold.deriveFont(11.5f));
		g.setColor(TEXT);
		center(g, "Change", x + w - 72, y + 50, 64, 26);
		hits.put("change", new Rectangle(x + w - 72, y + 50, 64, 26));

		label(g, "MEMORY", x, y + 112);
		int[] opts = {2, 4, 6, 8};
		// Four segments share the inner width with three 6 px gaps: (268 - 18) / 4 = 62 px each,
		// placed every 68 px.
		int sw = (w - 18) / 4;
		for (int i = 0; i < opts.length; i++) {
			int sx = x + i * (sw + 6);
			String id = "mem" + opts[i];
			boolean on = memoryGb == opts[i];
			float t = anim(id, id.equals(hovered));
			g.setColor(on ? RED : mix(CARD_2, new Color(0x22222A), t));
			g.fill(new RoundRectangle2D.Double(sx, y + 122, sw, 34, 9, 9));
			if (!on) {
				g.setColor(BORDER);
				g.draw(new RoundRectangle2D.Double(sx + 0.5, y + 122.5, sw - 1, 33, 9, 9));
			}
			g.setFont(interBold.deriveFont(12.5f));
			g.setColor(on ? Color.WHITE : DIM);
			center(g, opts[i] + " GB", sx, y + 122, sw, 34);
			hits.put(id, new Rectangle(sx, y + 122, sw, 34));
		}

		g.setFont(inter.deriveFont(13f));
		g.setColor(TEXT);
		g.drawString("Copy my settings & servers", x, y + 192);
		// The switch animates under its own key, so the knob slides whenever copySettings flips,
		// independent of hover; it moves from tx + 3 to tx + 21 as the blend goes from 0 to 1.
		float on = anim("copy-on", copySettings);
		int tx = x + w - 38, ty = y + 179;
		g.setColor(mix(new Color(0x2A2A31), RED, on));
		g.fill(new RoundRectangle2D.Double(tx, ty, 38, 20, 20, 20));
		g.setColor(Color.WHITE);
		g.fill(new Ellipse2D.Double(tx + 3 + on * 18, ty + 3, 14, 14));
		// The whole row, label included, toggles the setting.
		hits.put("copy", new Rectangle(x, y + 174, w, 28));

		// What will happen, in plain language.
		g.setFont(inter.deriveFont(12f));
		Color infoColor = DIM;
		String info;
		// Checks run in priority order: a fetch error wins, then a pending fetch, then no install,
		// then a version mismatch. Versions compare as exact strings, so any difference, older or
		// newer, is reported as an update.
		if (releaseError != null) {
			info = "Can't reach installer.example. Check your connection.";
			infoColor = RED_HI;
		} else if (release == null) {
			info = "Checking for the latest version…";
		} else if (installed == null) {
			info = "Evade isn't installed in this folder yet.";
		} else if (!release.evadeVersion().equals(installed.evadeVersion())) {
			info = "Update available: v" + installed.evadeVersion() + " → v" + release.evadeVersion();
			infoColor = RED_HI;
		} else {
			info = "v" + installed.evadeVersion() + " is installed and up to date.";
		}
		g.setColor(infoColor);
		g.fill(new Ellipse2D.Double(x, y + 228, 6, 6));
		g.drawString(ellipsize(g, info, w - 14), x + 14, y + 235);

		// With a release and a different installed version the button offers an update; with no
		// release but an existing install it reads Reinstall and stays disabled.
		String label = installed == null ? "Install Evade Client"
			: release != null && !release.evadeVersion().equals(installed.evadeVersion())
				? "Update Evade Client" : "Reinstall";
		bigButton(g, "install", x, y + h - 84, w, 50, label, release != null);

		g.setFont(inter.deriveFont(11f));
		g.setColor(FAINT);
		center(g, "Requires a Minecraft Java Edition account", x, y + h - 30, w, 14);
	}

	private void paintInstalling(Graphics2D g, int x, int y, int w, int h) {
		label(g, "INSTALLING", x, y + 34);
		g.setFont(interBold.deriveFont(46f));
		g.setColor(TEXT);
		// The percent uses the eased value so it counts up smoothly instead of jumping.
		g.drawString(Math.round(shownProgress * 100) + "%", x - 2, y + 96);

		// Progress bar.
		g.setColor(new Color(0x24242B));
		g.fill(new RoundRectangle2D.Double(x, y + 114, w, 6, 6, 6));
		// At least 6 px wide so the rounded cap still shows at 0%.
		int bw = (int) Math.max(6, w * shownProgress);
		g.setPaint(new GradientPaint(x, 0, new Color(0x9B0D1A), x + bw, 0, RED_HI));
		g.fill(new RoundRectangle2D.Double(x, y + 114, bw, 6, 6, 6));
		// A shimmer that sweeps across the filled part of the bar.
		float s = (System.currentTimeMillis() - start) % 1400 / 1400f;
		// Phase s repeats every 1400 ms; the cyclic gradient runs from transparent 30 px behind to
		// a white highlight at bw * s, and the clip keeps it inside the filled part. The clip is
		// reset afterward so later drawing is not cut.
		g.setPaint(new GradientPaint(x + bw * s - 30, 0, new Color(255, 255, 255, 0),
			x + bw * s, 0, new Color(255, 255, 255, 90), true));
		g.setClip(new RoundRectangle2D.Double(x, y + 114, bw, 6, 6, 6));
		g.fillRect(x, y + 114, bw, 6);
		g.setClip(null);

		g.setFont(inter.deriveFont(12.5f));
		g.setColor(DIM);
		g.drawString(ellipsize(g, status, w), x, y + 146);

		// Step list.
		String[] steps = {"Fabric Loader", "Fabric API", "Evade Client", "Launcher profile"};
		// Threshold at which each step counts as done; a step is active once the one before it is
		// done. At progress 0.6 the first two are done, the third spins and the fourth waits.
		// Ticks follow raw progress, so they can lead the eased percent.
		double[] at = {0.15, 0.55, 0.80, 1.0};
		int sy = y + 182;
		for (int i = 0; i < steps.length; i++) {
			boolean done = progress >= at[i];
			boolean active = !done && (i == 0 || progress >= at[i - 1]);
			stepRow(g, x, sy, steps[i], done, active);
			sy += 34;
		}
	}

	private void paintDone(Graphics2D g, int x, int y, int w, int h) {
		// A red check badge.
		int cx = x + w / 2, cy = y + 70;
		g.setColor(new Color(225, 29, 46, 40));
		g.fill(new Ellipse2D.Double(cx - 34, cy - 34, 68, 68));
		g.setColor(RED);
		g.fill(new Ellipse2D.Double(cx - 24, cy - 24, 48, 48));
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		Path2D check = new Path2D.Double();
		check.moveTo(cx - 10, cy + 1);
		check.lineTo(cx - 3, cy + 8);
		check.lineTo(cx + 11, cy - 7);
		g.draw(check);
		g.setStroke(new BasicStroke(1f));

		g.setFont(interBold.deriveFont(20f));
		g.setColor(TEXT);
		center(g, "You're all set", x, y + 118, w, 26);
		g.setFont(inter.deriveFont(12.5f));
		// A hint from a failed launcher start takes the place of the installed line.
		if (error.isEmpty()) {
			// With an empty error the normal installed line shows; without a release nothing
			// follows the v.
			g.setColor(DIM);
			center(g, "Evade Client v" + (release != null ? release.evadeVersion() : "") + " is installed.", x, y + 144, w, 18);
		} else {
			g.setColor(RED_HI);
			g.setFont(inter.deriveFont(11.5f));
			wrap(g, error, x, y + 158, w, 15);
		}

		String[] steps = {"Open the Minecraft Launcher", "Pick \"Evade Client\" next to Play",
			"Press Right Shift in game"};
		int sy = y + 182;
		for (int i = 0; i < steps.length; i++) {
			g.setColor(CARD_2);
			g.fill(new RoundRectangle2D.Double(x, sy, w, 30, 9, 9));
			g.setFont(interBold.deriveFont(11f));
			g.setColor(RED_HI);
			// The "0" prefix numbers the steps 01 to 03, which only holds while there are fewer
			// than ten.
			g.drawString("0" + (i + 1), x + 12, sy + 19);
			g.setFont(inter.deriveFont(12.5f));
			g.setColor(TEXT);
			g.drawString(steps[i], x + 38, sy + 19);
			sy += 36;
		}

		bigButton(g, "open", x, y + h - 84, w, 50, "Open Minecraft Launcher", true);
		g.setFont(inter.deriveFont(12f));
		float t = anim("done-close", "done-close".equals(hovered));
		g.setColor(mix(FAINT, TEXT, t));
		center(g, "Close", x, y + h - 30, w, 14);
		// The Close text's hit area is a 60 by 18 box centered under it, not the full row width.
		hits.put("done-close", new Rectangle(x + w / 2 - 30, y + h - 32, 60, 18));
	}

	private void paintError(Graphics2D g, int x, int y, int w, int h) {
		int cx = x + w / 2, cy = y + 70;
		g.setColor(new Color(225, 29, 46, 40));
		g.fill(new Ellipse2D.Double(cx - 34, cy - 34, 68, 68));
		g.setColor(RED);
		g.fill(new Ellipse2D.Double(cx - 24, cy - 24, 48, 48));
		g.setFont(interBold.deriveFont(28f));
		g.setColor(Color.WHITE);
		center(g, "!", cx - 24, cy - 24, 48, 48);

		g.setFont(interBold.deriveFont(19f));
		g.setColor(TEXT);
		center(g, "Install didn't finish", x, y + 118, w, 26);
		g.setFont(inter.deriveFont(12.5f));
		g.setColor(DIM);
		wrap(g, error, x, y + 166, w, 19);

		// Retry is always drawn enabled, but click still ignores it until a release is known.
		bigButton(g, "retry", x, y + h - 84, w, 50, "Try again", true);
	}

	private void stepRow(Graphics2D g, int x, int y, String name, boolean done, boolean active) {
		if (done) {
			g.setColor(RED);
			g.fill(new Ellipse2D.Double(x, y, 20, 20));
			g.setColor(Color.WHITE);
			g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			Path2D c = new Path2D.Double();
			c.moveTo(x + 5.5, y + 10.5);
			c.lineTo(x + 8.8, y + 13.6);
			c.lineTo(x + 14.5, y + 7);
			g.draw(c);
			g.setStroke(new BasicStroke(1f));
		} else {
			g.setColor(BORDER);
			g.setStroke(new BasicStroke(2f));
			g.draw(new Ellipse2D.Double(x + 1, y + 1, 18, 18));
			if (active) {
				// The spinner angle cycles through 360 degrees every 900 ms; a 100 degree arc
				// starting at -a turns clockwise as a grows.
				double a = (System.currentTimeMillis() - start) % 900 / 900.0 * 360;
				g.setColor(RED_HI);
				g.draw(new Arc2D.Double(x + 1, y + 1, 18, 18, -a, 100, Arc2D.OPEN));
			}
			g.setStroke(new BasicStroke(1f));
		}
		g.setFont(inter.deriveFont(13f));
		g.setColor(done || active ? TEXT : FAINT);
		g.drawString(name, x + 32, y + 15);
	}

	private void bigButton(Graphics2D g, String id, int x, int y, int w, int h,
		String label, boolean enabled) {
		// A disabled button keeps t at 0, so it never glows or lifts, and its hover blend is not
		// advanced.
		float t = enabled ? anim(id, id.equals(hovered)) : 0;
		if (enabled) {
			g.setPaint(new RadialGradientPaint(x + w / 2f, y + h, w * 0.6f,
				new float[] {0f, 1f}, new Color[] {new Color(225, 29, 46, (int) (70 + 60 * t)),
					new Color(225, 29, 46, 0)}));
			// Radial glow beneath the button whose alpha rises from 70 to 130 at full hover,
			// painted over an area larger than the button.
			g.fillRect(x - 40, y - 10, w + 80, h + 40);
			g.setPaint(new GradientPaint(0, y, mix(RED_HI, new Color(0xFF6070), t), 0, y + h,
				mix(RED, RED_HI, t)));
		} else {
			g.setColor(new Color(0x2A1418));
		}
		// Hover lifts the body by up to 1.5 px; the hit rectangle stays at the unlifted position.
		g.fill(new RoundRectangle2D.Double(x, y - t * 1.5, w, h, 12, 12));
		if (enabled) {
			g.setColor(new Color(255, 255, 255, 50));
			g.fillRect(x + 8, (int) (y - t * 1.5) + 1, w - 16, 1);
		}
		g.setFont(interBold.deriveFont(15f));
		g.setColor(enabled ? Color.WHITE : FAINT);
		center(g, label, x, (int) (y - t * 1.5), w, h);
		hits.put(id, new Rectangle(x, y, w, h));
	}

	private void box(Graphics2D g, int x, int y, int w, int h) {
		g.setColor(new Color(0x0C0C0F));
		g.fill(new RoundRectangle2D.Double(x, y, w, h, 10, 10));
		g.setColor(BORDER);
		g.draw(new RoundRectangle2D.Double(x + 0.5, y + 0.5, w - 1, h - 1, 10, 10));
	}

	private void label(Graphics2D g, String s, int x, int y) {
		g.setFont(interBold.deriveFont(9.5f));
		g.setColor(FAINT);
		spaced(g, s, x, y, 1.6f);
	}

	// ── helpers ──────────────────────────────────────────────────────────────

	private void spaced(Graphics2D g, String s, int x, int y, float spacing) {
		// Draws one character at a time, advancing by its width plus spacing, to letter-space the
		// small capital labels.
		float cx = x;
		FontMetrics fm = g.getFontMetrics();
		for (char c : s.toCharArray()) {
			g.drawString(String.valueOf(c), cx, y);
			cx += fm.charWidth(c) + spacing;
		}
	}

	private static void center(Graphics2D g, String s, int x, int y, int w, int h) {
		FontMetrics fm = g.getFontMetrics();
		// Horizontal centering comes from the string width; vertically the baseline sits at the
		// top offset (h - height) / 2 plus the ascent, which centers the line box.
		g.drawString(s, x + (w - fm.stringWidth(s)) / 2f,
			y + (h - fm.getHeight()) / 2f + fm.getAscent());
	}

	private static void wrap(Graphics2D g, String text, int x, int y, int w, int lh) {
		FontMetrics fm = g.getFontMetrics();
		StringBuilder line = new StringBuilder();
		// Greedy wrap on single spaces: words join the line until it would pass w, then that line
		// is drawn and a new one starts lh lower. A word wider than w is drawn alone and unbroken,
		// and empty text draws nothing.
		for (String word : text.split(" ")) {
			String test = line.isEmpty() ? word : line + " " + word;
			if (fm.stringWidth(test) > w && !line.isEmpty()) {
				g.drawString(line.toString(), x, y);
				y += lh;
				line = new StringBuilder(word);
			} else {
				line = new StringBuilder(test);
			}
		}
		if (!line.isEmpty()) {
			g.drawString(line.toString(), x, y);
		}
	}

	private static String ellipsize(Graphics2D g, String s, int w) {
		FontMetrics fm = g.getFontMetrics();
		// Text that fits comes back unchanged. Otherwise leading characters are dropped one at a
		// time behind an ellipsis until the tail fits, so the end of a path stays visible; if
		// nothing fits only the ellipsis is returned.
		if (fm.stringWidth(s) <= w) {
			return s;
		}
		String e = "…";
		for (int i = 1; i < s.length(); i++) {
			String t = e + s.substring(i);
			if (fm.stringWidth(t) <= w) {
				return t;
			}
		}
		return e;
	}

	/** "0.18.5+mc1.21.6" -> "0.18.5". */
	private static String shortApi(String v) {
		// A plus at index 0 is not treated as a separator, so the whole string comes back, as it
		// does when there is no plus at all.
		int plus = v.indexOf('+');
		return plus > 0 ? v.substring(0, plus) : v;
	}

	private float anim(String id, boolean target) {
		// A new id starts at its target, so there is no fade on first draw. Each call moves 22% of
		// the way: from 0 toward 1 it reads 0.22, then 0.3916. One call happens per paint, so fade
		// speed follows the repaint rate.
		float v = hover.getOrDefault(id, target ? 1f : 0f);
		v += ((target ? 1f : 0f) - v) * 0.22f;
		hover.put(id, v);
		return v;
	}

	private static Color mix(Color a, Color b, float t) {
		// t is clamped to 0..1, and every channel, alpha included, is interpolated linearly and
		// rounded.
		t = Math.max(0, Math.min(1, t));
		return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
			Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
			Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t),
			Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * t));
	}

	private static Font font(String path) {
		// Any failure while opening or reading the font gives a plain 12 pt SansSerif; the
		// deriveFont sizes used while painting still apply to it.
		try (InputStream in = InstallerView.class.getResourceAsStream(path)) {
			return Font.createFont(Font.TRUETYPE_FONT, in);
		} catch (Exception e) {
			return new Font("SansSerif", Font.PLAIN, 12);
		}
	}

	static Image image(String path) {
		// Any failure gives a 1x1 transparent image, so the drawImage calls still have something
		// to draw.
		try (InputStream in = InstallerView.class.getResourceAsStream(path)) {
			return ImageIO.read(in);
		} catch (Exception e) {
			return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		}
	}

	/** Renders the current frame into an image. */
	BufferedImage snapshot(float scale) {
		// Output size is the window size times scale, rounded, and the graphics are scaled so
		// painting keeps its usual coordinates. Setting the size and snapping shownProgress to
		// progress makes the image show the target progress, not a mid-ease value. The call still
		// rebuilds hits and advances hover blends like a normal paint.
		BufferedImage img = new BufferedImage(Math.round(W * scale), Math.round(H * scale),
			BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.scale(scale, scale);
		g.setComposite(AlphaComposite.SrcOver);
		setSize(W, H);
		shownProgress = progress;
		paint(g);
		g.dispose();
		return img;
	}
}
