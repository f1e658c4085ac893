/*
 * Keeps one log path in static state, set by initJXFFmpeg and cleared by nativeRelease. a() splits
 * the command on unquoted whitespace, takes out any "-d X" pair, then starts the process and
 * blocks until it exits.
 */
package com.mabeijianxi.smallvideorecord2.jniinterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native ffmpeg library, which is not served (and whose native code would not run
 * on a JVM): it runs Debian's ffmpeg on the command, with stdin closed.
 */
public class FFmpegBridge {
    private static String logPath;

    /**
     * With a log path, ffmpeg's output is appended there; without one, it is dropped.
     */
    public static void initJXFFmpeg(boolean debug, String logPath) {
        FFmpegBridge.logPath = logPath;
    }

    public static void nativeRelease() {
        logPath = null;
    }

    /**
     * Runs the command line and returns ffmpeg's exit code, or -1 when it could not run. Double
     * quotes group a path; "-d X" names where this command's log goes ("stdout" or a file).
     */
    public static int a(String command) {
        List<String> args = split(command);
        String log = logPath;
        int d = args.indexOf("-d");
        if (d >= 0 && d + 1 < args.size()) {
            log = args.get(d + 1);
            args.subList(d, d + 2).clear();
        }
        ProcessBuilder builder = new ProcessBuilder(args).redirectErrorStream(true)
                .redirectInput(new File("/dev/null"));
        if ("stdout".equals(log)) {
            builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        } else {
            builder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(log == null ? "/dev/null" : log)));
        }
        try {
            return builder.start().waitFor();
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private static List<String> split(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = null;
        boolean quoted = false;
        for (char c : command.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (arg == null) {
                    arg = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (arg != null) {
                    args.add(arg.toString());
                    arg = null;
                }
            } else {
                if (arg == null) {
                    arg = new StringBuilder();
                }
                arg.append(c);
            }
        }
        if (arg != null) {
            args.add(arg.toString());
        }
        return args;
    }
}
