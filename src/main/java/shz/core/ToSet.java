package shz.core;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ToSet {
    private ToSet() {
    }

    /**
     * @return 可修改的集合
     */
    public static <E> Set<E> explicitCollect(Stream<E> stream, int expectedSize) {
        return stream.collect(Collectors.toCollection(() -> new HashSet<>(expectedSize)));
    }
}
