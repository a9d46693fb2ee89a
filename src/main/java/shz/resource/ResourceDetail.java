package shz.resource;

/**
 * 资源记录
 *
 * @param <ID> 主键类型
 */
public class ResourceDetail<ID> {
    public ID id;
    /**
     * 文件类型, 即存储根目录下的文件夹
     */
    public String type;
    public String filename;
    public String md5;
    /**
     * 相对存储根目录的路径, 以/开头
     */
    public String path;
    public Long size;
    /**
     * 已写入文件的偏移
     */
    public Long offset;

    public ID getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
