package com.velvevex.android.photos.webservices.processors;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.codehaus.jackson.map.ser.FilterProvider;
import org.codehaus.jackson.map.ser.impl.SimpleBeanPropertyFilter;
import org.codehaus.jackson.map.ser.impl.SimpleFilterProvider;

/**
 * Jackson processor. By default JSON keys are the snake_case form of the property names
 * ("sourceTime" is "source_time"), as the server uses; pass false to keep the names as they are.
 * Unknown keys are skipped when parsing.
 */
public class JacksonProcessor<T> implements Processor<T> {

	/**
	 * The filter named by @JsonFilter on classes that are written field by field (UserPhoto).
	 */
	private static final String PROPERTIES_FILTER = "propertiesFilter";

	private static final ObjectMapper sSnakeCaseMapper = createMapper(true);
	private static final ObjectMapper sPlainMapper = createMapper(false);

	private static ObjectMapper createMapper(boolean useNamingStrategy) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		if (useNamingStrategy) {
			mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
		}
		return mapper;
	}

	private static ObjectMapper getMapper(boolean useNamingStrategy) {
		return useNamingStrategy ? sSnakeCaseMapper : sPlainMapper;
	}

	/**
	 * Only the given properties (JSON names) of a filtered class are written; null means all.
	 */
	@Override
	public String generate(T request, Set<String> fields) throws GenerationException {
		return generate(request, fields, true);
	}

	public String generate(T request, Set<String> fields, boolean useNamingStrategy) throws GenerationException {
		SimpleBeanPropertyFilter filter = (fields == null)
				? SimpleBeanPropertyFilter.serializeAllExcept(Collections.<String> emptySet())
				: SimpleBeanPropertyFilter.filterOutAllExcept(fields);
		FilterProvider filters = new SimpleFilterProvider().addFilter(PROPERTIES_FILTER, filter);
		try {
			return getMapper(useNamingStrategy).writer(filters).writeValueAsString(request);
		} catch (IOException e) {
			throw new GenerationException(e);
		}
	}

	@Override
	public T parse(Class<T> forClass, InputStream response) throws ParsingException {
		return parse(forClass, response, true);
	}

	public T parse(Class<T> forClass, InputStream response, boolean useNamingStrategy) throws ParsingException {
		try {
			return getMapper(useNamingStrategy).readValue(response, forClass);
		} catch (IOException e) {
			throw new ParsingException(e);
		}
	}
}
