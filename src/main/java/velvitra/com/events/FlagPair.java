package velvitra.com.events;

public class FlagPair {
    private final boolean first;
    private final boolean second;

    /**
     * Argument order is first, then second, even though the getters are declared in reverse.
     */
    public FlagPair(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }

    public boolean isSecond() {
        return second;
    }

    public boolean isFirst() {
        return first;
    }
}
