package com.valleno.tcmeeting;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs stubs/server (the stand-in back end) on a free port: for a test class as its
 * {@code @ClassRule public static final StubServer server = new StubServer();}, or inside a test
 * with {@link #start}.
 */
public final class StubServer extends ExternalResource implements Closeable {
    /** "127.0.0.1:port", once started. */
    public String address;
    private final String[] args;
    private Process process;

    /** A server with the given extra arguments (e.g. "--upgrade", or "--data", file). */
    public StubServer(String... args) {
        this.args = args;
    }

    /** Starts a server now, for a test that needs one of its own (close it when done). */
    public static StubServer start(String... args) throws IOException {
        StubServer server = new StubServer(args);
        server.before();
        return server;
    }

    @Override
    protected void before() throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList("node", new File("stubs/server/server.js").getAbsolutePath(), "--port", "0"));
        cmd.addAll(Arrays.asList(args));
        process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("listening ")) {
            process.destroy();
            throw new IOException("stub server did not start: " + line);
        }
        address = line.substring("listening ".length()).trim();
    }

    @Override
    protected void after() {
        process.destroy();
    }

    public String url() {
        return "https://" + address;
    }

    @Override
    public void close() {
        after();
    }
}
