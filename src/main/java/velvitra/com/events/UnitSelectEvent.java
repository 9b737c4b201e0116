/*
 * Carries a length unit and a canvas unit as unchecked strings; it has the same shape as
 * UnitChangeEvent, and only the type tells them apart.
 */
package velvitra.com.events;

public class UnitSelectEvent {
    private final String lengthUnit;
    private final String canvasUnit;

    public UnitSelectEvent(String lengthUnit, String canvasUnit) {
        this.lengthUnit = lengthUnit;
        this.canvasUnit = canvasUnit;
    }

    public String getLengthUnit() {
        return lengthUnit;
    }

    public String getCanvasUnit() {
        return canvasUnit;
    }
}
