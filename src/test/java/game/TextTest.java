/*
 * Boots once for the class and then calls GameCanvas text helpers directly: wrapText marks line
 * breaks with '^' at a pixel width, and measureString and measureText return widths.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text layout that every screen rests on: wrapping and measuring with the loaded fonts. */
public class TextTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(30000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameCanvas.gameState") == 8;
            }
        }));
    }

    private static int width(String s) {
        return (Integer) Phone.call("GameCanvas.measureText", s, 1);
    }

    @Test
    public void wrappingKeepsEveryCharacter() {
        String text = "one two three four five six seven eight nine ten eleven twelve";
        String wrapped = (String) Phone.call("GameCanvas.wrapText", text, 60);
        assertTrue(wrapped, wrapped.indexOf('^') > 0);
        // Each '^' must stand where a space was, so no character is lost or added.
        assertEquals(text, wrapped.replace('^', ' '));
        String word = "abcdefghijklmnopqrstuvwxyzabcdefghij";
        // A word wider than the limit may be split, but keeps all its letters.
        assertEquals(word, ((String) Phone.call("GameCanvas.wrapText", word, 60)).replace("^", ""));
        assertEquals("a", Phone.call("GameCanvas.wrapText", "a", 60));
    }

    @Test
    public void measuringCountsTheLastLineAndSkipsIcons() {
        // Only the last line after '^' counts, here "abcd".
        assertEquals(width("abcd"), Phone.call("GameCanvas.measureString", "ab^abcd"));
        // The run "~$|" adds no width to the text around it.
        assertEquals(width("ab"), width("a~$|b"));
    }
}
