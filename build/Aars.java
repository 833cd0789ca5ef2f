// Build step run by Maven (exec-maven-plugin): unpacks the AARs that Maven resolved, puts their
// classes on the class paths, and runs Debian's aapt to make R and target/resources.ap_.
// Usage: java build/Aars.java <project dir> <framework-res.apk>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Runs once per build as a standalone program: main reads the two AAR lists that Maven resolved
 * into target, unpacks each AAR, copies its classes, and builds one aapt command. The helper
 * methods below do the unpacking, class copying and resource rewriting for main.
 */
public class Aars {
    // AARs whose classes are needed but whose resources are not merged (old support library).
    static final List<String> CLASSES_ONLY = List.of("support-compat-", "recyclerview-v7-");
    // Packages whose R the app's code names although no served library provides it.
    static final List<String> EXTRA_R = List.of("com.jaygoo.widget");

    /**
     * Expects a[0] to be the project directory and a[1] to be the framework APK passed to aapt
     * with -I. It also expects target/aars-main.txt and target/aars-test.txt to exist, each
     * holding path-separated AAR paths.
     */
    public static void main(String[] a) throws Exception {
        Path base = Paths.get(a[0]), target = base.resolve("target"), aarDir = target.resolve("aars");
        List<String> main = read(target.resolve("aars-main.txt")), test = read(target.resolve("aars-test.txt"));
        // An AAR that appears on both lists is kept only as main. Without this, concat would
        // process it twice and main.contains would still send it to classes.
        test.removeAll(main);
        // The app's own res directory is the first -S. aapt gives precedence to the earlier of
        // several -S directories, so the app's resources win over those of the libraries added
        // later. --auto-add-overlay lets those later directories add resources that the app does
        // not define.
        List<String> args = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", a[1],
                "-S", base.resolve("src/main/res").toString()));
        // Uses insertion order without duplicates, so each package is named once in
        // --extra-packages, with EXTRA_R first.
        Set<String> pkgs = new LinkedHashSet<>(EXTRA_R);
        for (String aar : concat(main, test)) {
            // For example, "lib-1.0.aar" gives the directory target/aars/lib-1.0.
            String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = aarDir.resolve(name);
            // The .done marker is created only after unzip and rewriteRes finish. An interrupted
            // unpack therefore runs again on the next build, and a finished one is skipped
            // entirely.
            if (!Files.exists(dir.resolve(".done"))) {
                unzip(Paths.get(aar), dir);
                // Created even when the AAR has no res, so that the -S added below always points
                // at an existing directory.
                Files.createDirectories(dir.resolve("res"));
                rewriteRes(dir.resolve("res"));
                Files.createFile(dir.resolve(".done"));
            }
            Path classes = target.resolve(main.contains(aar) ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (var s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            for (Path jar : jars) unzipClasses(jar, classes, base.resolve("stubs"));
            // Test-only AARs and CLASSES_ONLY AARs contribute classes but no resources and no R
            // package.
            if (!main.contains(aar) || CLASSES_ONLY.stream().anyMatch(name::startsWith)) continue;
            args.add("-S");
            args.add(dir.resolve("res").toString());
            Path rtxt = dir.resolve("R.txt");
            // A non-empty R.txt marks a library that declares resources, so its manifest package
            // gets its own R class. If the manifest has no package="..." attribute, nothing is
            // added.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) pkgs.add(m.group(1));
            }
        }
        // Both directories are created so that the -J and -A paths exist even in a project without
        // assets.
        Path gen = target.resolve("generated-sources/r"), assets = base.resolve("src/main/assets");
        Files.createDirectories(gen);
        Files.createDirectories(assets);
        args.addAll(List.of("-A", assets.toString(), "-J", gen.toString(), "--extra-packages", String.join(":", pkgs),
                "-F", target.resolve("resources.ap_").toString()));
        // inheritIO puts aapt's messages in the build log. A non-zero exit status fails the build
        // through the exception.
        Process p = new ProcessBuilder(args).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    static List<String> concat(List<String> x, List<String> y) {
        List<String> r = new ArrayList<>(x);
        r.addAll(y);
        return r;
    }

    /**
     * Trimming drops the trailing newline. The result is always a mutable ArrayList because main
     * calls removeAll on the test list, and Arrays.asList alone is fixed-size.
     */
    static List<String> read(Path f) throws IOException {
        String s = Files.readString(f).trim();
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(File.pathSeparator)));
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Skips any entry whose name would resolve outside dir once normalized, such as
                // one starting with "../".
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                // Copies the current entry to its end and replaces any file left from an earlier
                // unpack.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // Unzips the .class files of a jar, lowering class files newer than Java 17 (flipview is built for 21).
    // A class that stubs/ stands in for (same name, e.g. the Play services sign-in) is left to javac.
    static void unzipClasses(Path jar, Path dir, Path stubs) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = dir.resolve(e.getName()).normalize();
                // The stub check maps a class name to its outer source file: "a/b/Foo$Bar.class"
                // becomes "a/b/Foo.java". A stubbed class therefore also drops its nested classes.
                if (!out.startsWith(dir) || Files.exists(stubs.resolve(e.getName().replaceAll("(\\$.*)?\\.class$", ".java")))) continue;
                Files.createDirectories(out.getParent());
                byte[] b = in.readAllBytes();
                // Class files store the major version big-endian in bytes 6 and 7. Any version
                // whose low byte is above 61 is set to 61 (Java 17). For example, 0x00 0x41 (Java
                // 21) becomes 0x00 0x3D. The length check guarantees that index 7 exists.
                if (e.getName().endsWith(".class") && b.length > 8 && (b[7] & 0xff) > 61) { b[6] = 0; b[7] = 61; }
                Files.write(out, b);
            }
        }
    }

    // Spellings that Debian's aapt cannot read, rewritten in the unpacked copy only.
    static void rewriteRes(Path res) throws IOException {
        List<Path> files;
        // The file list is collected first so the walk's stream is closed before any file is
        // rewritten.
        try (var s = Files.walk(res)) { files = s.filter(p -> p.toString().endsWith(".xml")).toList(); }
        for (Path f : files) {
            String x = Files.readString(f), y = x;
            y = y.replaceAll("<id\\s+name=", "<item type=\"id\" name=").replace("</id>", "</item>");
            // Drops format from android: attributes in either order. For example, <attr
            // name="android:textColor" format="color"/> becomes <attr name="android:textColor"/>.
            y = y.replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                 .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
            // Matches every directory whose name starts with "layout", such as layout-land.
            // Turning "@id/ references into "@+id/ declares each id where it is used.
            if (f.getParent().getFileName().toString().startsWith("layout")) y = y.replace("\"@id/", "\"@+id/");
            if (!y.equals(x)) Files.writeString(f, y);
        }
    }
}
