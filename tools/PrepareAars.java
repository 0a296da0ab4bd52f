// Build step, run by Maven in generate-sources (see pom.xml): unpacks each AAR that Maven resolved
// (classes into target/classes, test-only ones into target/test-classes, resources into
// target/aar-res), fixes the libraries' resources so that Debian's aapt v1 with the API-29
// framework takes them, and runs aapt to write R (target/generated-sources/r) and the resource
// package that Robolectric loads (target/resources.ap_).
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class PrepareAars {
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * args[0] is the target directory. aars.txt lists the app's AARs and test-aars.txt lists all
     * of them, each joined with the platform's path separator.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        List<String> appAars = paths(target.resolve("aars.txt"));
        Path resRoot = target.resolve("aar-res");
        Map<Path, String> packages = new LinkedHashMap<>();
        // Unpacking happens only while target/aar-res is absent, so a later build reuses the
        // unpacked and edited files. The manifest scan still runs every time, because it fills
        // packages for aapt.
        boolean unpack = !Files.isDirectory(resRoot);
        int n = 0;
        for (String aar : paths(target.resolve("test-aars.txt"))) {
            boolean app = appAars.contains(aar);
            Path classes = target.resolve(app ? "classes" : "test-classes");
            // Each AAR gets its own numbered folder under aar-res (0, 1, 2, ...) in listing order,
            // so same-named resources of different libraries don't overwrite each other.
            Path res = resRoot.resolve(String.valueOf(n++));
            try (ZipFile zip = new ZipFile(aar)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    String name = entry.getName();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // classes.jar and any jar under libs/ are unpacked into the class folder, and
                    // unjar keeps only .class entries.
                    if (unpack && (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(zip.getInputStream(entry), classes);
                    } else if (unpack && app && name.startsWith("res/")) {
                        copy(zip.getInputStream(entry), res.resolve(name));
                    } else if (app && name.equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        if (m.find()) {
                            packages.put(res.resolve("res"), m.group(1));
                        }
                    }
                }
            }
        }
        if (unpack) {
            fixResources(resRoot);
        }
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", target.resolve("manifest/AndroidManifest.xml").toString(), "-S", "src/main/res"));
        List<String> extra = new ArrayList<>();
        for (Map.Entry<Path, String> e : packages.entrySet()) {
            // Only existing folders are passed, which skips AARs that had no res entries. A
            // package shared by two AARs is listed once.
            if (Files.isDirectory(e.getKey())) {
                cmd.add("-S");
                cmd.add(e.getKey().toString());
                if (!extra.contains(e.getValue())) {
                    extra.add(e.getValue());
                }
            }
        }
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // Writes R for com.zenmedor.tvguide and for each library package under
        // generated-sources/r. -F writes the resource package.
        cmd.addAll(Arrays.asList("-I", FRAMEWORK, "-J", gen.toString(), "--custom-package", "com.zenmedor.tvguide",
                "--extra-packages", String.join(":", extra), "-F", target.resolve("resources.ap_").toString()));
        // aapt prints to the build's console, and a non-zero exit stops the step with an
        // exception.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    /**
     * Drops resource folders for API levels above 29 and for other languages, and rewrites the
     * values that aapt v1 refuses.
     */
    private static void fixResources(Path resRoot) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.walk(resRoot, 3)) {
            // Depth 3 below resRoot is aar-res/<n>/res/<folder>, the type folders such as
            // values-v21.
            dirs = s.filter(p -> p.getNameCount() - resRoot.getNameCount() == 3).toList();
        }
        for (Path dir : dirs) {
            String name = dir.getFileName().toString();
            Matcher api = Pattern.compile("-v(\\d+)$").matcher(name);
            // Drops a folder with an API suffix above 29 (values-v31 goes, values-v21 stays). It
            // also drops a two-lowercase-letter or b+ language qualifier, with an optional -rXX
            // region, such as values-fr, values-en-rGB or values-b+sr+Latn. drawable-hdpi does not
            // match, because hdpi is four letters.
            if (api.find() && Integer.parseInt(api.group(1)) > 29 || name.matches(".*-([a-z]{2}|b\\+.*)(-r[A-Z]{2})?(-.*)?")) {
                try (Stream<Path> s = Files.walk(dir)) {
                    // Reverse path order puts files before the folder that holds them, so each
                    // folder is already empty when it is deleted.
                    for (Path p : s.sorted((a, b) -> b.compareTo(a)).toList()) {
                        Files.delete(p);
                    }
                }
            } else {
                try (Stream<Path> s = Files.list(dir)) {
                    for (Path p : s.filter(p -> p.toString().endsWith(".xml")).toList()) {
                        String xml = Files.readString(p);
                        // Outside values folders, each "@id/ reference becomes "@+id/, so the id
                        // is declared where it is first used.
                        Files.writeString(p, name.startsWith("values") ? fixValues(xml) : xml.replace("\"@id/", "\"@+id/"));
                    }
                }
            }
        }
    }

    private static String fixValues(String xml) {
        // <id name="x"/> becomes <item type="id" name="x"/>. A dimen whose text ends in % becomes
        // a fraction item, as <dimen name="w">50%</dimen> turns into <item type="dimen"
        // format="fraction" name="w">50%</item>.
        xml = xml.replaceAll("<id(\\s[^>]*?)/>", "<item type=\"id\"$1/>")
                .replaceAll("<dimen(\\s[^>]*)>([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\"$1>$2</item>");
        Matcher styleable = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(xml);
        StringBuilder out = new StringBuilder();
        while (styleable.find()) {
            List<String> seen = new ArrayList<>();
            Matcher attr = Pattern.compile("(?s)<attr[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)").matcher(styleable.group());
            StringBuilder block = new StringBuilder();
            while (attr.find()) {
                String name = attr.group(1);
                // Within one declare-styleable block, a repeated attr is removed and an android:
                // attr keeps only its name, losing any format or enum body. Two <attr name="a"
                // format="color"/> leave one.
                String kept = seen.contains(name) ? ""
                        : name.startsWith("android:") ? "<attr name=\"" + name + "\"/>" : attr.group();
                seen.add(name);
                // quoteReplacement keeps any $ or \ in the XML literal instead of reading it as a
                // group reference.
                attr.appendReplacement(block, Matcher.quoteReplacement(kept));
            }
            attr.appendTail(block);
            styleable.appendReplacement(out, Matcher.quoteReplacement(block.toString()));
        }
        styleable.appendTail(out);
        return out.toString();
    }

    private static List<String> paths(Path file) throws IOException {
        String text = Files.readString(file).trim();
        // A blank list file gives an empty list, not a list holding one empty path.
        return text.isEmpty() ? List.of() : Arrays.asList(text.split(java.io.File.pathSeparator));
    }

    private static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        // REPLACE_EXISTING lets a later AAR's class overwrite an earlier one of the same name.
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void unjar(InputStream jar, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.isDirectory() && e.getName().endsWith(".class")) {
                    // Copying from the ZipInputStream reads only to the end of the current entry,
                    // so the loop can go on to the next.
                    copy(in, to.resolve(e.getName()));
                }
            }
        }
    }
}
