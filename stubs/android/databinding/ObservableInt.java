// Stand-in for the databinding library's ObservableInt (its AAR is not served): an int holder.
package android.databinding;

/**
 * Unlike the library's ObservableInt, this stub has no set() or change callbacks.
 */
public class ObservableInt {
    private int value;

    public ObservableInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
