/*
 * Prepares the Android side of a build from the AAR lists that the initialize phase writes. main
 * unpacks each AAR's jar classes onto a class directory and its other entries under
 * target/aar-res. It then rewrites the unpacked resource XML so the older aapt accepts it, zips
 * the framework resources into an APK to link against, and runs aapt over the app's and the
 * libraries' resources. Last, it writes R sources and Robolectric's config. main sets the static
 * base and target fields first, and isProjectClass reads base, so every helper assumes main has
 * begun. All generated R classes take their values from the R.txt that aapt writes, not from the
 * AARs' own R.txt.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build: puts the AARs' classes on the class path (target/classes, test-only
 * AARs into target/test-classes), links the resources with Debian's aapt into R classes and
 * target/resources.ap_, and writes Robolectric's test_config.properties.
 * Usage: java tools/AndroidBuild.java PROJECT_DIR (after the initialize phase has written target/aars.txt).
 */
public class AndroidBuild {

    /**
     * Written as Robolectric's custom package; an AAR whose manifest declares this package gets no
     * library R from writeR.
     */
    static final String APP_PACKAGE = "com.telletro.biometric.r2fas.uap";
    // Packages of the project's own code that read the one resource table through an R of their own.
    static final String[] PROJECT_R_PACKAGES = {
            "com.qualevik.sdk.authenticator", "com.qualevik.sdk.authenticator.common",
            "com.qualevik.sdk.device", "com.qualevik.fidosdklib"};

    /**
     * The project directory and its target folder, set at the start of main; isProjectClass
     * resolves against base.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        List<Path> aars = readPaths(target.resolve("aars.txt"));
        List<Path> testAars = readPaths(target.resolve("test-aars.txt"));
        // An AAR in both lists is unpacked only once, onto the main class path, so its classes
        // don't also land in test-classes.
        testAars.removeAll(aars);

        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path resRoot = target.resolve("aar-res");
        // Cleared each run so files from an earlier unpack don't mix with the new ones.
        deleteTree(resRoot);
        List<String> resDirs = new ArrayList<>();
        // Insertion order plus the containsKey check below means that when two AARs declare the
        // same package, the R.txt of the one listed first wins.
        Map<String, Path> libraryRTxt = new LinkedHashMap<>();
        int n = 0;
        for (Path aar : aars) {
            // The running two-digit prefix keeps two AARs with the same file name apart, e.g. the
            // first foo.aar unpacks to 00-foo.aar.
            Path dir = resRoot.resolve(String.format("%02d-%s", n++, aar.getFileName()));
            unpackAar(aar, classes, dir);
            // Only AARs that carry a res folder are rewritten and passed to aapt, in list order.
            if (Files.isDirectory(dir.resolve("res"))) {
                rewriteResources(dir.resolve("res"));
                resDirs.add(dir.resolve("res").toString());
            }
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            if (pkg != null && Files.exists(dir.resolve("R.txt")) && !libraryRTxt.containsKey(pkg)) {
                libraryRTxt.put(pkg, dir.resolve("R.txt"));
            }
        }
        for (Path aar : testAars) {
            // Test-only AARs contribute classes only; their resources are not rewritten, linked or
            // used for any R class.
            unpackAar(aar, testClasses, resRoot.resolve("test-" + aar.getFileName()));
        }

        // aapt's -I option takes an APK, so the framework's resources.arsc and manifest are zipped
        // into one; if either file is absent from target/framework-res, Files.copy throws.
        Path fw = target.resolve("framework-res.apk");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(fw))) {
            for (String name : new String[]{"resources.arsc", "AndroidManifest.xml"}) {
                ZipEntry e = new ZipEntry(name);
                zip.putNextEntry(e);
                Files.copy(target.resolve("framework-res").resolve(name), zip);
                zip.closeEntry();
            }
        }

        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path symbols = Files.createDirectories(target.resolve("r-symbols"));
        // -f overwrites earlier output, -m makes package folders under -J, and --auto-add-overlay
        // accepts resources found only in later -S folders; aapt lets the first -S that defines a
        // resource win, so the app's res goes ahead of the AARs'.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", fw.toString()));
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) {
            cmd.add("-S");
            cmd.add(appRes.toString());
        }
        for (String d : resDirs) {
            cmd.add("-S");
            cmd.add(d);
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", symbols.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        // inheritIO shows aapt's messages in the build output; a non-zero exit stops the build
        // before any R class or config is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Each line has the form kind, type, name, value; byName keys it by type and name, e.g.
        // "id title".
        List<String> appSymbols = Files.readAllLines(symbols.resolve("R.txt"));
        Map<String, String> byName = new HashMap<>();
        for (String line : appSymbols) {
            byName.put(symbolKey(line), line);
        }
        for (Map.Entry<String, Path> lib : libraryRTxt.entrySet()) {
            if (lib.getKey().equals(APP_PACKAGE)) continue;
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(lib.getValue())) {
                // A library R keeps only the symbols its own R.txt lists, with the values from the
                // linked app table; a symbol aapt did not output is dropped.
                String own = byName.get(symbolKey(line));
                if (own != null) lines.add(own);
            }
            writeR(gen, lib.getKey(), lines, false);
        }
        for (String pkg : PROJECT_R_PACKAGES) {
            // Every project package gets the whole app table with final fields, so its int ids are
            // compile-time constants usable e.g. as switch labels.
            writeR(gen, pkg, appSymbols, true);
        }

        // Robolectric looks up com/android/tools/test_config.properties on the class path, and
        // test-classes is on the test class path.
        Path config = Files.createDirectories(testClasses.resolve("com/android/tools"));
        Files.writeString(config.resolve("test_config.properties"),
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                        + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static List<Path> readPaths(Path file) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(file)) return out;
        // Entries are split on the platform path separator; blanks from doubled separators are
        // skipped, and a missing file gives an empty list, so test-aars.txt may be absent.
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) {
            if (!s.isBlank()) out.add(Paths.get(s.trim()));
        }
        return out;
    }

    /** Classes of classes.jar and libs/*.jar go to classDir; the rest of the AAR to dir. */
    static void unpackAar(Path aar, Path classDir, Path dir) throws IOException {
        Files.createDirectories(dir);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                // ZipFile gives a fresh stream per entry, so a nested jar is read straight from it
                // without a temporary file.
                try (InputStream in = zip.getInputStream(e)) {
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unpackClasses(in, classDir);
                    } else {
                        Path out = dir.resolve(name).normalize();
                        Files.createDirectories(out.getParent());
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    static void unpackClasses(InputStream jar, Path classDir) throws IOException {
        // Left unclosed; the caller's try-with-resources closes the entry stream underneath it.
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            // Only class files are taken, so resources inside the jar and anything under META-INF
            // are skipped.
            if (e.isDirectory() || !e.getName().endsWith(".class") || e.getName().startsWith("META-INF/")) continue;
            Path out = classDir.resolve(e.getName()).normalize();
            // A project class of the same name replaces the library's.
            if (Files.exists(out) && isProjectClass(out)) continue;
            Files.createDirectories(out.getParent());
            // Copying stops at the end of the current entry; a later jar overwrites an earlier
            // library class of the same name, so for duplicates the last AAR wins.
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static boolean isProjectClass(Path classFile) {
        // Maps the class file back to a source path, e.g. target/classes/a/B$C.class becomes
        // a/B$C.java and then a/B.java, so inner classes count through their outer source.
        String rel = base.resolve("target/classes").relativize(classFile).toString().replace(".class", ".java");
        rel = rel.replaceAll("\\$.*\\.java$", ".java");
        // A match under stubs/lib counts too, so those classes also take the place of the
        // library's compiled ones.
        for (String root : new String[]{"src/main/java", "stubs/lib"}) {
            if (Files.exists(base.resolve(root).resolve(rel))) return true;
        }
        return false;
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // The first package attribute is found by regex without parsing the XML; a manifest
        // without one gives null, and that AAR contributes no R.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /** Debian's aapt (AAPT1) rejects some AAPT2-era resource syntax: rewrite the unpacked copies. */
    static void rewriteResources(Path res) throws IOException {
        // Macros are collected from every XML file before any is rewritten, so a reference
        // resolves even when its definition sits in another file; for duplicate names the last one
        // walked wins.
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (var s = Files.walk(res)) {
            files = s.filter(f -> f.toString().endsWith(".xml")).toList();
        }
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Path f : files) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String text = Files.readString(f);
            String orig = text;
            // Judged by folder name, so qualified folders such as values-v21 count as values too.
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (values) {
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Definitions are removed once collected, since each reference below is replaced
                // by its text.
                text = macro.matcher(text).replaceAll("");
                // Strips format from android: attrs whether it comes before or after the name,
                // e.g. <attr format="color" name="android:textColor"/> becomes <attr
                // name="android:textColor"/>.
                text = text.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                // Only dimens whose value ends in % change, e.g. <dimen name="w">50%</dimen>
                // becomes <item type="dimen" name="w">50%</item>.
                text = text.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
                text = dedupeStyleableAttrs(text);
            } else {
                // In layouts and other non-values files each @id reference becomes @+id, so the id
                // is declared wherever it is used.
                text = text.replace("\"@id/", "\"@+id/");
            }
            // Applies to every file type; a name with no collected definition stays as written.
            if (text.contains("@macro/")) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                text = sb.toString();
            }
            // Files are written only when something changed.
            if (!text.equals(orig)) Files.writeString(f, text);
        }
    }

    /**
     * Within each declare-styleable block, keeps the first attr of each name and drops later ones
     * with the whitespace before them, e.g. attrs a, b, a become a, b; the same name in different
     * blocks is kept, and text outside blocks is copied unchanged.
     */
    static String dedupeStyleableAttrs(String text) {
        Matcher m = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Set<String> seen = new HashSet<>();
            Matcher a = Pattern.compile("(?s)\\s*<attr name=\"([^\"]+)\"(?:[^>]*/>|[^>]*>.*?</attr>)").matcher(m.group());
            StringBuilder block = new StringBuilder();
            while (a.find()) a.appendReplacement(block, seen.add(a.group(1)) ? Matcher.quoteReplacement(a.group()) : "");
            a.appendTail(block);
            m.appendReplacement(sb, Matcher.quoteReplacement(block.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** "int[] styleable Foo {...}" -> "styleable Foo". */
    static String symbolKey(String line) {
        String[] parts = line.split(" ", 4);
        // E.g. "int id title 0x7f080001" gives "id title", so neither the value nor int versus
        // int[] affects matching; lines of fewer than three words are their own key.
        return parts.length < 3 ? line : parts[1] + " " + parts[2];
    }

    static void writeR(Path gen, String pkg, List<String> lines, boolean isFinal) throws IOException {
        // The TreeMap sorts the nested classes by resource type, while fields keep their line
        // order within each type.
        Map<String, StringBuilder> types = new TreeMap<>();
        String mod = isFinal ? "public static final " : "public static ";
        for (String line : lines) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 4) continue;
            // E.g. "int[] styleable Foo { 0x1 }" becomes the field Foo = new int[] { 0x1 } inside
            // class styleable.
            String value = parts[0].equals("int[]") ? "new int[] " + parts[3] : parts[3];
            types.computeIfAbsent(parts[1], k -> new StringBuilder())
                    .append("    ").append(mod).append(parts[0]).append(' ').append(parts[2])
                    .append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        }
        src.append("}\n");
        // Overwrites any R.java already at the package path, so a later call for the same package
        // replaces the earlier one.
        Path dir = Files.createDirectories(gen.resolve(pkg.replace('.', '/')));
        Files.writeString(dir.resolve("R.java"), src);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var s = Files.walk(dir)) {
            // The reverse sort puts each child before its parent folder, so every directory is
            // empty by the time it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
