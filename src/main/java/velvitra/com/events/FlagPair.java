package velvitra.com.events;

public class FlagPair {
    private final boolean rotationSet;
    private final boolean reopened;

    /**
     * Argument order is rotationSet, then reopened, even though the getters are declared in reverse.
     */
    public FlagPair(boolean rotationSet, boolean reopened) {
        this.rotationSet = rotationSet;
        this.reopened = reopened;
    }

    public boolean isReopened() {
        return reopened;
    }

    public boolean isRotationSet() {
        return rotationSet;
    }
}
