package shz.core;

public final class FileHelp {
    private FileHelp() {
    }

    /**
     * 统一分隔符为/并合并连续的/
     */
    public static String formatPath(String path) {
        return path.replace('\\', '/').replaceAll("/{2,}", "/");
    }
}
