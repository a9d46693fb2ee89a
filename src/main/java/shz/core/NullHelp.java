package shz.core;

import java.util.Collection;

public final class NullHelp {
    private NullHelp() {
    }

    public static boolean isBlank(CharSequence cs) {
        return cs == null || cs.toString().isBlank();
    }

    /**
     * @return 非{@code null}且不是空白字符串
     */
    public static boolean nonBlank(Object obj) {
        return obj != null && !(obj instanceof CharSequence && isBlank((CharSequence) obj));
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean nonEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
