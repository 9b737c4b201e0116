package velvitra.com.events;

public class MixedSettings {
    private final boolean firstFlag;
    private final int firstCount;
    private final boolean secondFlag;
    private final boolean thirdFlag;
    /**
     * Neither count is range-checked.
     */
    private final int secondCount;

    /**
     * Arguments alternate types as flag, count, flag, flag, count; swapping the two adjacent
     * booleans still compiles.
     */
    public MixedSettings(boolean firstFlag, int firstCount, boolean secondFlag, boolean thirdFlag, int secondCount) {
        this.firstFlag = firstFlag;
        this.firstCount = firstCount;
        this.secondFlag = secondFlag;
        this.thirdFlag = thirdFlag;
        this.secondCount = secondCount;
    }

    public boolean isSecondFlag() {
        return secondFlag;
    }

    public int getSecondCount() {
        return secondCount;
    }

    public boolean isFirstFlag() {
        return firstFlag;
    }

    public int getFirstCount() {
        return firstCount;
    }

    public boolean isThirdFlag() {
        return thirdFlag;
    }
}
