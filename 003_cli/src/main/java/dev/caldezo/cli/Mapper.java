package dev.caldezo.cli;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Mapper {

	/**
	 * One shared mapper, configured in the static block before any caller can use it.
	 */
	public static final ObjectMapper mapper = new ObjectMapper();
	static {
		// for forward compatibility when adding new fields to the json response
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	}
}
