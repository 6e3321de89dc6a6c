package com.velvevex.android.photos.webservices.processors;

import java.io.InputStream;
import java.util.Set;

/**
 * Processor for parsing responses and generating request bodies.
 *
 * @param <T> Type for generating and parsing.
 */
public interface Processor<T> {
    /**
     * Generates a post string from the given object and specified fields.
     * 
     * @param request The object to generate from.
     * @param fields Set of interesting fields.
     * @return The POST string.
     * @throws GenerationException If generation fails.
     */
    public String generate(T request, Set<String> fields) throws GenerationException;
    
    /**
     * Creates an object representing the given type based on the input stream.
     * 
     * @param forClass The class to parse.
     * @param response The input stream containing the data.
     * @return The parsed object.
     * @throws ParsingException If parsing fails.
     */
    public T parse(Class<T> forClass, InputStream response) throws ParsingException;
}
