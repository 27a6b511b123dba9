package org.zalrelin.midp.biorhythm;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Biorhythm chart canvas
 * 
 * 
 */
final class BiorhythmCanvas extends Canvas {

	private static final long millisPerDay = 86400000L;

	// physical cycle values
	private static final short[] physicalCycle = {
			0, 270, 520, 731, 888, 979, 998, 942, 817, 631, 398, 136,
			-136, -398, -631, -817, -942, -998, -979, -888, -731, -520,
			-270 };

	// emotional cycle values
	private static final short[] emotionalCycle = {
			0, 223, 434, 623, 782, 901, 975, 1000, 975, 901, 782, 623,
			434, 223, 0, -223, -434, -623, -782, -901, -975, -1000, -975,
			-901, -782, -623, -434, -223 };

	// intellectual cycle values
	private static final short[] intellectualCycle = {
			0, 189, 372, 541, 690, 815, 910, 972, 999, 990, 945, 866,
			756, 618, 458, 282, 95, -95, -282, -458, -618, -756, -866,
			-945, -990, -999, -972, -910, -815, -690, -541, -372, -189 };

	// values
	private int[] physicalValues;
	private int[] emotionalValues;
	private int[] intellectualValues;
	private int[] xPositions;

	// flags
	private boolean showPhysical = true;
	private boolean showEmotional = true;
	private boolean showIntellectual = true;

	// owner, which swaps the show and hide commands
	BiorhythmMIDlet owner;

	// font
	private Font labelFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Paint method
	 * 
	 * @param g
	 */
	public void paint(Graphics g) {
		// calc middle position
		final int middle = getHeight() / 2;

		// set background color to white
		g.setGrayScale(255);
		g.fillRect(0, 0, getWidth(), getHeight());

		// set line color to black
		g.setGrayScale(0);

		// draw reference lines
		g.drawLine(0, middle, getWidth(), middle);

		// draw biorhythm
		if (physicalValues != null && emotionalValues != null
				&& intellectualValues != null) {
			g.drawLine(xPositions[10], 0, xPositions[10], getHeight());

			// draw left tick
			g.drawLine(0, middle, 0, middle + 3);

			for (int i = 1; i < 21; i += 1) {
				// previous position
				final int prev = i - 1;

				// draw values
				if (showPhysical) {
					g.drawLine(xPositions[prev], middle - physicalValues[prev],
							xPositions[i], middle - physicalValues[i]);
				}
				if (showEmotional) {
					g.drawLine(xPositions[prev], middle - emotionalValues[prev],
							xPositions[i], middle - emotionalValues[i]);
				}
				if (showIntellectual) {
					g.drawLine(xPositions[prev],
							middle - intellectualValues[prev], xPositions[i],
							middle - intellectualValues[i]);
				}

				// draw tick
				g.drawLine(xPositions[i], middle, xPositions[i],
						middle + 3);

			}

			// draw labels
			g.setFont(labelFont);
			if (showPhysical) {
				drawLabel(g, "P", 0, middle - physicalValues[0]);
			}
			if (showEmotional) {
				drawLabel(g, "E", xPositions[2], middle - emotionalValues[2]);
			}
			if (showIntellectual) {
				drawLabel(g, "I", xPositions[4], middle
						- intellectualValues[4]);
			}

		}

	}

	/**
	 * Draw label according to position
	 * 
	 * @param g
	 * @param s
	 * @param x
	 * @param y
	 */
	private void drawLabel(Graphics g, String s, int x, int y) {
		int anchor;

		// near the top edge the label hangs below the point
		if (y < g.getFont().getHeight()) {
			anchor = Graphics.TOP | Graphics.LEFT;
		} else {
			anchor = Graphics.BOTTOM | Graphics.LEFT;
		}

		g.drawString(s, x, y, anchor);
	}

	/**
	 * Key pressed method
	 * 
	 * @param keyCode
	 */
	public void keyPressed(int keyCode) {
		switch (keyCode) {

		// physical
		case Canvas.KEY_NUM7:
			owner.commandAction(showPhysical ? owner.hidePhysicalCommand
					: owner.showPhysicalCommand, this);
			break;

		// emotional
		case Canvas.KEY_NUM3:
			owner.commandAction(showEmotional ? owner.hideEmotionalCommand
					: owner.showEmotionalCommand, this);
			break;

		// intellectual
		case Canvas.KEY_NUM4:
			owner.commandAction(showIntellectual ? owner.hideIntellectualCommand
					: owner.showIntellectualCommand, this);
			break;
		}
	}

	/**
	 * Set physical visible
	 * 
	 * @param flag
	 */
	public void setPhysicalVisible(boolean flag) {
		showPhysical = flag;
		repaint();
	}

	/**
	 * Set emotional visible
	 * 
	 * @param flag
	 */
	public void setEmotionalVisible(boolean flag) {
		showEmotional = flag;
		repaint();
	}

	/**
	 * Set intellectual visible
	 * 
	 * @param flag
	 */
	public void setIntellectualVisible(boolean flag) {
		showIntellectual = flag;
		repaint();
	}

	/**
	 * Set birth time
	 * 
	 * @param birthTime
	 */
	public void setBirthTime(long birthTime) {
		final long today = new Date().getTime();

		// calc days since the birth date
		final long daysAlive = (today - birthTime) / millisPerDay;

		// calc values
		physicalValues = new int[21];
		emotionalValues = new int[21];
		intellectualValues = new int[21];
		xPositions = new int[21];

		final int height = getHeight() - 1;
		final int width = getWidth() - 1;

		for (int i = 0; i < 21; i += 1) {
			final int day = (int) daysAlive + i - 10;
			physicalValues[i] = height * cycleValue(physicalCycle, day) / 2000;
			emotionalValues[i] = height * cycleValue(emotionalCycle, day) / 2000;
			intellectualValues[i] = height * cycleValue(intellectualCycle, day) / 2000;
			xPositions[i] = width * i / 20;
		}

		// repaint
		repaint();
	}

	/**
	 * Cycle value of a day, also for days before the birth date
	 * 
	 * @param cycle
	 * @param day
	 * @return
	 */
	private static int cycleValue(short[] cycle, int day) {
		return cycle[(day % cycle.length + cycle.length) % cycle.length];
	}

	public static boolean swapped;

}
