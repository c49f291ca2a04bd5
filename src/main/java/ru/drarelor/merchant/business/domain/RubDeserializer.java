/*
 * Parses a decimal text such as "12.5" or "-3,07" into an integer number of hundredths.
 */
package ru.drarelor.merchant.business.domain;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class RubDeserializer extends JsonDeserializer<Integer> {
    @Override
    public Integer deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        String[] parts = jp.getText().split("[.,]");
        Integer total = Integer.valueOf(parts[0]) * 100;
        if(parts.length > 1) {
            // The fraction is padded and cut to two digits and takes the whole part's sign: "12.5"
            // gives 1200+50=1250, "-3,07" gives -300-7=-307, "1.239" gives 123.
            total += (parts[0].trim().startsWith("-") ? -1 : 1) * Integer.valueOf((parts[1]+"00").substring(0, 2));
        }
        return total;
    }
}
