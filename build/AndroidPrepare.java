/*
 * Prepares a Maven build for Robolectric tests using only the JDK; the arguments are the project
 * directory, the build directory and the framework-res.apk path. It first deletes the old AAR
 * resources and generated R sources, then goes through each main AAR in sorted order. For each one
 * it unpacks the classes, copies out the resources, patches them and records the package of any
 * AAR that has R symbols. aapt then compiles the app's resources with every AAR res folder as an
 * extra -S input. Last, it deletes the app's generated R and writes the test config that points
 * Robolectric at the manifest and resource APK.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step, JDK only (run by exec-maven-plugin as a single-file program):
 * unpacks the AARs' classes onto the compile and test class paths, compiles the app's and the
 * AARs' resources with Debian's aapt (R classes of the libraries, resource table for Robolectric)
 * and writes Robolectric's test_config.properties.
 *
 * Arguments: project dir, build dir, framework-res.apk.
 */
public class AndroidPrepare {
    /**
     * The first package="..." in the manifest text wins, because main calls find once.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * For "values-v31" the group is "31"; "drawable-night-v33" also matches, since only the -vNN
     * ending counts.
     */
    private static final Pattern HIGH_API = Pattern.compile(".*-v(\\d+)$");

    public static void main(String[] args) throws Exception {
        // Fewer than three arguments throw ArrayIndexOutOfBoundsException; frameworkRes is passed
        // to aapt as given, so a relative path resolves against the inherited working directory.
        Path project = Path.of(args[0]).toAbsolutePath();
        Path target = Path.of(args[1]).toAbsolutePath();
        String frameworkRes = args[2];
        Path aarRes = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/r");
        // Clearing these stops res folders or R files from AARs no longer listed from reaching
        // aapt; the classes directories are not cleared.
        deleteTree(aarRes);
        deleteTree(gen);
        Files.createDirectories(gen);

        // Holds file names only, so a test AAR is skipped when its file name matches a main one,
        // even if its contents differ.
        Set<String> mainAars = new LinkedHashSet<>();
        List<String> resArgs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        for (Path aar : list(target.resolve("aars/main"))) {
            mainAars.add(aar.getFileName().toString());
            Path out = aarRes.resolve(aar.getFileName().toString());
            // Classes go into target/classes, the same tree the app compiles into, with later
            // files replacing earlier ones of the same name.
            unpackAar(aar, target.resolve("classes"), out);
            Path res = out.resolve("res");
            if (Files.isDirectory(res)) {
                // The patch must run before aapt reads these folders.
                rewriteResources(res);
                resArgs.add("-S");
                resArgs.add(res.toString());
            }
            Path rTxt = out.resolve("R.txt");
            Path manifest = out.resolve("AndroidManifest.xml");
            // An AAR with an empty or missing R.txt, or with no manifest, adds no --extra-packages
            // entry, so aapt writes no R class for it.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0 && Files.exists(manifest)) {
                Matcher m = PACKAGE.matcher(Files.readString(manifest));
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }
        for (Path aar : list(target.resolve("aars/test"))) {
            if (!mainAars.contains(aar.getFileName().toString())) {
                // A null resDir tells unpackAar to copy classes only.
                unpackAar(aar, target.resolve("test-classes"), null);
            }
        }

        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("resources.ap_");
        // -m writes R.java under package folders in gen, and -f overwrites an existing
        // resources.ap_.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes, "-J", gen.toString(), "-F", apk.toString(),
                "-S", project.resolve("src/main/res").toString()));
        cmd.addAll(resArgs);
        cmd.add("--extra-packages");
        // With no packages this passes an empty string.
        cmd.add(String.join(":", packages));
        // inheritIO sends aapt's messages to the build log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // The app's own R is the tracked src/main/java/com/valvivo/hjm/R.java (ids fixed by public.xml).
        Files.deleteIfExists(gen.resolve("com/valvivo/hjm/R.java"));

        // Written under test-classes so that it is found on the test class path at
        // com/android/tools/.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=com.valvivo.hjm\n");
    }

    /**
     * A missing directory yields an empty list, so a build with no AARs still runs aapt.
     */
    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        return children(dir).stream().filter(f -> f.toString().endsWith(".aar")).sorted().toList();
    }

    /** Classes (classes.jar and libs/*.jar) go to classesDir; with resDir, res/, R.txt and the manifest go there. */
    private static void unpackAar(Path aar, Path classesDir, Path resDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory()) {
                    continue;
                }
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unpackJar(zip, classesDir);
                } else if (resDir != null && (name.startsWith("res/") || name.equals("R.txt")
                        || name.equals("AndroidManifest.xml"))) {
                    copy(zip, resDir.resolve(name));
                }
            }
        }
    }

    private static void unpackJar(InputStream in, Path classesDir) throws IOException {
        // Not closed, because closing it would close the AAR stream and end unpackAar's loop.
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String name = e.getName();
            // Every jar unpacks into one directory, so their META-INF files and module-info
            // classes would overwrite one another; these are skipped.
            if (e.isDirectory() || name.startsWith("META-INF/") || name.endsWith("module-info.class")) {
                continue;
            }
            copy(jar, classesDir.resolve(name));
        }
    }

    private static void copy(InputStream in, Path out) throws IOException {
        Files.createDirectories(out.getParent());
        // Reads only to the end of the current zip entry, leaving the outer loop at the next one.
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
    }

    /** What Debian's aapt (framework of API 29) cannot read: newer -vNN folders, lStar, bare id tags. */
    private static void rewriteResources(Path res) throws IOException {
        for (Path dir : children(res)) {
            Matcher m = HIGH_API.matcher(dir.getFileName().toString());
            // "values-v31" is deleted and "values-v29" is kept.
            if (m.matches() && Integer.parseInt(m.group(1)) > 29) {
                deleteTree(dir);
                continue;
            }
            for (Path f : children(dir)) {
                if (!f.toString().endsWith(".xml")) {
                    continue;
                }
                String text = Files.readString(f, StandardCharsets.UTF_8);
                // "<id name=\"foo\"/>" becomes "<item type=\"id\" name=\"foo\"/>"; every lStar
                // item, attr declaration and attribute is removed.
                String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
                        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                        .replaceAll("\\s*android:lStar=\"[^\"]*\"", "");
                // Unchanged files are not rewritten.
                if (!fixed.equals(text)) {
                    Files.writeString(f, fixed, StandardCharsets.UTF_8);
                }
            }
        }
    }

    private static List<Path> children(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.toList();
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse ordering puts "a/b" before "a", so each directory is empty by the time it is
            // deleted.
            for (Path p : s.sorted((a, b) -> b.compareTo(a)).toList()) {
                Files.delete(p);
            }
        }
    }
}
