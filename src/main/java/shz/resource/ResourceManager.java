package shz.resource;

import java.io.File;
import java.util.Collection;

/**
 * 资源管理器
 *
 * @param <ID> 主键类型
 * @param <T>  记录类型
 */
public interface ResourceManager<ID, T extends ResourceDetail<ID>> {
    /**
     * 检查记录 用于优先展示资源及断点续传
     *
     * @param detail 包含文件类型、文件名及md5值
     * @return 一定不为{@code null}
     */
    CheckResult<ID> check(T detail);

    /**
     * 保存资源
     *
     * @param detail 包含{@link ResourceDetail#id}仅包含{@link ResourceDetail#offset}或包含其它
     * @param data   资源数据
     */
    ID save(T detail, byte[] data);

    /**
     * 根据资源id获取文件
     *
     * @param id 资源id
     * @return 不保证文件读取权限
     */
    File getFileById(ID id);

    /**
     * 根据资源ID获取资源记录
     *
     * @param id 资源id
     * @return 不会返回磁盘不存在文件的记录
     */
    T getDetailById(ID id);

    /**
     * @param path 资源相对路径, 以/开头
     * @return 静态访问路径, 未配置访问路径前缀时返回 {@code null}
     */
    String getUrlPath(String path);

    /**
     * 删除磁盘和表服务资源
     *
     * @param ids 资源ids
     */
    void deleteByIds(Collection<ID> ids);

    /**
     * 清除记录表磁盘不存在的资源
     *
     * @param details 全部数据
     */
    void clearTable(Collection<T> details);

    /**
     * 清除类型下记录表不存在的资源
     *
     * @param types 指定类型
     */
    void clearFile(Collection<String> types);
}
