/*
 * The part of the build that Gradle's Android plugin did for this app, run by the pom (antrun) before
 * javac: unpacks the AARs onto the class paths (test-only ones onto the test class path), rewrites the
 * two libraries built on the old support library to androidx with jetifier, and links the app's and
 * the AARs' resources with Debian's aapt into the R classes and the resources apk that Robolectric reads.
 * Arguments: the project folder, framework-res.apk.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Turns a project folder and a framework-res.apk path into unpacked AAR classes, jetified
 * support-library AARs, generated R sources and target/resources.ap_. Instance fields collect
 * resource folders and packages from the app AARs for the final aapt step.
 */
public class AndroidBuild {

    /**
     * Finds the first package attribute in an AAR manifest's text. For package="a.b" it captures
     * a.b.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    /**
     * Resource folders of the app AARs in the order they were unpacked: main AARs sorted by name,
     * then jetified ones. aapt gets them after the app's own res.
     */
    private final List<String> resDirs = new ArrayList<>();
    /**
     * Manifest packages of the app AARs. Being a set, a package given by two AARs yields one extra
     * R class.
     */
    private final Set<String> packages = new HashSet<>();

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        Path aars = target.resolve("aar");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        AndroidBuild build = new AndroidBuild();

        // Jetifier writes each file of aar/support under the same name into aar/jetified. It must
        // run before the loop over jetified further down reads that output.
        Path jetified = aars.resolve("jetified");
        Files.createDirectories(jetified);
        Set<FileMapping> mappings = new HashSet<>();
        for (Path support : list(aars.resolve("support"))) {
            mappings.add(new FileMapping(support.toFile(), jetified.resolve(support.getFileName()).toFile()));
        }
        // Loads jetifier's default mapping config and rewrites every file in the mappings; with no
        // aar/support folder the set is empty.
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, false, false, false, null).transform(mappings, false);

        // Remembers the main AAR names, so an AAR that is also in aar/all lands only on the main
        // class path and is not unpacked a second time as test-only.
        Set<String> appAars = new HashSet<>();
        for (Path aar : list(aars.resolve("main"))) {
            appAars.add(aar.getFileName().toString());
            build.unpackAar(aar, aars.resolve("x"), classes, true);
        }
        // AARs that appear only in aar/all are test-only. Their classes go to test-classes, and
        // their res folders and packages are kept out of aapt.
        for (Path aar : list(aars.resolve("all"))) {
            if (!appAars.contains(aar.getFileName().toString())) {
                build.unpackAar(aar, aars.resolve("x"), testClasses, false);
            }
        }
        // In the jetified output, an .aar is unpacked like a main AAR. Any other file is read as a
        // jar, and its classes go to target/classes.
        for (Path file : list(jetified)) {
            if (file.toString().endsWith(".aar")) {
                build.unpackAar(file, aars.resolve("x"), classes, true);
            } else {
                extractClasses(file, classes);
            }
        }
        // Runs last, once every app AAR has added its res folder and its package.
        build.aapt(base, target, args[1]);
    }

    /**
     * Every AAR unpacks into aar/x under its file name minus .aar, so lib-1.0.aar goes to
     * aar/x/lib-1.0. Same-named files are replaced, while other files already there are left in
     * place.
     */
    private void unpackAar(Path aar, Path into, Path classes, boolean app) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = into.resolve(name);
        unzip(aar, dir);
        for (Path jar : list(dir.resolve("libs"))) {
            extractClasses(jar, classes);
        }
        // classes.jar is copied after libs, so its classes replace any same-named ones from the
        // bundled jars.
        if (Files.exists(dir.resolve("classes.jar"))) {
            extractClasses(dir.resolve("classes.jar"), classes);
        }
        if (!app) {
            return;
        }
        Path res = dir.resolve("res");
        if (Files.isDirectory(res)) {
            fixIdTags(res);
            resDirs.add(res.toString());
        }
        // An app AAR must contain AndroidManifest.xml, or readAllBytes throws. If the manifest has
        // no package attribute, no extra R class is made for it.
        Matcher m = PACKAGE.matcher(new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), StandardCharsets.UTF_8));
        if (m.find()) {
            packages.add(m.group(1));
        }
    }

    /** Debian's aapt refuses {@code <id name="x"/>} in res/values; {@code <item type="id">} means the same. */
    private static void fixIdTags(Path res) throws IOException {
        // Only folders whose names start with values, such as values or values-v21, are rewritten.
        // list returns nothing for a plain file, so stray files are skipped.
        for (Path values : list(res)) {
            if (!values.getFileName().toString().startsWith("values")) {
                continue;
            }
            for (Path xml : list(values)) {
                String text = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
                String fixed = text.replaceAll("<id name=", "<item type=\"id\" name=");
                // Writes back only files that changed. For example, <id name="a"/> becomes <item
                // type="id" name="a"/>.
                if (!fixed.equals(text)) {
                    Files.write(xml, fixed.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    private void aapt(Path base, Path target, String frameworkRes) throws Exception {
        Path generated = target.resolve("generated-sources/aapt");
        Files.createDirectories(generated);
        // aapt already writes the R class for the package of the -M manifest, so only the AARs'
        // packages are left for --extra-packages.
        packages.remove("com.syvolin.mobileapp");
        // -m creates package folders under -J. --auto-add-overlay lets later -S folders add
        // resources the earlier ones lack. The app's src/main/res is the first -S, so its
        // resources take precedence over an AAR's of the same name.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            command.add("-S");
            command.add(res);
        }
        // The TreeSet sorts the packages, so the joined list (for example a.b:c.d) is the same on
        // every run.
        command.addAll(List.of("--extra-packages", String.join(":", new java.util.TreeSet<>(packages)),
                "-J", generated.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's messages to the build log. A nonzero exit throws out of main and
        // fails the build.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    private static void extractClasses(Path jar, Path classes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                String simple = name.substring(name.lastIndexOf('/') + 1);
                // R.class and R$*.class entries (for example com/x/R$string.class) are dropped,
                // because aapt generates the R classes. The jar's own MANIFEST.MF is not copied.
                // Later copies replace earlier ones.
                if (e.isDirectory() || simple.equals("R.class") || simple.startsWith("R$")
                        || name.equals("META-INF/MANIFEST.MF")) {
                    continue;
                }
                copy(zip, classes.resolve(name));
            }
        }
    }

    private static void unzip(Path zipFile, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Directory entries are skipped; copy creates each file's parent folders itself.
                if (!e.isDirectory()) {
                    copy(zip, dir.resolve(e.getName()));
                }
            }
        }
    }

    private static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        // Reads only the current entry, because ZipInputStream stops at the entry's end. The
        // stream is left open for getNextEntry.
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * A missing folder, such as no aar/support, gives an empty list, so each input folder is
     * optional. Sorting keeps the order, and with it which duplicate file wins, the same on every
     * run.
     */
    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }
}
