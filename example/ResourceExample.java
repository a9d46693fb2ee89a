import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import shz.core.PRException;
import shz.resource.AbstractResourceManager;
import shz.resource.CheckResult;
import shz.resource.ResourceDetail;

/**
 * The caller's part: an in-memory record table behind AbstractResourceManager. Each file given is
 * checked by md5, its first half uploaded, then the rest resumed from the offset that check gives.
 * <p>
 * Run after the build: java -cp target/classes example/ResourceExample.java &lt;storage folder&gt; &lt;file&gt;...
 */
public class ResourceExample {
    static class MemoryTable extends AbstractResourceManager<Long, ResourceDetail<Long>> {
        final Map<Long, ResourceDetail<Long>> rows = new HashMap<>();
        long nextId;

        MemoryTable(String basePath) {
            super(basePath, "/static");
        }

        @Override
        protected ResourceDetail<Long> selectByMd5(String md5) {
            return rows.values().stream().filter(row -> md5.equals(row.md5)).findFirst().orElse(null);
        }

        @Override
        protected ResourceDetail<Long> selectById(Long id) {
            return rows.get(id);
        }

        @Override
        protected List<ResourceDetail<Long>> selectByIds(Set<Long> ids) {
            return ids.stream().map(rows::get).filter(row -> row != null).collect(Collectors.toList());
        }

        @Override
        protected List<ResourceDetail<Long>> selectByTypes(Set<String> types) {
            return rows.values().stream().filter(row -> types.contains(row.type)).collect(Collectors.toList());
        }

        @Override
        protected Long insert(ResourceDetail<Long> detail) {
            detail.id = ++nextId;
            rows.put(detail.id, detail);
            return detail.id;
        }

        @Override
        protected void updateById(ResourceDetail<Long> detail) {
            rows.put(detail.id, detail);
        }

        @Override
        protected void deleteById(Long id) {
            rows.remove(id);
        }

        @Override
        protected void batchDeleteById(List<Long> ids) {
            ids.forEach(rows::remove);
        }
    }

    public static void main(String[] args) throws Exception {
        MemoryTable manager = new MemoryTable(args[0]);
        for (int i = 1; i < args.length; i++) {
            File source = new File(args[i]);
            byte[] data = Files.readAllBytes(source.toPath());
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));

            ResourceDetail<Long> detail = new ResourceDetail<>();
            detail.type = "files";
            detail.filename = source.getName();
            detail.md5 = md5;
            try {
                CheckResult<Long> result = manager.check(detail);
                Long id = result.id;
                if (id == null) id = manager.save(detail, Arrays.copyOf(data, (data.length + 1) / 2));

                result = manager.check(detail);
                if (result.upload && result.offset < data.length) {
                    ResourceDetail<Long> chunk = new ResourceDetail<>();
                    chunk.id = id;
                    chunk.offset = result.offset;
                    manager.save(chunk, Arrays.copyOfRange(data, result.offset.intValue(), data.length));
                }

                String path = manager.getDetailById(id).path;
                System.out.printf("%s: id %d, path %s, url %s, file %s%n",
                        source.getName(), id, path, manager.getUrlPath(path), manager.getFileById(id));
            } catch (PRException e) {
                System.out.println(source.getName() + ": " + e.getMessage());
            }
        }
    }
}
