package io.toro.coder.core.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.osgi.service.component.annotations.Component;

/**
 * The IDE's shared JSON mapper: indented output, and unknown properties are ignored when reading,
 * so files written by other versions still load.
 */
@Component(service = ObjectMapper.class)
public class CoderObjectMapper extends ObjectMapper {

    private static final long serialVersionUID = 1L;

    public CoderObjectMapper() {
        enable(SerializationFeature.INDENT_OUTPUT);
        disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }
}
