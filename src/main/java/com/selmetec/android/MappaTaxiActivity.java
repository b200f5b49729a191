package com.selmetec.android;

/**
 * Taxis near the last known position; each row calls through chiama.
 */
public class MappaTaxiActivity extends MappaCosaFareActivity {

    @Override
    protected String getTipoAttivita() {
        return "taxi";
    }
}
