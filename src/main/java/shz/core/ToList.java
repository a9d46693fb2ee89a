package shz.core;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ToList {
    private ToList() {
    }

    public static <E> List<E> explicitCollect(Stream<E> stream, int expectedSize) {
        return stream.collect(Collectors.toCollection(() -> new ArrayList<>(expectedSize)));
    }

    public static <E> List<E> collect(Stream<E> stream) {
        return stream.collect(Collectors.toCollection(ArrayList::new));
    }
}
