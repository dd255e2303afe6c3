/*
 * Splits a comma-separated string into trimmed items and drops empty or blank ones, so "a, ,b"
 * gives a and b.
 */
package org.jalrenor.common;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class StringList extends ArrayList<String> {
    public StringList(String s){
        for (String v:s.split(",")) {
            if (!StringUtils.isWhitespace(v)) {
                add(v.trim());
            }
        }
    }
}
