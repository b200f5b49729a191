package com.selmetec.android.lib;

import java.text.DecimalFormat;

public class SelmetecCalc {

	/**
	 * Example: a BrAC of 0.25 mg/L gives 0.25 * 2100 / 1000 = 0.525 g/L.
	 */
	public static final double BRAC_FACTOR = 2100; /* BAC (g / L) = BrAC (mg / L) * BRAC_FACTOR / 1000 */
	public static final double ETOH_KCAL = 7;      /* kcal / g */

	/* accuracy of the breath alcohol measurement (fraction of the BrAC) */
	public static final double FL_ACCURACY_BRAC = 0.0375;

	/* BAC / BrAC UNITS:
	 *
	 * PERMILLE_BRAC: breath alcohol content in mg / L
	 * PERMILLE_VOL:  blood alcohol concentration in g / L
	 * PERCENT_VOL:   blood alcohol concentration in g / dL
	 * PERMILLE_MASS: blood alcohol concentration in mg / g (g / L divided by 1.06)
	 * BASIS_POINT:   blood alcohol concentration in mg / dL
	 */
	public enum BACUnit {
		PERMILLE_BRAC,	/* breath alcohol content */
		PERMILLE_VOL,
		PERCENT_VOL,
		PERMILLE_MASS,
		BASIS_POINT;

		@Override
		public String toString() {
			return SelmetecCalc.stringForBACUnit(this);
		}
	}

	public static String stringForBACUnit(BACUnit bac) {
		switch (bac) {
		case PERMILLE_BRAC: return "\u2030 (mg/L)";
		case PERMILLE_VOL:  return "\u2030 (g/L)";
		case PERCENT_VOL:   return "% (g/dL)";
		case PERMILLE_MASS: return "\u2030 (mg/g)";
		case BASIS_POINT:   return "\u2031 (mg/dL)";
		default: return "";
		}
	}

	/**
	 * Matching is exact and case-sensitive. Null, an unknown name or a different case all fall
	 * back to PERMILLE_VOL.
	 */
	public static BACUnit BACUnitFromString(String bacString) {
		if ("PERMILLE_BRAC".equals(bacString))
			return BACUnit.PERMILLE_BRAC;
		else if ("PERMILLE_VOL".equals(bacString))
			return BACUnit.PERMILLE_VOL;
		else if ("PERCENT_VOL".equals(bacString))
			return BACUnit.PERCENT_VOL;
		else if ("PERMILLE_MASS".equals(bacString))
			return BACUnit.PERMILLE_MASS;
		else if ("BASIS_POINT".equals(bacString))
			return BACUnit.BASIS_POINT;

		/* default value */
		return BACUnit.PERMILLE_VOL;
	}

	/**
	 * Converts a BrAC in mg/L to the given unit. PERMILLE_BRAC and any other value return the
	 * input unchanged. A null unit throws, because switching on a null enum throws
	 * NullPointerException.
	 */
	public static double convertFromBrAC(double bac, BACUnit unit) {
		switch (unit) {
		case PERMILLE_VOL:
			bac = bac * BRAC_FACTOR / 1000.0;
			break;
		case PERCENT_VOL:
			bac = bac * BRAC_FACTOR / 10000.0;
			break;
		case PERMILLE_MASS:
			bac = bac * BRAC_FACTOR / 1000.0 / 1.06;
			break;
		case BASIS_POINT:
			bac = bac * BRAC_FACTOR / 10.0;
			break;
		case PERMILLE_BRAC:
		default: break;
		}
		return bac;
	}

	/**
	 * This is the exact inverse of convertFromBrAC, so a value converted out and back keeps its
	 * value apart from floating-point rounding. Example: 0.0525 g/dL * 10000 / 2100 = 0.25 mg/L.
	 */
	public static double convertToBrAC(double bac, BACUnit unit) {
		switch (unit) {
		case PERMILLE_VOL:
			bac = bac / BRAC_FACTOR * 1000.0;
			break;
		case PERCENT_VOL:
			bac = bac / BRAC_FACTOR * 10000.0;
			break;
		case PERMILLE_MASS:
			bac = bac / BRAC_FACTOR * 1000.0 * 1.06;
			break;
		case BASIS_POINT:
			bac = bac / BRAC_FACTOR * 10.0;
			break;
		case PERMILLE_BRAC:
		default: break;
		}
		return bac;
	}

	/* formats a value given in the given unit */
	public static String stringForBac(double bac, BACUnit unit, boolean bigNumber) {
		if (unit == null) return "";

		StringBuilder strBuilder = new StringBuilder();

		DecimalFormat format = null;

		/* Depending on the unit, we choose the number of decimals */
		switch (unit) {
		case PERMILLE_BRAC:
		case PERMILLE_VOL:
		case PERMILLE_MASS:
			if (bigNumber)
				/* bigNumber (permille) has one decimal */
				format = new DecimalFormat("0.0");
			else
				/* full info (permille) has two decimals */
				format = new DecimalFormat("0.00");
			break;

		// The patterns ".00" and ".000" have no leading zero, so 0.05 is formatted as ".05".
		case PERCENT_VOL:
			if (bigNumber)
				/* bigNumber (percent) has two decimals */
				format = new DecimalFormat(".00");
			else
				/* full info (percent) has three decimals */
				format = new DecimalFormat(".000");
			break;

		// The pattern "#" rounds to a whole number and prints 0 as "0".
		case BASIS_POINT:
			/* basis points have no decimals */
			format = new DecimalFormat("#");
			break;

		default:
			return "";
		}

		strBuilder.append(format.format(bac));
		return strBuilder.toString();
	}

	public static String stringForBac(double bac, BACUnit unit) {
		return stringForBac(bac, unit, false);
	}

	/**
	 * Volume is in L and percentage is in percent by volume. 0.789 is the density of ethanol in
	 * g/mL, and the factor 1000 converts L to mL. Example: 0.5 L at 5% gives 1000 * 0.5 * 0.05 *
	 * 0.789 = 19.7 g. The float literal adds a small rounding error.
	 */
	public static double calculateAlcoholQuantityWithVolume(double volume, double percentage) {
		return 1000 * volume * (percentage / 100) * (0.789f);
    };

	/**
	 * The extra factor of 1000 means the result is 1000 times the kcal for a quantity in grams.
	 */
	public static double calculateCaloriesWithAlcoholQuantity(double alcoholQuantity) {
		return 1000 * ETOH_KCAL * alcoholQuantity;
    };

	/**
	 * Returns a distribution factor in L/kg. The input weight must not be zero, because it appears
	 * as 1 / weight. Height must not be zero in either branch, because it is squared in a
	 * denominator.
	 */
	public static double calculateDistributionWithGender(boolean isMale, double	weight, double	height,	int age	) {
		double retVal = 0;
		if (isMale) {
			retVal = 0.62544	+
					0.13664	*	height	-
					0.004315 /	(Math.pow	(height,2)	) *	weight	+
					(1	/	weight	)	*	(0.57986	+	2.545	*	height	-	0.02255	*	age);
		} else {
			retVal = 0.50766	+
					0.11165	*	height	-
					(0.001612	+	0.0031	/	(Math.pow(height,2)))	*	weight	-
					(1	/	weight	)	*	(0.62115	-	3.1665	*	height)	;
		}
		return retVal;
	};

	public static double calculateAbsorptionRateWithStomach(boolean empty	) {
		double retVal = 0;
		if (empty) {
			retVal = 6.0f;
		} else {
			retVal = 2.3;
		}
		return retVal;
	};

    /**
     * The formula gives g/L per hour and converts the result to BrAC on return. W must not be
     * zero, because it is the divisor.
     */
    public static double calculateEliminationRateWithGender(boolean	isMale, double	W,	double	H, int	A)	{
        /* in BrAC */
        double retVal	=	0;

        if	(isMale) {
            retVal	=	(0.32809999f	*	W	+	0.33928999f * H * 100	-	29.533600f)	* 0.119999997f	/	(0.68000000f	*	W);
        } else {
            retVal	=	(0.29569000f	*	W	+	0.41813001f	*	H	*	100	-	43.293301f)	*	0.16000000f	/	(0.55000000f	*	W);
        }

        return	convertToBrAC(retVal, BACUnit.PERMILLE_VOL);
    };

	public static double calculateEBrACWithAlcoholQuantity(
	/* alcoholQuantityAbsorbed is in g */
	double alcoholQuantityAbsorbed,
	/* weight is in kg */
	double weight,
	/* distribution is in L / kg - use calculateDistributionWithGender */
	double distribution,
	/* timeElapsed is in h */
	double timeElapsed,
	/* resorptionRate is in 1/h - use calculateAbsorptionRateWithStomach */
	double resorptionRate,
	/* eliminationRate is in BrAC / h - use calculateEliminationRateWithGender */
	double eliminationRate
	) {
		/* in BrAC */
		double bloodAlcoholContent;
		// Elimination is converted from BrAC to g/L so that it matches the absorption term
		// computed below. The whole calculation runs in g/L and converts back to BrAC only at the
		// end.
		eliminationRate = convertFromBrAC(eliminationRate, BACUnit.PERMILLE_VOL);
		// This is first-order absorption. Example: 20 g, 70 kg, 0.7 L/kg, rate 6/h and 1 h gives
		// 20 * (1 - e^-6) / 49 = 0.407 g/L.
		bloodAlcoholContent = alcoholQuantityAbsorbed
			* (1 - Math.exp(-resorptionRate * timeElapsed))
			/ (distribution * weight);

		/* Elimination is subtracted once 1 / resorptionRate hours have passed */
		if (timeElapsed > (1 / resorptionRate))
			bloodAlcoholContent -= (timeElapsed - (1 / resorptionRate)) * eliminationRate;

		/* BAC has a lower bound at 0.0 g / L */
		if (bloodAlcoholContent < 0)
			bloodAlcoholContent = 0;

		return convertToBrAC(bloodAlcoholContent, BACUnit.PERMILLE_VOL);
    };

	public static double calculateAlcoholQuantityWithBrAC( /* in BrAC */
	double bloodAlcoholContent,
	/* weight is in kg */
	double weight,
	/* distribution is in L / kg - use calculateDistributionWithGender */
	double distribution
	) {
		/* alcoholQuantity is in g */
		double alcoholQuantity;
		// This inverts the absorption term with full absorption assumed and no elimination.
		alcoholQuantity = convertFromBrAC(bloodAlcoholContent, BACUnit.PERMILLE_VOL) * distribution * weight;

		return alcoholQuantity;
    };

	/* returns time in h until BrAC drops below limit */
	public static double timeToLimit(
			double	bloodAlcoholContentLimit, /* in BrAC */
			double	bloodAlcoholContent,	/* in BrAC */
			double	eliminationRate	/* in BrAC/hour */
	) {
		double eliminationTime = 0;
		// A non-positive difference returns 0, meaning the level is already at or under the limit.
		// A zero elimination rate with a positive difference gives Infinity.
		double	difference	=	bloodAlcoholContent	-	bloodAlcoholContentLimit;
		if	(difference	>	0) {
			eliminationTime	=	difference	/	eliminationRate;
		} else {
			eliminationTime	=	0;
		}
		return eliminationTime;
	}
}
