package com.selmetec.android;

/**
 * Restaurants near the last known position; each row opens directions.
 */
public class MappaRistorantiActivity extends MappaCosaFareActivity {

    @Override
    protected String getTipoAttivita() {
        return "restaurant";
    }
}
