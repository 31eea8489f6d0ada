package com.nortetix.aws;

/**
 * The AWS regions that S3 can be reached in, each with the code that endpoints and signatures use.
 */
public enum Region {

	US_EAST_1("us-east-1"),
	US_EAST_2("us-east-2"),
	US_WEST_1("us-west-1"),
	US_WEST_2("us-west-2"),
	AF_SOUTH_1("af-south-1"),
	AP_EAST_1("ap-east-1"),
	AP_SOUTH_1("ap-south-1"),
	AP_SOUTH_2("ap-south-2"),
	AP_NORTHEAST_1("ap-northeast-1"),
	AP_NORTHEAST_2("ap-northeast-2"),
	AP_NORTHEAST_3("ap-northeast-3"),
	AP_SOUTHEAST_1("ap-southeast-1"),
	AP_SOUTHEAST_2("ap-southeast-2"),
	AP_SOUTHEAST_3("ap-southeast-3"),
	AP_SOUTHEAST_4("ap-southeast-4"),
	CA_CENTRAL_1("ca-central-1"),
	CA_WEST_1("ca-west-1"),
	EU_CENTRAL_1("eu-central-1"),
	EU_CENTRAL_2("eu-central-2"),
	EU_WEST_1("eu-west-1"),
	EU_WEST_2("eu-west-2"),
	EU_WEST_3("eu-west-3"),
	EU_NORTH_1("eu-north-1"),
	EU_SOUTH_1("eu-south-1"),
	EU_SOUTH_2("eu-south-2"),
	IL_CENTRAL_1("il-central-1"),
	ME_SOUTH_1("me-south-1"),
	ME_CENTRAL_1("me-central-1"),
	SA_EAST_1("sa-east-1"),
	US_GOV_EAST_1("us-gov-east-1"),
	US_GOV_WEST_1("us-gov-west-1");

	private final String code;

	Region(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * @throws IllegalArgumentException if no region has that code
	 */
	public static Region getRegionByCode(String code) {
		for (Region region : values()) {
			if (region.code.equals(code)) {
				return region;
			}
		}
		throw new IllegalArgumentException("Unknown AWS region: " + code);
	}

}
