package com.selmetec.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

/**
 * A breath test kept on the phone (Sugar) until the server has it; the exposed fields are the
 * body of POST /measurement.
 */
public class Measurement extends SugarRecord {

    @Expose
    @SerializedName("creation_date")
    public String creationDate;

    @Expose
    @SerializedName("value")
    public Double value;

    @Expose
    @SerializedName("peripheral")
    public String peripheral;

    @Expose
    @SerializedName("manual")
    public boolean manual;

    @Expose
    @SerializedName("kcal")
    public double kcal;

    @Expose
    @SerializedName("place_city")
    public String placeCity;

    @Expose
    @SerializedName("latitude")
    public Double latitude;

    @Expose
    @SerializedName("longitude")
    public Double longitude;

    /** Local time in ms when taken; the server's id once synced from the diary. */
    @Expose
    @SerializedName("measure_id")
    public long measureId;

    public boolean synced;

    public Measurement() {
    }
}
