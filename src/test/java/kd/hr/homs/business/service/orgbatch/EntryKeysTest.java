/*
 * Tests the entry-keys command, which lists entry keys or, given a change type id, prints one line
 * of key, prefix and name. The nested TestExtend plugin declares two extra entries. The second
 * test makes that plugin discoverable only while it runs, by putting a class loader that also
 * reads a test resource directory on the current thread. It restores the thread's original loader
 * in finally, so the other test sees only the built-in keys.
 */
package kd.hr.homs.business.service.orgbatch;

import static kd.hr.homs.business.service.orgbatch.BatchBillCheckTest.DATA;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.hr.homs.business.service.HostRunner;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.sdk.odc.homs.service.IOrgBatchBillServiceExtend;

/**
 * entry-keys [CHANGETYPEID]：分录标识，含扩展插件声明的分录
 */
class EntryKeysTest {

    /**
     * Built-in keys in the order the command must print them; assertEquals on lists checks order
     * as well as content.
     */
    private static final List<String> BUILT_IN = Arrays.asList("entryentity_add", "entryentity_parent",
            "entryentity_info", "entryentity_disable", "entryentity_merge", "entryentity_split");

    /** 扩展插件：一个新分录（变动类型 1070），一个与内置“调整上级”同变动类型的分录 */
    public static class TestExtend implements IOrgBatchBillServiceExtend {
        @Override
        public Map<String, Map<String, Object>> getBatchBillExtendParam() {
            // LinkedHashMap keeps ext_a before ext_b, which matches the order the second test
            // expects for entryentity_ext and entryentity_dup after the built-ins.
            Map<String, Map<String, Object>> params = new LinkedHashMap<>();
            params.put("ext_a", param("entryentity_ext", 1070L));
            // Shares the built-in parent change type, so the lookup by that type in the second
            // test shows that the built-in entry wins over the extension.
            params.put("ext_b", param("entryentity_dup", OrgBatchChgBillConstants.CHANGE_TYPE_PARENT));
            return params;
        }

        /**
         * Sets only the "entryentity" and "changetype" keys with no prefix or name, which is why
         * the lookup of 1070 prints "null null".
         */
        private static Map<String, Object> param(String entry, Long changeType) {
            Map<String, Object> param = new HashMap<>();
            param.put("entryentity", entry);
            param.put("changetype", changeType);
            return param;
        }
    }

    @Test
    void builtInKeys() throws Exception {
        HostRunner run = HostRunner.run(DATA, "entry-keys");
        assertEquals(BUILT_IN, run.lines);
        // Given a change type, the command prints a single line in the form key, prefix, name.
        assertEquals(Arrays.asList("entryentity_split split_ 拆分组织"), HostRunner.run(DATA, "entry-keys", "1060").lines);
    }

    @Test
    void extensionKeysFoundThroughPlugins() throws Exception {
        Thread thread = Thread.currentThread();
        // Saved so finally can put it back; otherwise the plugin loader would stay on the thread
        // for later tests.
        ClassLoader original = thread.getContextClassLoader();
        // 只在本测试中注册扩展插件（ServiceLoader 按线程上下文类加载器查找）
        URL extDir = EntryKeysTest.class.getResource("/orgbatch/ext/");
        // The original loader is the parent, so classes outside the resource directory still
        // resolve through it.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{extDir}, original)) {
            thread.setContextClassLoader(loader);
            // Copied because Arrays.asList is fixed-size and addAll on it would throw.
            List<String> keys = new ArrayList<>(BUILT_IN);
            keys.addAll(Arrays.asList("entryentity_ext", "entryentity_dup"));
            assertEquals(keys, HostRunner.run(DATA, "entry-keys").lines);
            // 扩展分录没有前缀和名称；内置变动类型优先于扩展
            assertEquals(Arrays.asList("entryentity_ext null null"), HostRunner.run(DATA, "entry-keys", "1070").lines);
            assertEquals(Arrays.asList("entryentity_parent parent_ 调整上级"), HostRunner.run(DATA, "entry-keys", "1020").lines);
        } finally {
            thread.setContextClassLoader(original);
        }
    }
}
