package hr.in2.nlb.mskladi.example;

import hr.in2.nlb.mskladi.security.SecurityConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Runs the calls of a file against the package's modules, one call a line:
 * {@code ModuleName.method arg ...}. An argument is a word, a "quoted text" or a JSON object
 * (a ReadableMap where the method takes one). {@code ${name}} is replaced by the property of that
 * name, from the system properties or from the file the stand-ins write when they start.
 * Run with {@code mvn -q test -Dtest=CallsExample -Dcalls=FILE}; not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsExample {

    @Test
    public void run() throws Exception {
        Properties props = new Properties();
        File standIns = new File(System.getProperty("standIns", "target/stand-ins.properties"));
        if (standIns.exists()) {
            try (FileReader reader = new FileReader(standIns)) {
                props.load(reader);
            }
        }
        props.putAll(System.getProperties());
        SecurityConstants.eigRegistrationUrl = props.getProperty("tokenServerUrl", SecurityConstants.eigRegistrationUrl);

        ReactHost host = new ReactHost();
        for (String line : Files.readAllLines(new File(props.getProperty("calls", "example/sample.calls")).toPath(), StandardCharsets.UTF_8)) {
            for (String name : props.stringPropertyNames()) {
                line = line.replace("${" + name + "}", props.getProperty(name));
            }
            List<String> words = split(line.trim());
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            String[] target = words.get(0).split("\\.", 2);
            Object[] result = host.call(target[0], target[1], words.subList(1, words.size()).toArray());
            System.out.println(words.get(0) + " -> " + (result == null ? "(no callback)" : Arrays.toString(result)));
        }
    }

    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int end;
            if (c == '"') {
                end = line.indexOf('"', i + 1);
                words.add(line.substring(i + 1, end));
                i = end + 1;
                continue;
            }
            if (c == '{') {
                int depth = 0;
                end = i;
                do {
                    char d = line.charAt(end++);
                    depth += d == '{' ? 1 : d == '}' ? -1 : 0;
                } while (depth > 0);
            } else {
                end = i;
                while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
                    end++;
                }
            }
            words.add(line.substring(i, end));
            i = end;
        }
        return words;
    }
}
