/*
 * Holds fixed thresholds and factors for the device together with one device's calibration values.
 * The constructor stores the given gains, flow and thermistor parameters and calibration date,
 * then derives the current and charge low thresholds from them and the constants.
 */
package com.selmetec.android.lib;

import java.util.Date;

/* constants and calibration data for the device */
public class SelmetecDeviceSettings {

	 /*** CONSTANTS ***/

	public static final double BRAC_FULL_SCLAE = 1.2;
	public static final double BRAC_THRESHOLD = 0.025;

	/* calculation of correct current gain depends on fixed adc_gain */
	public static final double CURR_LO_THRES_FACTOR = 0.2;
	/* ADC resolution in bits */
	public static final double ADC_BITS = 10;

	public static final double DCURR_ALPHA = 0.9;
	public static final double DCURR_LO_THRES = 0.100;
	public static final double DCURR_SAT = 100.0;

	public static final double VOL_HI_THRES = 1.0;
	public static final double VOL_BLOW_THRES = 0.45;

	public static final double TIMER_FLOW_PAUSE = 200;
	public static final double TIMER_FLOW_TOOHARD = 300;

	public static final double FLOW_HI_THRES = 17.0;
	public static final double FLOW_LO_THRES_HI = 9.0;
	public static final double FLOW_LO_THRES_LO = 8.0;

	public static final double SAFETY_FACTOR = 1.1;

	/* used to calculate the charge threshold for this fuel cell */
	public static final double BLANK_THRESHOLD = 0.00025;

	 /*** CALIBRATION DATA ***/

	public double brac_gain;
	public double adc_gain;
	public double current_gain;
	public double curr_lo_thres;

	public double flow_gain;
	public double flow_offset;

	public double ntc_r0;
	public double ntc_A;
	public double ntc_beta;

	public double charge_lo_thres;

	public Date calibration_date;

	public SelmetecDeviceSettings(double brac_gain, double adc_gain,
								double current_gain, double flow_gain, double flow_offset,
								double ntc_r0, double ntc_A, double ntc_beta,
								Date calibration_date) {
		this.brac_gain = brac_gain;
		this.adc_gain = adc_gain;
		this.current_gain = current_gain;
		// One ADC step (adc_gain / 1024) times current_gain, divided by 0.2, so five steps' worth.
		// With adc_gain 3.3 and current_gain 1, this gives about 0.0161.
		this.curr_lo_thres = (adc_gain / Math.pow(2, ADC_BITS)) * current_gain /
			 CURR_LO_THRES_FACTOR;

		this.flow_gain = flow_gain;
		this.flow_offset = flow_offset;

		this.ntc_r0 = ntc_r0;
		this.ntc_A = ntc_A;
		this.ntc_beta = ntc_beta;

		// Divides by brac_gain, so brac_gain 0.5 gives 0.0005 and a zero gain gives infinity
		// rather than an exception.
		this.charge_lo_thres = BLANK_THRESHOLD / this.brac_gain;

		this.calibration_date = calibration_date;
	}
}
