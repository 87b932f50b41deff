package dev.vuy.hvs.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/** The stand-in host's dedicated server on a game folder, in its own JVM: lines typed on its console, its output read. */
public final class HostServer implements AutoCloseable {
    private final Process process;
    private final Writer console;
    private final List<String> lines = new ArrayList<>();
    private int cursor;

    public HostServer(Path game, String... properties) throws Exception {
        this("server", "\\[host\\] server started", game, properties);
    }

    /** The client mode: one local player joined to an in-process server; lines typed are the player's. */
    public static HostServer client(Path game, String... properties) throws Exception {
        return new HostServer("client", "\\[host\\] client joined", game, properties);
    }

    private HostServer(String mode, String started, Path game, String... properties) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        command.addAll(List.of(properties));
        command.addAll(List.of("standin.host.Launcher", mode, game.toString()));
        process = new ProcessBuilder(command).directory(game.toFile()).redirectErrorStream(true).start();
        console = process.outputWriter(StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // The process ended.
            }
        });
        reader.setDaemon(true);
        reader.start();
        await(started);
        cursor = 0;
    }

    /** Types a console line. */
    public HostServer type(String line) throws IOException {
        console.write(line + "\n");
        console.flush();
        return this;
    }

    /** Waits up to 60 s for a line after the last one matched (the start's lines count) that contains the pattern. */
    public String await(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        synchronized (lines) {
            while (true) {
                for (; cursor < lines.size(); cursor++) {
                    if (pattern.matcher(lines.get(cursor)).find()) {
                        return lines.get(cursor++);
                    }
                }
                long left = deadline - System.nanoTime();
                if (left <= 0 || !process.isAlive() && cursor >= lines.size()) {
                    throw new AssertionError("no line matching " + regex + " in:\n" + output());
                }
                lines.wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(Math.min(left, 200_000_000L))));
            }
        }
    }

    public String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    /** Types stop, waits for the exit and returns the whole output. */
    public String stop() throws Exception {
        type("stop");
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new AssertionError("the server did not stop cleanly:\n" + output());
        }
        Thread.sleep(100);
        return output();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
