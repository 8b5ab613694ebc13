/**
 * Base of the More Games component: its current state (0-15) and the state change that tick()
 * and the key handler request.
 */
public abstract class BaseCanvas {
    public byte screenId;

    public abstract void setState(byte state);

    /**
     * Only forwards to setState, so each subclass decides what a state change does.
     */
    public void changeScreen(byte state) {
        setState(state);
    }
}
