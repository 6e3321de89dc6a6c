/*
 * Reads the current JSON token as an int and converts it with Filter.fromInt, so any number
 * without a matching code yields Filter.UNKNOWN.
 */
package com.velvevex.android.photos.imageprocessing;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class FilterDeserializer extends JsonDeserializer<Filter> {

	@Override
	public Filter deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		return Filter.fromInt(jp.getIntValue());
	}
	
}
