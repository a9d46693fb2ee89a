package shz.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOHelp {
    private IOHelp() {
    }

    /**
     * 复制全部数据, 完成后关闭两个流
     *
     * @return 复制的字节数
     */
    public static long read(InputStream is, OutputStream os) {
        try (InputStream in = is; OutputStream out = os) {
            long count = in.transferTo(out);
            out.flush();
            return count;
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }
}
