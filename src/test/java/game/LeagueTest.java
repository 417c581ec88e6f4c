/*
 * These tests run in name order on one program that was started once. Test a plays a whole 32-team
 * league season, checks the schedule and the sorted standings, and then steps into the next season
 * with two teams promoted and two relegated. Test b pages the overview with STAR through the
 * scorer, assist and star lists, and test c returns to the main menu and pushes a result counter
 * to its cap.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A league (competitionMode 2, competitionKind 3): two divisions of 16 over one season and into the next. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LeagueTest {
    /**
     * Booted only once, so every later test carries on from the screen the previous one left.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMainMenu();
    }

    private static int i(String name) {
        return Phone.i("GameCanvas." + name);
    }

    /**
     * rankings holds one list per overview page after the first: list 0 is scorers, 1 is assists
     * and 2 is stars. Entry [0] is the count and entry [1] packs the team slot and the player.
     */
    private static short[][] list(int n) {
        return ((short[][][]) Phone.get("GameCanvas.rankings"))[n];
    }

    /**
     * standingsOrder holds both divisions: positions 0 to 15 and 16 to 31. The pair 15/16 crosses
     * divisions, so it is skipped. The key is points × 1000 plus the 16-bit goal difference, so
     * points decide first and the goal difference breaks ties.
     */
    private static void assertStandingsSorted() {
        byte[][] stats = Competitions.teamStats();
        int[] order = Competitions.ints("GameCanvas.standingsOrder");
        for (int p = 0; p < 31; p++) {
            if (p != 15) {
                int a = stats[order[p]][1] * 1000 + (stats[order[p]][5] << 8 | stats[order[p]][6] & 0xFF);
                int b = stats[order[p + 1]][1] * 1000 + (stats[order[p + 1]][5] << 8 | stats[order[p + 1]][6] & 0xFF);
                assertTrue("points, then goal difference, at " + p, a >= b);
            }
        }
    }

    @Test
    public void a_seasonRoundRobinStandingsPromotionAndRelegation() throws Exception {
        Competitions.start(1, 0);
        assertEquals(3, i("competitionKind"));
        assertEquals(32, i("teamCount"));
        // schedule[a][b] with a < b is the round in which a meets b, so only the upper triangle is
        // read. Each of the first 16 slots must have exactly one game in each of the rounds 1 to
        // 15.
        byte[][] schedule = (byte[][]) Phone.get("GameCanvas.schedule");
        for (int round = 1; round < 16; round++) {
            for (int team = 0; team < 16; team++) {
                int games = 0;
                for (int other = 0; other < 16; other++) {
                    games += team < other && schedule[team][other] == round || other < team && schedule[other][team] == round ? 1 : 0;
                }
                assertEquals("one game a round for team " + team + " in round " + round, 1, games);
            }
        }
        for (int round = 1; round <= 15; round++) {
            Competitions.ok(116);
            Competitions.result(2, 1, 115);
            assertEquals(round, i("roundIndex"));
            // 16 fixtures means 8 games in each of the two divisions.
            assertEquals("both divisions play", 16, i("fixtureCount"));
            assertStandingsSorted();
            Competitions.ok(114);
        }
        assertEquals("the player tops division 1", 0, i("leaguePosition"));
        // The order and the team ids are saved before the season ends, because the new season
        // refills slotTeamIds.
        int[] order = Competitions.ints("GameCanvas.standingsOrder");
        int[] codes = Competitions.ints("GameCanvas.slotTeamIds");
        Competitions.ok(113);
        Phone.press(Competitions.FIRE);
        Competitions.ok(114);
        assertEquals("a new season", 0, i("roundIndex"));
        int[] now = Competitions.ints("GameCanvas.slotTeamIds");
        // The ids are padded with spaces, so contains(" 5 ") cannot match inside " 15 ".
        String division1 = " ";
        for (int slot = 0; slot < 16; slot++) {
            division1 += now[slot] + " ";
        }
        // Positions 16 and 17, the top of division 2, must now be in division 1, and positions 14
        // and 15, its bottom two, must not.
        assertTrue("promoted", division1.contains(" " + codes[order[16]] + " ") && division1.contains(" " + codes[order[17]] + " "));
        assertFalse("relegated", division1.contains(" " + codes[order[14]] + " ") || division1.contains(" " + codes[order[15]] + " "));
        // The player's team id, 32, stays at playerSlot in the new season.
        assertEquals(32, now[i("playerSlot")]);
    }

    @Test
    public void b_tablesAndRankingsPagedWithStar() throws Exception {
        // b starts on 114, where a stopped. With no round played yet, STAR leaves the page at 0.
        Phone.press(Competitions.STAR);
        assertEquals("no rankings before the first round", 0, i("overviewPage"));
        Competitions.ok(116);
        Competitions.result(3, 0, 115);
        Competitions.ok(114);
        byte[][] stats = Competitions.teamStats();
        // A CPU team whose player 8 is of type 4 (the type nibble of his byte +2) has him as its
        // assists star.
        int cpu = i("playerSlot") == 1 ? 2 : 1;
        byte[] data = (byte[]) Phone.get("GameCanvas.teamDatabase");
        // This writes 0x84 into byte 2 of player index 7's record. The index grows by 6 per player
        // and by 96 per team id, so team id 3 gives 1410 + 6 × 55 + 2 = 1742.
        data[1410 + 6 * (16 * Competitions.ints("GameCanvas.slotTeamIds")[cpu] + 7) + 2] = (byte) 0x84;
        for (int page = 1; page <= 3; page++) {
            Phone.press(Competitions.STAR);
            assertEquals(page, i("overviewPage"));
            short[][] list = list(page - 1);
            // Each page's list is sorted by its count, from high to low.
            for (int k = 1; k < list.length; k++) {
                assertTrue(list[k - 1][0] >= list[k][0]);
            }
        }
        // Assists of a CPU team's star: half its goal rows' first entry, rounded up.
        int star = -1;
        for (short[] entry : list(1)) {
            // The high byte is the team slot and the low byte is the player, so 0x0307 is team 3,
            // player 7.
            int team = entry[1] >> 8;
            if (team != i("playerSlot")) {
                // For example, stats 7 gives 7/3 + 7%3 = 3 goals, and 3 goals give 3/2 + 3%2 = 2
                // assists. The player's own team is skipped.
                int goals = stats[team][7] / 3 + stats[team][7] % 3;
                assertEquals("team " + team, goals / 2 + goals % 2, entry[0]);
            }
            if (team == cpu) {
                star = entry[1] & 0xFF;
            }
        }
        assertEquals("the type-4 player is the star", 7, star);
        Phone.press(Competitions.STAR);
        assertEquals(0, i("overviewPage"));
        // SIX selects division 2, as cursorRow 1.
        Phone.press(Competitions.SIX);
        assertEquals("division 2", 1, i("cursorRow"));
        // Division 2's first team (the index of the player's slot) leads the scorers.
        stats[16][7] = 90;
        Phone.press(Competitions.STAR);
        // All 32 scorer entries come from CPU teams.
        assertEquals("no own players in the other division", 32, list(0).length);
        // The stars are the top five scorers and assisters, none skipped.
        int[] stars = new int[10];
        int[] tops = new int[10];
        for (int k = 0; k < 10; k++) {
            stars[k] = list(2)[k][1];
            tops[k] = list(k < 5 ? 0 : 1)[k % 5][1];
        }
        // Both lists are sorted before they are compared, so only the same packed team/player
        // values count, not their order.
        java.util.Arrays.sort(stars);
        java.util.Arrays.sort(tops);
        assertEquals(java.util.Arrays.toString(tops), java.util.Arrays.toString(stars));
    }

    @Test
    public void c_resultCountsStopAt255() throws Exception {
        // BACK leads from 114 to the main menu, and each screen-106 pass below returns there.
        Phone.press(Competitions.BACK);
        Competitions.expect(101);
        byte[] table = (byte[]) Phone.get("GameCanvas.scoreTable");
        // The counter sits at index 3 × the first match team. It is set to 254 and then counts two
        // 1:0 results, so it must end at 255 instead of wrapping to 0, and it is read with & 0xFF
        // as unsigned.
        int wins = 3 * Competitions.ints("GameCanvas.matchTeams")[0];
        table[wins] = (byte) 254;
        for (int k = 0; k < 2; k++) {
            Competitions.score(1, 0);
            Competitions.screen(106);
            Competitions.expect(106);
            Competitions.ok(101);
        }
        assertEquals(255, table[wins] & 0xFF);
    }
}
