// Stands in for androidx.renderscript.Type, which is not served: an element with X and Y dimensions (Y 0 for one-dimensional).
package androidx.renderscript;

/**
 * Holds only X and Y, so the count is X, or X times Y when Y is set; unlike the library, this stub
 * has no Z, faces or mipmaps.
 */
public class Type {

    private final Element element;
    private final int x;
    private final int y;

    Type(Element element, int x, int y) {
        this.element = element;
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getCount() {
        return x * Math.max(y, 1);
    }

    public Element getElement() {
        return element;
    }

    public static class Builder {

        private final Element element;
        private int x = 1;
        private int y;

        public Builder(RenderScript rs, Element e) {
            this.element = e;
        }

        public Builder setX(int value) {
            if (value < 1) {
                throw new IllegalArgumentException("Values of less than 1 for Dimension X are not valid.");
            }
            x = value;
            return this;
        }

        public Builder setY(int value) {
            if (value < 1) {
                throw new IllegalArgumentException("Values of less than 1 for Dimension Y are not valid.");
            }
            y = value;
            return this;
        }

        public Type create() {
            return new Type(element, x, y);
        }
    }
}
