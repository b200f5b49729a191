package com.selmetec.android.lib.exceptions;

/**
 * The licence of the device library refused the call; the Error tells why.
 */
public class LicenceException extends Exception {

    public enum Error {
        MISSING_APIKEY,
        APIKEY_INVALID,
        TOO_MANY_DEVICES,
        LICENCE_EXPIRED
    }

    public LicenceException(Error error) {
        super(error.name());
    }
}
