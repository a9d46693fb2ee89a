/*
 * Stores uploaded resources on disk under basePath, one folder per type, with each file named by
 * its md5 plus the original extension, while subclasses keep the matching records through the
 * abstract select, insert, update and delete hooks. check looks up an md5 to tell a client whether
 * to upload and from which offset. save either appends a chunk to a known record's file or creates
 * a record for new data, storing the file's length as the offset. Record lookups pass through
 * existFile, which deletes a record whose file is gone, so reads can remove rows. deleteByIds,
 * clearTable and clearFile reconcile records and files, using idFile to map ids to files found on
 * disk.
 */
package shz.resource;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import shz.core.FileHelp;
import shz.core.IOHelp;
import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.ToList;
import shz.core.ToMap;
import shz.core.ToSet;
import shz.core.msg.ClientFailureMsg;
import shz.core.msg.ServerFailureMsg;

/**
 * 抽象的资源处理
 *
 * @param <ID> 主键类型
 * @param <T>  记录类型
 */
public abstract class AbstractResourceManager<ID, T extends ResourceDetail<ID>> implements ResourceManager<ID, T> {
    /**
     * 存储根目录
     */
    protected final String basePath,
    /**
     * 资源访问路径前缀
     */
    profile;

    /**
     * @param basePath 存储根路径
     * @param profile  资源访问路径前缀
     */
    protected AbstractResourceManager(String basePath, String profile) {
        // A blank base path falls back to a "resources" folder in the user's home directory. So
        // does a Windows path without a drive separator such as "C:\".
        if (NullHelp.isBlank(basePath) ||
                (System.getProperty("os.name").toLowerCase().startsWith("win")
                        && !basePath.contains(":\\") && !basePath.contains(":/"))) {
            this.basePath = FileHelp.formatPath(new File(System.getProperty("user.home"), "resources").getAbsolutePath());
        } else {
            basePath = FileHelp.formatPath(basePath);
            // Without a trailing slash, the substring at basePath.length() in save leaves a
            // relative path that begins with "/".
            if (basePath.endsWith("/")) basePath = basePath.substring(0, basePath.length() - 1);
            // On non-Windows systems a relative path is anchored at the root, e.g. "data/res/"
            // becomes "/data/res".
            if (!System.getProperty("os.name").toLowerCase().startsWith("win") && !basePath.startsWith("/"))
                basePath = "/" + basePath;
            this.basePath = basePath;
        }
        // A null profile makes getUrlPath return null. Otherwise "static/" becomes "/static", and
        // getUrlPath("/img/a.png") then gives "/static/img/a.png".
        if (NullHelp.isBlank(profile)) this.profile = null;
        else {
            profile = FileHelp.formatPath(profile);
            if (profile.endsWith("/")) profile = profile.substring(0, profile.length() - 1);
            if (!profile.startsWith("/")) profile = "/" + profile;
            this.profile = profile;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final CheckResult<ID> check(T detail) {
        ClientFailureMsg.requireNonBlank(detail.type, "文件类型为空");

        ClientFailureMsg.requireNonBlank(detail.filename, "文件名为空");

        ClientFailureMsg.requireNonBlank(detail.md5, "文件md5值为空");

        // The record is found by md5 alone. If there is no record, or the record's file is
        // missing, the client uploads from the start. Otherwise the id is returned with the stored
        // offset.
        T select = selectByMd5(detail.md5);
        CheckResult<ID> result = new CheckResult<>();
        if (select == null) {
            result.upload = true;
            return result;
        }

        // The file name on disk is built from the md5, so the request's md5 is copied onto the
        // loaded record before existFile looks for the file.
        select.md5 = detail.md5;
        if (existFile(select) == null) {
            result.upload = true;
            return result;
        }

        result.id = select.id;

        // A stored offset of zero leaves upload false, so the client only gets the id; any other
        // offset asks the client to resume from that byte.
        Long offset = select.offset;
        if (offset != 0) {
            result.upload = true;
            result.offset = offset;
        }

        return result;
    }

    /**
     * 根据md5查询记录
     */
    protected abstract T selectByMd5(String md5);

    /**
     * 检查文件是否存在
     *
     * @return 存在则返回文件, 否则删除记录
     */
    private File existFile(T detail) {
        // The expected location is basePath/type/md5 plus extension. If the folder or the file is
        // missing, the record is removed through deleteById, so a null result also means the
        // record is gone.
        File dir = resourceFolder(detail);
        File file = null;
        if (dir.exists() && dir.isDirectory()) {
            file = resourceFile(dir, detail);
            if (!file.exists() || !file.isFile()) file = null;
        }

        if (file == null) deleteById(detail.id);

        return file;
    }

    /**
     * 资源类型文件夹
     */
    private File resourceFolder(T detail) {
        return new File(basePath, detail.type);
    }

    /**
     * 获取资源文件
     */
    private File resourceFile(File folder, T detail) {
        String filename = detail.filename;
        // Only the last dot counts: "photo.jpg" with md5 "abc" gives "abc.jpg", "a.tar.gz" gives
        // "abc.gz" and "README" gives "abc".
        int idx = filename.lastIndexOf('.');
        if (idx != -1) {
            filename = detail.md5 + filename.substring(idx);
        } else {
            filename = detail.md5;
        }
        return new File(folder, filename);
    }

    /**
     * 根据id删除
     */
    protected abstract void deleteById(ID id);

    /**
     * {@inheritDoc}
     */
    @Override
    public final ID save(T detail, byte[] data) {
        ClientFailureMsg.requireNonEmpty(data, "上传资源为空");

        // Resume path: the client's offset must equal the stored one, so chunks arrive in order.
        // With 1024 stored and 500 bytes sent, the file grows to 1524, which is stored; unchanged
        // lengths skip updateById.
        if (detail.id != null) {
            Long offset = detail.offset;
            ClientFailureMsg.requireNonNull(offset, "非法操作,缺少文件偏移");

            T select = selectById(detail.id);
            ClientFailureMsg.requireNonNull(select, "文件已被删除,请重新上传全部数据");

            ClientFailureMsg.requireNon(!select.offset.equals(offset), "非法操作,文件偏移异常,请重新检查资源");
            // The id is set on the loaded record because existFile may pass it to deleteById and
            // updateById writes by it.
            select.id = detail.id;

            File file = existFile(select);
            ClientFailureMsg.requireNonNull(file, "文件已被删除,请重新上传全部数据");

            select.offset = copyTo(data, file, offset);
            if (!select.offset.equals(offset)) updateById(select);

            checkAfterSave(select);

            return detail.id;
        }

        ClientFailureMsg.requireNonBlank(detail.type, "文件类型为空");

        ClientFailureMsg.requireNonBlank(detail.filename, "文件名为空");

        ClientFailureMsg.requireNonBlank(detail.md5, "文件md5值为空");

        File folder = resourceFolder(detail);
        File file = resourceFile(folder, detail);
        // The canonical-path check rejects a type or filename that leads outside basePath, e.g.
        // one containing "..".
        ClientFailureMsg.requireNon(!insideBase(folder) || !insideBase(file), "非法操作,资源路径异常");

        // mkdirs returns false when the folder already exists, so this fails only if the folder is
        // still absent afterwards.
        ServerFailureMsg.requireNon(!folder.mkdirs() && !folder.exists(),
                "创建资源目录失败:%s", folder.getAbsoluteFile());
        String path = FileHelp.formatPath(file.getAbsolutePath());
        // For basePath "/data/res" and file "/data/res/img/abc.jpg", the stored path is
        // "/img/abc.jpg".
        detail.path = path.substring(basePath.length());
        detail.size = (long) data.length;

        // 追加文件
        long offset;
        // A file with the same type and md5 may already hold earlier bytes; data is taken as the
        // whole file. Less data than is on disk is rejected, and an equal length stores offset 0
        // without writing. An empty file is rewritten from the start. Otherwise only the missing
        // tail is appended: with 300 bytes on disk and 1000 sent, bytes 300 to 999 are appended
        // and the offset becomes 1000.
        if (file.exists()) {
            offset = file.length();
            ClientFailureMsg.requireNon(data.length < offset, "非法操作,文件数据异常");

            if (data.length == offset) {
                offset = 0;
            } else if (offset == 0) {
                offset = copyTo(data, file, 0L);
            } else {
                // The offset is below data.length here, so both int casts stay in range.
                byte[] newData = new byte[(int) (data.length - offset)];
                System.arraycopy(data, (int) offset, newData, 0, newData.length);
                offset = copyTo(newData, file, offset);
            }
        } else offset = copyTo(data, file, 0L);
        detail.offset = offset;

        ID id = insert(detail);

        checkAfterSave(detail);

        return id;
    }

    /**
     * 判断文件是否位于存储根目录下
     */
    private boolean insideBase(File file) {
        try {
            // Canonical paths resolve ".." and symbolic links before the prefix test.
            // Path.startsWith compares whole name elements, so "/data/res2" is not inside
            // "/data/res". The base itself and any IOException both count as outside.
            Path base = new File(basePath).getCanonicalFile().toPath();
            Path target = file.getCanonicalFile().toPath();
            return !target.equals(base) && target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 根据id查询记录
     */
    protected abstract T selectById(ID id);

    /**
     * 复制资源到文件
     */
    private long copyTo(byte[] data, File file, long offset) {
        BufferedOutputStream bos;
        try {
            // The file is opened in append mode only when offset > 0; offset 0 truncates it and
            // writes from the start.
            bos = new BufferedOutputStream(new FileOutputStream(file, offset > 0), 1024);
        } catch (FileNotFoundException e) {
            throw PRException.of(e);
        }
        // The file's length after the write, not the count just written, becomes the stored offset.
        IOHelp.read(new ByteArrayInputStream(data), bos);
        return file.length();
    }

    /**
     * 更新偏移
     */
    protected abstract void updateById(T detail);

    /**
     * 检查保存后的状态
     */
    private void checkAfterSave(T detail) {
        ClientFailureMsg.requireNon(detail.offset != -1 && detail.offset <= 0, "上传失败,请重新上传");
    }

    /**
     * 插入记录
     */
    protected abstract ID insert(T detail);

    /**
     * {@inheritDoc}
     */
    @Override
    public final File getFileById(ID id) {
        T detail = selectById(id);
        if (detail == null) return null;

        // The id is set so that existFile can delete the record if its file is missing.
        detail.id = id;
        return existFile(detail);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final T getDetailById(ID id) {
        T detail = selectById(id);
        return detail != null && existFile(detail) != null ? detail : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getUrlPath(String path) {
        // Plain concatenation, so path is expected to begin with "/".
        return profile == null ? null : profile + path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void deleteByIds(Collection<ID> ids) {
        // Blank ids are dropped and duplicates collapse in the set. Only ids whose records were
        // found are deleted, and rows go before files. A file is removed only if it is still on
        // disk.
        List<T> details = selectByIds(ToSet.explicitCollect(ids.stream().filter(NullHelp::nonBlank), ids.size()));
        if (NullHelp.isEmpty(details)) return;

        List<ID> existIds = ToList.explicitCollect(details.stream().map(T::getId), details.size());
        batchDeleteById(existIds);

        idFile(details).values().stream().filter(Objects::nonNull).forEach(File::delete);
    }

    /**
     * 根据ids查询记录
     */
    protected abstract List<T> selectByIds(Set<ID> ids);

    /**
     * 批量根据id删除
     */
    protected abstract void batchDeleteById(List<ID> ids);

    /**
     * @return 资源ID映射文件 不在磁盘上的资源值为{@code null}
     */
    private Map<ID, File> idFile(Collection<T> details) {
        // The result is empty when the base folder is missing. Records with blank ids are left
        // out, and a value is null when the type folder or the file is absent.
        if (NullHelp.isEmpty(details)) return Collections.emptyMap();

        File baseFolder = new File(basePath);
        if (!baseFolder.exists() || !baseFolder.isDirectory()) return Collections.emptyMap();

        // These caches check each type folder once, so 100 "img" records cost one directory check.
        final Map<String, Boolean> typeExistMap = new HashMap<>();
        final Map<String, File> typeFolderMap = new HashMap<>();
        return ToMap.explicitCollect(details.stream().filter(detail -> NullHelp.nonBlank(detail.getId())),
                ResourceDetail::getId, detail -> {
                    String type = detail.getType();

                    final Boolean typeExist = typeExistMap.get(type);
                    final File folder;
                    if (typeExist == null) {
                        File typeFolder = new File(basePath, type);
                        boolean exist = typeFolder.exists() && typeFolder.isDirectory();
                        typeExistMap.put(type, exist);
                        typeFolderMap.put(type, typeFolder);
                        if (!exist) return null;
                        folder = typeFolder;
                    } else if (typeExist) folder = typeFolderMap.get(type);
                    else return null;

                    File file = resourceFile(folder, detail);

                    return file.exists() && file.isFile() ? file : null;
                }, details.size());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void clearTable(Collection<T> details) {
        if (NullHelp.isEmpty(details)) return;

        final Map<ID, File> idFileMap = idFile(details);
        // Rows are deleted when idFile found no file for their id. If the base folder is missing,
        // idFile is empty, so every non-blank id is deleted.
        batchDeleteById(ToList.collect(details.stream().map(T::getId)
                .filter(id -> NullHelp.nonBlank(id) && idFileMap.get(id) == null)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void clearFile(Collection<String> types) {
        // Types with no records lose every regular file in their folder. Types with records keep
        // only the files that match a record. With types {img, doc} and records only in img, doc
        // is emptied and img keeps its recorded files.
        Set<String> allTypes = ToSet.explicitCollect(types.stream().filter(NullHelp::nonBlank), types.size());
        if (allTypes.isEmpty()) return;

        File baseFolder = new File(basePath);
        if (!baseFolder.exists() || !baseFolder.isDirectory()) return;

        final List<T> details = selectByTypes(allTypes);
        final Set<String> existTypes;
        if (NullHelp.isEmpty(details)) existTypes = Collections.emptySet();
        else existTypes = ToSet.explicitCollect(details.stream().map(T::getType), allTypes.size());

        // What remains in allTypes are the requested types that have no records.
        if (!existTypes.isEmpty()) allTypes.removeAll(existTypes);

        // 删除无记录的资源类型文件夹下的所有文件
        if (!allTypes.isEmpty()) deleteTypes(allTypes, type -> File::isFile);
        if (existTypes.isEmpty()) return;

        Map<String, Set<String>> existPaths = ToMap.get(existTypes.size()).build();
        // idFile is keyed by id, so this map recovers each file's type for grouping the kept
        // absolute paths.
        Map<ID, String> idTypeMap = ToMap.explicitCollect(details.stream(),
                T::getId, T::getType, details.size());
        idFile(details).forEach((id, file) -> {
            if (file == null) return;

            String type = idTypeMap.get(id);
            if (type == null) return;

            Set<String> set = existPaths.computeIfAbsent(type, key -> new HashSet<>());
            set.add(file.getAbsolutePath());
        });
        deleteTypes(existTypes, type -> {
            Set<String> paths = existPaths.get(type);
            // A type whose records have no files on disk keeps nothing, so every file in its
            // folder is deleted.
            if (NullHelp.isEmpty(paths)) return File::isFile;
            return file -> file.isFile() && !paths.contains(file.getAbsolutePath());
        });
    }

    /**
     * 根据资源类型查询记录
     */
    protected abstract List<T> selectByTypes(Set<String> types);

    /**
     * 删除资源类型路径下的非记录对应文件
     */
    private void deleteTypes(Set<String> types, Function<String, FileFilter> func) {
        final Map<String, File> typeFolderMap = new HashMap<>();
        types.forEach(type -> {
            File folder = typeFolderMap.computeIfAbsent(type, key -> new File(basePath, key));
            // A missing folder fails isDirectory, and insideBase stops a type such as "../x" from
            // reaching outside the base. listFiles is not recursive and the filters accept only
            // files, so subfolders stay untouched.
            if (!folder.isDirectory() || !insideBase(folder)) return;
            File[] files = folder.listFiles(func.apply(type));
            if (NullHelp.nonEmpty(files)) for (final File file : files) file.delete();
        });
    }
}
