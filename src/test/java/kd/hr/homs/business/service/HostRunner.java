/*
 * Runs the HomsServiceHost entry point in-process on a data file from the test classpath. It keeps
 * the exit code and the printed lines for assertions.
 */
package kd.hr.homs.business.service;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 在测试数据集（类路径资源）上运行启动程序，并保留其输出。
 */
public final class HostRunner {

    public final int code;
    public final List<String> lines;

    private HostRunner(int code, List<String> lines) {
        this.code = code;
        this.lines = lines;
    }

    public static HostRunner run(String dataResource, String... command) throws Exception {
        String[] args = new String[command.length + 1];
        // Turns the classpath resource into a file-system path and puts it first, ahead of the
        // command words.
        args[0] = Paths.get(HostRunner.class.getResource(dataResource).toURI()).toString();
        System.arraycopy(command, 0, args, 1, command.length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int code = HomsServiceHost.run(args, new PrintStream(bytes, true, "UTF-8"));
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        // Splits on any line break. Empty output gives an empty list rather than one empty line,
        // so tests can assert that nothing was printed.
        return new HostRunner(code, text.isEmpty() ? new ArrayList<>() : Arrays.asList(text.split("\\R")));
    }

    public String text() {
        return String.join("\n", lines);
    }
}
