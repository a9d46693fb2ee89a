package shz.core.msg;

import shz.core.PRException;

/**
 * 服务端错误, 以{@link PRException}抛出
 */
public final class ServerFailureMsg {
    private ServerFailureMsg() {
    }

    public static void requireNon(boolean condition, String format, Object... args) {
        if (condition) throw new PRException(String.format(format, args));
    }
}
