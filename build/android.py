"""Puts the AndroidX AARs on the class paths and builds the app's resources with Debian's aapt.

Run by Maven (exec-maven-plugin) with the build directory; reads the AAR list that
maven-dependency-plugin wrote to <target>/aars.txt.
"""
import os, re, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
root = os.path.dirname(target)
classes, test_classes = os.path.join(target, "classes"), os.path.join(target, "test-classes")
work = os.path.join(target, "android")
res_dirs, r_texts = [], []

for line in open(os.path.join(target, "aars.txt")):
    m = re.match(r"\s*([^:\s]+):([^:]+):aar:([^:]+):(\w+):(\S+\.aar)", line)
    if not m:
        continue
    group, artifact, version, scope, path = m.groups()
    out = test_classes if scope == "test" else classes
    unpacked = os.path.join(work, "aars", artifact)
    with zipfile.ZipFile(path) as aar:
        names = aar.namelist()
        for name in names:
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                aar.extract(name, unpacked)
                with zipfile.ZipFile(os.path.join(unpacked, name)) as jar:
                    jar.extractall(out, [n for n in jar.namelist() if n != "META-INF/MANIFEST.MF"])
            elif name.startswith("res/") or name in ("AndroidManifest.xml", "R.txt"):
                aar.extract(name, unpacked)
    if scope == "test":
        continue
    res = os.path.join(unpacked, "res")
    if os.path.isdir(res):
        for folder in os.listdir(res):
            if folder.startswith("values"):
                for xml in os.listdir(os.path.join(res, folder)):
                    file = os.path.join(res, folder, xml)
                    text = open(file, encoding="utf-8").read()
                    fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                    if fixed != text:
                        open(file, "w", encoding="utf-8").write(fixed)
        res_dirs.append(res)
    manifest, r_txt = os.path.join(unpacked, "AndroidManifest.xml"), os.path.join(unpacked, "R.txt")
    if os.path.exists(manifest) and os.path.exists(r_txt):
        package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
        if package:
            r_texts.append((package.group(1), r_txt))

gen = os.path.join(work, "gen")
os.makedirs(gen, exist_ok=True)
apk = os.path.join(work, "resources.ap_")
manifest = os.path.join(root, "src/main/AndroidManifest.xml")
assets = os.path.join(root, "src/main/assets")
command = ["aapt", "package", "-f", "--auto-add-overlay", "--min-sdk-version", "26", "--target-sdk-version", "35",
           "-M", manifest, "-S", os.path.join(root, "src/main/res")]
for res in res_dirs:
    command += ["-S", res]
if os.path.isdir(assets):
    command += ["-A", assets]
command += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk, "-J", gen,
            "--output-text-symbols", work]
subprocess.run(command, check=True)

merged = {}
for line in open(os.path.join(work, "R.txt")):
    kind, type_, name, value = line.rstrip("\n").split(" ", 3)
    merged[(type_, name)] = (kind, value)

# The checked-in R.java keeps its ids: a drift from what aapt gave fails the build.
checked_in = open(os.path.join(root, "src/main/java/dev/telsalio/android/R.java")).read()
drift = []
for type_, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", checked_in, re.S):
    for name, value in re.findall(r"int (\w+)=(0x[0-9a-f]+);", body):
        got = merged.get((type_, name), (None, None))[1]
        if got != value:
            drift.append(f"R.{type_}.{name}: R.java {value}, aapt {got}")
if drift:
    sys.exit("R.java and the resources disagree:\n" + "\n".join(drift))

# Each library's R class, with its own symbols and the merged ids.
sources = []
for package, r_txt in r_texts:
    types = {}
    for line in open(r_txt):
        parts = line.rstrip("\n").split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in merged:
            kind, value = merged[(parts[1], parts[2])]
            types.setdefault(parts[1], []).append(f"        public static final {kind} {parts[2]} = {value};")
    if not types:
        continue
    java = [f"package {package};", "public final class R {"]
    for type_, fields in types.items():
        java += [f"    public static final class {type_} {{"] + fields + ["    }"]
    java.append("}")
    path = os.path.join(work, "r", package.replace(".", "/"), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w").write("\n".join(java) + "\n")
    sources.append(path)
os.makedirs(classes, exist_ok=True)
subprocess.run(["javac", "-nowarn", "-d", classes] + sources, check=True)

# Where Robolectric finds the app's manifest, assets and resources.
config = os.path.join(test_classes, "com/android/tools/test_config.properties")
os.makedirs(os.path.dirname(config), exist_ok=True)
open(config, "w").write(f"android_merged_manifest={manifest}\nandroid_merged_assets={assets}\n"
                        f"android_resource_apk={apk}\nandroid_custom_package=dev.telsalio.android\n")
