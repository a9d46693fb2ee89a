package shz.resource;

/**
 * 检查结果
 *
 * @param <ID> 主键类型
 */
public class CheckResult<ID> {
    /**
     * 是否需要上传
     */
    public boolean upload;
    /**
     * 已有记录的id
     */
    public ID id;
    /**
     * 断点续传的偏移
     */
    public Long offset;
}
