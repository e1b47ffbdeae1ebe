/*
 * Loads the framework's attr names first, since every XML write is filtered against them, then
 * unpacks the AARs in sorted order: jar entries go to the class folder, and res/ plus the
 * manifests go through write, which rewrites XML for aapt v1. Package names and -S arguments build
 * up during the loop and are stored together at the end.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Prepares Android AARs and resources for Debian's aapt v1 in a plain Maven build (JDK only;
 * run as a single-file program: java AarPrep.java ...).
 *
 * Usage: java AarPrep.java <framework-res.apk> <outDir> <classesDir> <aar files, File.pathSeparator-separated> [<appDir>]
 *  - every classes.jar (and libs/*.jar) inside an AAR is extracted into classesDir;
 *  - each AAR's res/ and AndroidManifest.xml go to outDir/<aar name>/;
 *  - appDir (optional, e.g. src/main): its AndroidManifest.xml and res/ are copied to outDir/app/;
 *  - outDir/aar.properties gets aar.res.args ("-S dir -S dir ...") and aar.packages ("p1:p2:...").
 * On the way, XML is rewritten where aapt v1 (Android 10, linking against API 29's framework-res.apk)
 * would reject it: aapt2's <id name="x"/>, and android: attributes the framework does not know
 * (newer than API 29): dropped from XML elements and styles, renamed android_X in declare-styleable
 * so that R.styleable.Foo_android_X still exists for library code that reads it.
 */
public class AarPrep {
    /**
     * Set by main before any write; replace reads it on every match, so an earlier call throws
     * NullPointerException.
     */
    static Set<String> frameworkAttrs;

    public static void main(String[] args) throws Exception {
        frameworkAttrs = attrsOf(args[0]);
        Path out = Paths.get(args[1]).toAbsolutePath(), classes = Paths.get(args[2]).toAbsolutePath();
        Files.createDirectories(classes);
        // Sorting fixes the -S order and decides which AAR's class wins when two jars hold one
        // path, since later copies replace earlier ones.
        List<String> aars = Arrays.stream(args[3].split(File.pathSeparator))
                .filter(s -> !s.isBlank()).sorted().collect(Collectors.toList());
        StringBuilder res = new StringBuilder();
        Set<String> pkgs = new TreeSet<>();
        for (String a : aars) {
            Path aar = Paths.get(a);
            // lib-1.0.aar becomes outDir/lib-1.0; AARs with the same file name share a folder.
            Path dir = out.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
            try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        // Reads the nested jar straight from the current entry; it is left
                        // unclosed because closing it would close zin.
                        extractJar(new ZipInputStream(zin), classes);
                    } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml")) {
                        write(dir, n, zin.readAllBytes());
                    }
                }
            }
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                // The first package attribute counts; the TreeSet drops repeats and sorts the
                // names.
                Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) pkgs.add(m.group(1));
            }
            // The leading space is trimmed later: two AARs give "-S /out/a/res -S /out/b/res".
            if (Files.isDirectory(dir.resolve("res"))) res.append(" -S ").append(dir.resolve("res"));
        }
        // Fails if appDir has no res/; the app adds to neither property.
        if (args.length > 4) { // the app's own manifest and res, through the same filter
            Path app = Paths.get(args[4]);
            try (Stream<Path> files = Files.walk(app.resolve("res"))) {
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    // Names stay res/... with forward slashes, so write's values test still
                    // matches.
                    write(out.resolve("app"), app.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
                }
            }
            write(out.resolve("app"), "AndroidManifest.xml", Files.readAllBytes(app.resolve("AndroidManifest.xml")));
        }
        Properties p = new Properties();
        p.setProperty("aar.res.args", res.toString().trim());
        p.setProperty("aar.packages", String.join(":", pkgs));
        try (Writer w = Files.newBufferedWriter(out.resolve("aar.properties"))) {
            p.store(w, "written by AarPrep");
        }
        System.out.println("AarPrep: " + aars.size() + " AARs, " + pkgs.size() + " packages");
    }

    /** Writes dir/name; .xml files go through {@link #forAaptV1}. */
    static void write(Path dir, String name, byte[] data) throws IOException {
        Path p = dir.resolve(name).normalize();
        // normalize folds ../ steps, so res/../../x falls outside dir and is refused.
        if (!p.startsWith(dir)) throw new IOException("bad entry " + name);
        Files.createDirectories(p.getParent());
        if (name.endsWith(".xml")) {
            String xml = new String(data, StandardCharsets.UTF_8);
            // Only files directly in a values folder match: res/values-v21/styles.xml yes,
            // res/values/x/y.xml no.
            String fixed = forAaptV1(xml, name.matches("res/values[^/]*/[^/]+"));
            // Unchanged files keep their original bytes, whatever their encoding.
            if (!fixed.equals(xml)) data = fixed.getBytes(StandardCharsets.UTF_8);
        }
        Files.write(p, data);
    }

    static String forAaptV1(String xml, boolean values) {
        if (values) {
            xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // An unknown android:foo in a declare-styleable becomes the attr android_foo; the
            // broad format accepts any value type.
            xml = replace(xml, "<attr\\s+name=\"android:(\\w+)\"\\s*/>", m -> "<attr name=\"android_" + m.group(1)
                    + "\" format=\"reference|string|integer|float|boolean|color|dimension|fraction\"/>");
            // Removes style items that name an unknown attr; DOTALL lets a body span lines, and
            // the lazy .*? stops at the first </item>.
            xml = replace(xml, "<item\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</item>)", m -> "");
        }
        // Applies to every XML file; name="android:x" is not matched, because the pattern needs
        // whitespace before android:.
        return replace(xml, "\\s+android:(\\w+)\\s*=\\s*\"[^\"]*\"", m -> "");
    }

    /** Replaces each match whose group 1 is an android: attr that the framework lacks. */
    static String replace(String s, String regex, java.util.function.Function<Matcher, String> f) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // A known attr keeps the whole match; quoteReplacement keeps '$' and '\' literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(frameworkAttrs.contains(m.group(1)) ? m.group() : f.apply(m)));
        }
        return m.appendTail(sb).toString();
    }

    /** The attr names of a framework-res.apk, read with aapt. */
    static Set<String> attrsOf(String apk) throws Exception {
        // Needs aapt on the PATH; merging stderr and reading all output before waitFor keeps the
        // process from stalling on a full pipe.
        Process p = new ProcessBuilder("aapt", "dump", "resources", apk).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(new String(p.getInputStream().readAllBytes()));
        while (m.find()) attrs.add(m.group(1));
        // An empty set also counts as failure, since it would strip every android: attribute.
        if (p.waitFor() != 0 || attrs.isEmpty()) throw new IOException("aapt dump resources " + apk + " failed");
        return attrs;
    }

    /** Extracts a nested jar (its stream is not closed: it belongs to the outer zip). */
    static void extractJar(ZipInputStream jar, Path classes) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            // Directories come from the file paths; skipping manifests stops the jars from
            // overwriting one another's.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF")) continue;
            Path p = classes.resolve(n).normalize();
            if (!p.startsWith(classes)) throw new IOException("bad entry " + n);
            Files.createDirectories(p.getParent());
            // Copies up to the end of the current entry; a later jar wins a shared path.
            Files.copy(jar, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
