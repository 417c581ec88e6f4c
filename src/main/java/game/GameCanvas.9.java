package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

   public static long elapsedTicks;
   public static int gameState;
   public static int sceneIndex;
   public static boolean paused2;
   public static Image background;
   private static Graphics screenGraphics;
   public static int gameState2;
   private static Sprite dataPanelB;
   private static Image arrowImage;
   private static Image backgroundImage2;
   private static Image cursorImage;
   private static Sprite dataBuffer;
   private static Image smallHighlightImage;
   private static Image smallArrowImage;
   static Graphics screenBuffer;
   public static int continueCount;
   public static int textY;
   static byte[][][] animFrames;
   public static int animFrame;
   public static int lineHeight;
   public static int blinkPhase;
   static int cursorX;
   static int cursorY;
   private static int blinkTimer2;
   private static int[] best;
   public static String[] menuLabels;
   public static int hintIndex;
   protected static int originX;
   protected static int originY;
   public static int animCount;
   static int frameCursor;
   static int pageIndex;
   static int hudOffsetC;
   static int cellCols;
   static int blinkTimer;
   static int hudOffsetF;
   public static boolean menuVisible;
   public static String messageText;
   private static int gaugeWidth;
   public static long elapsedTicks2;
   public static boolean cameraLocked;
   private static int gaugeMaxWidth;
   private static int gaugeHeight;
   private static int labelOffsetX;
   private static int labelOffsetY;
   private static boolean hasWeapon;
   static String currentText2;
   public static int colorB;
   public static int colorC;
   public static boolean sliderMovingRight;
   public static int colorD;
   public static int colorE;
   public static int colorF;
   public static boolean dragging;
   public static int colorI;
   public static int bonus;
   public static boolean savedPending;
   static byte[] glyphBytes;
   public static int battleMode;
   private static byte[] actionBuffer;
   static String[] names;
   public static String[][] nameTable;
   private static byte[] codeTable;
   private static int codeMode;
   public static boolean invert;

   private static void drawProgressBar2() {
      if(battleMode == 3) {
         return;
      }

      int yOffset = 0;
      if(battleMode == 6) {
         yOffset = 10;
      }

      // The power gauge sits at y 196, lifted 10 pixels in battle mode 6; mode 3 draws no gauge at
      // all.
      screenGraphics.setClip(8, 196 - yOffset, dataPanelB.widths[3], dataPanelB.heights[3]);
      dataPanelB.drawFrame(screenGraphics, 3, 8, 196 - yOffset, 0);
      // Scales power 0..110 onto the gauge width, e.g. power 55 with gaugeMaxWidth 60 gives 30
      // pixels; power above 110 overflows the clip past the maximum width.
      gaugeWidth = GameState.activeTeam.power * gaugeMaxWidth / 110;
      screenGraphics.setClip(9, 196 + labelOffsetY - 3 - yOffset, gaugeWidth, dataPanelB.heights[0]);
      dataPanelB.drawFrame(screenGraphics, 0, 9, 196 + labelOffsetY - 3 - yOffset, 0);
      // Crossing 107 latches the flash state for 300 ticks; the latch stops the end time from
      // being pushed forward on every frame while power stays high.
      if(!cameraLocked && GameState.activeTeam.power > 107) {
         cameraLocked = true;
         elapsedTicks2 = elapsedTicks + 300L;
      }

      if(cameraLocked) {
         if(elapsedTicks < elapsedTicks2) {
            screenGraphics.setClip(9, 196 + labelOffsetY - 3 - yOffset, gaugeMaxWidth, gaugeHeight);
            // Alternates the two fill colours each tick so the full gauge flashes.
            if(elapsedTicks % 2L == 0L) {
               screenGraphics.setColor(5009376);
            } else {
               screenGraphics.setColor(75421);
            }

            screenGraphics.fillRect(9, 196 + labelOffsetY - 3 - yOffset, gaugeMaxWidth, gaugeHeight);
         } else {
            // When the flash window ends, the latch clears and power drops to zero, so the gauge
            // restarts from empty.
            cameraLocked = false;
            GameState.activeTeam.power = 0;
         }
      }

      String text = currentText2;
      if(GameState.mode == 1 && GameState.phase < 4 && battleMode != 6 && battleMode != 2) {
         int index;
         // The index is capped at 99 because actionBuffer is read in 6-byte records and only
         // records 0..99 are looked up here; a total count of 0 gives -1 and is not guarded.
         if((index = GameState.activeTeam.count + GameState.otherTeam.count - 1) > 99) {
            index = 99;
         }

         // Byte 2 of the record picks which name getCardName returns for this action.
         text = getCardName(index, actionBuffer[index * 6 + 2]);
      }

      drawTextWidth(screenGraphics, text, 8 + labelOffsetX, 196 + labelOffsetY - yOffset, 1, 5, 0);
   }

   private static void drawMenuOverlay() {
      if(hasWeapon && menuVisible) {
         Actor.menuActor.x = originX + 88;
         ((Actor)Actor.menuActor).y = 46 + originY;
         Actor.menuActor.update();
         Actor.menuActor.draw(screenGraphics, originX, originY);
         if(Actor.menuActor.finished) {
            menuVisible = false;
         }
      }

   }

   public static void setStatusText(String text) {
      currentText2 = text;
   }

   /**
    * Type 0 is the 13x10 arrow strip and type 1 the 9x7 strip; any other type leaves image null
    * and size zero.
    */
   private static void drawArrowButton(Graphics graphics, int index, int x, int y, int type, boolean pressed, boolean outline) {
      int width = 0;
      int height = 0;
      Image image = null;
      switch(type) {
      case 0:
         width = 13;
         height = 10;
         image = pressed?backgroundImage2:arrowImage;
         break;
      case 1:
         width = 9;
         height = 7;
         image = pressed?smallHighlightImage:smallArrowImage;
      }

      if(outline) {
         graphics.setClip(x - 1, y - 1, width + 2, height + 2);
         graphics.setColor(0);
         graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
      }

      graphics.setClip(x, y, width, height);
      // The strip holds one cell per index stacked vertically; shifting the image up by the cell
      // height times the index puts that cell inside the clip. Unpressed images keep a header
      // cell, hence index + 1.
      graphics.drawImage(image, x, y - (pressed?index:index + 1) * height, 0);
   }

   private static void drawIdleArrow(Graphics graphics, int index, int x, int y) {
      graphics.setClip(x, y, 13, 10);
      graphics.drawImage(arrowImage, x, y - (index + 1) * 10, 0);
   }

   private static void drawTickMark(Graphics graphics, int x, int y, int color, int flags) {
      // Bit 16 of flags raises the mark by 5 pixels.
      if((flags & 16) != 0) {
         y -= 5;
      }

      graphics.setClip(x, y, 15, 11);
      graphics.setColor(color);
      graphics.drawLine(x + 1, y + 10, x + 13, y + 10);
      graphics.fillRect(x + 13, y + 1, 2, 10);
   }

   private static void drawFrameOutline(Graphics graphics, int x, int y) {
      graphics.setClip(x - 1, y - 1, 15, 12);
      graphics.setColor(0);
      graphics.drawRect(x - 1, y - 1, 14, 11);
   }

   private static void drawSmallArrow(Graphics graphics, int index, int x, int y) {
      graphics.setClip(x, y, 9, 7);
      graphics.drawImage(smallArrowImage, x, y - (index + 1) * 7, 0);
   }

   private static void drawSmallHighlight(Graphics graphics, int index, int x, int y) {
      graphics.setClip(x, y, 9, 7);
      graphics.drawImage(smallHighlightImage, x, y - index * 7, 0);
   }

   private static void drawHighlightArrow(int index, int x, int y) {
      screenGraphics.setClip(x, y, 13, 10);
      screenGraphics.drawImage(backgroundImage2, x, y - index * 10, 0);
   }

   private static void drawHighlightArrowAt(int index, int x, int y, int flags) {
      if((flags & 16) != 0) {
         y -= 5;
      }

      screenGraphics.setClip(x, y, 13, 10);
      screenGraphics.drawImage(backgroundImage2, x, y - index * 10, 0);
   }

   /**
    * Bakes the two "best" arrows into small 2-cell images so they can be drawn later with a 0 or 1
    * index; with codeMode set, indices are remapped through codeTable first.
    */
   private static void buildArrowImages() {
      if(battleMode == 2) {
         return;
      }

      backgroundImage2 = Image.createImage(13, 20);
      screenBuffer = backgroundImage2.getGraphics();
      if(codeMode == 0) {
         drawIdleArrow(screenBuffer, best[0], 0, 0);
         drawIdleArrow(screenBuffer, best[1], 0, 10);
      } else {
         drawIdleArrow(screenBuffer, codeTable[best[0]], 0, 0);
         drawIdleArrow(screenBuffer, codeTable[best[1]], 0, 10);
      }

      // The small strip gets a solid fill first, so the arrow cells are drawn over a fixed
      // backdrop colour.
      smallHighlightImage = Image.createImage(9, 14);
      screenBuffer = smallHighlightImage.getGraphics();
      screenBuffer.setColor(3804419);
      screenBuffer.setClip(0, 0, 9, 14);
      screenBuffer.fillRect(0, 0, 9, 14);
      if(codeMode == 0) {
         drawSmallArrow(screenBuffer, best[0], 0, 0);
         drawSmallArrow(screenBuffer, best[1], 0, 7);
      } else {
         drawSmallArrow(screenBuffer, codeTable[best[0]], 0, 0);
         drawSmallArrow(screenBuffer, codeTable[best[1]], 0, 7);
      }

   }

   private static void drawMovingSprite(int x, int y, int index, int type, int offset) {
      Actor actor;
      // Offset 0 always selects the effect animation, whatever the type.
      if(offset == 0) {
         (actor = Actor.effectActor).setAnimation(24, false);
      } else {
         switch(type) {
         case 0:
            (actor = Actor.verticalActor).setAnimation(22, false);
            break;
         case 1:
            (actor = Actor.horizontalActor).setAnimation(23, false);
            break;
         case 2:
            (actor = Actor.specialActor).setAnimation(25, false);
            break;
         default:
            actor = Actor.defaultActor;
         }
      }

      actor.update();
      Sprite sprite;
      Graphics drawGraphics;
      int drawX;
      int drawY;
      boolean flipH;
      boolean flipV;
      // Types 0 and 1 draw a mirrored pair, index pixels either side of x (type 1) or y (type 0);
      // type 2 pairs a plain frame with part 26; types 3 to 6 draw one frame shifted by index,
      // flipped for 3 and 6; other types draw nothing.
      if(type == 1) {
         actor.sprite.drawFlipped(screenGraphics, x - index, y, true, false, actor.frame, 0);
         sprite = actor.sprite;
         drawGraphics = screenGraphics;
         drawX = x + index;
         drawY = y;
         flipH = false;
         flipV = false;
      } else if(type == 0) {
         actor.sprite.drawFlipped(screenGraphics, x, y - index, false, false, actor.frame, 0);
         sprite = actor.sprite;
         drawGraphics = screenGraphics;
         drawX = x;
         drawY = y + index;
         flipH = false;
         flipV = true;
      } else if(type == 2) {
         actor.sprite.drawFlipped(screenGraphics, x - index, y, false, false, actor.frame, 0);
         actor.sprite.drawPart(screenGraphics, 26, actor.frameOffset, x + index, y, 0, 0);
         return;
      } else if(type != 3 && type != 4) {
         if(type != 5 && type != 6) {
            return;
         }

         sprite = actor.sprite;
         drawGraphics = screenGraphics;
         drawX = x;
         drawY = y + (type == 5?-index:index);
         flipH = false;
         if(type != 5) {
            flipV = true;
         } else {
            flipV = false;
         }
      } else {
         sprite = actor.sprite;
         drawGraphics = screenGraphics;
         drawX = x + (type == 3?-index:index);
         drawY = y;
         flipH = type == 3;
         flipV = false;
      }

      sprite.drawFlipped(drawGraphics, drawX, drawY, flipH, flipV, actor.frame, 0);
   }

   private static void drawListScreen(int index) {
      if(index == 2) {
         return;
      }

      if(index != 0) {
         drawSoftkeys(134, false);
         // The orange band shows during two windows of the intro timer, 6..265 and 287..545, one
         // per team.
         if(GameState.introTimer > 5 && GameState.introTimer < 266 || GameState.introTimer > 286 && GameState.introTimer < 546) {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(16753664);
            screenGraphics.fillRect(0, 164, 176, 24);
            screenGraphics.setColor(0);
            screenGraphics.drawRect(-1, 164, 178, 23);
         }

         if(GameState.introTimer > 5 && GameState.introTimer < 280) {
            slideHorizontal(50, 176, 0, 3, 255);
         }

         // Counters reset exactly at tick 280, between the two team showings.
         if(GameState.introTimer - 280 == 0) {
            resetCounters();
         }

         if(GameState.introTimer > 286) {
            slideHorizontal(50, 176, 0, 3, 255);
         }
      }

      // Outside ticks 10..270 the first team is not shown; ticks 291..549 switch to the second
      // team by treating index as 2.
      if((GameState.introTimer < 10 || GameState.introTimer > 270) && index != 0) {
         if(GameState.introTimer <= 290 || GameState.introTimer >= 550) {
            return;
         }

         index = 2;
      }

      if(index == 0) {
         if(GameState.introTimer >= 10 && GameState.introTimer < 90) {
            int i2 = 0;
            int i3 = 0;
            int i4 = 0;
            animFrame++;
            // The lines grow 44 pixels per frame up to 88 and shrink back after frame 47, drawn
            // from both screen edges toward the centre.
            int i5 = (animFrame > 2?2:animFrame) * 44;
            int i6;
            if(animFrame < 47) {
               i6 = 0;
            } else if(animFrame < 49) {
               i6 = (animFrame - 2 - 45 + 1) * 44;
            } else {
               i6 = 88;
            }

            if(i5 != i6) {
               screenGraphics.setColor(-40448);
               screenGraphics.drawLine(176 - i5, 100, 176 - i6, 100);
               screenGraphics.setColor(-19712);
               screenGraphics.drawLine(i6, 106, i5, 106);
               screenGraphics.setColor(0);
               screenGraphics.drawLine(176 - i5, 101, 176 - i6, 101);
               screenGraphics.drawLine(i6, 107, i5, 107);
            }

            if(animFrame > 2) {
               if(animFrame < 46) {
                  dataBuffer.drawFrame(screenGraphics, 1, 176 - dataBuffer.widths[1] >> 1, 98, 0);
               }

               if(animFrame > 7 && animFrame < 47) {
                  int i7;
                  // Names slide in 12 pixels per frame, hold at 120 for frames 17..26, then keep
                  // moving out.
                  if(animFrame < 17) {
                     i7 = (animFrame - 2 - 5) * 12;
                  } else if(animFrame < 27) {
                     i7 = 120;
                  } else {
                     i7 = (animFrame - 2 - 15) * 12;
                  }

                  drawTextWidth(screenGraphics, names[GameState.homeIndex], i7 - 100, 85, 0, 0, 0);
                  drawHighlightArrow(GameState.homeIndex, i7 - 100 - 18, 84);
                  drawTextWidth(screenGraphics, names[GameState.awayIndex], 176 - i7 + 100, 117, 0, 2, 0);
                  drawHighlightArrow(GameState.awayIndex, 176 - i7 + 100 + 5, 116);
               }
            }

            return;
         }

         if(GameState.introTimer == 90) {
            resetCounters();
            return;
         }

         if(GameState.introTimer > 90) {
            slideVertical(152, lineHeight + 3, 80, 16753664);
            if(animFrame > 4 && animFrame < 75) {
               int i2 = animFrame - 4;
               // Text scrolls up 7 pixels per step; the step period is a third of 62 frames when
               // blinkPhase is 253, otherwise a quarter, after a 10-frame hold.
               int i3 = 62 / (blinkPhase == 253?3:4);
               screenGraphics.setClip(0, 154, 176, lineHeight + 1);
               screenGraphics.setColor(16753664);
               screenGraphics.fillRect(0, 164, 176, lineHeight + 1);
               textY = 157;
               measureTextBox(messageText, 50, 157 - (i2 <= 10?0:((i2 - 10) % i3 < 7?(i2 - 10) % i3 + (i2 - 10) / i3 * 7:(i2 - 10) / i3 * 7 + 7)), 7, 1, 0, 0, 3);
               drawCard(5, 131);
            }
         }

         return;
      }

      // invert swaps which team goes with index 1 and 2.
      int i2 = invert?index - 1:2 - index;
      drawPanel(16, 50, 144, 92);
      drawTeamPanel(i2, 0, 0, 176, 220);
      int i3;
      // i3 counts frames since this team's showing began: the name for 18 frames, the label for
      // the next 18, then each of the 11 pieces gets 20 frames.
      if((i3 = index == 1?GameState.introTimer - 10:GameState.introTimer - 280 - 10) >= 0 && i3 < 18) {
         drawTextWidth(screenGraphics, names[i2], 70, 164 + glyphBytes[1], 1, 0, 0);
      } else if(i3 >= 18 && i3 < 36) {
         drawTextWidth(screenGraphics, getString(133) + ": " + menuLabels[i2], 70, 164 + glyphBytes[1], 1, 0, 0);
      }

      for(int i4 = 0; i4 < 11; ++i4) {
         Piece piece;
         // Piece x is halved and shifted before conversion, and coordinates are scaled by 32 for
         // computePointerPosition.
         int i5 = -16 + ((piece = GameState.teams[i2].pieces[i4]).posX + 16) / 2;
         int i6 = (i3 - 36) / 20;
         computePointerPosition(i2, -(i5 << 5), piece.posY << 5);
         // The highlighted piece animates in a 10-tick cycle, visible for the first 5 ticks.
         drawCharacterSprite(cursorX, cursorY, piece.role, i6 == i4 && (i2 == 0?GameState.introTimer % 10 < 5:(GameState.introTimer - 280) % 10 < 5));
         if(i6 == i4 && i3 >= 36) {
            drawTextWidth(screenGraphics, getString(135 + piece.role) + getString(342) + nameTable[i2][i4], 70, 164 + glyphBytes[1], 1, 0, 0);
         }
      }

      if(GameState.mode - 11 > 0 && i3 < 250) {
         drawCard(5, 139);
         drawHighlightArrow(i2, 50, 170);
         screenGraphics.setClip(50, 169, 14, 11);
         screenGraphics.setColor(0);
         screenGraphics.drawRect(50, 169, 13, 10);
      }

   }

   private static void drawCharacterSprite(int x, int y, int index, boolean flag) {
      Actor actor = Actor.characterActor;
      if(gameState == 2) {
         (actor = Actor.specialActor).setAnimation(18 + index, true);
         if(index == 0) {
            y += 2;
         }
      } else if(index == 0) {
         actor.setAnimation(flag?1:6, false);
      } else if(index == 1) {
         actor.setAnimation(flag?4:9, false);
      } else if(index == 2) {
         actor.setAnimation(flag?3:8, false);
      } else {
         actor.setAnimation(flag?2:7, false);
      }

      // In state 2 the sprite only advances in gameState2 51 and on two ticks of every four.
      if(flag && (gameState != 2 || blinkTimer2 % 4 > 1 && gameState2 == 51)) {
         actor.update();
      }

      actor.sprite.drawFlipped(screenGraphics, x, y, false, false, actor.frame, 0);
   }

   private static int drawLocalizedText(Graphics graphics, int id, int x, int y, int a, int b, int c) {
      return drawTextWidth(graphics, getString(id), x, y, a, b, c);
   }

   private static int drawTextWidth(Graphics graphics, String text, int x, int y, int a, int b, int c) {
      return text == null?0:drawText(graphics, text, 0, text.length(), x, y, b, a, c);
   }

   // Lines are separated by '^' (94).
   private static int countLines(String text) {
      int lines = 1;
      int pos = -1;
      // The search starts two past the last hit, so a '^' at index 0 or right after another is not
      // counted.
      while((pos = text.indexOf(94, pos + 2)) > 0) {
         ++lines;
      }

      return lines;
   }

   private static void drawTurnBanner() {
      drawSoftkeys(continueCount < 2?53:54, false);
      ++colorB;
      if(colorB > 15) {
         colorB = 0;
      }

      String text;
      String fitted;
      countLines(fitted = fitText(text = getString(GameState.messageId), 50, 170));
      // Each line takes 10 pixels plus 5 of padding.
      int lines = countLines(fitted) * 10 + 5;
      if(animFrame < 44) {
         slideVertical(175 - lines + 22, lines, 50, 16753664);
         // Frame is capped at 43 once the slide reaches its end so later calls skip it.
         if(animFrame >= 44) {
            animFrame = 43;
         }
      }

      measureTextById(GameState.messageId, 50, 180 - lines + 23, 7, 1, 0, 0, -1);
      drawCard(5, 150 - lines + 22);
   }

   private static void drawSoftkeys(int id, boolean flag) {
      screenGraphics.setClip(0, 0, 176, 220);
      screenGraphics.setColor(0);
      if(gameState != 9) {
         screenGraphics.fillRect(0, 0, 176, 24);
         screenGraphics.fillRect(0, 220 - (flag?24:11), 176, flag?24:11);
      }

      if(id != -1) {
         // Ids 53, 54 and 134 are right-aligned at x 168; others go left at x 8.
         if(id != 53 && id != 54 && id != 134) {
            drawLocalizedText(screenGraphics, id, 8, 212, 1, 0, 0);
         } else {
            drawLocalizedText(screenGraphics, id, 168, 212, 1, 2, 0);
         }
      }

      if(id == 54 || GameState.backEnabled || battleMode == 6 && (GameState.messageId == 315 || GameState.messageId == 304)) {
         drawLocalizedText(screenGraphics, 332, 8, 212, 1, 0, 0);
      }

   }

   private static void drawNotice() {
      if(GameState.mode == 11 || GameState.mode == 16) {
         drawSoftkeys(-1, true);
      } else if(GameState.mode == 12) {
         drawSoftkeys(-1, false);
      }
   }

   private static void drawProgressSlider() {
      // The slider appears only when a ready controlled piece exists, no target is busy, and the
      // range is non-empty.
      dragging = (GameState.mode == 0 && hintIndex != 99 || GameState.sliderForced) && (Piece.activeTarget == null || Piece.activeTarget.owner.state == 0) && Piece.controlled != null && Piece.controlled.isReady() && Piece.rangeStart != Piece.rangeEnd;
      if(battleMode == 6 && GameState.eventType != 11 && GameState.eventType != 29) {
         dragging = false;
      }

      if(!dragging) {
         if(GameState.mode == 0) {
            sliderMovingRight = true;
            colorC = colorD + 30;
         }

      } else {
         int barHeight = dataPanelB.heights[2] - 2;
         colorF = 61;
         if(GameState.isPlayerTurn() && GameState.compactSlider) {
            colorF -= 24;
         }

         int span;
         // Guards against division by zero when the range collapses.
         if((span = Piece.rangeEnd - Piece.rangeStart) == 0) {
            span = 1;
         }

         // Maps a fixed span of 18432 units onto a 61-pixel bar (37 in compact mode), e.g. span
         // 36864 gives 30 pixels.
         int fillWidth = 18432 * colorF / span;
         int fillX = colorD + (-9216 - Piece.rangeStart) * colorF / span;
         if(GameState.isPlayerTurn() && GameState.compactSlider) {
            fillX += 12;
         }

         // The fill is clipped to the bar's right edge and then to the left edge.
         int fillEnd = fillX + fillWidth <= colorD + 61?fillWidth:colorD + 61 - fillX;
         if(fillX < colorD) {
            fillEnd = fillX + fillEnd - colorD;
            fillX = colorD;
         }

         // At least 2 pixels stay open so the window is always visible.
         int fillMin = fillEnd < 2?2:fillEnd;
         int fillStart = fillX - colorD > 61?61 + colorD:fillX;
         int sliderY = colorE;
         if(battleMode == 6) {
            sliderY = colorE - 10;
         }

         screenGraphics.setClip(colorD, sliderY, dataPanelB.widths[2], dataPanelB.heights[2]);
         dataPanelB.drawFrame(screenGraphics, 2, colorD, sliderY, 0);
         screenGraphics.setClip(0, 0, 176, 220);
         screenGraphics.setColor(0);
         screenGraphics.fillRect(colorD + 1, sliderY + 1, fillStart - colorD - 1, barHeight);
         screenGraphics.fillRect(fillStart + fillMin, sliderY + 1, colorD + dataPanelB.widths[2] - (fillStart + fillMin + 1), barHeight);
         byte knobWidth = dataPanelB.widths[4];
         dataPanelB.drawFrame(screenGraphics, 4, colorC - (knobWidth + 1) / 2, sliderY - 2, 0);
         // The knob freezes while a shot is being taken.
         if((Piece.shotPhase == 3 || Piece.controlled != null && Piece.controlled.action == 4) && (GameState.mode == 0 || GameState.phase == 10)) {
            return;
         }

         // The knob bounces between both ends of the bar.
         colorC += sliderMovingRight?9:-9;
         if(colorC >= colorD + 61) {
            colorC = colorD + 61;
            sliderMovingRight = false;
         } else if(colorC <= colorD) {
            colorC = colorD;
            sliderMovingRight = true;
         }

      }
   }

   private static void drawSavedMenu() {
      if(savedPending) {
         Actor.savedActor.x = colorI;
         ((Actor)Actor.savedActor).y = bonus;
         Actor.savedActor.draw(screenGraphics, originX, originY);
         Actor.savedActor.update();
         savedPending = false;
      }

   }

   private static void drawItemIcons() {
      if(GameState.subMode == 0) {
         // Up to four entries; count tracks how many ids are set, and the title sits one row above
         // them.
         int[] ids = new int[]{0, 0, 0, 0};
         int count = 0;
         switch(GameState.phase) {
         case 5:
            if(GameState.isPlayerTurn()) {
               ++count;
               ids[0] = 195;
               ++count;
               ids[1] = 196;
               ++count;
               ids[2] = 197;
               ++count;
               ids[3] = 198;
            }
            break;
         case 6:
            ++count;
            ids[0] = 203;
            ++count;
            ids[1] = 204;
            if(GameState.isPlayerTurn()) {
               ++count;
               ids[2] = 200;
            } else if(GameState.pendingPieceIndex != -1) {
               drawNameTag(GameState.activeTeam.pieces[GameState.pendingPieceIndex], true);
               // The pending tag is shown once and then cleared.
               GameState.pendingPieceIndex = -1;
            }
            break;
         case 9:
            ++count;
            ids[0] = 201;
            ++count;
            ids[1] = 199;
         }

         if(count > 0) {
            drawLocalizedText(screenGraphics, 160, 3, 184 - (count + 1) * 10, 1, 0, 0);

            for(int i2 = 0; i2 < count; ++i2) {
               drawLocalizedText(screenGraphics, ids[i2], 3, 184 + (i2 - count) * 10, 1, 0, 0);
            }
         }

      }
   }

   static {
      elapsedTicks = 0L;
      gameState = 1;
      sceneIndex = 0;
      paused2 = false;
      background = null;
      dataBuffer = new Sprite();
      continueCount = 0;
   }
}
