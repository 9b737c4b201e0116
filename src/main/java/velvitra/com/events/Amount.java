/*
 * Immutable carrier for one int amount, fixed once by its constructor.
 */
package velvitra.com.events;

public class Amount {
    private final int amount;

    public Amount(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
