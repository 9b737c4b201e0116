/*
 * Mutable holder for one measure result: a line's length and the distances from a touch to each
 * edge, labelled with the unit text.
 */
package velvitra.com;

/**
 * Distances from a touch to the view's edges, and a line's length, in unit.
 */
public class Measurement {
    public String unit;
    public float length;
    public float left;
    public float right;
    public float top;
    public float bottom;
}
