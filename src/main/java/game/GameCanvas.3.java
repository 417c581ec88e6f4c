package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static long elapsedTicks = 0L;
	public static long elapsedTime = 0L;
	public static int gameState = 1;
	public static int frame = 0;
	public static long frameDelay = 90000L;
	public static int sceneIndex = 0;
	public static boolean paused2 = false;
	private static Graphics screenGraphics;
	private static Image backgroundImage;
	static byte[][] cupData;
	static int[][] colorTable;
	static int[] cupHeights;
	public static int gameState2;
	public static int cursor = 0;
	private static Image backgroundImage2;
	private static Image cursorImage;
	private static Sprite dataBuffer = new Sprite();
	private static Sprite bannerSprite = new Sprite();
	public static int continueCount = 0;
	public static byte[] cardFlags;
	public static int cardCount;
	public static int handSize;
	public static int answerCount;
	public static String currentText;
	private static boolean compactLayout;
	static byte[][][] animFrames;
	private static int[] keyHistory;
	public static int animFrame;
	public static int cursorIndex;
	public static int progressC;
	public static int lineHeight;
	public static int blinkPhase;
	public static boolean followingTarget;
	static int cursorX;
	static int cursorY;
	public static boolean highlighted;
	private static int cursorRow;
	private static boolean fadeOut;
	public static int savedScoreA;
	public static int hintIndex;
	private static boolean blinkOn;
	public static String messageText;
	private static StringBuffer textBuffer;
	public static int coinCount;
	public static int indexC;
	public static int energy;
	public static int lives;
	public static int innerLeft;
	public static int innerTop;
	public static int innerWidth;
	public static int baseX;
	public static int baseY;
	public static int baseWidth;
	static byte[] glyphMaxY;
	public static int battleMode;
	private static String[] displayNames;
	static String[] names;
	public static String[][] nameTable;
	public static boolean invert;

	// '^' marks a line break; single markers between words are turned into spaces before wrapping
	private static String wrapText(String text, int maxWidth) {
		int start = 0;
		int end = 1;
		String result = "";
		int i1 = 0;
		while(i1 < text.length()) {
			// Only a lone '^' with non-marker neighbours is folded; a doubled "^^" and markers at
			// either end are kept as real breaks. When a space is put in, i1 steps past it so the
			// inserted space is not examined again.
			if(i1 != 0 && i1 != text.length() - 1 && text.charAt(i1 - 1) != '^' && text.charAt(i1) == '^' && text.charAt(i1 + 1) != '^') {
				String prefix = text.substring(0, i1);
				String suffix = text.substring(i1 + 1, text.length());
				String sep = "";
				// A space is inserted only when neither neighbour is already a space, so "a^b"
				// becomes "a b" while "a ^b" just loses the marker.
				if (text.charAt(i1 - 1) != ' ' && text.charAt(i1 + 1) != ' ') {
					sep = " ";
					i1++;
				}
				text = prefix + sep + suffix;
				continue;
			}
			i1++;
		}
		int lineNo = 0;
		do {
			int width;
			// The line grows one character at a time until it reaches maxWidth or meets a kept
			// '^'. text.charAt(end) needs end < length, which the loop condition guarantees after
			// the first pass; the first pass needs text of at least 2 characters.
			if ((width = measureText(text.substring(start, end), 1)) < maxWidth && text.charAt(end) != '^') {
				end++;
			} else {
				if (text.charAt(end) != '^') {
					if (text.charAt(end) == ' ') {
						end--;
					}
					// Backs up to the last space inside the line so words are not split; a line
					// with no space stays broken at the width limit.
					for(; end >= 0 && text.charAt(end) != ' ' && text.substring(start, end).indexOf(32) != -1; end--)
						;
				}
				result = result + text.substring(start, end) + "^";
				// The character at end (a space or '^') is dropped, and the next line starts after
				// it.
				start = end + 1;
				end = start + 1;
			}
		} while(end < text.length());
		int length = text.length();
		String wrapped;
		// The unfinished last line is appended without a trailing '^'.
		return wrapped = result + text.substring(start, length);
	}

	private static void drawSummary() {
		if (frame == 0)
			return;
		fillScreen(5133);
		drawPanel(14, 48, 146, 120, 4, 7104883, 13816534);
		Actor.actorSprite.frames.draw(screenGraphics, 27, 0, 33, 57, 0, 0);
		drawLocalizedText(screenGraphics, 160, 88, 57 + glyphMaxY[1] / 2 - 2, 1, 1, 0);
		int scene = keyHistory[0];
		String text;
		measureTextBox(text = wrapText(getString(225 + scene), 138), 88, 115, 7, 1, 1, 1, -1);
		// The name row is drawn only once continueCount is at least 1 or when the state is not 10.
		if(continueCount >= 1 || gameState != 10) {
			if(battleMode == 2) {
				drawLocalizedText(screenGraphics, 52, 88, 152, 1, 1, 1);
			} else if(battleMode == 6) {
				drawLocalizedText(screenGraphics, 50 + GameState.xOffset, 88, 152, 1, 1, 1);
			} else if(frame < 7) {
				if(names[0] != null)
					drawTextWidth(screenGraphics, names[0] + " " + getString(330) + " " + names[1], 88, 152, 1, 1, 1);
			} else if((frame - 7) / 3 < 11)
				drawTextWidth(screenGraphics, nameTable[0][(frame - 7) / 3], 88, 152, 1, 1, 1);
		}
		drawProgressBar(48, 163, 80, frame, 38);
		// Frame sprites are drawn only when data exists for this scene, and only when the wrapped
		// text fits in 4 lines, so they do not overlap longer text.
		if(animFrames == null || scene >= animFrames.length || animFrames[scene] == null)
			return;
		if(countLines(text) <= 4)
			for(int k = 0; k < animFrames[scene].length; k++)
				Sprite.sprites[animFrames[scene][k][0]].draw(screenGraphics, (animFrames[scene][k][3] * 176) / 176, (((readInt16(animFrames[scene][k], 4) - 33) * 220) / 220) + 5, animFrames[scene][k][6] == 1, false, readInt16(animFrames[scene][k], 1), animFrames[scene][k][7]);
	}

	private static void drawProgressBar(int x, int y, int width, int value, int max) {
		screenGraphics.setClip(0, 0, 176, 220);
		if(compactLayout) {
			screenGraphics.setColor(1515606);
			screenGraphics.fillRect(x, y + 2, width, 1 + (compactLayout ? 1 : 0));
			screenGraphics.setColor(16742144);
			// Value is clamped to max so the fill never runs past the bar. max must be non-zero.
			if(value > max)
				value = max;
			screenGraphics.fillRect(x, y + 2, (value * width) / max, 1 + (compactLayout ? 1 : 0));
			screenGraphics.setColor(13421772);
			screenGraphics.drawRect(x - 2, y, width + 3, 4 + (compactLayout ? 1 : 0));
			return;
		}
		screenGraphics.setColor(16777215);
		screenGraphics.fillRect(x, y, width, 4);
		screenGraphics.setColor(0);
		screenGraphics.drawRect(x, y, width - 1, 3);
		screenGraphics.setColor(16742144);
		if(value > max)
			value = max;
		// The fill is inset by 1 pixel inside the black border, hence the -2 width.
		screenGraphics.fillRect(x + 1, y + 1, (value * width) / max - 2, 2);
	}

	private static void drawLabeledButton(int spriteIndex, int x, int y, String label, int size, int color, int mode, boolean showIcon, boolean showCursor) {
		screenGraphics.setClip(0, 0, 176, 220);
		if(showIcon) {
			Actor.actorSprite.frames.draw(screenGraphics, spriteIndex, 0, x, y, 0, 0);
			Actor.actorSprite.frames.draw(screenGraphics, 10, 0, x + 29, y + 1, 0, 0);
		} else
			Actor.actorSprite.frames.draw(screenGraphics, spriteIndex, 0, x + 20, y + 1, 0, 0);
		int textY = y + (size == 1 ? 3 : 4);
		if((mode & 1) != 0) {
			drawTextWidth(screenGraphics, label, 88, textY, size, mode, color);
		} else
			drawTextWidth(screenGraphics, label, x, textY, size, mode, color);
		if(showCursor)
			drawMovingSprite(88, textY - 2, 50, 1, 0);
	}

	private static void drawScrollingMessage(int messageId) {
		String message = getString(messageId);
		screenGraphics.setClip(0, 65, 176, 31);
		if(animFrame < 23) {
			screenGraphics.setColor(16777215);
			screenGraphics.drawLine(0, 65 + cursorIndex, animFrame * 36, 65 + cursorIndex);
			screenGraphics.drawLine(176 - animFrame * 36, 94 - cursorIndex, 176, 94 - cursorIndex);
		} else {
			screenGraphics.setColor(16777215);
			screenGraphics.drawLine(progressC, 65 + cursorIndex, 176, 65 + cursorIndex);
		}
		if(animFrame > 4) {
			if(GameState.pending == 0 && GameState.phase >= 3 && GameState.phase <= 8 && hintIndex != 99 && animFrame == 5)
				playSound(5);
			screenGraphics.setColor(16753664);
			screenGraphics.fillRect(0, 66 + cursorIndex, 176, 28 - cursorIndex * 2);
			screenGraphics.setClip(0, 46, 176, 220);
			if(animFrame < 17)
				bannerSprite.draw(screenGraphics, 0, 128, 46, 0, 0, 0);
			if(animFrame < 18)
				drawTextWidth(screenGraphics, message, 65, 76, 0, 1, 0);
			if(animFrame > 17 && animFrame < 23)
				cursorIndex += 3;
			if(animFrame > 22)
				progressC += 88;
		}
		animFrame++;
	}

	private static void drawStatusRows() {
		// Outside phase 1 the band height shrinks by a quarter on each call until it is reset at
		// the end.
		if(GameState.phase != 1)
			lineHeight = (lineHeight * 3) / 4;
		if(battleMode == 2)
			return;
		screenGraphics.setClip(0, 0, 176, 220);
		slideVertical(164, lineHeight, 50, 16753664);
		if(animFrame > 4 && animFrame < 45) {
			int row;
			int baseRow = 165 + (lineHeight >> 1);
			row = baseRow - (GameState.phase == 1 ? 3 : 0);
			drawHighlightArrowAt(GameState.leftIndex, 46, row, 16);
			drawTickMark(screenGraphics, 46, row, 0, 16);
			drawHighlightArrowAt(GameState.rightIndex, 117, row, 16);
			drawTickMark(screenGraphics, 117, row, 0, 16);
			drawTextWidth(screenGraphics, displayNames[GameState.leftIndex], 39, row, 0, 6, 0);
			drawTextWidth(screenGraphics, displayNames[GameState.rightIndex], 137, row, 0, 4, 0);
			// In phase 1 the unselected side's score blinks, shown for 3 of every 6 ticks.
			if(GameState.phase != 1 || GameState.selectedIndex == GameState.leftIndex || GameState.tick % 6 < 3) {
				// invert swaps which player's score appears on each side of the '-'.
				GameState player = invert ? GameState.playerA : GameState.playerB;
				drawTextWidth(screenGraphics, "" + player.score, 80, row, 0, 6, 0);
			}
			if(GameState.phase != 1 || GameState.selectedIndex == GameState.rightIndex || GameState.tick % 6 < 3) {
				GameState player = invert ? GameState.playerB : GameState.playerA;
				drawTextWidth(screenGraphics, "" + player.score, 97, row, 0, 4, 0);
			}
			drawTextWidth(screenGraphics, "-", 88, row, 0, 5, 0);
			if(GameState.phase == 1) {
				int textRow = row + glyphMaxY[1];
				drawTextWidth(screenGraphics, currentText, 88, textRow, 1, 1, 0);
			}
		}
		// The height is reset to three text lines plus 3 after drawing, so next frame's shrink
		// starts from this value.
		lineHeight = (glyphMaxY[1] * 3) + 3;
	}

	private static void drawTitleScreen(int screenId, int option) {
		drawTitle();
	}

	private static void drawTitle() {
		drawButtonBar();
		messageText = fitText(messageText, 50, 170);
		countLines(messageText);
		int lineCount;
		// Up to 3 lines use the standard band height plus 3; longer text gets 10 pixels per line.
		slideVertical(145, (lineCount = countLines(messageText)) <= 3 ? lineHeight + 3 : lineCount * 10, 35, 16753664);
		if(animFrame <= 4 || animFrame >= 30)
			return;
		if(followingTarget) {
			drawAnswerList(0, animFrame < 17 ? 3 : 0);
			// On the last visible frame the follow mode ends and the shown answer count catches up
			// to handSize.
			if(animFrame == 29) {
				followingTarget = false;
				answerCount = handSize;
			}
		} else
			measureTextBox(messageText, 50, 150, 7, 1, 0, 0, -1);
		drawCard(5, 141 + lineHeight - 45);
	}

	private static void drawAnswerList(int x, int mode) {
		drawArrowButton(screenGraphics, x, 50, 156, 0, true, false);
		screenGraphics.setColor(13421772);
		for(int i = 0; i < answerCount - cardCount; i++) {
			screenGraphics.setClip(50, 151, 126, lineHeight + 5);
			int color = mode == 3 ? 39168 : 16737792;
			screenGraphics.setColor(color);
			int rowY = 160 + 8 * i;
			screenGraphics.fillTriangle(143, rowY - (mode == 3 ? 0 : 5), 152, rowY - (mode == 3 ? 0 : 5), 147, rowY - (mode == 3 ? 5 : 0));
			// Flags are read counting back from answerCount, offset by mode; mode 3 (green, up
			// arrows) reads 3 entries further along than mode 0.
			drawTextWidth(screenGraphics, nameTable[0][cardFlags[(i + mode + 3) - answerCount]], 70, 155 + 8 * i, 1, 0, mode == 3 ? 1 : 0);
		}
	}

	private static void drawItemList(Graphics graphics, int x, int y, int count, int size, int[] items) {
		int frameCount = Actor.actorSprite.frames.getFrameCount(4);
		graphics.setClip(0, 0, 176, 220);
		// In state 101 the list scrolls: 7 rows starting at cursor are shown and count is ignored.
		for(int index = 0 + (gameState2 == 101 ? cursor : 0); index < (gameState2 == 101 ? cursor + 7 : count); index++) {
			int textY = (y + (glyphMaxY[1] / 3)) + 2;
			if(index == cursorRow) {
				if(highlighted)
					Actor.actorSprite.frames.draw(graphics, 3, frame % frameCount, 12, y, 0, 0);
				else
					Actor.actorSprite.frames.draw(graphics, 4, (frame >> 1) % frameCount, 12, y, 0, 0);
			} else if(items[index] == 26)
				Actor.actorSprite.frames.draw(graphics, 5, 0, 12, y, 0, 0);
			else
				Actor.actorSprite.frames.draw(graphics, 2, 0, 12, y, 0, 0);
			drawLocalizedText(graphics, items[index], x, textY, 1, 0, 0);
			if(isBlockedTile(items[index]))
				drawLockIcon(graphics, x - 2, (y - 1) + 9, 10);
			y += 19;
		}
	}

	private static void drawOutlineBox(int x, int y, int w, int h, int corner, int color) {
		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.setColor(color);
		screenGraphics.drawLine(x + corner, y, x + w, y);
		// Every edge is drawn twice, one pixel apart, giving a 2-pixel outline; the octagon spans
		// w + corner by h + corner.
		screenGraphics.drawLine((x + corner) + 1, y - 1, (x + w) - 1, y - 1);
		screenGraphics.drawLine(x + corner, y, x, y + corner);
		screenGraphics.drawLine((x + corner) - 1, y, x, (y + corner) - 1);
		screenGraphics.drawLine(x, y + corner, x, y + h);
		screenGraphics.drawLine(x - 1, (y + corner) + 1, x - 1, (y + h) - 1);
		screenGraphics.drawLine(x, y + h, x + corner, y + corner + h);
		screenGraphics.drawLine(x, y + h + 1, (x + corner) - 1, y + corner + h);
		screenGraphics.drawLine(x + w, y, x + w + corner, y + corner);
		screenGraphics.drawLine(x + w + 1, y, x + w + corner, (y + corner) - 1);
		screenGraphics.drawLine(x + w + corner, y + corner, x + w + corner, y + h);
		screenGraphics.drawLine((x + w + corner) + 1, (y + corner) + 1, (x + w + corner) + 1, (y + h) - 1);
		screenGraphics.drawLine(x + w + corner, y + h, x + w, y + h + corner);
		screenGraphics.drawLine(x + w + corner, y + h + 1, (x + w) + 1, y + h + corner);
		screenGraphics.drawLine(x + corner, y + h + corner, x + w, y + h + corner);
		screenGraphics.drawLine((x + corner) + 1, y + h + corner + 1, (x + w) - 1, y + h + corner + 1);
		screenGraphics.setColor(5525841);
		screenGraphics.setClip(0, 0, 176, 220);
	}

	private static void drawBeveledBox(int x, int y, int w, int h, int corner, int color, boolean inset) {
		if(inset) {
			// Inset shrinks the box by 4 on every side.
			x += 4;
			y += 4;
			w -= 8;
			h -= 8;
		}
		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.setColor(color);
		// Two overlapping rectangles plus four corner triangles fill the octagon that the lines
		// below outline.
		screenGraphics.fillRect(x + corner, y, w - corner, h + corner);
		screenGraphics.fillRect(x, y + corner, w + corner, h - corner);
		screenGraphics.fillTriangle(x + corner, y, x, y + corner, x + corner, y + corner);
		screenGraphics.fillTriangle(x, y + h, x + corner, y + h, x + corner, y + h + corner);
		screenGraphics.fillTriangle(x + w, y, x + w, y + corner, x + w + corner, y + corner);
		screenGraphics.fillTriangle(x + w, y + h + corner, x + w, y + h, x + w + corner, y + h);
		screenGraphics.drawLine(x + corner, y, x + w, y);
		screenGraphics.drawLine((x + corner) + 1, y - 1, (x + w) - 1, y - 1);
		screenGraphics.drawLine(x + corner, y, x, y + corner);
		screenGraphics.drawLine((x + corner) - 1, y, x, (y + corner) - 1);
		screenGraphics.drawLine(x, y + corner, x, y + h);
		screenGraphics.drawLine(x - 1, (y + corner) + 1, x - 1, (y + h) - 1);
		screenGraphics.drawLine(x, y + h, x + corner, y + corner + h);
		screenGraphics.drawLine(x, y + h + 1, (x + corner) - 1, y + corner + h);
		screenGraphics.drawLine(x + w, y, x + w + corner, y + corner);
		screenGraphics.drawLine(x + w + 1, y, x + w + corner, (y + corner) - 1);
		screenGraphics.drawLine(x + w + corner, y + corner, x + w + corner, y + h);
		screenGraphics.drawLine((x + w + corner) + 1, (y + corner) + 1, (x + w + corner) + 1, (y + h) - 1);
		screenGraphics.drawLine(x + w + corner, y + h, x + w, y + h + corner);
		screenGraphics.drawLine(x + w + corner, y + h + 1, (x + w) + 1, y + h + corner);
		screenGraphics.drawLine(x + corner, y + h + corner, x + w, y + h + corner);
		screenGraphics.drawLine((x + corner) + 1, y + h + corner + 1, (x + w) - 1, y + h + corner + 1);
		screenGraphics.setColor(5525841);
		screenGraphics.setClip(0, 0, 176, 220);
	}

	private static void drawMarker(int x, int y, int fillColor, int edgeColor) {
		screenGraphics.setColor(fillColor);
		screenGraphics.fillRect(x, y, 3, 3);
		screenGraphics.setColor(edgeColor);
		screenGraphics.drawLine(x - 1, y, x - 1, y + 2);
		screenGraphics.drawLine(x + 3, y, x + 3, y + 2);
		screenGraphics.drawLine(x, y - 1, x + 2, y - 1);
		screenGraphics.drawLine(x, y + 3, x + 2, y + 3);
	}

	public static int absoluteValue(int value) {
		if(value < 0)
			return -value;
		else
			return value;
	}

	private static void slideHorizontal(int targetX, int y, int startFrame, int span, int offset) {
		if(animFrame - startFrame < span + 1 && animFrame - startFrame >= 0) {
			screenGraphics.setClip(0, y - 1, 176, 2);
			screenGraphics.setColor(16777215);
			screenGraphics.drawLine(176 - progressC, y, (176 - progressC) + 70, y);
			// The line moves in by half of (176 - targetX) each frame until it passes targetX; it
			// is then snapped to targetX for frames span+2..span+3 and slid out again from frame
			// offset.
			if(176 - progressC - 1 > targetX)
				progressC += (176 - targetX) >> 1;
		} else if(animFrame - startFrame > span + 1 && animFrame - startFrame < span + 3)
			progressC = targetX;
		else if(animFrame - startFrame < span + offset + 1 && animFrame - startFrame >= offset) {
			screenGraphics.setClip(0, y - 1, 176, 2);
			screenGraphics.setColor(16777215);
			screenGraphics.drawLine(progressC, y, progressC + 70, y);
			if(progressC < 176)
				progressC += (176 - targetX) >> 1;
		}
		animFrame++;
	}

	// Band that opens from two sliding lines, stays until startFrame, then closes; finished 20 frames later
	private static void slideVertical(int y, int height, int startFrame, int color) {
		if(animFrame > startFrame + 20)
			return;
		// The band closes in 4 steps of a quarter of its half height, over the 5 frames before
		// startFrame.
		int step = (height >> 1) / 4;
		screenGraphics.setClip(0, y, 176, height + 1);
		screenGraphics.setColor(0);
		if(animFrame < startFrame) {
			// The two lines cross the 176-pixel width in 36-pixel steps, so they meet after about
			// 5 frames; the fill starts after frame 4.
			screenGraphics.drawLine(0, y + cursorIndex, animFrame * 36, y + cursorIndex);
			screenGraphics.drawLine(176 - animFrame * 36, (y + height) - cursorIndex, 176, (y + height) - cursorIndex);
		} else
			screenGraphics.drawLine(progressC, y + height / 2, 176, y + height / 2);
		if(animFrame > 4) {
			screenGraphics.setColor(color);
			screenGraphics.fillRect(0, (y + 1) + cursorIndex, 176, (height - 1) - cursorIndex * 2);
			if(animFrame > startFrame - 6 && animFrame < startFrame)
				cursorIndex += step;
			// After startFrame the middle line is pushed 88 pixels a frame, leaving the screen in
			// 2 frames.
			if(animFrame > startFrame)
				progressC += 88;
		}
		animFrame++;
	}

	private static void setPanelBounds(int left, int top, int width, int height) {
		coinCount = left;
		indexC = top;
		energy = width;
		lives = height;
		// The far edge is inset 30 pixels on each side (width - 60), and the base sits 5 pixels
		// above the bottom, forming the trapezoid used by computePointerPosition.
		innerLeft = coinCount + 30;
		innerTop = indexC;
		innerWidth = energy - 60;
		baseX = coinCount;
		baseY = (indexC + lives) - 5;
		baseWidth = energy;
	}

	// Maps a point of the pitch onto the trapezoid set up by setPanelBounds
	private static void computePointerPosition(int card, int pos, int angle) {
		int adjusted;
		// Positions run 0..1056 along the pitch; for the right-hand side while gameState is 4 the
		// position is mirrored as 528 - pos, so 528 marks the halfway line. Offset is the distance
		// below innerTop, for example pos 528 with baseY - innerTop = 100 gives 528 * 100 * 2 /
		// 1056 = 100, the full depth.
		int offset = ((adjusted = card != GameState.leftIndex && gameState == 4 ? 528 - pos : pos) * (baseY - innerTop) * 2) / 1056;
		int scaled;
		// Row width is interpolated between innerWidth at the top and baseWidth at the base, and
		// angle runs over -336..336 across it (scaled by 2/672, then halved), so angle 0 lands on
		// the panel centre, energy/2 + coinCount.
		cursorX = (((scaled = (angle * ((baseWidth * offset + innerWidth * ((baseY - innerTop) - offset)) / (baseY - innerTop)) * 2) / 672) >> 1) + (energy >> 1)) + coinCount;
		cursorY = innerTop + offset;
	}

	private static void drawPanelChart(int index, int clipX, int clipY, int clipW, int clipH) {
		screenGraphics.setClip(clipX, clipY, clipW, clipH);
		if(backgroundImage2 != null && gameState == 4) {
			Actor.actorSprite.frames.draw(screenGraphics, 27, 0, 80, 29, 0, 0);
			drawTextWidth(screenGraphics, names[index], 106, 32, 1, 0, 0);
			drawHighlightArrow(index, 90, 30);
		}
		screenGraphics.setColor(16777215);
		screenGraphics.setClip(clipX, clipY, clipW, clipH);
		screenGraphics.drawLine(innerLeft, innerTop, innerLeft + innerWidth, innerTop);
		screenGraphics.drawLine(baseX, baseY, baseX + baseWidth, baseY);
		screenGraphics.drawLine(innerLeft, innerTop, baseX, baseY);
		screenGraphics.drawLine(innerLeft + innerWidth, innerTop, baseX + baseWidth, baseY);
		computePointerPosition(index, 466, -84);
		int x1 = cursorX;
		int y1 = cursorY;
		computePointerPosition(index, 528, -84);
		// The side lines end on the base row for the left side and on the top row otherwise,
		// because positions are mirrored for the right side.
		screenGraphics.drawLine(x1, y1, cursorX, index == GameState.leftIndex ? baseY : innerTop);
		computePointerPosition(index, 466, 84);
		screenGraphics.drawLine(x1, y1, cursorX, cursorY);
		int x2 = cursorX;
		int y2 = cursorY;
		computePointerPosition(index, 528, 84);
		screenGraphics.drawLine(x2, y2, cursorX, index == GameState.leftIndex ? baseY : innerTop);
		computePointerPosition(index, 360, -177);
		int x3 = cursorX;
		int y3 = cursorY;
		if(index == GameState.leftIndex)
			screenGraphics.drawArc(x3 + 25, y3 - 5, ((energy >> 1)+ coinCount - x3 - 25) * 2, 10, 0, 180);
		else
			screenGraphics.drawArc(x3 + 18, y3 - 5, ((energy >> 1) + coinCount - x3 - 18) * 2, 10, 0, -180);
		computePointerPosition(index, 528, -177);
		screenGraphics.drawLine(x3, y3, cursorX, index == GameState.leftIndex ? baseY : innerTop);
		computePointerPosition(index, 360, 177);
		screenGraphics.drawLine(x3, y3, cursorX, cursorY);
		int x4 = cursorX;
		int y4 = cursorY;
		computePointerPosition(index, 528, 177);
		screenGraphics.drawLine(x4, y4, cursorX, index == GameState.leftIndex ? baseY : innerTop);
		if(index == GameState.leftIndex) {
			screenGraphics.drawArc((energy >> 1)+ coinCount - 20, innerTop - 10, 40, 20, 0, -180);
			return;
		} else {
			screenGraphics.drawArc((energy >> 1) + coinCount - 30, baseY - 15, 60, 30, 0, 180);
			return;
		}
	}
}
