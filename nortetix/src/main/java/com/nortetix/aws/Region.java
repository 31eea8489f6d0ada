/*
 * Lists the S3 regions. getCode derives each region's code from its constant name, so
 * US_GOV_WEST_1 gives us-gov-west-1.
 */
package com.nortetix.aws;

import java.util.Locale;

/**
 * The AWS regions of S3; the code is the name in lower case with '-' for '_'.
 */
public enum Region {

	US_EAST_1,
	US_EAST_2,
	US_WEST_1,
	US_WEST_2,
	AF_SOUTH_1,
	AP_EAST_1,
	AP_SOUTH_1,
	AP_SOUTH_2,
	AP_NORTHEAST_1,
	AP_NORTHEAST_2,
	AP_NORTHEAST_3,
	AP_SOUTHEAST_1,
	AP_SOUTHEAST_2,
	AP_SOUTHEAST_3,
	AP_SOUTHEAST_4,
	CA_CENTRAL_1,
	CA_WEST_1,
	EU_CENTRAL_1,
	EU_CENTRAL_2,
	EU_WEST_1,
	EU_WEST_2,
	EU_WEST_3,
	EU_NORTH_1,
	EU_SOUTH_1,
	EU_SOUTH_2,
	IL_CENTRAL_1,
	ME_SOUTH_1,
	ME_CENTRAL_1,
	SA_EAST_1,
	US_GOV_EAST_1,
	US_GOV_WEST_1;

	public String getCode() {
		return name().toLowerCase(Locale.ROOT).replace('_', '-');
	}

	public static Region getRegionByCode(String code) {
		for (Region region : values()) {
			// The match is exact and case-sensitive, so "US-EAST-1" is not found.
			if (region.getCode().equals(code)) {
				return region;
			}
		}
		// An unknown code, null included, throws instead of returning null.
		throw new IllegalArgumentException("Unknown AWS region: " + code);
	}

}
