package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The game canvas, holding the shared static state of the game.
 */
public final class GameCanvas extends Canvas implements Runnable
{
  public static int maxTurns;
  public static int pointerY;
  private static boolean running = true;
  public static long elapsedTime = 0L;
  public static long elapsedTicks = 0L;
  public static int frame = 0;
  public static boolean active = true;
  /**
   * Length of a period in milliseconds.
   */
  public static long frameDelay = 90000L;
  /**
   * Remaining time of the current period in milliseconds.
   */
  public static long defaultTimeLimit = frameDelay;
  public static int tickCounter = 0;
  public static boolean paused2 = false;
  public static Image background = null;
  public static String[] messages;
  static int[][] layout;
  public static byte[][] mapData;
  private static int mapRow;
  private static int mapCol;
  /**
   * The current game state.
   */
  public static int gameState2;
  public static int frameDelay2 = 101;
  private static boolean pendingExit;
  private static boolean confirmPending;
  private static Sprite dataPanelA = new Sprite();
  private static Image cursorImage;
  private static Image arrowImage;
  private static Image backgroundImage3;
  private static Image arrowImage2;
  private static Image smallArrowImage;
  public static int skillLevel = 0;
  private static int contentTop;
  private static boolean drawBlocked;
  static String[] labels;
  private static boolean paused3;
  public static int menuCursor;
  public static int menuRow;
  public static int menuColumn;
  public static int scrollY;
  public static int scrollLimit;
  private static int menuOffset;
  private static int menuSelection;
  private static int subSelection;
  private static int lengthIndex;
  private static int pickSlot;
  private static int[] selectedTeams;
  static boolean demoMode;
  public static int kitCombination;
  private static int skillSetting;
  public static int tacticSetting;
  public static int formationSetting;
  public static boolean aiEnabled;
  public static int barX;
  public static int barY;
  private static boolean needsRedraw;
  private static int savedPosX;
  private static int savedPosY;
  /**
   * The current period; 99 and 100 mark the extra phases after the periods.
   */
  public static int hintIndex;
  public static long lastUpdate;
  private static long lastClockTime;
  public static int cellSize;
  public static int attackTag;
  public static int warningTime;
  public static int dayCount;
  public static int dayValue;
  private static int slideOffset;
  private static boolean afterDialog;
  private static boolean eventSent;
  private static int checksumA;
  private static int checksumB;
  protected static int originX;
  protected static int originY;
  /**
   * Camera mode: 0 set by setPaused, 1 following an actor, 2 moving to a
   * fixed point.
   */
  private static int cameraState;
  private static boolean snapToTarget;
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
  public static int animCount;
  static int soundOption;
  static int vibrationOption;
  static int cameraOption;
  static int radarOption;
  static int pitchLayout;
  static int weatherOption;
  public static int savedScoreA;
  public static int savedScoreB;
  public static boolean eventDone;
  public static int hintCount;
  public static int keys;
  static byte[] lineHeights;
  public static int eventTimer;
  public static int eventStep;
  public static boolean eventActive;
  private static long[] keyPressTimes;
  static int keyState;
  private static byte randomSeed;
  public static int battleMode;
  public static short[][] cellCounts;
  /**
   * The number of records in actionBuffer (six bytes each).
   */
  private static int extraSlots;
  private static byte[] actionBuffer;
  private static byte[] levels;
  private static byte[] hudData;
  private static boolean showHints;
  private static boolean hintsVisible;
  private static byte[] codeTable;
  private static short[] edgeScores;
  private static short[] rowScores;
  private static short[] colScores;
  private static byte successCount;
  private static byte failCount;
  private static int choiceIndex;
  private static int menuPhase;
  private static int currentTile;
  private static boolean canUndo;
  private static int rowIndex;
  private static int codeMode;
  private static int totalCount;
  private static int rankLevel;
  private static boolean extraRule;
  public static int savedDistance;
  public static int savedDistance2;
  private static int bitMask;
  public static boolean invert;
  private static int bestIndex;
  public static int animationTicks;
  private static int slotIndex;
  private static byte[] slotData;

  /**
   * Switches to the given game state and prepares it.
   */
  public static void setState2( int newState ) {
    // Closing the old state is skipped whenever state 3 is involved on either side, so entering or
    // leaving state 3 keeps whatever the previous state had prepared.
    if ( gameState2 != 3 && newState != 3 ) {
      closeState();
    }
    // Leaving state 103 puts the tactic and formation back to 5 and the skill setting to 2, before
    // the new state is stored.
    if ( gameState2 == 103 ) {
      tacticSetting = 5;
      formationSetting = 5;
      skillSetting = 2;
    }
    gameState2 = newState;
    needsRedraw = true;
    menuSelection = 0;
    menuOffset = 0;
    subSelection = 0;
    contentTop = 96;
    scrollY = 0;
    labels = null;
    if ( newState == 103 ) {
      if ( codeMode != 0 ) {
        // With a nonzero code mode every code table entry is set to -1; currentTile is set to -2
        // on each pass, so only its final value matters.
        for ( int iLoop = 0; iLoop < codeTable.length; iLoop++ ) {
          codeTable[iLoop] = -1;
          currentTile = -2;
        }
      }
      mapRow = 0;
      if ( codeMode == 0 ) {
        mapCol = 0;
      } else if ( rankLevel != 2 && rankLevel != 4 ) {
        if ( rankLevel != 0 && rankLevel != 3 ) {
          if ( rankLevel == 1 ) {
            mapCol = 0;
          }
        } else {
          mapCol = 32;
        }
      } else {
        mapCol = 16;
      }
      pickSlot = 0;
      // Both selected teams start on the same map entry, and only pick slot 0 is loaded here.
      selectedTeams[0] = selectedTeams[1] = mapData[mapRow][mapCol];
      loadTeam( pickSlot, selectedTeams[0], 0 );
      return;
    }
    if ( newState != 124 && newState != 53 ) {
      if ( newState == 106 ) {
        // Example: with a line height of 13 for lineHeights[1], the content starts at 182 - 13 - 2
        // - 13 = 154.
        contentTop = 182 - lineHeights[1] - 2 - 13;
        int recordCount = extraSlots;
        // each record is six bytes long
        for ( int iLoop = 0; iLoop < recordCount; iLoop++ ) {
          // A record counts only when bytes 0 and 2 agree and both player indexes at offsets 1 and
          // 5 are below 11, which keeps them inside the eleven player slots.
          if ( actionBuffer[iLoop * 6] == actionBuffer[iLoop * 6 + 2] && actionBuffer[iLoop * 6 + 1] < 11 && actionBuffer[iLoop * 6 + 5] < 11 ) {
            // A side byte of 0 credits team A and any other value credits team B; tallies for the
            // code mode are kept for team A, and only failures are counted for team B.
            if ( actionBuffer[iLoop * 6] == 0 ) {
              if ( codeMode != 0 ) {
                successCount++;
                edgeScores[actionBuffer[iLoop * 6 + 1]]++;
                // An assist index of -1 or 0 counts as no assist, so slot 0 never gets one.
                if ( actionBuffer[iLoop * 6 + 5] != -1 && actionBuffer[iLoop * 6 + 5] != 0 ) {
                  rowScores[actionBuffer[iLoop * 6 + 5]]++;
                }
              }
              GameState.teamA.players[actionBuffer[iLoop * 6 + 1]].goals++;
              if ( actionBuffer[iLoop * 6 + 5] != -1 && actionBuffer[iLoop * 6 + 5] != 0 ) {
                GameState.teamA.players[actionBuffer[iLoop * 6 + 5]].assists++;
              }
            } else {
              if ( codeMode != 0 ) {
                failCount++;
              }
              GameState.teamB.players[actionBuffer[iLoop * 6 + 1]].goals++;
              if ( actionBuffer[iLoop * 6 + 5] != -1 && actionBuffer[iLoop * 6 + 5] != 0 ) {
                GameState.teamB.players[actionBuffer[iLoop * 6 + 5]].assists++;
              }
            }
          }
        }
        for ( int side = 0; side < 2; side++ ) {
          for ( int slot = 0; slot < 11; slot++ ) {
            GameState team = side == 0 ? GameState.teamA : GameState.teamB;
            // The divisor is half the hudData entry for the chosen length; an entry below 2 makes
            // it 0 and the rating divisions below throw ArithmeticException.
            int divisor = hudData[lengthIndex] / 2;
            // Example with divisor 1: 6 passes, 3 tackles, 4 shots, no saves, one goal, no assists
            // and a team A win give 6 + 2 + 1 + 1 + 0 + 1 + 0 + 1 = 12, which the clamp below
            // lowers to 10.
            team.players[slot].rating = 6 + team.players[slot].passCount / (3 * divisor) + team.players[slot].tackleCount / (3 * divisor) + team.players[slot].shotCount / (4 * divisor)
                + team.players[slot].saveCount / (2 * divisor) + (team.players[slot].goals + 1) / 2 + (team.players[slot].assists + 1) / 2
                + (team == GameState.teamA ? 1 : -1) * (GameState.teamA.score > GameState.teamB.score ? 1 : GameState.teamA.score < GameState.teamB.score ? -1 : 0);
            // ratings are kept between 3 and 10
            if ( team.players[slot].rating < 3 ) {
              team.players[slot].rating = 3;
            } else if ( team.players[slot].rating > 10 ) {
              team.players[slot].rating = 10;
            }
            if ( codeMode != 0 && side == 0 ) {
              // Running average over choiceIndex earlier values, scaled by 100. Example: a stored
              // 700 with choiceIndex 2 and a new rating of 10 gives (1000 + 1400) / 3 = 800.
              colScores[slot] = (short) ((team.players[slot].rating * 100 + colScores[slot] * choiceIndex) / (choiceIndex + 1));
            }
          }
        }
        // 7 after a team A win, 5 after a loss, 6 after a draw.
        totalCount = 6 + (GameState.teamA.score > GameState.teamB.score ? 1 : GameState.teamA.score < GameState.teamB.score ? -1 : 0);
        return;
      }
      if ( newState != 114 && newState != 126 ) {
        if ( newState == 101 ) {
          menuSelection = skillLevel;
          demoMode = false;
          pendingExit = false;
          codeMode = 0;
          GameState.firstSide = 0;
          GameState.secondSide = 1;
          return;
        }
        if ( newState == 130 ) {
          menuCursor = 0;
          return;
        }
        if ( newState == 125 ) {
          if ( slotIndex == 0 ) {
            Sprite.showMessage( 0, -3, 0, 0, 0, false, -1 );
            return;
          }
          menuSelection = slotIndex;
          loadTeam( 0, slotData[menuSelection * 2 + 1], 0 );
          return;
        }
        if ( newState == 104 && codeMode != 0 ) {
          kitCombination = 0;
          loadTeam( 0, codeTable[selectedTeams[0]], kitCombination / 2 );
          loadTeam( 1, codeTable[selectedTeams[1]], kitCombination % 2 );
          if ( levels[0] == levels[1] ) {
            kitCombination = 1;
            loadTeam( 1, codeTable[selectedTeams[1]], 1 );
            return;
          }
        } else {
          if ( newState == 102 || newState == 120 ) {
            return;
          }
          if ( newState == 110 ) {
            canUndo = false;
            new StringBuffer().append( "cl_sav" ).append( rankLevel ).toString();
            return;
          }
          if ( newState == 113 ) {
            int count = 0;
            pendingExit = true;
            if ( bitMask == 0 ) {
              pendingExit = false;
            }
            // Shifts the mask left and keeps only nine bits, so after nine calls any mask ends up
            // 0.
            bitMask = bitMask << 1 & 0x1ff;
            return;
          }
          if ( newState == 137 ) {
            demoMode = false;
          }
        }
        return;
      }
      if ( newState == 114 && (choiceIndex != 7 || rankLevel > 2) ) {
        new StringBuffer().append( "cl_sav" ).append( rankLevel ).toString();
      }
      if ( codeMode == 1 ) {
        // In code mode 1 a row holds four tiles, otherwise sixteen; the column is taken from
        // currentTile only when choiceIndex is 0, and from bestIndex otherwise.
        rowIndex = currentTile >> 2;
        menuSelection = rowIndex;
      } else {
        rowIndex = currentTile >> 4;
        menuSelection = rowIndex;
        subSelection = (choiceIndex == 0 ? currentTile : bestIndex) % 16;
      }
      applySelection();
      menuPhase = 0;
      return;
    }
    // Reached only for states 124 and 53.
    menuSelection = 1;
  }

  private static void resetBoard2() {
    GameState.teamA.controlType = 0;
    GameState.teamB.controlType = 1;
    if ( battleMode == 3 ) {
      GameState.teamA.controlType = 1;
    } else if ( battleMode == 2 ) {
      GameState.teamA.tactic = savedPosX;
      GameState.teamA.formation = savedPosY;
    }
    // firstSide and possession both follow invert, and secondSide is always the other of 0 and 1.
    GameState.firstSide = invert ? 0 : 1;
    GameState.possessionSide = GameState.firstSide;
    GameState.secondSide = 1 - GameState.firstSide;

    GameState.teamA.facingUp = invert;
    GameState.teamB.facingUp = !invert;
    GameState.halted = false;
    GameState.tickCount = 0;
    for ( int iLoop = 0; iLoop < 12; iLoop++ ) {
      cellCounts[0][iLoop] = 0;
      cellCounts[1][iLoop] = 0;
    }

    // keep the scores of the previous match before clearing them
    savedDistance = GameState.teamA.score;
    savedDistance2 = GameState.teamB.score;
    GameState.teamA.score = 0;
    GameState.teamB.score = 0;

    extraSlots = 0;
    GameState.activeEvent = null;
    GameState.queuedEvent = null;
    Piece.holder = null;
    Piece.targets[0] = null;
    Piece.targets[1] = null;
    Piece.targetFlags[0] = false;
    Piece.targetFlags[1] = false;
    GameState.selectedIndex = -1;
    for ( int side = 0; side < 2; side++ ) {
      for ( int slot = 0; slot < 11; slot++ ) {
        GameState.teams[side].players[slot].setAnimation( 0 );
        GameState.teams[side].players[slot].resetState();
        GameState.teams[side].players[slot].fatigue = 0;
      }
    }
  }

  /**
   * Resets the play values when a match starts.
   */
  private static void startGame() {
    resetBoard2();
    for ( int side = 0; side < 2; side++ ) {
      GameState.teams[side].shotTotal = 0;
      GameState.teams[side].passTotal = 0;
    }
    GameState.kickoffDone = false;
    // Skill levels below 2 start the tutorial step at -2, higher levels at -1.
    GameState.tutorialStep = skillLevel < 2 ? -2 : -1;
    if ( battleMode == 4 ) {
      Actor.setBallPosition( 83968, 0 );
      refreshView( true );
      GameState.restartType = 0;
    }
    else {
      if ( battleMode != 2 && battleMode != 6 ) {
        GameState.resetPlay();
        GameState.restartType = -1;
        GameState.previousRestartType = GameState.restartType;
        if ( !demoMode ) {
          // Outside demo mode the camera is aimed at a fixed point and the ball is placed at the
          // origin for the kickoff.
          setCursorTarget( true, 0x740, 0x20, 0, -1 );
          refreshView( true );
          setFrame( 0, 2 );
          GameState.startSituation( 0xe, GameState.possessionSide, 0, 0 );
          Actor.setBallPosition( 0, 0 );
        }
        else {
          GameState.situationActive = false;
          GameState.situationTimer = 0;
          centerOn( 0x19600, 0, 0 );
          setCursorTarget( true, maxTurns, pointerY, 0, -1 );
          refreshView( true );
        }
        // All eleven players of both sides are placed on one row near the centre, with the spot
        // chosen by the pitch layout, and made ready with no ball.
        for ( int slot = 0; slot < 11; slot++ ) {
          Piece actorA = invert ? GameState.teamA.players[slot] : GameState.teamB.players[slot];
          ((Actor) actorA).worldX = pitchLayout == 0 ? 0x1a00 : 0x2000;
          ((Actor) actorA).worldY = pitchLayout == 0 ? -0x1a000 : -0x19600;
          actorA.aiState = 4;
          actorA.setReady( true );
          actorA.hasBall = false;
          Piece actorB = invert ? GameState.teamB.players[slot] : GameState.teamA.players[slot];
          ((Actor) actorB).worldX = pitchLayout == 0 ? 0x2400 : 0x2a00;
          ((Actor) actorB).worldY = pitchLayout == 0 ? -0x1a000 : -0x19600;
          actorB.aiState = 4;
          actorB.setReady( true );
          actorB.hasBall = false;
        }
      }
      else {
        GameState.startSituation( 2, GameState.possessionSide, 0, 0 );
      }
      // nextPhase increments hintIndex, so setting 0 here makes the match start in phase 1.
      hintIndex = 0;
      nextPhase();
      refreshClock();
    }
    // Demo mode goes straight to phase 99 and a type 8 situation, replacing whatever kickoff was
    // set up above.
    if ( demoMode ) {
      hintIndex = 99;
      GameState.roundCounter = 0;
      GameState.possessionSide = 0;
      GameState.teamA.facingUp = true;
      GameState.teamB.facingUp = false;
      Actor.setBallPosition( 0x19600, 0x100 );
      refreshView( true );
      GameState.startSituation( 8, GameState.possessionSide, 0x19500, 0x100 );
    }
    eventTimer = 0;
    eventStep = 0;
    eventActive = false;
    eventDone = false;
  }

  /**
   * Restarts play after a break.
   */
  public static void restartRound() {
    GameCanvas.setState( 5 );
    if ( !aiEnabled ) {
      updateViewport( originX, originY );
      renderSprites();
    } else {
      initAiBoard();
    }
    drawOverlay( true );
    active = true;
    Piece.lastActionTime = 0L;
    Piece.actionCount = 0;
    // Sixteen cell flags are randomized, but only the first eleven indexes are player slots, so
    // the players' timers and animations are reset only there.
    for ( int iLoop = 0; iLoop < 0x10; iLoop++ ) {
      randomizeCellFlag( 0, iLoop );
      if ( iLoop < 0xb ) {
        Piece actorA = GameState.teamA.players[iLoop];
        GameState.teamB.players[iLoop].actionTimer = 0;
        actorA.actionTimer = 0;
        GameState.teamA.players[iLoop].setAnimation( 0 );
        GameState.teamB.players[iLoop].setAnimation( 0 );
      }
    }
    cellSize = 0;
  }

  /**
   * Returns true when the match is decided at the end of the current phase.
   */
  public static boolean canAdvance() {
    boolean result = false;
    if ( hintIndex == 2 ) {
      // After phase 2, or phase 4, the match is decided when no further phases are enabled, when
      // the scores differ without the extra rule, or when with the extra rule the scores differ
      // from the saved earlier scores in swapped order.
      result = !showHints
          || GameState.teamA.score != GameState.teamB.score
          && !extraRule
          || extraRule && (GameState.teamB.score != savedDistance
          || GameState.teamA.score != savedDistance2);
    } else if ( hintIndex == 4 ) {
      result = !hintsVisible
          || GameState.teamA.score != GameState.teamB.score
          && !extraRule
          || extraRule && (GameState.teamB.score != savedDistance
          || GameState.teamA.score != savedDistance2);
    } else if ( hintIndex == 99 ) {
      // Phases 99 and 100 always end the match; any other phase never does.
      result = true;
    } else if ( hintIndex == 100 ) {
      result = true;
    }
    return result;
  }

  /**
   * Ends the current phase and either finishes the match or starts the next
   * phase.
   */
  private static void advanceTurn() {
    if ( canAdvance() ) {
      if ( GameCanvas.gameState2 != 0x8b ) {
        restartRound();
      }
      frameDelay2 = 0x6a;
      // The counter stops at 255.
      if ( animationTicks < 255 ) {
        animationTicks++;
      }
    } 
    else {
      // An undecided phase 4 leads into phase 99; any other undecided phase swaps possession and
      // sides and starts the next phase.
      if ( hintIndex == 4 ) {
        hintIndex = 99;
        GameState.roundCounter = 0;
        GameState.situationActive = false;
        GameState.possessionSide = 0;
        GameState.teamA.facingUp = true;
        GameState.teamB.facingUp = false;
        GameState.startSituation( 8, GameState.possessionSide, 0x19500, 0x100 );
      } else {
        GameState.possessionSide = 1 - GameState.possessionSide;
        GameState.teamA.facingUp = !GameState.teamA.facingUp;
        GameState.teamB.facingUp = !GameState.teamB.facingUp;
        GameState.startSituation( 2, GameState.possessionSide, 0, 0 );
        nextPhase();
      }
    }
    try {
      stopSound();
    } catch ( Exception ex ) {
      // the sound could not be stopped; nothing else to do
    }
  }

  /**
   * Returns whether player a is in the lead or not
   */
  public static boolean isPlayerAhead() {
    if ( hintIndex == 99 ) {
      if ( extraRule ) {
        // With the extra rule the totals include the saved scores of the previous match.
        if ( GameState.teamA.score + savedDistance > GameState.teamB.score + savedDistance2 ) {
          return true;
        }
        return false;
      } else if ( GameState.teamA.score > GameState.teamB.score ) {
        return true;
      }
      return false;
    }
    if ( !extraRule && GameState.teamA.score > GameState.teamB.score
        || extraRule && (GameState.teamA.score + savedDistance > GameState.teamB.score + savedDistance2
                         ||
        GameState.teamA.score + savedDistance == GameState.teamB.score + savedDistance2 && (invert && savedDistance > GameState.teamB.score || !invert && GameState.teamA.score > savedDistance2))
    ) {
      return true;
    }
    return false;
  }

  /**
   * Starts the next phase and resets its clock.
   */
  private static void nextPhase() {
    hintIndex++;
    lastUpdate = defaultTimeLimit;
    // Example: 90000 ms gives 90 seconds, so cellSize is 1 minute and attackTag is 30 seconds.
    attackTag = (int) lastUpdate / 1000;
    cellSize = attackTag / 60;
    attackTag %= 60;
    afterDialog = false;
    eventSent = false;
    slideOffset = 0;
    // Phase 1 picks from 2 to 3 and later phases from 2 to 5, using randomRange's own meaning of
    // its arguments.
    dayCount = randomRange( 2, 1 + (hintIndex == 1 ? 2 : 4) );
    dayValue = 0;
    // Phases 1 and 2 end at 45 minutes plus the added time, later phases at 15 minutes.
    warningTime = hintIndex <= 2 ? 45 + dayCount : 15;
  }

  /**
   * Advances the match clock and ends the phase when its time is up.
   */
  private static void updateTimer() {

    // -- The clock only runs while play is going on
    if ( frame == 1 || GameState.restartType != 0 ) {
      // The reference time keeps moving forward while the clock is stopped, so a pause is not
      // later taken off the remaining time.
      lastClockTime = System.currentTimeMillis();
      return;
    }

    if ( battleMode == 2 || battleMode == 6 ) {
      return;
    }
    if ( hintIndex == 99 ) {
      return;
    }

    if ( !eventSent ) {
      long currentTime = System.currentTimeMillis();
      // The jukebox is stopped only on the first update of a full period, when the remaining time
      // still equals the period length.
      if ( lastUpdate == frameDelay ) {
        GameCanvas.stopJukebox();
      }

      // The time since the last update is taken off the remaining time; once it goes below zero it
      // is held at 0 and the game leaves through state 0x14d.
      lastUpdate -= currentTime - lastClockTime;
      if ( lastUpdate < 0 ) {
        lastUpdate = 0;
        setState2( 0x14d );
        setState( 2 );
        paused2 = false;
        return;
      }
      GameCanvas.defaultTimeLimit = lastUpdate;
      lastClockTime = currentTime;
      attackTag = (int) lastUpdate / 1000;
      cellSize = attackTag / 60;
      attackTag %= 60;
    }

    // From the end of regular time on, dayCount and dayValue hold the added time that is left.
    // Example: warning time 47 at 45:20 gives 2 minutes and 40 seconds.
    if ( cellSize >= (hintIndex <= 2 ? 45 : 15) ) {
      afterDialog = true;
      dayCount = warningTime - cellSize;
      int backup = 0;
      dayValue = (60 - attackTag) % 60;
      if ( dayValue == 0 ) {
        dayCount++;
      }
      if ( dayCount <= 0 ) {
        dayValue = 0;
        dayCount = 0;
      }
    }

    // -- End the phase once the ball may be stopped
    if ( cellSize >= warningTime ) {
      int ballSeen = 0;
      // The phase ends when the ball is inside x = ±0x10800, or beyond it with the last touches by
      // one side; only then, and if the last touch was not action 0xd, is situation 9 started.
      if ( ((Actor) Actor.ball).worldX > 0x10800 || ((Actor) Actor.ball).worldX < -0x10800 ) {
        if ( ((Actor) Actor.ball).worldX > 0x10800 ) {
          if ( Piece.lastTouch != null && !GameState.teams[Piece.lastTouch.team.sideIndex].facingUp && Piece.previousTouch != null && !GameState.teams[Piece.previousTouch.team.sideIndex].facingUp
              ||
          GameState.restartType != 0 && GameState.restartType == 3 && !GameState.teams[Piece.lastTouch.teamIndex].facingUp ) {
            ballSeen = 1;
          }
        } else if ( ((Actor) Actor.ball).worldX < -0x10800 ) {
          if ( Piece.lastTouch != null && GameState.teams[Piece.lastTouch.team.sideIndex].facingUp && Piece.previousTouch != null && GameState.teams[Piece.previousTouch.team.sideIndex].facingUp
              ||
          GameState.restartType != 0 && GameState.restartType == 3 && GameState.teams[GameState.lastTouchSide].facingUp ) {
            ballSeen = 1;
          }
        }
      } else {
        ballSeen = 1;
      }

      if ( ballSeen != 0 && (Piece.lastTouch == null && Piece.receiver == null || Piece.lastTouch != null && Piece.lastTouch.action != 0xd) )
      {
        GameState.startSituation( 9, GameState.possessionSide, ((Actor) Actor.ball).worldX, ((Actor) Actor.ball).worldY );
        eventSent = true;
      }
      // The clock display is held at the final minute once time is up.
      cellSize = warningTime;
      attackTag = 0;
    }

    // -- Add the minutes of the earlier periods
    if ( hintIndex == 2 ) {
      // Phase 2 shows 45 minutes more and phase 4 shows 15 more, so the clock continues from the
      // earlier periods.
      cellSize += 45;
    } else if ( hintIndex == 4 ) {
      cellSize += 15;
    }

    drawClock();

    // Players get the clock only during the first 15 seconds of each minute.
    if ( attackTag < 15 ) {
      if ( battleMode == 4 ) {
        GameState.teamB.keeper.updateClock( cellSize );
        return;
      }

      for ( int slot = 10; slot >= 0; slot-- ) {
        if ( battleMode != 6 || GameState.tutorialStep < 33 || GameState.teamA.players[slot].onPitch ) {
          GameState.teamA.players[slot].updateClock( cellSize );
        }
        if ( battleMode != 2 && (battleMode != 6 || slot == 0 || GameState.restartType != 0 || GameState.tutorialStep >= 33 && slot == 9) ) {
          GameState.teamB.players[slot].updateClock( cellSize );
        } else if ( slot == 0 ) {
          GameState.teamB.keeper.updateClock( cellSize );
        }
      }
    }
  }

  /**
   * Updates all actors, teams and players for one frame.
   */
  private static void updateGame() {
    int index;

    for ( index = Actor.actorCount - 1; index >= 0; index-- ) {
      Actor actor1;
      // Only actors in update mode 0 are animated here.
      if ( (actor1 = Actor.actors[index]).updateMode == 0 ) {
        actor1.animate();
      }
    }

    Piece.updateAll();

    // While the game is frozen, only the ball moves on; rules, teams and players wait.
    if ( GameState.isFrozen() ) {
      Actor.ball.advance();
      return;
    }
    GameState.updateRules();

    GameState.teamA.updateTeam();
    GameState.teamB.updateTeam();

    for ( index = 10; index >= 0; index-- ) {
      if ( battleMode != 6 || GameState.tutorialStep < 33 || GameState.teamA.players[index].onPitch || GameState.tutorialStep == 40 ) {
        GameState.teamA.players[index].update();
      }
      // In battle mode 2, and in most steps of mode 6, team B is updated only through its keeper.
      if ( battleMode != 2 && (battleMode != 6 || index == 0 || GameState.restartType != 0 || GameState.tutorialStep >= 33 && index == 9
          || GameState.reserveActive && (index == 10 || index == 9 || index == 8)) ) {
        GameState.teamB.players[index].update();
      } else if ( index == 0 ) {
        GameState.teamB.keeper.update();
      }
    }

    Actor.ball.advance();
  }

  public static void setPaused(boolean isPause) {
    cameraState = 0;
    blinkOn = isPause;
  }

  /**
   * Moves the camera to the given point and keeps it on the given actor.
   */
  public static void setFocusTarget( boolean isPause, Actor focus, int x, int y, int speed, int fID ) {
    focusTarget = focus;
    animCount = fID;
    setCursorTarget( isPause, x, y, speed, -1 );
    snapToTarget = true;
  }

  /**
   * Makes the camera follow the given actor.
   */
  public static void setFocusTarget( boolean isPause, Actor focus, boolean snapToTarget ) {
    cameraState = 1;
    blinkOn = isPause;
    focusTarget = focus;
    followingFocus = snapToTarget;
  }

  /**
   * Sets the camera's target position. The frame delay gives the speed of the
   * move; a frame index from 0 to 7 shifts the point in that direction.
   */
  public static void setCursorTarget( boolean isPause, int x, int y, int frameDelay, int frameIndex ) {

    switch ( frameIndex ) {
    case 0: {
      x -= 29;
      y -= 20;
      break;
    }
    case 1: {
      y -= 20;
      break;
    }
    case 2: {
      x += 29;
      y -= 20;
      break;
    }
    case 3: {
      x += 29;
      break;
    }
    case 4: {
      x += 29;
      y += 20;
      break;
    }
    case 5: {
      y += 20;
      break;
    }
    case 6: {
      x -= 29;
      y += 20;
      break;
    }
    case 7: {
      x -= 29;
      break;
    }
    }

    cameraState = 2;
    blinkOn = isPause;
    snapToTarget = false;

    // -- Set up the camera for panning to the desired location
    if ( targetX != x - 88 || targetY != y - 110 ) {
      targetX = x - 88;
      targetY = y - 110;
      targetX = clamp( targetX, 0, checksumA );
      targetY = clamp( targetY, 0, checksumB );

      int deltaX = Math.abs( targetX - originX );
      int deltaY = Math.abs( targetY - originY );
      // A straight horizontal or vertical move takes the plain speed; otherwise the longer axis
      // gets the speed and the shorter one is scaled to keep a straight line. Values are in 1/256
      // pixels. Example: speed 8 and distances of 100 and 50 give steps of 2048 and 1024.
      if ( deltaX == 0 || deltaY == 0 ) {
        offsetX = clamp( frameDelay, 0, deltaX ) << 8;
        offsetY = clamp( frameDelay, 0, deltaY ) << 8;
      } 
      else if ( deltaX > deltaY ) {
        offsetX = clamp( frameDelay, 0, deltaX ) << 8;
        offsetY = (offsetX * deltaY) / deltaX;
      } 
      else {
        offsetY = clamp( frameDelay, 0, deltaY ) << 8;
        offsetX = (offsetY * deltaX) / deltaY;
      }
      // The step sizes above are magnitudes; their sign comes from the direction of the move.
      if ( targetX < originX ) {
        offsetX = -offsetX;
      }
      if ( targetY < originY ) {
        offsetY = -offsetY;
      }
      stepCount = 1;
      startX = originX;
      startY = originY;
    }
  }

}
