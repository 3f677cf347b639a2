// Build step run by exec-maven-plugin (mvn generate-sources): unpacks the AARs that
// copy-dependencies put in target/aars (classes onto target/classes, androidx.test onto
// target/test-classes, res folders beside them), then runs Debian's aapt to make R for the app and
// for every AAR that carries resources, and the resource APK (with assets) that Robolectric reads.
// Arguments: project dir, build dir, framework-res.apk.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path aars = target.resolve("aars");
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[2],
                "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        // Only files ending in .aar are taken; if target/aars does not exist, listFiles gives null
        // and the sort below throws.
        File[] files = aars.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting fixes the order of the -S folders, of the --extra-packages list, and of which
        // AAR's classes win when two ship the same class file.
        Arrays.sort(files);
        for (File aar : files) {
            // Each AAR unpacks into a folder named after it, e.g. foo-1.0.aar into aars/foo-1.0.
            Path out = aars.resolve(aar.getName().replace(".aar", ""));
            unzip(new FileInputStream(aar), out);
            // androidx.test AARs go to test-classes so their classes reach only the test
            // classpath.
            Path classesDir = target.resolve(aar.getName().startsWith("androidx.test") ? "test-classes" : "classes");
            Path jar = out.resolve("classes.jar");
            if (Files.exists(jar)) unzip(new FileInputStream(jar.toFile()), classesDir);
            Path res = out.resolve("res");
            // A missing or empty res folder is skipped, and androidx.test resources are never
            // passed to aapt.
            if (Files.isDirectory(res) && res.toFile().list().length > 0 && !aar.getName().startsWith("androidx.test")) {
                cmd.add("-S");
                cmd.add(res.toString());
                // The first package attribute in the AAR's manifest names the package that gets
                // its own R; with no match the res folder is still added, just without one.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(new String(Files.readAllBytes(out.resolve("AndroidManifest.xml")), "UTF-8"));
                if (m.find()) packages.add(m.group(1));
            }
        }
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // Packages are joined with ':', e.g. a.b and c.d give a.b:c.d; with none the value is an
        // empty string.
        cmd.addAll(Arrays.asList("--extra-packages", String.join(":", packages), "-J", rDir.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        // aapt output goes straight to the Maven log, and a nonzero exit stops the build with an
        // exception.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path p = dir.resolve(e.getName()).normalize();
                if (e.isDirectory()) {
                    Files.createDirectories(p);
                } else {
                    // Parents are made here too, since an archive need not list its directories as
                    // entries.
                    Files.createDirectories(p.getParent());
                    // Files.copy reads the ZipInputStream only to the end of the current entry,
                    // and replaces files left by earlier runs.
                    Files.copy(zip, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
