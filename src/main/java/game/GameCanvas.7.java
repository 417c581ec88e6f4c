package game;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static int maxTurns;
	public static int pointerY;
	public static long elapsedTicks = 0L;
	public static int statusCode = 0;
	private static Graphics screenGraphics;
	private static Image logoImage;
	private static Image backgroundImage2;
	private static Image spareImage;
	static Graphics spareGraphics;
	public static byte[] cardIds;
	public static String statusText;
	private static boolean centerText;
	private static boolean extraFlag;
	private static int checksumA;
	private static int checksumB;
	protected static int originX;
	protected static int originY;
	private static int velocityX;
	private static int velocityY;
	private static int cameraState;
	private static boolean dwelling;
	private static boolean blinkOn;
	private static Actor focusTarget;
	private static boolean followingFocus;
	private static int targetX;
	private static int targetY;
	private static int offsetX;
	private static int offsetY;
	private static int stepCount;
	private static int startX;
	private static int startY;
	public static boolean atTarget;
	public static int animCount;
	public static boolean moved;
	static byte[] levelBytes;
	static Image bufferImage;
	static Graphics bufferGraphics;
	static Image layer1Tiles;
	static Image floorImage;
	private static int cachedLeft;
	private static int cachedTop;
	private static int cachedRight;
	private static int cachedBottom;
	static boolean needsRedraw2;
	static byte[][] frameCache;
	static int frameCursor;
	static int rangeStart;
	static int rangeLength;
	static long nextUpdateTime;
	static int cellCols;
	static int blinkTimer;
	static byte[] cellGrid;
	static short[] cellOrder;
	static int hudOffsetF;
	static Image[] cellImages;
	static int[] pixelIndices;
	static int[] paletteScale;
	private static long[] keyPressTimes;
	private static byte randomSeed;
	private static Random random;

	public static void updateCamera(boolean snap) {
		if (blinkOn) {
			snap = true;
			blinkOn = false;
		}

		if (cameraState == 0) {
			if ((Piece.selectedPiece != null && (Piece.selectionStage > 2 || GameState.phase != 0))
					|| Piece.pendingPiece != null) {
				if (Piece.selectedPiece != null)
					focusTarget = Piece.selectedPiece;
				else
					focusTarget = Piece.pendingPiece;

				followingFocus = true;
			} else {
				focusTarget = Actor.mainActor;
				followingFocus = false;
			}
		}

		if (cameraState == 0 || cameraState == 1) {
			int focusX = focusTarget.worldX;
			int focusY = focusTarget.worldY;
			if (cameraState == 0) {
				// Clamps the focus so the camera stops following past the edge of the play field;
				// moved records whether this clamp took effect.
				if (GameState.phase == 0)
					focusY = clamp(focusY, -79360, 79360);
				else if (GameState.phase == 5)
					focusY = clamp(focusY, -84480, 84480);

				// Phase 3 leaves the camera where it is, after the focus has been picked but
				// before any target is computed.
				if (GameState.phase == 3) {
					return;
				}

				if (focusY != focusTarget.worldY || focusX != focusTarget.worldX)
					moved = true;
				else
					moved = false;
			}

			projectPoint(focusX, focusY, 0);
			offsetX = maxTurns - focusTarget.anchorX;
			offsetY = pointerY - focusTarget.anchorY;
			// The target keeps the projected focus point at a fixed spot on the 176x220 screen;
			// the pieces' direction then nudges it by a tile step of 29x20.
			targetX = maxTurns - 88;
			targetY = pointerY - 110;
			if (followingFocus && !moved) {
				Piece piece;
				switch ((piece = (Piece) focusTarget).direction) {
					case 0 :
						targetX -= 29;
						targetY -= 20;
						break;
					case 1 :
						targetY -= 20;
						break;
					case 2 :
						targetX += piece.board.flipped ? 29 : 0;
						targetY -= piece.board.flipped ? 20 : 0;
						break;
					case 3 :
						targetX += piece.board.flipped ? 29 : 0;
						break;
					case 4:
						targetX += 29;
						targetY += 20;
						break;
					case 5 :
						targetY += 20;
						break;
					case 6 :
						targetX -= piece.board.flipped ? 0 : 29;
						// On a flipped board, directions 2/3 and 6/7 swap which side gets the
						// 29/20 nudge, so the lead-in points the same way on screen either way.
						targetY += piece.board.flipped ? 0 : 20;
						break;
					case 7 :
						targetX -= piece.board.flipped ? 0 : 29;
						break;
				}
			}
		}

		if (snap) {
			needsRedraw2 = true;
			originX = targetX;
			originY = targetY;
			velocityX = 0;
			velocityY = 0;
		} else if (cameraState == 2) {
			atTarget = false;
			// Scripted pan: offsets are in 1/256 units per step, so with offsetX = 512 each step
			// adds 2 pixels times the step count.
			int nextX = startX + (offsetX * stepCount >> 8);
			int nextY = startY + (offsetY * stepCount >> 8);
			// If the next step would pass the target, it lands exactly on it rather than
			// overshooting.
			if (crossesLine(targetX, targetY, originX, originY, nextX, nextY)) {
				originX = targetX;
				originY = targetY;
			} else if (originX == targetX && originY == targetY) {
				atTarget = true;
				// Once at the target, animCount counts dwell frames; when it runs out, the camera
				// returns to following, and in phase 1 the next update snaps.
				if (dwelling && --animCount <= 0) {
					cameraState = 1;
					dwelling = false;
					if (GameState.phase == 1)
						blinkOn = true;
				}
			} else {
				originX = nextX;
				originY = nextY;
				++stepCount;
			}
		} else {
			int dx = targetX - originX;
			int dy = targetY - originY;
			int stepX = clampDelta(dx, offsetX);
			int stepY = clampDelta(dy, offsetY);
			// A step against the previous frame's motion is dropped, so the camera never reverses
			// direction in one frame and jitters around the target.
			if (velocityX > 0 && stepX < 0 || velocityX < 0 && stepX > 0)
				stepX = 0;

			if (velocityY > 0 && stepY < 0 || velocityY < 0 && stepY > 0)
				stepY = 0;

			originX += stepX;
			originY += stepY;
			velocityX = stepX;
			velocityY = stepY;
		}

		// checksumA and checksumB act as the maximum origin, keeping the view inside the map.
		originX = clamp(originX, 0, checksumA);
		originY = clamp(originY, 0, checksumB);
		// The marker anchor depends on which horizontal band of the map the camera is in.
		if (originX < 503) {
			Actor.marker.anchorX = 95;
			Actor.marker.anchorY = 496;
		} else if (originX < 1175) {
			Actor.marker.anchorX = 913;
			Actor.marker.anchorY = 770;
		} else if (originX < 1848) {
			Actor.marker.anchorX = 1440;
			Actor.marker.anchorY = 46;
		} else {
			Actor.marker.anchorX = 2258;
			Actor.marker.anchorY = 320;
		}
	}

	/**
	 * A delta larger than the limit is replaced by the limit plus 1 (deltas under 16) or plus 2,
	 * keeping the sign; e.g. delta -40, limit 10 gives -12.
	 */
	private static int clampDelta(int delta, int limit) {
		if (Math.abs(delta) > Math.abs(limit)) {
			delta = (delta < 0 ? -1 : 1)
					* ((Math.abs(delta) < 16 ? 1 : 2) + Math.abs(limit));
		}

		return delta;
	}

	private static void updateViewport(int x, int y) {
		// Viewport in 16-pixel tiles; right and bottom are inclusive, so a 176x220 view spans 12
		// by 14 tiles plus a partial one.
		int left = x >> 4;
		int top = y >> 4;
		int right = x + 176 >> 4;
		int bottom = y + 220 >> 4;
		if (needsRedraw2) {
			needsRedraw2 = false;
			redrawRegion(left, top, right, bottom);
			cachedLeft = left;
			cachedTop = top;
			cachedRight = right;
			cachedBottom = bottom;
		} else {
			int dStart;
			int dEnd;
			// Only the newly exposed column strip is redrawn; this assumes the view moved less
			// than its own width since the last frame, or stale tiles remain.
			if (cachedLeft != left || cachedRight != right) {
				if (cachedLeft >= left && cachedRight >= right) {
					dStart = left;
					dEnd = cachedLeft - 1;
				} else {
					dStart = cachedRight + 1;
					dEnd = right;
				}

				redrawRegion(dStart, top, dEnd, bottom);
				cachedLeft = left;
				cachedRight = right;
			}

			if (cachedTop != top || cachedBottom != bottom) {
				if (cachedTop >= top && cachedBottom >= bottom) {
					dStart = top;
					dEnd = cachedTop - 1;
				} else {
					dStart = cachedBottom + 1;
					dEnd = bottom;
				}

				redrawRegion(left, dStart, right, dEnd);
				cachedTop = top;
				cachedBottom = bottom;
			}
		}

		// The buffer wraps around, so the visible area may be split into up to four pieces
		int srcX = x % 192;
		int srcY = y % 240;
		int endX = (x + 176) % 192;
		int endY = (y + 220) % 240;
		if (endX > srcX) {
			if (endY > srcY) {
				// With no wrap on either axis the view is a single copy from the buffer.
				drawClippedLayer(srcX, srcY, 176, 220, 0, 0);
			} else {
				drawClippedLayer(srcX, srcY, 176, 220 - endY, 0, 0);
				drawClippedLayer(srcX, 0, 176, endY, 0, 220 - endY);
			}
		} else if (endY > srcY) {
			drawClippedLayer(srcX, srcY, 176 - endX, 220, 0, 0);
			drawClippedLayer(0, srcY, endX, 220, 176 - endX, 0);
		} else {
			drawClippedLayer(srcX, srcY, 176 - endX, 220 - endY, 0, 0);
			drawClippedLayer(srcX, 0, 176 - endX, endY, 0, 220 - endY);
			drawClippedLayer(0, srcY, endX, 220 - endY, 176 - endX, 0);
			drawClippedLayer(0, 0, endX, endY, 176 - endX, 220 - endY);
		}

		screenGraphics.setClip(0, 0, 176, 220);
	}

	private static void redrawRegion(int left, int top, int right, int bottom) {
		// The level is 144 tiles wide; rowSkip moves index from one past the right column to the
		// left column of the next row.
		int index = top * 144 + left;
		int rowSkip = 143 - right + left;
		int py = (top << 4) % 240;
		int px = (left << 4) % 192;

		for (int row = top; row <= bottom; ++row) {
			int tx = px;

			for (int col = left; col <= right; ++col) {
				byte cellA = levelBytes[index];
				// The second layer starts 7344 bytes in, which is 144 x 51, so both layers share
				// the same tile grid.
				byte cellB = levelBytes[7344 + index];
				// -1 marks an empty cell; the top two bits are the flip flags and the low six bits
				// a tile number in an 8-column sheet.
				if (cellA != -1) {
					int flags = Sprite.transform((cellA & 128) != 0, (cellA & 64) != 0);
					byte tileIndex;
					int tileRow = ((tileIndex = (byte) (cellA & 63)) & 255) / 8;
					int tileCol = (tileIndex & 255) - tileRow * 8;
					int srcX = tileCol << 4;
					int srcY = tileRow << 4;
					bufferGraphics.setClip(tx, py, 16, 16);
					if (flags == 0) {
						bufferGraphics.drawImage(layer1Tiles, tx - srcX, py - srcY,
								0);
					} else {
						bufferGraphics.drawRegion(layer1Tiles, srcX, srcY, 16, 16,
								flags, tx, py, 0);
					}
				}

				if (cellB != -1) {
					int flags = Sprite.transform((cellB & 128) != 0, (cellB & 64) != 0);
					byte tileIndex;
					int cellRow = ((tileIndex = (byte) (cellB & 63)) & 255) / 8;
					int cellCol = (tileIndex & 255) - cellRow * 8;
					int srcX = cellCol << 4;
					int srcY = cellRow << 4;
					bufferGraphics.setClip(tx, py, 16, 16);
					if (flags == 0) {
						bufferGraphics.drawImage(floorImage, tx - srcX, py - srcY, 0);
					} else {
						bufferGraphics.drawRegion(floorImage, srcX, srcY, 16, 16,
								flags, tx, py, 0);
					}
				}

				tx += 16;
				if (tx >= 192) {
					tx -= 192;
				}

				++index;
			}

			index += rowSkip;
			py += 16;
			if (py >= 240) {
				py -= 240;
			}
		}

	}

	private static void drawClippedLayer(int srcX, int srcY, int w, int h, int dstX,
			int dstY) {
		screenGraphics.setClip(dstX, dstY, w, h);
		// Drawing the whole buffer offset under a clip copies just the requested rectangle.
		screenGraphics.drawImage(bufferImage, dstX - srcX, dstY - srcY, 0);
	}

	private static void loadCellImages() {
		int[][] palettes;
		(palettes = new int[4][])[0] = new int[3];
		palettes[0][0] = 0;
		palettes[0][1] = 0;
		palettes[0][2] = 1;
		palettes[1] = new int[133];
		palettes[1][130] = 13;
		palettes[1][131] = 10;
		palettes[1][132] = 1;
		// Reads a 13x10 block of the image; the last three entries of the array hold width, height
		// and the frame's step mode, which scalePixels keeps at the end.
		backgroundImage2.getRGB(palettes[1], 0, 13, 0, 0, 13, 10);
		palettes[1] = scalePixels(palettes[1], 2);
		palettes[2] = new int[3];
		palettes[2][0] = 0;
		palettes[2][1] = 0;
		palettes[2][2] = 1;
		palettes[3] = new int[133];
		palettes[3][130] = 13;
		palettes[3][131] = 10;
		palettes[3][132] = 1;
		backgroundImage2.getRGB(palettes[3], 0, 13, 0, 10, 13, 10);
		palettes[3] = scalePixels(palettes[3], 2);
		buildCellImages(palettes);
		setFrame(0, 2);
	}

	private static int[] scalePixels(int[] src, int scale) {
		readCellSize(src);
		int dstW = cellCols * scale;
		int dstH = blinkTimer * scale;
		int[] scaled;
		(scaled = new int[dstW * dstH + 3])[dstW * dstH] = dstW;
		scaled[dstW * dstH + 1] = dstH;
		scaled[dstW * dstH + 2] = src[src.length - 1];

		for (int cy = 0; cy < blinkTimer; ++cy) {
			for (int cx = 0; cx < cellCols; ++cx) {
				int color = src[cx + cy * cellCols];
				int baseX = cx * scale;
				int baseY = cy * scale;

				for (int dy = 0; dy < scale; ++dy) {
					for (int dx = 0; dx < scale; ++dx) {
						scaled[baseX + dx + (baseY + dy) * dstW] = color;
					}
				}
			}
		}

		return scaled;
	}

	private static void buildCellImages(int[][] palettes) {
		int[] colors = new int[20];
		int colorCount = 0;

		for (int p = 0; p < 4; ++p) {
			if (palettes[p] != null) {
				readCellSize(palettes[p]);
				frameCache[p] = new byte[cellCols * blinkTimer + 3];
				frameCache[p][cellCols * blinkTimer] = (byte) cellCols;
				frameCache[p][cellCols * blinkTimer + 1] = (byte) blinkTimer;
				frameCache[p][cellCols * blinkTimer + 2] = (byte) palettes[p][palettes[p].length
						- 1];

				for (int row = 0; row < blinkTimer; ++row) {
					for (int col = 0; col < cellCols; ++col) {
						int c;
						// Opaque pixels are mapped to an index into the shared color list
						if (((c = palettes[p][col + row * cellCols]) & -16777216) != 0) {
							if (colorCount == 0) {
								colors[colorCount] = c;
								frameCache[p][col + row * cellCols] = (byte) colorCount++;
							} else {
								int found;
								for (found = 0; found < colorCount
										&& colors[found] != c; ++found) {
								}

								// At most 20 distinct colors are kept; a pixel with a further new
								// color leaves its byte at 0, so it draws with the first color.
								if (found < 20) {
									if (found >= colorCount) {
										colors[found] = c;
										++colorCount;
									}

									frameCache[p][col + row * cellCols] = (byte) found;
								}
							}
						} else {
							frameCache[p][col + row * cellCols] = -1;
						}
					}
				}
			}
		}

		int[] rgb = new int[pixelIndices.length];
		// Two image slots per color, indexed by color times 2 plus the variant bit; both slots
		// currently hold the same image.
		cellImages = new Image[colorCount * 2];

		for (int k = 0; k < colorCount; ++k) {
			fillCellPixels(rgb, colors[k]);
			Image rgbImage;
			Image scaledImage;
			cellImages[k * 2 + 1] = scaledImage = Image
					.createImage(rgbImage = Image.createRGBImage(rgb, 18, 4, true),
							0, 0, 9, 4, 0);
			cellImages[k * 2 + 0] = scaledImage;
		}

		// The shade indices and scale are only needed while building these images, so they are
		// released afterwards.
		pixelIndices = null;
		paletteScale = null;
	}

	private static void updateCellCache() {
		// A new frame is revealed at most once every 50 ticks, starting only after the previous
		// reveal finished.
		if (elapsedTicks >= nextUpdateTime || cellCols == 0 || blinkTimer == 0) {
			int frameIndex = nextFrameIndex();
			if (fillCellsStep(frameCache[frameIndex],
					frameCache[frameIndex][frameCache[frameIndex].length - 1])) {
				nextUpdateTime = elapsedTicks + 50L;
				frameCursor = frameIndex;
				prepareCellOrder(frameCache[frameCursor]);
			}
		}
	}

	private static void loadCellGrid(byte[] grid) {
		prepareCellOrder(grid);

		for (int row = 0; row < 20; ++row) {
			for (int col = 0; col < 26; ++col) {
				if (col < cellCols && row < blinkTimer) {
					storeCell(col, row, grid[col + row * cellCols]);
				} else {
					storeCell(col, row, -1);
				}
			}
		}

	}

	static void setFrame(int start, int length) {
		nextUpdateTime = elapsedTicks + 50L;
		rangeStart = start;
		rangeLength = length;
		frameCursor = rangeStart;
		loadCellGrid(frameCache[frameCursor]);
	}

	private static void readCellSize(int[] cells) {
		cellCols = cells[cells.length - 3];
		blinkTimer = cells[cells.length - 2];
	}

	private static void prepareCellOrder(byte[] grid) {
		cellCols = grid[grid.length - 3];
		blinkTimer = grid[grid.length - 2];
		byte[] next;
		if ((next = frameCache[nextFrameIndex()]) != null) {
			int maxCols = next[next.length - 3];
			int maxRows = next[next.length - 2];
			if (maxCols < cellCols)
				maxCols = cellCols;

			if (maxRows < blinkTimer)
				maxRows = blinkTimer;

			hudOffsetF = maxCols * maxRows;

			// Each entry packs a cell's column in the high byte and its row in the low byte
			for (int i = 0; i < hudOffsetF; ++i) {
				// E.g. with maxCols 26, entry 27 is column 1, row 1, stored as 0x0101.
				cellOrder[i] = (short) (i % maxCols << 8 | i / maxCols & 255);
			}

		}
	}

	private static int nextFrameIndex() {
		// Cycles through rangeStart to rangeStart + rangeLength - 1, then wraps back to the start.
		return frameCursor < rangeStart + rangeLength - 1
				? frameCursor + 1
				: rangeStart;
	}

	private static boolean fillCellsStep(byte[] grid, int steps) {
		byte cols = grid[grid.length - 3];
		byte rows = grid[grid.length - 2];
		// Step mode 1 reveals up to 30 random cells per call and returns true once every cell in
		// the order list has been used.
		if (steps == 1) {
			for (int n = 0; n < 30; ++n) {
				if (hudOffsetF <= 0) {
					return true;
				}

				int orderIndex = randomRange(0, hudOffsetF - 1);
				int x = cellOrder[orderIndex] >> 8 & 255;
				int y = cellOrder[orderIndex] & 255;
				if (x < cols && y < rows) {
					storeCell(x, y, grid[x + y * cols]);
				} else {
					storeCell(x, y, -1);
				}

				// Removing the used entry keeps each cell revealed exactly once.
				for (int j = orderIndex + 1; j < hudOffsetF; ++j) {
					cellOrder[j - 1] = cellOrder[j];
				}

				--hudOffsetF;
			}
		}

		return false;
	}

	private static void storeCell(int col, int row, int value) {
		if (value != -1) {
			// Bit 5 holds a random variant flag
			int rnd;
			// Bit 5 is set for about half of the cells; drawCells uses it to pick the image
			// variant.
			value = (rnd = randomRange(0, 1)) << 5 | value;
		}

		cellGrid[col + row * 26] = (byte) value;
	}

	private static void drawCells(int startX, int startY, boolean compact) {
		try {
			int unusedCounter = 0;
			int stepX;
			int stepY;
			if (compact) {
				stepX = 6;
				stepY = 2;
			} else {
				stepX = 3;
				stepY = 3;
			}

			int rowX = startX;
			int rowY2 = startY;
			int index = 0;

			for (int row = 0; row < 20; ++row) {
				int x = rowX;
				int y = rowY2;

				for (int col = 0; col < 26; ++col) {
					byte cell;
					if ((cell = cellGrid[col + index]) != -1) {
						// Cells run up and to the right diagonally in 6,-2 pixel steps; ones off
						// the left or low edge are skipped, and reaching the right or top edge
						// ends the row.
						if (x + 9 < 0 || y + 24 >= 220) {
							x += 6;
							y -= 2;
							continue;
						}

						if (x >= 176 || y + 4 < 24) {
							break;
						}

						if (compact) {
							screenGraphics
									.drawImage(
											cellImages[((cell & 31) >> 0) * 2
													+ 1],
											x, y, 20);
						} else {
							screenGraphics.drawImage(cellImages[((cell & 31) >> 0)
									* 2 + ((cell & 224) >> 5)], x, y, 20);
						}
					}

					x += 6;
					y -= 2;
				}

				rowX += stepX;
				rowY2 += stepY;
				index += 26;
			}

		} catch (Exception ex) {
		}
	}

	private static void loadCellResource(String name) throws Exception {
		DataInputStream stream;
		(stream = new DataInputStream(name.getClass()
				.getResourceAsStream(new StringBuffer().append("/RF08").append(name)
						.toString()))).skipBytes(8);
		int width = readShortLE(stream);
		int height = readShortLE(stream);
		stream.skipBytes(10);
		stream.readUnsignedByte();
		int paletteCount;
		// Bits per palette index is the bit count of paletteCount - 1; e.g. 16 colors gives shift
		// 4 and mask 15.
		int bitsLeft = (paletteCount = stream.readUnsignedByte()) - 1;
		int mask = 1;
		int shift = 0;
		while (bitsLeft != 0) {
			bitsLeft >>= 1;
			mask <<= 1;
			shift++;
		}
		mask -= 1;
		int[] palette = new int[paletteCount];
		int maxIndex = 0;

		for (int p = 0; p < paletteCount; ++p) {
			int entry;
			int index;
			if (((entry = readIntLE(stream)) & -16777216) == 0) {
				index = -1;
			} else {
				index = (entry & '\uff00') >> 8;
				if (maxIndex < index)
					maxIndex = index;
			}

			palette[p] = index;
		}

		paletteScale = new int[paletteCount];

		for (int p = 0; p < paletteCount; ++p) {
			if (palette[p] == -1) {
				paletteScale[p] = -1;
			} else {
				// Each shade is scaled so the brightest green value becomes 256; this divides by
				// zero if every opaque entry has green 0.
				paletteScale[p] = (palette[p] << 8) / maxIndex;
			}
		}

		stream.skipBytes(4);
		// Run-length data: the high bits give the repeat count, the low bits the palette index
		int pos = 0;
		int total;
		pixelIndices = new int[total = width * height];

		int packed;
		while (pos < total) {
			int run = (packed = stream.readUnsignedByte() & 255) >> shift;
			while (true) {
				int remaining = run;
				run = remaining - 1;
				// The run count is one less than the repeat, so a count of 0 writes one pixel.
				if (remaining < 0) {
					break;
				}

				pixelIndices[pos++] = packed & mask;
			}
		}

		stream.close();
	}

	private static void fillCellPixels(int[] pixels, int color) {
		for (int i = 0; i < pixels.length; ++i) {
			int factor;
			if ((factor = paletteScale[pixelIndices[i]]) != -1) {
				// The red and blue channels scale together and green on its own, so a factor of
				// 128 halves the brightness of each channel.
				pixels[i] = -16777216
						| (color & 16711935) * factor >> 8 & 16711935
						| (color & '\uff00') * factor >> 8 & '\uff00';
			} else {
				pixels[i] = 0;
			}
		}

	}
}
