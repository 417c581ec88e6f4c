/*
 * These tests walk the cup screens in one running program, booted once to the main menu and run in
 * name order, so each test starts on the screen the one before left behind. Results are written
 * straight onto the two teams, and the tests then check the team stats, the fixtures and the
 * bracket. Test a plays a 32-team cup group by group up to the trophy, b checks that a 16-team cup
 * skips a round, and c plays two-legged ties. Test d is lost in the groups and must run last,
 * because it ends the program.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Cups (competitionMode 1), one after another in one run; the last ends the program. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupTest {
    /**
     * This runs only once for the whole class, so every later test depends on the order that
     * NAME_ASCENDING fixes.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMainMenu();
    }

    /**
     * This reads an int field of GameCanvas, for example i("teamCount").
     */
    private static int i(String name) {
        return Phone.i("GameCanvas." + name);
    }

    /** Each group's two qualifiers in the bracket half at base, with more points than the rest. */
    private static void assertGroupsDecided(int teams, int base, int games) {
        // Each stats row belongs to a slot. Column 1 holds the points, and columns 2 to 4 must add
        // up to the games played.
        byte[][] stats = Competitions.teamStats();
        int[] bracket = Competitions.ints("GameCanvas.bracket");
        // A group is four consecutive slots, so group g holds slots 4g to 4g+3 and 32 teams make 8
        // groups.
        for (int group = 0; group < teams / 4; group++) {
            int through = 0;
            int least = 99;
            int most = 0;
            for (int slot = group * 4; slot < group * 4 + 4; slot++) {
                assertEquals("games", games, stats[slot][2] + stats[slot][3] + stats[slot][4]);
                boolean in = false;
                // The qualifiers fill teams/2 bracket entries from base on: bracket[0..15] for 32
                // teams at base 0, or bracket[16..23] for 16 teams at base 16.
                for (int k = base; k < base + teams / 2; k++) {
                    in |= bracket[k] == slot;
                }
                through += in ? 1 : 0;
                least = in ? Math.min(least, stats[slot][1]) : least;
                most = in ? most : Math.max(most, stats[slot][1]);
            }
            // Exactly two of the group's four slots must appear in the bracket half.
            assertEquals(2, through);
            assertTrue("group " + group, least >= most);
        }
    }

    @Test
    public void a_cupOf32GroupsThenKnockOutToTheTrophy() throws Exception {
        Competitions.start(0, 0);
        assertEquals(32, i("teamCount"));
        assertEquals("the player's team is the pool's first", 0, i("playerSlot"));
        // The player's slot, slot 0, carries team id 32.
        assertEquals(32, Competitions.ints("GameCanvas.slotTeamIds")[0]);
        for (int round = 0; round < 3; round++) {
            Competitions.ok(116);
            // The player wins 2:0 in each of the three group rounds; the third round leads from
            // 115 on to 126 instead of 114.
            Competitions.result(2, 0, 115);
            int[] fixtures = Competitions.ints("GameCanvas.fixtures");
            assertEquals("all group games are played", 16, i("fixtureCount"));
            // Each fixture takes four ints. The player's fixture is slot 0 against slot round+1
            // with the score 2:0, so round 0 gives "0 1 2 0".
            assertEquals("the player's own score", "0 " + (round + 1) + " 2 0",
                    fixtures[0] + " " + fixtures[1] + " " + fixtures[2] + " " + fixtures[3]);
            Competitions.ok(round < 2 ? 114 : 126);
        }
        assertGroupsDecided(32, 0, 3);
        assertFalse(Phone.b("GameCanvas.eliminated"));
        Competitions.ok(114);
        // The knockout rounds 3 to 6 have 8, 4, 2 and 1 ties. The winners of round r start at
        // offsets[r-2], and the pairs they came from start at offsets[r-3].
        int[] offsets = Competitions.ints("GameCanvas.roundOffsets");
        for (int ties = 8, round = 3; ties >= 1; ties /= 2, round++) {
            Competitions.ok(116);
            assertEquals(ties, i("fixtureCount"));
            Competitions.result(1, 0, 115);
            int[] bracket = Competitions.ints("GameCanvas.bracket");
            for (int tie = 0; tie < ties; tie++) {
                // Tie t's winner must be one of the two entries at 2t and 2t+1 of the previous
                // round, so tie 2 picks from +4 or +5.
                int winner = bracket[offsets[round - 2] + tie];
                assertTrue(winner == bracket[offsets[round - 3] + 2 * tie] || winner == bracket[offsets[round - 3] + 2 * tie + 1]);
            }
            Competitions.ok(114);
        }
        // The bracket holds 16+8+4+2+1 = 31 entries, so index 30 is the final's winner. The player
        // won every tie 1:0, so that winner is slot 0.
        assertEquals("the final's winner", 0, Competitions.ints("GameCanvas.bracket")[30]);
        Competitions.ok(113);
        Phone.press(Competitions.FIRE);
        Competitions.ok(101);
        // The first two entries of competitionResults are 1 and the player's team id, 32.
        assertEquals("won, with the player's team", "1 32", Competitions.ints("GameCanvas.competitionResults")[0] + " "
                + Competitions.ints("GameCanvas.competitionResults")[1]);
    }

    @Test
    public void b_cupOf16SkipsTheRoundOf16() throws Exception {
        // Row 1 of the cup list is a 16-team cup: 4 groups of 4 play 8 games a round.
        Competitions.start(0, 1);
        assertEquals(16, i("teamCount"));
        for (int round = 0; round < 3; round++) {
            Competitions.ok(116);
            Competitions.result(3, 1, 115);
            assertEquals(8, i("fixtureCount"));
            Competitions.ok(round < 2 ? 114 : 126);
        }
        // After the groups, roundIndex jumps to 4 instead of following on at 3.
        assertEquals("quarter-finals next", 4, i("roundIndex"));
        // This cup's qualifiers sit at bracket[16..23], not at the start of the bracket.
        assertGroupsDecided(16, 16, 3);
        Competitions.ok(114);
        Competitions.ok(116);
        assertEquals(4, i("fixtureCount"));
        // Two BACK presses lead from 116 through 114 to the main menu, which test c starts from.
        Phone.press(Competitions.BACK);
        Competitions.expect(114);
        Phone.press(Competitions.BACK);
        Competitions.expect(101);
    }

    @Test
    public void c_twoLeggedCupDecidesTiesOnAggregate() throws Exception {
        // Row 2 of the cup list is the two-legged cup, with 32 teams.
        Competitions.start(0, 2);
        // Each group round is played twice, home and away: 0, 1, 2, 2, 1, 0.
        for (int game = 0; game < 6; game++) {
            Competitions.ok(116);
            Competitions.result(2, 0, 115);
            Competitions.ok(game < 5 ? 114 : 126);
        }
        assertGroupsDecided(32, 0, 6);
        Competitions.ok(114);
        Competitions.ok(116);
        // The knockout legs are played through the match's own start and end, not just set on
        // screen 106.
        Competitions.play(3, 0, 115);
        Competitions.ok(114);
        Competitions.ok(116);
        // The second leg is lost, but the tie is won 4:2 on aggregate.
        Competitions.play(1, 2, 115);
        assertFalse(Phone.b("GameCanvas.eliminated"));
        byte[][] stats = Competitions.teamStats();
        int[] fixtures = Competitions.ints("GameCanvas.fixtures");
        int[] bracket = Competitions.ints("GameCanvas.bracket");
        // The goal difference is a signed 16-bit value split over columns 5 and 6. Because << and
        // & bind tighter than |, this reads (hi << 8) | (lo & 0xFF), so -2, stored as hi -1 and lo
        // 0xFE, reads back as -256 + 254 = -2. The value 2 here is 3:0 plus 1:2.
        assertEquals("the legs' goal difference only", 2, stats[0][5] << 8 | stats[0][6] & 0xFF);
        for (int tie = 0; tie < 8; tie++) {
            int home = fixtures[tie * 4];
            int aggregate = stats[home][5] << 8 | stats[home][6] & 0xFF;
            // Level ties are left unchecked. A positive aggregate for the home slot puts that slot
            // at bracket[16+tie], and otherwise the away slot goes there.
            if (aggregate != 0) {
                assertEquals(aggregate > 0 ? home : fixtures[tie * 4 + 1], bracket[16 + tie]);
            }
        }
        Competitions.ok(114);
    }

    @Test
    public void d_eliminatedInTheGroupsEndsTheProgram() throws Exception {
        // BACK leads from 114, where c stopped, to the main menu before the first cup is started
        // again.
        Phone.press(Competitions.BACK);
        Competitions.expect(101);
        Competitions.start(0, 0);
        for (int round = 0; round < 3; round++) {
            Competitions.ok(116);
            // Three 0:3 defeats leave the player's team out of the top two.
            Competitions.result(0, 3, 115);
            Competitions.ok(round < 2 ? 114 : 126);
        }
        assertTrue(Phone.b("GameCanvas.eliminated"));
        // FIRE on the final screen of a lost cup ends the program, which is why this test is the
        // last by name.
        Phone.press(Competitions.FIRE);
        assertTrue(Phone.waitFor(3000, new Phone.Condition() {
            public boolean holds() {
                return Phone.destroyed();
            }
        }));
    }
}
