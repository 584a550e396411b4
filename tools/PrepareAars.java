/*
 * Prepares library archives for a build. For each .aar under target/aars/main, main copies the
 * class files from its jars into target/classes, extracts its resources into a folder of their own
 * under aars/res and adds that folder as another -S source to one shared aapt argument list.
 * Archives under aars/test only get their classes copied, into test-classes. The shared list then
 * runs twice: once writing ringo.ap_ plus R sources for every AAR package that had resources, and
 * once, without R output, as update.apk.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

// Unpacks AAR classes into the class dirs and runs aapt over the app and AAR resources.
public class PrepareAars {
    public static void main(String[] args) throws Exception {
        // args[0] is the project base that holds src/main, and args[1] is the build target
        // directory.
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        // The TreeSet keeps package names sorted and unique, so two archives that declare the same
        // package add it once to --extra-packages.
        Set<String> packages = new TreeSet<>();
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path aar : aars(target.resolve("aars/main"))) {
            unpackClasses(aar, target.resolve("classes"));
            // For example, aars/main/foo.aar extracts into aars/res/foo.
            Path res = target.resolve("aars/res").resolve(aar.getFileName().toString().replace(".aar", ""));
            String pkg = null;
            boolean hasRes = false;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    if (name.equals("AndroidManifest.xml")) {
                        // Takes the first package="..." attribute in the manifest text; if none
                        // matches, pkg stays null and the archive's package is never passed to
                        // aapt.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(read(zip, e), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    } else if (name.equals("R.txt") && e.getSize() > 0) {
                        hasRes = true;
                    } else if (name.startsWith("res/") && !e.isDirectory()) {
                        hasRes = true;
                        Path out = res.resolve(name.substring(4));
                        Files.createDirectories(out.getParent());
                        // Values files are rewritten: <id name=...> elements become <item
                        // type="id" name=...>, and empty android:lStar attr declarations are
                        // dropped.
                        if (name.startsWith("res/values") && name.endsWith(".xml")) {
                            String xml = new String(read(zip, e), StandardCharsets.UTF_8)
                                .replaceAll("<id\\s+name=", "<item type=\"id\" name=")
                                .replace("</id>", "</item>")
                                .replaceAll("<attr\\s+name=\"android:lStar\"\\s*/>", "");
                            Files.writeString(out, xml);
                        } else {
                            Files.write(out, read(zip, e));
                        }
                    }
                }
            }
            if (hasRes && pkg != null) packages.add(pkg);
            if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        }
        for (Path aar : aars(target.resolve("aars/test"))) unpackClasses(aar, target.resolve("test-classes"));
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        cmd.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk"));
        // The copy shares the manifest, resource dirs and framework include, but not the -F, -J
        // and --extra-packages arguments added next.
        List<String> release = new ArrayList<>(cmd);
        cmd.addAll(List.of("-F", target.resolve("ringo.ap_").toString(), "-J", gen.toString(),
            "--extra-packages", String.join(":", packages)));
        aapt(cmd);
        Files.deleteIfExists(gen.resolve("me/ixlavio/ringo/R.java"));
        // A newer release of this package, for the stand-in server to offer.
        release.addAll(List.of("--replace-version", "--version-code", "26", "--version-name", "1.3.7", "-F", target.resolve("update.apk").toString()));
        aapt(release);
    }

    /**
     * A nonzero exit throws, so a failed first run means update.apk is never built.
     */
    static void aapt(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    static List<Path> aars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        // Sorting fixes the order of -S folders and of overwrites while unpacking.
        try (var s = Files.list(dir)) { return s.filter(f -> f.toString().endsWith(".aar")).sorted().toList(); }
    }

    static byte[] read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) { return in.readAllBytes(); }
    }

    static void unpackClasses(Path aar, Path dest) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            if (c.isDirectory() || c.getName().equals("META-INF/MANIFEST.MF")) continue;
                            Path out = dest.resolve(c.getName()).normalize();
                            // Entries whose names resolve outside dest, such as ../x, are skipped.
                            if (!out.startsWith(dest)) continue;
                            Files.createDirectories(out.getParent());
                            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }
}
