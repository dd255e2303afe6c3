package org.jalrenor.common;

import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class StreamSupportUtils {

    /**
     * @param generator gives the element of each index (0, 1, ...), null after the last one
     * @return a lazy sequential stream of the generated elements, up to the first null (excluded)
     */
    public static <T> Stream<T> generateTillNull(Function<Integer, T> generator) {
        return Stream.iterate(0, i -> i + 1).map(generator).takeWhile(Objects::nonNull);
    }

    /**
     * @return a stream of the same elements, which closes the given stream once its last element was consumed
     * (as well as when the returned stream is closed)
     */
    public static <T> Stream<T> autoClose(Stream<T> stream) {
        Spliterator<T> spliterator = stream.spliterator();
        return StreamSupport.stream(new Spliterators.AbstractSpliterator<T>(spliterator.estimateSize(), spliterator.characteristics()) {
            @Override
            public boolean tryAdvance(Consumer<? super T> action) {
                if (spliterator.tryAdvance(action)) {
                    return true;
                }
                stream.close();
                return false;
            }
        }, false).onClose(stream::close);
    }
}
