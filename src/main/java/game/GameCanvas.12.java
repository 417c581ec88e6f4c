package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameState = 1;
    public static int mode = 0;
    public static int subState;
    private static Image cachedImage;
    private static GameData module = new GameData();
    private static boolean pauseHandled;
    private static boolean resumeRequested;
    public static boolean optionFlag;
    private static int viewGroup;
    // [0] is the player's team, [1] its current opponent
    private static int[] playerMatch;
    public static boolean interrupted;
    public static boolean resumeInGame;
    private static boolean needsRepaint;
    private static StringBuffer textBuffer;
    public static int layoutX;
    public static int layoutY;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int layoutCenterX;
    public static int layoutCenterY;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int heldKeys;
    public static String[][] texts;
    private static boolean soundEnabled;
    public static Player[] players;
    public static int currentSound;
    private static byte[][] teamStats;
    private static byte[] bracket;
    private static byte[] roundOffsets;
    private static byte[] teamSlot;
    private static byte[] scoreValues;
    private static short[][][] rankings;
    private static short[] ownScores;
    private static short[] ownRatings;
    private static short[] ownPoints;
    private static int round;
    private static int playerTeam;
    private static byte[] fixtures;
    private static int fixtureCount;
    private static boolean eliminated;
    private static int teamCount;
    private static int seasonIndex;
    private static int competitionType;
    private static boolean homeFlip;
    public static boolean playerAtHome;
    private static byte[][] schedule;
    private static byte[] standingsOrder;
    private static int playerPosition;
    private static int lastCompetition;
    private static byte[] competitionResults;
    private static boolean hidden;
    boolean resumeSound = false;
    int pausedSound;
    static int redrawFrames;

    // Plays the current round: group matches for rounds 0-2, knockout matches for rounds 3-6.
    private static void playRound() {
        fixtureCount = 0;
        for (int i = 0; i < 64; i++) {
            fixtures[i] = -1;
        }
        if (round < 3) {
            for (int group = 0; group < teamCount / 4; group++) {
                // Group rounds pair the four teams of each group so every pair meets once: round 0
                // plays 0-1 and 2-3, round 1 plays 0-2 and 1-3, round 2 plays 0-3 and 1-2.
                byte result = playMatch(group * 4, group * 4 + round + 1);
                // A result of 3 is a home win, 2 a draw, anything else an away win. Column
                // 5-result and 1+result mirror each other, so a home win bumps home column 2 and
                // away column 4, a draw bumps column 3 for both, and a result of 1 bumps home
                // column 4 and away column 2.
                teamStats[group * 4][5 - result]++;
                teamStats[group * 4 + round + 1][1 + result]++;
                if (result == 3) {
                    // Column 1 holds league points: 3 for a win, 1 each for a draw.
                    teamStats[group * 4][1] += 3;
                } else if (result == 2) {
                    teamStats[group * 4][1]++;
                    teamStats[group * 4 + round + 1][1]++;
                } else {
                    teamStats[group * 4 + round + 1][1] += 3;
                }
                // Second match of the group this round: (4-round)/2 against 3-round/2 gives 2-3,
                // 1-3 and 1-2 for rounds 0, 1 and 2.
                byte secondResult = playMatch(group * 4 + (4 - round) / 2, group * 4 + 3 - round / 2);
                teamStats[group * 4 + (4 - round) / 2][5 - secondResult]++;
                teamStats[group * 4 + 3 - round / 2][1 + secondResult]++;
                if (secondResult == 3) {
                    teamStats[group * 4 + (4 - round) / 2][1] += 3;
                } else if (secondResult == 2) {
                    teamStats[group * 4 + (4 - round) / 2][1]++;
                    teamStats[group * 4 + 3 - round / 2][1]++;
                } else {
                    teamStats[group * 4 + 3 - round / 2][1] += 3;
                }
            }
            // Group tables are settled after the last group round, or after round 0 when
            // competitionType is 2 and homeFlip is set. That branch returns without touching
            // fixtures, so fixtureCount stays 0.
            if (round == 2 && competitionType != 2 || round == 0 && competitionType == 2 && homeFlip) {
                for (int group = 0; group < teamCount / 4; group++) {
                    byte[] points = new byte[4];
                    short[] tiebreaks = new short[4];
                    for (int i = 0; i < 4; i++) {
                        points[i] = teamStats[group * 4 + i][1];
                        tiebreaks[i] = goalDifference(teamStats[group * 4 + i], 5);
                    }
                    byte[] order = {0, 1, 2, 3};
                    // Exchange sort, descending by points and then by tiebreak. It is not stable,
                    // so teams level on both keep no defined order.
                    for (int i = 0; i < 4; i++) {
                        for (int j = i + 1; j < 4; j++) {
                            if (points[i] < points[j] || points[i] == points[j] && tiebreaks[i] < tiebreaks[j]) {
                                byte tmpPoints = points[i];
                                points[i] = points[j];
                                points[j] = (byte) tmpPoints;
                                byte tmpOrder = order[i];
                                order[i] = order[j];
                                order[j] = (byte) tmpOrder;
                                short tmpTiebreak = tiebreaks[i];
                                tiebreaks[i] = tiebreaks[j];
                                tiebreaks[j] = (short) tmpTiebreak;
                            }
                        }
                    }
                    if (group * 4 <= playerTeam && playerTeam <= group * 4 + 3) {
                        // On a full tie the player's team takes second place
                        if (order[3] + group * 4 == playerTeam) {
                            if (points[3] == points[1] && tiebreaks[3] == tiebreaks[1]) {
                                byte swap = order[3];
                                order[3] = order[1];
                                order[1] = (byte) swap;
                            }
                        } else if (order[2] + group * 4 == playerTeam && points[2] == points[1] && tiebreaks[2] == tiebreaks[1]) {
                            byte swap = order[2];
                            order[2] = order[1];
                            order[1] = (byte) swap;
                        }
                        // Only the top two of a group go through, and eliminated is only
                        // recomputed for the player's own group.
                        if (order[0] + group * 4 != playerTeam && order[1] + group * 4 != playerTeam) {
                            eliminated = true;
                        } else {
                            eliminated = false;
                        }
                    }
                    // The bracket keeps two 16-slot halves chosen by season parity. Each group
                    // writes its winner to an even slot and its runner-up to the next odd slot.
                    bracket[seasonIndex % 2 * 16 + group * 2] = (byte) (order[0] + group * 4);
                    bracket[seasonIndex % 2 * 16 + group * 2 + 1] = (byte) (order[1] + group * 4);
                }
                // Swaps each runner-up in the first half of the groups with a winner further on.
                // With teamCount 32, slot 2g+1 (runner-up of group g) trades with slot 2g+8
                // (winner of group g+4), for g from 0 to 3.
                for (int group = 0; group < teamCount / 8; group++) {
                    byte swap = bracket[seasonIndex % 2 * 16 + group * 2 + 1];
                    bracket[seasonIndex % 2 * 16 + group * 2 + 1] = bracket[seasonIndex % 2 * 16 + group * 2 + teamCount / 4];
                    bracket[seasonIndex % 2 * 16 + group * 2 + teamCount / 4] = (byte) swap;
                }
                return;
            }
        } else if (round < 7) {
            // Starts as eliminated and is cleared only if the player's team wins its match. A
            // player already out stays eliminated.
            eliminated = true;
            // 2^(6-round) matches: 8 in round 3 down to 1 in round 6. Each match reads slot pairs
            // at roundOffsets[round-3] and writes one winner to roundOffsets[round-2], so
            // roundOffsets needs round-2 entries up to 4.
            for (int match = 0; match < power(2, 6 - round); match++) {
                if (playMatch(bracket[roundOffsets[round - 3] + match * 2], bracket[roundOffsets[round - 3] + match * 2 + 1]) == 3) {
                    bracket[roundOffsets[round - 2] + match] = bracket[roundOffsets[round - 3] + match * 2];
                    if (bracket[roundOffsets[round - 3] + match * 2] == playerMatch[0]) {
                        eliminated = false;
                    }
                } else {
                    bracket[roundOffsets[round - 2] + match] = bracket[roundOffsets[round - 3] + match * 2 + 1];
                    if (bracket[roundOffsets[round - 3] + match * 2 + 1] == playerMatch[0]) {
                        eliminated = false;
                    }
                }
            }
        }
    }

    // Builds the fixture list of the current round and finds the player's opponent.
    private static void buildFixtures() {
        fixtureCount = 0;
        for (int i = 0; i < 64; i++) {
            fixtures[i] = -1;
        }
        if (round < 3) {
            for (int group = 0; group < teamCount >> 2; group++) {
                // Each fixture takes 4 bytes, of which only the first two (home, away) are set.
                // The 64-byte array holds 16 fixtures, and unused bytes stay -1.
                fixtures[fixtureCount * 4] = (byte) (group * 4);
                fixtures[fixtureCount * 4 + 1] = (byte) (group * 4 + round + 1);
                fixtureCount++;
                fixtures[fixtureCount * 4] = (byte) (group * 4 + (4 - round) / 2);
                fixtures[fixtureCount * 4 + 1] = (byte) (group * 4 + 3 - round / 2);
                fixtureCount++;
            }
            for (int i = 0; i < teamCount >> 1; i++) {
                if (fixtures[i << 2] == playerMatch[0]) {
                    playerMatch[1] = fixtures[(i << 2) + 1];
                    // The home side is the first team of a fixture unless homeFlip is set.
                    playerAtHome = !homeFlip;
                    return;
                }
                if (fixtures[(i << 2) + 1] == playerMatch[0]) {
                    playerMatch[1] = fixtures[i << 2];
                    playerAtHome = homeFlip;
                    return;
                }
            }
            // If the player's team is not found, playerMatch[1] keeps its old value.
            return;
        }
        if (round < 7) {
            for (int match = 0; match < power(2, 6 - round); match++) {
                fixtures[fixtureCount * 4] = bracket[roundOffsets[round - 3] + match * 2];
                fixtures[fixtureCount * 4 + 1] = bracket[roundOffsets[round - 3] + match * 2 + 1];
                if (fixtures[fixtureCount * 4] == playerMatch[0]) {
                    playerMatch[1] = fixtures[fixtureCount * 4 + 1];
                    playerAtHome = !homeFlip;
                } else if (fixtures[fixtureCount * 4 + 1] == playerMatch[0]) {
                    playerMatch[1] = fixtures[fixtureCount * 4];
                    playerAtHome = homeFlip;
                }
                fixtureCount++;
            }
        }
    }

    /**
     * Only meant for non-negative exponents; a zero or negative exponent returns 1.
     */
    private static int power(int base, int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }

    private static void resetTournament() {
        round = 0;
        for (int i = 0; i < teamStats.length; i++) {
            for (int j = 0; j < 8; j++) {
                teamStats[i][j] = 0;
            }
        }
        for (int i = 0; i < bracket.length; i++) {
            bracket[i] = -1;
        }
    }

    private static void clearOwnStats() {
        for (int i = 0; i < ownScores.length; i++) {
            ownScores[i] = 0;
        }
        for (int i = 0; i < ownRatings.length; i++) {
            ownRatings[i] = 0;
        }
        for (int i = 0; i < ownPoints.length; i++) {
            ownPoints[i] = 0;
        }
        for (int i = 0; i < scoreValues.length; i++) {
            scoreValues[i] = 0;
        }
    }

    // Fills the three ranking lists (value, packed index) and sorts each by value, descending.
    private static void buildRankings() {
        // For competitionType above 2, only half of the teams are shown, taken from the half
        // selected by viewGroup. localTeam then becomes the player's index within that half.
        int teamsShown = competitionType <= 2 ? teamCount : teamCount >> 1;
        int groupSize = competitionType <= 2 ? 0 : teamCount >> 1;
        int localTeam = playerTeam;
        int includeOwn = 1;
        if (groupSize != 0) {
            localTeam = playerTeam % groupSize;
            // The player's own entries are added only when viewing the player's half.
            includeOwn = viewGroup == playerTeam / groupSize ? 1 : 0;
        }
        int[] counts;
        (counts = new int[3])[0] = (teamsShown << 1) + (includeOwn != 0 ? 14 : 0);
        counts[1] = teamsShown + (includeOwn != 0 ? 15 : 0);
        counts[2] = 10 + (includeOwn != 0 ? 11 : 0);
        rankings = new short[3][][];
        rankings[0] = new short[counts[0]][2];
        rankings[1] = new short[counts[1]][2];
        rankings[2] = new short[counts[2]][2];
        for (int row = 0; row < counts[0]; row++) {
            // From the player's team on, rows shift by one team so the player's stats rows are
            // skipped. Their slots at the end are filled from ownScores instead.
            if (row >> 1 >= localTeam && includeOwn != 0) {
                if (row >> 1 >= localTeam && row < (teamsShown << 1) - 2) {
                    if (row % 2 == 0) {
                        // An even row gets s/3 + s%3 and an odd row gets s/3. For example, s = 8
                        // gives 4 and 2.
                        rankings[0][row][0] = (short) (teamStats[viewGroup * groupSize + (row + 2 >> 1)][7] / 3
                                + teamStats[viewGroup * groupSize + (row + 2 >> 1)][7] % 3);
                        rankings[0][row][1] = 10;
                    } else {
                        rankings[0][row][0] = (short) (teamStats[viewGroup * groupSize + (row + 2 >> 1)][7] / 3);
                        rankings[0][row][1] = 9;
                    }
                    // Low byte is a key (10 or 9 here, the own entry's index otherwise) and high
                    // byte is the team index. List 2 reads the high byte back to spot own-team
                    // rows.
                    rankings[0][row][1] |= row + 2 >> 1 << 8;
                } else if (row >= (teamsShown << 1) - 2) {
                    rankings[0][row][1] = (short) (row - ((teamsShown << 1) - 2));
                    rankings[0][row][1] |= localTeam << 8;
                    rankings[0][row][0] = ownScores[row - (teamsShown << 1) + 2];
                }
            } else {
                if (row % 2 == 0) {
                    rankings[0][row][0] = (short) (teamStats[viewGroup * groupSize + (row >> 1)][7] / 3 + teamStats[viewGroup * groupSize + (row >> 1)][7] % 3);
                    rankings[0][row][1] = 10;
                } else {
                    rankings[0][row][0] = (short) (teamStats[viewGroup * groupSize + (row >> 1)][7] / 3);
                    rankings[0][row][1] = 9;
                }
                rankings[0][row][1] |= row >> 1 << 8;
            }
        }
        for (byte index = 0; index < counts[1]; index++) {
            if (index >= localTeam && includeOwn != 0) {
                if (index >= localTeam && index < teamsShown - 1) {
                    rankings[1][index][1] = (short) rankingKey(index + 1);
                    rankings[1][index][1] |= index + 1 << 8;
                    // Derived from the team's even row in list 0 as half of it, rounded up: 5
                    // gives 3.
                    rankings[1][index][0] = (short) (rankings[0][index + 1 << 1][0] / 2 + rankings[0][index + 1 << 1][0] % 2);
                } else if (index >= teamsShown - 1) {
                    rankings[1][index][1] = (short) (index - (teamsShown - 1));
                    rankings[1][index][1] |= localTeam << 8;
                    rankings[1][index][0] = ownRatings[index - (teamsShown - 1)];
                }
            } else {
                rankings[1][index][1] = (short) rankingKey(index);
                rankings[1][index][1] |= index << 8;
                rankings[1][index][0] = (short) (rankings[0][index << 1][0] / 2 + rankings[0][index << 1][0] % 2);
            }
        }
        // List 2 is built after lists 0 and 1 have been sorted in earlier passes, so its entries
        // come from their top rows. Reordering this loop changes which entries it copies.
        for (int list = 0; list < 3; list++) {
            if (list == 2) {
                int source = 0;
                for (byte index = 0; index < counts[2]; index++) {
                    if (index < 10) {
                        // The 800 added to scoreValues makes these values larger than any score up
                        // to 800 entered elsewhere.
                        rankings[2][index][0] = (short) (scoreValues[index] + 800);
                        if (index == 5) {
                            // Entries 0 to 4 come from list 0 and entries 5 to 9 from list 1, each
                            // scanned from its top again.
                            source = 0;
                        }
                        // Skip entries that belong to the player's own team
                        for (; (rankings[index < 5 ? 0 : 1][source][1] & 0xff00) >> 8 == localTeam; source++) {}
                        rankings[2][index][1] = rankings[index < 5 ? 0 : 1][source][1];
                        source++;
                    } else {
                        rankings[2][index][1] = (short) (index - 10);
                        rankings[2][index][1] |= localTeam << 8;
                        rankings[2][index][0] = ownPoints[index - 10];
                    }
                }
            }
            for (int first = 0; first < counts[list]; first++) {
                for (int second = first + 1; second < counts[list]; second++) {
                    if (rankings[list][first][0] < rankings[list][second][0]) {
                        short[] swap = rankings[list][first];
                        rankings[list][first] = rankings[list][second];
                        rankings[list][second] = swap;
                    }
                }
            }
        }
    }

    private static void allocateLeague() {
        // Only a half-by-half table. Both divisions share it, so they have the same number of
        // teams and play the same pairings.
        schedule = new byte[teamCount >> 1][teamCount >> 1];
        standingsOrder = new byte[teamCount];
    }

    private static void resetStats() {
        round = 0;
        for (int i = 0; i < teamCount; i++) {
            for (int j = 0; j < 8; j++) {
                teamStats[i][j] = 0;
            }
        }
    }

    private static void clearTeamSlots() {
        for (int i = 0; i < teamCount; i++) {
            teamSlot[i] = -1;
        }
    }

    // Builds a round-robin table: schedule[home][away] is the round in which the two teams meet.
    private static void generateSchedule() {
        int half = teamCount >> 1;
        for (int i = 0; i < half; i++) {
            for (int j = 0; j < half; j++) {
                schedule[i][j] = 0;
            }
        }
        for (byte row = 1; row < half; row++) {
            schedule[0][row] = row;
        }
        for (byte row = 1; row < half - 1; row++) {
            for (int column = row + 1; column < half; column++) {
                // Tries the round after the one used by the row above and wraps past half-1 back
                // to 1. It moves on while the round is already taken by an earlier team against
                // column row.
                byte matchRound = (byte) (schedule[row - 1][column] + 1);
                int placed = 0;
                while (placed == 0) {
                    if (matchRound > half - 1) {
                        matchRound -= half - 1;
                    }
                    int taken = 0;
                    for (int k = 0; k < row; k++) {
                        if (schedule[k][row] == matchRound) {
                            taken = 1;
                            matchRound++;
                            break;
                        }
                    }
                    if (taken == 0) {
                        placed = 1;
                    }
                }
                schedule[row][column] = matchRound;
            }
        }
    }

    private static void buildLeagueFixtures() {
        // Clears only teamCount*2 bytes: 4 bytes for each of the teamCount/2 fixtures of a round
        // across both divisions.
        for (int i = 0; i < teamCount * 2; i++) {
            fixtures[i] = -1;
        }
        int count = 0;
        for (int division = 0; division < 2; division++) {
            for (int home = 0; home < teamCount >> 1; home++) {
                for (int away = 0; away < teamCount >> 1; away++) {
                    // Rounds in schedule start at 1. Listing round+1 here while playLeagueRound
                    // plays matches equal to round means the list shows the next round to be
                    // played.
                    if (schedule[home][away] == round + 1) {
                        // The second division's teams are numbered from 16, so teamCount/2 must
                        // not exceed 16.
                        fixtures[4 * count] = (byte) (division == 0 ? home : home + 16);
                        fixtures[4 * count + 1] = (byte) (division == 0 ? away : away + 16);
                        if (fixtures[count * 4] == playerMatch[0]) {
                            playerMatch[1] = fixtures[count * 4 + 1];
                            playerAtHome = true;
                        } else if (fixtures[count * 4 + 1] == playerMatch[0]) {
                            playerMatch[1] = fixtures[count * 4];
                            playerAtHome = false;
                        }
                        count++;
                    }
                }
            }
        }
        // Uses playerMatch[1] even if the player had no match this round, in which case it holds
        // the previous opponent.
        prepareOpponent(1, teamSlot[playerMatch[1]], 0);
    }

    private static void playLeagueRound() {
        fixtureCount = 0;
        int half = teamCount >> 1;
        for (int division = 0; division < 2; division++) {
            int offset = division == 0 ? 0 : 16;
            for (int home = 0; home < half; home++) {
                for (int away = 0; away < half; away++) {
                    if (schedule[home][away] == round) {
                        byte result = playMatch(home + offset, away + offset);
                        teamStats[home + offset][5 - result]++;
                        teamStats[away + offset][1 + result]++;
                        if (result == 3) {
                            teamStats[home + offset][1] += 3;
                        } else if (result == 2) {
                            teamStats[home + offset][1]++;
                            teamStats[away + offset][1]++;
                        } else {
                            teamStats[away + offset][1] += 3;
                        }
                    }
                }
            }
        }
    }

    // Sorts each division by points, then by tiebreak, and finds the player's position.
    private static void sortStandings() {
        int half = teamCount >> 1;
        byte[] points = new byte[teamCount];
        short[] tiebreaks = new short[teamCount];
        for (int i = 0; i < teamCount; i++) {
            standingsOrder[i] = (byte) i;
            points[i] = teamStats[i][1];
            tiebreaks[i] = goalDifference(teamStats[i], 5);
        }
        for (int division = 0; division < 2; division++) {
            // Each division is sorted on its own: indices 0 to half-1 and 16 upward. Teams never
            // move between divisions.
            for (int i = division == 0 ? 0 : 16; i < half + (division == 0 ? 0 : 16); i++) {
                for (int j = i + 1; j < half + (division == 0 ? 0 : 16); j++) {
                    if (points[i] < points[j] || points[i] == points[j] && tiebreaks[i] < tiebreaks[j]) {
                        byte tmpPoints = points[i];
                        points[i] = points[j];
                        points[j] = (byte) tmpPoints;
                        byte tmpOrder = standingsOrder[i];
                        standingsOrder[i] = standingsOrder[j];
                        standingsOrder[j] = (byte) tmpOrder;
                        short tmpTiebreak = tiebreaks[i];
                        tiebreaks[i] = tiebreaks[j];
                        tiebreaks[j] = (short) tmpTiebreak;
                    }
                }
            }
        }
        for (int i = 0; i < teamCount; i++) {
            if (standingsOrder[i] == playerMatch[0]) {
                // This is an index in the whole array, so a second-division player's position is
                // 16 or more.
                playerPosition = i;
            }
        }
    }

    private static void recordCompetitionResult() {
        int competition = competitionType;
        // Two bytes per competition: a set flag, then the slot of the player's team.
        competitionResults[competition * 2] = 1;
        competitionResults[competition * 2 + 1] = teamSlot[playerMatch[0]];
        lastCompetition = competition;
    }

    protected final void hideNotify() {
        hidden = true;
        heldKeys = 0;
        // Leaving the screen during play or in subState 50 opens menu 3. Play only switches to
        // state 2 if it is not already there.
        if (gameState == 4 || gameState == 2 && subState == 50) {
            if (gameState == 2 && subState == 50) {
                resumeInGame = true;
            } else {
                setState(2);
            }
            openMenu(3);
            interrupted = true;
        }
        try {
            // Only these sounds are noted for resuming, and only if they were actually playing.
            if (currentSound == 12 || currentSound == 0 || currentSound == 10 || currentSound == 10) {
                // 400 is Player.STARTED
                if (players[currentSound].getState() == 400) {
                    resumeSound = true;
                }
                pausedSound = currentSound;
            }
            // Inside the try so a failing player cannot stop hideNotify. resumeSound then keeps
            // whatever was set before the failure.
            stopAllSounds();
        } catch (Exception ignored) {}
        System.gc();
    }

    protected final void showNotify() {
        hidden = false;
        needsRepaint = true;
        if (gameState == 5 && !pauseHandled) {
            resumeRequested = true;
        }
        if (gameState == 1) {
            viewGroup = 1;
        }
        // Returning to these screens while viewing group 0 switches the view to group 1.
        if (gameState == 2 && (subState == 124 || subState == 53) && viewGroup == 0 || gameState == 9) {
            viewGroup = 1;
        }
        refreshScreen();
        System.gc();
        if (soundEnabled && resumeSound) {
            // Only sound 12 is resumed outside the game state, and not in state 6. resumeSound is
            // cleared even when nothing replays.
            if (gameState == 4 || pausedSound == 12 && gameState != 6) {
                playSound(pausedSound);
            }
            resumeSound = false;
        }
        // Forces a few frames of redraw after the screen comes back.
        redrawFrames = 3;
    }
}
