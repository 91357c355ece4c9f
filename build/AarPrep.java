// Build helper run by exec-maven-plugin as a JDK single-file program (java build/AarPrep.java key=value...).
// Needs only the JDK and Debian's aapt. Steps:
//  1. unzip every main-scope AAR (list from dependency:build-classpath) into target/aar/<name>/,
//     rewrite aapt2-only "<id name=.../>" value syntax into aapt1's "<item type="id" .../>",
//     and unzip its classes.jar + libs/*.jar into target/classes (so javac and surefire see them);
//  2. unzip the classes of test-only AARs (e.g. androidx.test:monitor) into target/test-classes;
//  3. run aapt package: -S app res first, then each AAR's res (overlays), --extra-packages for the
//     app's extra R packages and every AAR's manifest package -> R.java files + resources apk;
//  4. write com/android/tools/test_config.properties for Robolectric's binary resources mode.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarPrep {
  static Map<String, String> a = new HashMap<>();

  public static void main(String[] args) throws Exception {
    for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
    Path work = p("work"), classes = p("classes"), testClasses = p("testClasses"), gen = p("gen");
    List<Path> main = list(p("mainList")), all = list(p("allList"));
    deleteTree(work); deleteTree(gen);
    Files.createDirectories(work); Files.createDirectories(gen);
    Files.createDirectories(classes); Files.createDirectories(testClasses);

    List<String> resDirs = new ArrayList<>(), pkgs = new ArrayList<>(), assets = new ArrayList<>();
    for (Path aar : main) {
      Path dir = work.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
      unzip(aar, dir);
      Path res = dir.resolve("res");
      if (Files.isDirectory(res) && hasFiles(res)) { fixValues(res); resDirs.add(res.toString()); }
      if (Files.isDirectory(dir.resolve("assets")) && hasFiles(dir.resolve("assets"))) assets.add(dir.resolve("assets").toString());
      // an AAR needs an R class when its R.txt lists symbols (own + dependencies' resources)
      Path rtxt = dir.resolve("R.txt");
      boolean needsR = !Files.exists(rtxt) || Files.size(rtxt) > 0;
      String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
      if (needsR && pkg != null && !pkgs.contains(pkg)) pkgs.add(pkg);
      unpackClasses(dir, classes);
    }
    Set<Path> mainSet = new HashSet<>(main);
    for (Path aar : all) {
      if (mainSet.contains(aar)) continue;
      Path dir = work.resolve("test").resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
      unzip(aar, dir);
      unpackClasses(dir, testClasses);
    }

    // aapt accepts a single -A; merge app + AAR assets into one folder when there are any.
    Path appAssets = p("appAssets");
    if (Files.isDirectory(appAssets)) assets.add(0, appAssets.toString());
    Path mergedAssets = null;
    if (!assets.isEmpty()) {
      mergedAssets = work.resolve("merged-assets");
      for (int i = assets.size() - 1; i >= 0; i--) copyTree(Paths.get(assets.get(i)), mergedAssets);
    }

    List<String> extra = new ArrayList<>();
    for (String e : a.getOrDefault("extraPackages", "").split("[:,\\s]+")) if (!e.isEmpty()) extra.add(e);
    extra.addAll(pkgs);
    Path apk = p("apk");
    Files.createDirectories(apk.getParent());
    List<String> cmd = new ArrayList<>(List.of(a.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
        "--auto-add-overlay", "-M", p("manifest").toString(), "-I", a.get("frameworkRes"),
        "-J", gen.toString(), "-F", apk.toString()));
    if (Files.isDirectory(p("appRes"))) { cmd.add("-S"); cmd.add(p("appRes").toString()); }
    for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
    if (mergedAssets != null) { cmd.add("-A"); cmd.add(mergedAssets.toString()); }
    if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
    System.out.println("[aar-prep] " + main.size() + " main AARs (" + resDirs.size() + " with res), "
        + (all.size() - main.size()) + " test-only AARs; R packages: " + String.join(":", extra));
    Process pr = new ProcessBuilder(cmd).inheritIO().start();
    int rc = pr.waitFor();
    if (rc != 0) { System.err.println("[aar-prep] aapt failed (" + rc + "): " + String.join(" ", cmd)); System.exit(rc); }

    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Properties props = new Properties();
    props.setProperty("android_resource_apk", apk.toString());
    props.setProperty("android_merged_manifest", p("manifest").toString());
    if (mergedAssets != null) props.setProperty("android_merged_assets", mergedAssets.toString());
    props.setProperty("android_custom_package", a.get("customPackage"));
    try (Writer w = Files.newBufferedWriter(cfg, StandardCharsets.UTF_8)) { props.store(w, "generated by build/AarPrep.java"); }
    System.out.println("[aar-prep] wrote " + apk + " and " + cfg);
  }

  static Path p(String k) { String v = a.get(k); if (v == null) throw new IllegalArgumentException("missing " + k + "="); return Paths.get(v).toAbsolutePath(); }

  static List<Path> list(Path f) throws IOException {
    if (!Files.exists(f)) return new ArrayList<>();
    return Arrays.stream(Files.readString(f).trim().split(Pattern.quote(File.pathSeparator)))
        .filter(s -> s.endsWith(".aar")).map(Paths::get).collect(Collectors.toList());
  }

  static boolean hasFiles(Path d) throws IOException { try (Stream<Path> s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); } }

  static final Pattern PKG = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);
  static String manifestPackage(Path m) throws IOException {
    if (!Files.exists(m)) return null;
    Matcher mt = PKG.matcher(Files.readString(m));
    return mt.find() ? mt.group(1) : null;
  }

  // aapt (v1) does not know the <id name="x"/> shorthand that newer AARs use, nor API 31's android:lStar.
  static final Pattern ID1 = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
  static final Pattern ID2 = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>");
  static void fixValues(Path res) throws IOException {
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(x -> x.getParent().getFileName().toString().startsWith("values") && x.toString().endsWith(".xml")).collect(Collectors.toList())) {
        String t = Files.readString(f), u = ID2.matcher(ID1.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>")).replaceAll("<item type=\"id\" name=\"$1\"/>");
        // android:lStar is an API 31 attribute that the API 29 framework-res lacks; an own attribute of the
        // same field name keeps R.styleable.ColorStateListItem_android_lStar for androidx.core's code.
        u = u.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        if (!u.equals(t)) Files.writeString(f, u);
      }
    }
  }

  static void unpackClasses(Path aarDir, Path dest) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
    if (Files.isDirectory(aarDir.resolve("libs")))
      try (Stream<Path> s = Files.list(aarDir.resolve("libs"))) { s.filter(x -> x.toString().endsWith(".jar")).sorted().forEach(jars::add); }
    for (Path j : jars) unzipFiltered(j, dest);
  }

  static void unzip(Path zip, Path dest) throws IOException { unzip(zip, dest, n -> true); }
  static void unzipFiltered(Path zip, Path dest) throws IOException {
    unzip(zip, dest, n -> !n.equals("META-INF/MANIFEST.MF") && !n.endsWith("module-info.class") && !n.matches("META-INF/.*\\.(SF|RSA|DSA)"));
  }
  static void unzip(Path zip, Path dest, java.util.function.Predicate<String> keep) throws IOException {
    Path root = dest.toAbsolutePath().normalize();
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        if (!keep.test(e.getName())) continue;
        Path out = root.resolve(e.getName()).normalize();
        if (!out.startsWith(root)) throw new IOException("bad entry " + e.getName() + " in " + zip);
        if (e.isDirectory()) { Files.createDirectories(out); continue; }
        Files.createDirectories(out.getParent());
        Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void copyTree(Path src, Path dst) throws IOException {
    try (Stream<Path> s = Files.walk(src)) {
      for (Path f : s.collect(Collectors.toList())) {
        Path t = dst.resolve(src.relativize(f).toString());
        if (Files.isDirectory(f)) Files.createDirectories(t); else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    try (Stream<Path> s = Files.walk(d)) { for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f); }
  }
}
