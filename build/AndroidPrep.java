// Build step that Maven runs before compiling (see pom.xml). Maven leaves the AAR libraries off the class
// path, so their classes.jar (and libs/*.jar) are unpacked into target/classes, or target/test-classes for
// test-only AARs. Debian's aapt then links src/main/res with every AAR's res into R.java files (the app's
// and each library's package) and a resource apk, and test_config.properties tells Robolectric where that
// apk and the manifest are.
// Usage: java build/AndroidPrep.java <basedir> <framework-res.apk>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
    // framework-res.apk is API 29: folders for newer platform versions would name unknown attributes.
    static final int FRAMEWORK_API = 29;
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    // Activities that test-only AARs declare without intent filters: ui-test-manifest's ComponentActivity,
    // which createComposeRule() launches. androidx.test's launcher activities stay out.
    static final Pattern TEST_ACTIVITY = Pattern.compile("<activity[^>]*/>");
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path frameworkRes = Paths.get(args[1]);
        Path target = base.resolve("target");
        Path work = target.resolve("aar");
        Set<String> mainAars = names(work.resolve("main"));
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        StringBuilder testActivities = new StringBuilder();
        for (String name : names(work.resolve("test"))) {
            boolean main = mainAars.contains(name);
            Path aar = work.resolve(main ? "main" : "test").resolve(name);
            Path res = work.resolve("res").resolve(name.replaceAll("\\.aar$", ""));
            Path classes = target.resolve(main ? "classes" : "test-classes");
            Path stamp = work.resolve("stamps").resolve(name);
            boolean stale = !Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0;
            if (stale) deleteTree(res);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (stale && (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unpackJar(in, classes); }
                    } else if (stale && n.startsWith("res/") && !e.isDirectory() && usable(n)) {
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        byte[] bytes = zip.getInputStream(e).readAllBytes();
                        if (n.matches("res/values[^/]*/[^/]+\\.xml")) bytes = aapt1Values(new String(bytes, "UTF-8")).getBytes("UTF-8");
                        Files.write(out, bytes);
                    } else if (n.equals("R.txt") && e.getSize() != 0) {
                        ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                        String text = new String(zip.getInputStream(manifest).readAllBytes(), "UTF-8");
                        Matcher m = PACKAGE.matcher(text);
                        if (m.find()) packages.add(m.group(1));
                    }
                    if (!main && n.equals("AndroidManifest.xml")) {
                        Matcher m = TEST_ACTIVITY.matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                        while (m.find()) testActivities.append("    ").append(m.group()).append("\n");
                    }
                }
            }
            if (Files.isDirectory(res)) resDirs.add(res.toString());
            Files.createDirectories(stamp.getParent());
            Files.write(stamp, new byte[0]);
        }
        link(base, work, frameworkRes, resDirs, packages, testActivities.toString(), target);
    }

    static Set<String> names(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new TreeSet<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    static boolean usable(String entry) {
        String[] parts = entry.split("/");
        Matcher m = VERSION_QUALIFIER.matcher(parts[1]);
        return !m.find() || Integer.parseInt(m.group(1)) <= FRAMEWORK_API;
    }

    // Library values as Debian's aapt (aapt1) reads them: <id> tags become <item type="id">, and
    // android:lStar (API 31, unknown to framework-res.apk) leaves androidx.core's ColorStateListItem.
    static String aapt1Values(String xml) {
        return xml.replaceAll("<id( [^>]*)/>", "<item type=\"id\"$1/>").replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    static void unpackJar(InputStream in, Path dir) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
            Path out = dir.resolve(n);
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void link(Path base, Path work, Path frameworkRes, List<String> resDirs, Set<String> packages, String testActivities, Path target) throws Exception {
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        String appPackage = match(PACKAGE, new String(Files.readAllBytes(manifest), "UTF-8"));
        packages.remove(appPackage);
        // The manifest Robolectric reads: the app's with the test activities; framework-res.apk (API 29)
        // lacks the microphone service type (API 30), and Robolectric checks no service types.
        Path linkManifest = work.resolve("AndroidManifest.xml");
        Files.write(linkManifest, new String(Files.readAllBytes(manifest), "UTF-8")
            .replaceAll("\\s+android:foregroundServiceType=\"microphone\"", "")
            .replace("</application>", testActivities + "    </application>").getBytes("UTF-8"));
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = work.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
            "-M", linkManifest.toString(),
            "-I", frameworkRes.toString(), "-J", gen.toString(), "-F", apk.toString(), "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        if (!Files.exists(frameworkRes)) throw new IllegalStateException(frameworkRes + " missing: apt-get install aapt android-framework-res");
        Process p;
        try {
            p = new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException e) {
            throw new IllegalStateException("aapt missing: apt-get install aapt android-framework-res", e);
        }
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", linkManifest.toString());
        props.setProperty("android_resource_apk", apk.toString());
        props.setProperty("android_custom_package", appPackage);
        try (OutputStream out = Files.newOutputStream(config)) { props.store(out, null); }
    }

    static String match(Pattern p, String text) {
        Matcher m = p.matcher(text);
        if (!m.find()) throw new IllegalStateException("no " + p);
        return m.group(1);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
