package game;

/**
 * Empty: GameCanvas creates one and never reads it.
 */
class GameData {

    /**
     * Takes nothing and sets nothing; the object carries no state.
     */
    GameData() {
    }
}
