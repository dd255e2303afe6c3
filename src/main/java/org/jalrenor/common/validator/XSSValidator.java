package org.jalrenor.common.validator;

import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * This validator used to prevent XSS request params entered into Artifactory UI
 *
 */
public class XSSValidator {

    // matches values containing <>, </> or a tag-like sequence with at least two characters between the brackets
    private static final Pattern pattern = Pattern.compile("(.*)<(|/|[^/>][^>]+|/[^>][^>]+)>(.*)", Pattern.DOTALL);

    /**
     * Validate field against regex pattern.
     * @param fieldName - name of param
     * @param value - value
     * @return error message if the field is invalid, empty otherwise
     */
    public static Optional<String> validate(String fieldName, String value) {
        if (StringUtils.isNotBlank(value) && pattern.matcher(value).matches()) {
            return Optional.of(String.format("%s may contains a Cross-Site Scripting expression", fieldName));
        }
        return Optional.empty();
    }

}
