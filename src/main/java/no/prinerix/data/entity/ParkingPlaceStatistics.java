/*
 * Exposes maximum, minimum and average prices kept in a nested holder object; every getter and
 * setter reads or writes through the prices field, so it must be non-null before any accessor is
 * called.
 */
package no.prinerix.data.entity;

public class ParkingPlaceStatistics {
    private ParkingPlaceStatisticsInner prices;

    public float getMaximum() {
        return prices.maximum;
    }

    public void setMaximum(float maximum) {
        prices.maximum = maximum;
    }

    public float getMinimum() {
        return prices.minimum;
    }

    public void setMinimum(float minimum) {
        prices.minimum = minimum;
    }

    public float getAverage() {
        return prices.average;
    }

    public void setAverage(float average) {
        prices.average = average;
    }

    private class ParkingPlaceStatisticsInner {
        private float maximum;
        private float minimum;
        private float average;
    }
}
