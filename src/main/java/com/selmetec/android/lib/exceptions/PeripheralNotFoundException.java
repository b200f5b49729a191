package com.selmetec.android.lib.exceptions;

/**
 * The calibration server does not know the device.
 */
public class PeripheralNotFoundException extends Exception {

    public PeripheralNotFoundException(String message) {
        super(message);
    }
}
