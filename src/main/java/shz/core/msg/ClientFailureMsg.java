package shz.core.msg;

import shz.core.NullHelp;
import shz.core.PRException;

/**
 * 客户端请求错误, 以{@link PRException}抛出
 */
public final class ClientFailureMsg {
    private ClientFailureMsg() {
    }

    public static void requireNon(boolean condition, String msg) {
        if (condition) throw new PRException(msg);
    }

    public static void requireNonBlank(String str, String msg) {
        requireNon(NullHelp.isBlank(str), msg);
    }

    public static void requireNonEmpty(byte[] data, String msg) {
        requireNon(data == null || data.length == 0, msg);
    }

    public static void requireNonNull(Object obj, String msg) {
        requireNon(obj == null, msg);
    }
}
