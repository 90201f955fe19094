package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

public class ControllerEvent {

    final Controller source;

    public ControllerEvent(Controller controller) {
        this.source = controller;
    }

     /**
      * Rounds halves up: 2.5 gives 3 and -2.5 gives -2.
      */
     static int round(float value) {
        return (int)Math.floor( value + 0.5 );
    }

    /**
     * Convenience method for mapping an integer measure from one range to another range taking care
     * of rounding up or down. If a sourceValue falls outside of this range then the closest
     * value of the range is used---i.e. if a sourceValue is smaller than sourceLow then the
     * resulting number is lowDestination and not
     * (lowDestination + ((lowSource-sourceValue) / (sourceHigh - sourceLow)) * (highDestination - lowDestination))
     *
     * @param sourceValue integer number to scale. The ranges defined by sourceLow and sourceHigh can include negative
     * numbers too
     * @param sourceLow the lower end of the source range
     * @param sourceHigh the higher end of the source range
     * @param destinationLow the lower end of the destination range
     * @param destinationHigh the higher end of the destination range
     * @return the scaled number sourceValue
     */
    static int scale(int sourceValue, int sourceLow, int sourceHigh, int destinationLow, int destinationHigh) {
        if (sourceValue < sourceLow) {
            sourceValue = sourceLow;
        } else if (sourceValue > sourceHigh) {
            sourceValue = sourceHigh;
        }
        // Example: scale(50, 0, 100, -127, 127) = -127 + round(0.5 * 254) = 0. If sourceLow equals
        // sourceHigh, 0/0f is NaN, which casts to 0, so the result is destinationLow.
        int result = destinationLow + round(((sourceValue - sourceLow) / (float)(sourceHigh - sourceLow)) * (destinationHigh - destinationLow));
        // Keeps the rounded result inside the destination range.
        if (result < destinationLow) result = destinationLow;
        else if (result > destinationHigh) result = destinationHigh;
        return result;
    }    
    

    /**
     * Returns the Controller from which this event originated
     */
    public Controller getController() {
        return source;
    }

    /**
     * Returns the same object as getController(), typed as Object.
     */
    public Object getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "controllerId="+source.getId();
    }

}
