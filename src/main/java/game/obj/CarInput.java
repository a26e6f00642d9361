package game.obj;

public final class CarInput {

    // Key state bit mask read by the player car on every update
    public int value;

    public CarInput() {
        // Starts with no keys pressed.
        value = 0;
    }
}
