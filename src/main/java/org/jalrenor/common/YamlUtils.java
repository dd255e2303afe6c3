package org.jalrenor.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import org.yaml.snakeyaml.LoaderOptions;

public class YamlUtils extends MapperUtilsBase {
    private static final int YAML_FILE_SIZE_LIMIT_MB = ConfigArgUtils.getSystemPropertyOrValue("YAML_FILE_SIZE_LIMIT_MB", 10);
    private static final YamlUtils instance = new YamlUtils();

    private YamlUtils() {
        this(new ObjectMapper(getYamlFactory()) {
            {
                configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                registerModule(new ParameterNamesModule());
            }
        });
    }

    /**
     * Since there are a few cases where we need to create the yaml content based on object,
     * not only the other way around, so this method does it.
     *
     * @param obj the object we wish to export to yaml
     * @return the yaml representation of the object passed
     * @throws JsonProcessingException in case something went wrong
     */
    public byte[] objectToYaml(Object obj) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper(YamlUtils.getYamlFactory());
        return mapper.writeValueAsBytes(obj);
    }

    private static YAMLFactory getYamlFactory() {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setCodePointLimit(YAML_FILE_SIZE_LIMIT_MB * 1024 * 1024);
        return new YAMLFactory()
                .rebuild()
                .loaderOptions(loaderOptions)
                .build();
    }

    private YamlUtils(ObjectMapper objectMapper) {
        super(objectMapper);
    }


    public static synchronized YamlUtils getInstance() {
        return instance;
    }

    public static synchronized YamlUtils createInstance(ObjectMapper objectMapper) {
        return new YamlUtils(objectMapper);
    }
}
