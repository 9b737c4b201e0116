package velvitra.com.events;

public class ScaledFlags {
    /**
     * scale is stored without a range check, so zero, negative or NaN pass through.
     */
    private final float scale;
    private final boolean secondFlag;
    private final boolean thirdFlag;
    private final boolean firstFlag;
    private final boolean fourthFlag;

    /**
     * Argument order is scale, first, second, third, fourth; the differing field declaration order
     * has no effect.
     */
    public ScaledFlags(float scale, boolean firstFlag, boolean secondFlag, boolean thirdFlag, boolean fourthFlag) {
        this.scale = scale;
        this.secondFlag = secondFlag;
        this.thirdFlag = thirdFlag;
        this.firstFlag = firstFlag;
        this.fourthFlag = fourthFlag;
    }

    public float getScale() {
        return scale;
    }

    public boolean isFourthFlag() {
        return fourthFlag;
    }

    public boolean isFirstFlag() {
        return firstFlag;
    }

    public boolean isThirdFlag() {
        return thirdFlag;
    }

    public boolean isSecondFlag() {
        return secondFlag;
    }
}
