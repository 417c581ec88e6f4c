// Stand-in for the outside jukebox library, which this build cannot have.
// The game reads only its "sound on at start" flag.
package jukebox;

public class JukeboxPlayer {
    public static boolean enabled = true;
}
