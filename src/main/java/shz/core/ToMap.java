package shz.core;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public final class ToMap {
    private final int expectedSize;

    private ToMap(int expectedSize) {
        this.expectedSize = expectedSize;
    }

    public static ToMap get(int expectedSize) {
        return new ToMap(expectedSize);
    }

    /**
     * @return 可修改的空映射
     */
    public <K, V> Map<K, V> build() {
        return new HashMap<>(expectedSize);
    }

    /**
     * 值可以为{@code null}, 重复的键取后者
     */
    public static <E, K, V> Map<K, V> explicitCollect(Stream<E> stream, Function<? super E, ? extends K> keyMapper,
                                                      Function<? super E, ? extends V> valueMapper, int expectedSize) {
        Map<K, V> map = get(expectedSize).build();
        stream.forEach(e -> map.put(keyMapper.apply(e), valueMapper.apply(e)));
        return map;
    }
}
