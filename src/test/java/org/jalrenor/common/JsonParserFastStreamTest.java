/*
 * Exercises JsonParserFastStream, which reads JSON from a Reader and hands out one array as a lazy
 * Stream, either of raw JsonNode elements or of objects bound through a TypeReference. Scalar
 * fields after the array are added to the parser's fields list only as the stream is drained, so
 * each test collects the stream before reading fields. Every stream gets an onFinish consumer that
 * receives an exception or null; here it only logs. Each parse gets its own StringReader, because
 * one parse consumes its reader.
 */
package org.jalrenor.common;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Streams;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;
import org.testng.annotations.Test;

public class JsonParserFastStreamTest {
    private static final Logger log = LoggerFactory.getLogger(JsonParserFastStreamTest.class);

    /**
     * objects is the first key, so total and time follow the array and are unknown when parse
     * returns.
     */
    private String jsonObjStr = "{\"objects\": [ " +
            "{\"item\": {\"name\": \"Angular2\"},\"searchScore\": 100000.414 }, " +
            "{\"item\": {\"name\": \"protractor\"},\"searchScore\": 0.0060457755 }, " +
            "{\"item\": {\"name\": \"angular2-text-mask\"},\"searchScore\": 0.0057738665 }],\"total\": 6327,\"time\": \"Wed Feb 14 2018 12:25:20 GMT+0000 (UTC)\"}";
    private Consumer<Exception> onFinish = x -> log.info("done {}", x != null ? x.toString() : "");

    private String jsonArrStr = " [ {\"item\": {\"name\": \"Angular2\"},\"searchScore\": 100000.414 }, {\"item\": {\"name\": \"protractor\"},\"searchScore\": 0.0060457755 }, " +
            "{\"item\": {\"name\": \"angular2-text-mask\"},\"searchScore\": 0.0057738665 }]";


    @Test
    public void testParse() throws Exception {
        JsonParserFastStream res = JsonParserFastStream.parse(new StringReader(jsonObjStr));
        // Zero fields right after parse shows that parsing stopped at the array instead of reading
        // the whole document.
        Assert.assertEquals(res.fields.size(), 0);
        List<JsonNode> objects = res.getArray("objects", onFinish).collect(Collectors.toList());
        Assert.assertEquals(objects.size(), 3);

        // Once the stream is collected, the trailing fields appear in document order, with 6327
        // kept as an integer and the time as a string.
        Assert.assertEquals(res.fields.get(0).getKey(), "total");
        Assert.assertEquals(res.fields.get(0).getValue(), 6327);
        Assert.assertEquals(res.fields.get(1).getKey(), "time");
        Assert.assertEquals(res.fields.get(1).getValue(), "Wed Feb 14 2018 12:25:20 GMT+0000 (UTC)");
        log.info("fields {}", res.fields);
        log.info("stream {}", objects);
        //values
        Stream<AsObj> stream = JsonParserFastStream.Helper.parse(new StringReader(jsonObjStr)).getArray("objects", new TypeReference<AsObj>() {
        }, onFinish);
        List<AsObj> objects2 = stream.collect(Collectors.toList());

        log.info(objects2.toString());
        Assert.assertEquals(objects2.size(), objects.size());
    }

    /**
     * Binding target for each array element: item stays a JsonNode tree and searchScore is read as
     * a float. equals and hashCode let testConvert compare results from the two parsing paths.
     */
    static class AsObj implements Serializable {
        JsonNode item;
        float searchScore;

        public JsonNode getItem() {
            return item;
        }

        public void setItem(JsonNode item) {
            this.item = item;
        }

        public float getSearchScore() {
            return searchScore;
        }

        public void setSearchScore(float searchScore) {
            this.searchScore = searchScore;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AsObj asObj = (AsObj) o;

            if (Float.compare(asObj.searchScore, searchScore) != 0) return false;
            return item != null ? item.equals(asObj.item) : asObj.item == null;
        }

        @Override
        public int hashCode() {
            int result = item != null ? item.hashCode() : 0;
            // Both +0.0f and -0.0f compare equal to +0.0f, so either zero hashes to 0. equals
            // separates them with Float.compare, and equal objects still hash alike.
            result = 31 * result + (searchScore != +0.0f ? Float.floatToIntBits(searchScore) : 0);
            return result;
        }

        @Override
        public String toString() {
            return "AsObj{" +
                    "item=" + item +
                    ", searchScore=" + searchScore +
                    '}';
        }
    }

    @Test
    public void testParseArr() throws Exception {
        JsonParserFastStream res = JsonParserFastStream.parse(new StringReader(jsonArrStr));
        // Without a name, getArray streams the root array itself, and the leading space before it
        // is skipped.
        List<JsonNode> objects = res.getArray(onFinish).collect(Collectors.toList());
        Assert.assertEquals(objects.size(), 3);
        log.info("stream {}", objects);
    }

    @Test
    public void testConvert() throws Exception {
        JsonParserFastStream.JsonContext context = new JsonParserFastStream.JsonContext();
        // First path: stream raw nodes and convert each one with the same context's toValue. Any
        // IOException goes to onFinish, and that element becomes null.
        Stream<AsObj> stream1 = context.parse(new StringReader(jsonArrStr)).getArray(onFinish).map(it -> {
            try {
                return context.toValue(it, new TypeReference<AsObj>() {
                });
            } catch (IOException e) {
                onFinish.accept(e);
                return null;
            }
        });

//        streaming 2
        Stream<AsObj> stream2 = JsonParserFastStream.Helper.parse(new StringReader(jsonArrStr)).getArray(new TypeReference<AsObj>() {
        }, onFinish);

        // Streams.zip is lazy, so the per-pair assertions run only as forEach pulls pairs, and
        // zipping stops at the end of the shorter stream.
        Stream<Boolean> res = Streams.zip(stream1, stream2, (it1, it2) -> {
            Assert.assertEquals(it1, it2);
            log.info("{}=={}", it1.toString(), it2.toString());
            return it1.equals(it2);
        });
        res.forEach(Assert::assertTrue);
    }

    @Test
    public void testParseConvert() throws Exception {
        JsonParserFastStream.Helper resHelper = JsonParserFastStream.Helper.parse(new StringReader(jsonObjStr));
        // Trailing fields are recorded on this object, so the field checks below read them from
        // here and not from the Helper.
        JsonParserFastStream res = resHelper.obj; // underlying base parser

        Assert.assertEquals(res.fields.size(), 0);
        List<AsObj> objects = resHelper.getArray("objects", new TypeReference<AsObj>() {
        }, x -> {
            if (x != null) {
                log.info(x.toString());
            }
        }).collect(Collectors.toList());

        Assert.assertEquals(objects.size(), 3);
        // The bean field is a float, so 100000.414 from the JSON is compared against the float
        // literal, not the double.
        Assert.assertEquals(objects.get(0).searchScore, 100000.414f);

        Assert.assertEquals(res.fields.get(0).getKey(), "total");
        Assert.assertEquals(res.fields.get(0).getValue(), 6327);
        Assert.assertEquals(res.fields.get(1).getKey(), "time");
        Assert.assertEquals(res.fields.get(1).getValue(), "Wed Feb 14 2018 12:25:20 GMT+0000 (UTC)");
        log.info("fields {}", res.fields);
        log.info("stream {}", objects);
    }

}
