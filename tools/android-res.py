#!/usr/bin/env python3
"""Build-time Android step, run by exec-maven-plugin in generate-sources after
maven-dependency-plugin unpacked the AARs. Standard library only.

 1. unpacks the AARs (the classes are handled by tools/aar-classes.py);
 2. copies each AAR's res/ and makes it digestible for Debian's aapt v1 against
    framework-res API 29: drops resource folders qualified -v30 and up, and strips
    android:XXX attributes that API 29 does not know (e.g. android:lStar from core >= 1.7);
 3. runs aapt once: R.java for the app package, R.txt, and the resources apk for Robolectric;
 4. writes R.java for every library package from the library's own R.txt with the ids of
    the app's R.txt (as AGP does: small R classes, and no --extra-packages blow-up);
 5. writes com/android/tools/test_config.properties for Robolectric (binary resources).

usage: android-res.py <srcdir> <builddir> <package> <framework-res.apk> [<pom listing the AARs in order>]
  <srcdir>/AndroidManifest.xml, <srcdir>/res, <srcdir>/assets; AARs in <builddir>/aar-files/main
"""
import os, re, shutil, subprocess, sys, zipfile, hashlib

srcdir, build, package, framework = sys.argv[1:5]
AAPT = os.environ.get("AAPT", "aapt")
MAX_API = 29  # what framework-res.apk (Debian android-framework-res) knows

aars_main = os.path.join(build, "aars")
work = os.path.join(build, "android")
gen_r = os.path.join(build, "generated-sources", "r")
os.makedirs(work, exist_ok=True)


def log(*a):
    print("[android-res]", *a, flush=True)


def aar_dirs(root):
    if not os.path.isdir(root):
        return []
    return sorted(os.path.join(root, d) for d in os.listdir(root)
                  if os.path.isfile(os.path.join(root, d, "AndroidManifest.xml")))


# ---------------------------------------------------------------- 1. unpack AARs
def unpack(kind, dest):
    src = os.path.join(build, "aar-files", kind)
    if os.path.isdir(dest):
        shutil.rmtree(dest)
    os.makedirs(dest)
    for f in sorted(os.listdir(src)) if os.path.isdir(src) else []:
        if f.endswith(".aar"):
            with zipfile.ZipFile(os.path.join(src, f)) as z:
                z.extractall(os.path.join(dest, f[:-4]))


unpack("main", aars_main)
main_aars = aar_dirs(aars_main)
log(f"{len(main_aars)} AARs")


# ---------------------------------------------------------------- 2. resources
def framework_resources():
    cache = os.path.join(work, "framework-resources.txt")
    if not os.path.exists(cache):
        out = subprocess.run([AAPT, "dump", "resources", framework], stdout=subprocess.PIPE,
                             stderr=subprocess.DEVNULL, text=True).stdout
        names = sorted(set(re.findall(r"spec resource 0x[0-9a-f]+ android:(\w+/\w+)", out)))
        open(cache, "w").write("\n".join(names))
    return set(open(cache).read().split())


FRAMEWORK = framework_resources()          # "type/name" known to API 29
KNOWN = {r[5:] for r in FRAMEWORK if r.startswith("attr/")}
VQ = re.compile(r"-v(\d+)(?=-|$)")
stripped = {}


def too_new(folder):
    m = VQ.search(folder)
    return bool(m and int(m.group(1)) > MAX_API)


def unknown(name):
    if name not in KNOWN:
        stripped[name] = stripped.get(name, 0) + 1
        return True
    return False


ATTR_DECL = re.compile(r'\s*<attr\s+name="android:(\w+)"[^>]*?(/>|>.*?</attr>)', re.S)
ITEM = re.compile(r'\s*<item\s+name="android:(\w+)"[^>]*?(/>|>.*?</item>)', re.S)
XML_ATTR = re.compile(r'\s+android:(\w+)="[^"]*"')
REF = re.compile(r'\?android:attr/(\w+)|\?android:(\w+)')


ID_TAG = re.compile(r'<id\s+name="([^"]+)"\s*/>')
ANDROID_ATTR_FORMAT = re.compile(r'(<attr\s[^>]*?name="android:\w+"[^>]*?)\s+format="[^"]*"|(<attr)\s+format="[^"]*"(\s+name="android:\w+")')
MACRO_DEF = re.compile(r'\s*<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)
MACRO_REF = re.compile(r'@macro/([\w.]+)')
MACROS = {}
DIMEN_FRACTION = re.compile(r'<dimen\s+name="([^"]+)"\s*>\s*([-0-9.]+%p?)\s*</dimen>')


def fix_xml(text):
    # aapt2-only syntax -> aapt v1: <id name=x/>, <macro> (inlined at every @macro/ use),
    # format= on a declare-styleable reference to a framework attr
    text = ID_TAG.sub(r'<item type="id" name="\1"/>', text)
    # aapt v1: "Fraction types not allowed" in <dimen>: say format="fraction" explicitly
    text = DIMEN_FRACTION.sub(r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = MACRO_DEF.sub("", text)
    text = MACRO_REF.sub(lambda m: MACROS[m.group(1)], text)
    text = ANDROID_ATTR_FORMAT.sub(lambda m: (m.group(1) if m.group(1) else m.group(2) + m.group(3)), text)
    text = ATTR_DECL.sub(lambda m: "" if unknown(m.group(1)) else m.group(0), text)
    text = ITEM.sub(lambda m: "" if unknown(m.group(1)) else m.group(0), text)
    text = XML_ATTR.sub(lambda m: "" if unknown(m.group(1)) else m.group(0), text)
    return text


# ---- resources that exist only in folders qualified -v30 and up (e.g. material's dynamic colors
# in color-v31 / values-v31): without them the library's R fields would point at nothing.
# They are moved to the unqualified folder, with API 31+ framework references replaced.
VALUES_ELEM = re.compile(r'(\s*<(\w+)\s[^>]*?name="([^"]+)"[^>]*?(?:/>|>.*?</\2>))', re.S)
PALETTE = {"accent1": "primary", "accent2": "secondary", "accent3": "tertiary",
           "neutral1": "neutral", "neutral2": "neutral_variant"}
FW_REF = re.compile(r'@android:(\w+)/(\w+)')
backported = []


def values_names(text):
    out = set()
    for _, tagname, name in VALUES_ELEM.findall(text):
        if tagname in ("item",):
            m = re.search(r'type="(\w+)"', _)
            tagname = m.group(1) if m else "item"
        out.add(("string" if tagname == "string-array" else tagname, name))
    return out


def fix_framework_refs(text, palette_ok):
    def repl(m):
        typ, name = m.group(1), m.group(2)
        if f"{typ}/{name}" in FRAMEWORK:
            return m.group(0)
        sm = re.match(r"system_(accent1|accent2|accent3|neutral1|neutral2)_(\d+)$", name)
        if typ == "color" and sm:
            tone = 100 - int(sm.group(2)) // 10
            cand = f"m3_ref_palette_{PALETTE[sm.group(1)]}{tone}"
            if cand in palette_ok:
                return "@color/" + cand
        return {"color": "#FF808080", "dimen": "0dp"}.get(typ, m.group(0))
    return FW_REF.sub(repl, text)


def backport(src, dst):
    folders = sorted(os.listdir(src))
    kept = [f for f in folders if not too_new(f)]
    newer = sorted((f for f in folders if too_new(f)), key=lambda f: int(VQ.search(f).group(1)))
    have = set()
    palette_ok = set()
    for f in kept:
        for fn in os.listdir(os.path.join(src, f)):
            if f.startswith("values"):
                names = values_names(open(os.path.join(src, f, fn), encoding="utf-8").read())
                have |= names
                palette_ok |= {n for t, n in names if t == "color" and n.startswith("m3_ref_palette_")}
            else:
                have.add((f.split("-")[0], os.path.splitext(fn)[0].split(".")[0]))
    for f in newer:
        base = VQ.sub("", f)
        for fn in sorted(os.listdir(os.path.join(src, f))):
            path = os.path.join(src, f, fn)
            if f.startswith("values"):
                text = open(path, encoding="utf-8").read()
                picked = []
                for elem, tagname, name in VALUES_ELEM.findall(text):
                    key = values_names(elem).pop()
                    if key in have or "?android:attr/" in elem:
                        continue
                    have.add(key)
                    picked.append(fix_xml(fix_framework_refs(elem, palette_ok)))
                if picked:
                    os.makedirs(os.path.join(dst, base), exist_ok=True)
                    out = os.path.join(dst, base, f"backport-{f}-{fn}")
                    open(out, "w", encoding="utf-8").write(
                        '<?xml version="1.0" encoding="utf-8"?>\n<resources xmlns:android="http://schemas.android.com/apk/res/android">'
                        + "".join(picked) + "\n</resources>\n")
                    backported.append(f"{os.path.basename(os.path.dirname(src))}/{f}: {len(picked)}")
            else:
                key = (base.split("-")[0], os.path.splitext(fn)[0].split(".")[0])
                if key in have or not fn.endswith(".xml"):
                    continue
                have.add(key)
                os.makedirs(os.path.join(dst, base), exist_ok=True)
                t = fix_xml(fix_framework_refs(open(path, encoding="utf-8").read(), palette_ok))
                open(os.path.join(dst, base, fn), "w", encoding="utf-8").write(t.replace('"@id/', '"@+id/'))
                backported.append(f"{os.path.basename(os.path.dirname(src))}/{f}/{fn}")


def prepare_res(aar):
    src = os.path.join(aar, "res")
    if not os.path.isdir(src):
        return None
    dst = os.path.join(work, "res", os.path.basename(aar))
    if os.path.isdir(dst):
        shutil.rmtree(dst)
    for folder in sorted(os.listdir(src)):
        if too_new(folder):
            continue
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dst, folder, f)
            os.makedirs(os.path.dirname(d), exist_ok=True)
            if f.endswith(".xml"):
                t = fix_xml(open(s, encoding="utf-8").read())
                if not folder.startswith("values"):
                    # aapt v1 rejects a forward reference to an id declared later in the same
                    # file (material's layouts do that); "@+id/" declares it on the spot
                    t = t.replace('"@id/', '"@+id/')
                open(d, "w", encoding="utf-8").write(t)
            else:
                shutil.copyfile(s, d)
    backport(src, dst)
    return dst


def glob_values(aar):
    res = os.path.join(aar, "res")
    if not os.path.isdir(res):
        return []
    return [os.path.join(res, d, f) for d in os.listdir(res) if d.startswith("values")
            for f in os.listdir(os.path.join(res, d)) if f.endswith(".xml")]


def manifest_package(aar):
    m = re.search(r'package="([^"]+)"', open(os.path.join(aar, "AndroidManifest.xml"), encoding="utf-8").read())
    return m.group(1) if m else None


for aar in main_aars:  # macros are global: collect them before copying any res
    for f in glob_values(aar):
        for name, val in MACRO_DEF.findall(open(f, encoding="utf-8").read()):
            MACROS[name] = val.strip()
# -S order = precedence (first wins): app first, then libraries with dependents before their
# dependencies, as AGP's merger does. tools/gen-android-deps.py writes the pom in that order.
order_pom = sys.argv[5] if len(sys.argv) > 5 else None
if order_pom and os.path.isfile(order_pom):
    pom_text = open(order_pom, encoding="utf-8").read()
    pos = {f"{a}-{v}": i for i, (a, v) in enumerate(
        re.findall(r"<artifactId>([^<]+)</artifactId>\s*<version>([^<]+)</version>", pom_text))}
    main_aars.sort(key=lambda d: pos.get(os.path.basename(d), len(pos)))
res_dirs, libs = [], []
for aar in main_aars:
    r = prepare_res(aar)
    if r:
        res_dirs.append(r)
    pkg = manifest_package(aar)
    rtxt = os.path.join(aar, "R.txt")
    if pkg and pkg != package and os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0:
        libs.append((pkg, rtxt))
if backported:
    log(f"moved {len(backported)} resources/files from -v30+ folders to the unqualified folder: "
        + ", ".join(backported[:6]) + (" ..." if len(backported) > 6 else ""))
if stripped:
    log("stripped android attrs unknown to API %d: %s" % (MAX_API, ", ".join(f"{k}({v})" for k, v in sorted(stripped.items()))))

# ---------------------------------------------------------------- 3. aapt
app_res = os.path.join(srcdir, "res")
manifest = os.path.join(srcdir, "AndroidManifest.xml")
assets = os.path.join(srcdir, "assets")
apk = os.path.join(work, "resources.ap_")
if os.path.isdir(gen_r):
    shutil.rmtree(gen_r)
os.makedirs(gen_r)
cmd = [AAPT, "package", "-f", "--auto-add-overlay", "--no-version-vectors",
       "-M", manifest, "-I", framework, "-F", apk, "-J", gen_r,
       "--output-text-symbols", work, "--custom-package", package]
if os.path.isdir(app_res):
    cmd += ["-S", app_res]
for r in res_dirs:  # first -S wins: app resources override library resources
    cmd += ["-S", r]
if os.path.isdir(assets):
    cmd += ["-A", assets]
open(os.path.join(work, "aapt-command.txt"), "w").write(" ".join(cmd) + "\n")
p = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
if p.returncode:
    sys.stderr.write(p.stdout[-20000:])
    sys.exit("aapt failed (command in %s)" % os.path.join(work, "aapt-command.txt"))

# ---------------------------------------------------------------- 4. library R classes
app_syms = {}
for line in open(os.path.join(work, "R.txt")):
    parts = line.rstrip("\n").split(" ", 3)
    if len(parts) == 4:
        app_syms[(parts[1], parts[2])] = (parts[0], parts[3])

aliased = []
done = set()
for pkg, rtxt in libs:
    if pkg in done:  # two AARs with one package: R.txt of both merged below
        continue
    entries = {}
    for p2, r2 in libs:
        if p2 != pkg:
            continue
        for line in open(r2):
            parts = line.rstrip("\n").split(" ", 3)
            if len(parts) == 4:
                entries[(parts[1], parts[2])] = parts[0]
    done.add(pkg)
    by_type = {}
    for (typ, name), jtype in sorted(entries.items()):
        if typ == "macro":  # inlined by fix_xml, no resource id
            continue
        val = app_syms.get((typ, name))
        if val is None and typ == "styleable" and "_android_" in name:
            # child of a declare-styleable whose android: attr was stripped above:
            # point it at the same-named app attr (core: lStar) or else at index 0
            alt = app_syms.get((typ, name.replace("_android_", "_")))
            val = alt or ("int", "0")
            aliased.append(f"{pkg}.R.styleable.{name}")
        if val is None:
            val = (jtype, "0" if jtype == "int" else "{ }")
            aliased.append(f"{pkg}.R.{typ}.{name} (missing)")
        by_type.setdefault(typ, []).append((val[0], name, val[1]))
    out = [f"/* generated by tools/android-res.py from the AAR's R.txt */\npackage {pkg};\n\npublic final class R {{"]
    for typ in sorted(by_type):
        out.append(f"  public static final class {typ} {{")
        for jtype, name, val in by_type[typ]:
            out.append(f"    public static final {jtype} {name} = {val};")
        out.append("  }")
    out.append("}\n")
    d = os.path.join(gen_r, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "R.java"), "w").write("\n".join(out))
# ---------------------------------------------------------------- 4b. the project's own R packages
def in_sources(pkg):  # an R class that the source tree holds itself stays as it is (its ids are fixed there)
    rel = os.path.join(*pkg.split("."), "R.java")
    return any(os.path.isfile(os.path.join(d, rel)) for d in
               (os.path.join(srcdir, "java"), os.path.join(srcdir, "..", "..", "stubs", "java")))


own = []
if len(sys.argv) > 6 and os.path.isfile(sys.argv[6]):
    own = [l.strip() for l in open(sys.argv[6]) if l.strip() and not l.startswith("#")]
app_r_path = os.path.join(gen_r, *package.split("."), "R.java")
if os.path.isfile(os.path.join(gen_r, "R.java")):  # aapt v1 puts it at the root for a package with capitals
    os.makedirs(os.path.dirname(app_r_path), exist_ok=True)
    os.replace(os.path.join(gen_r, "R.java"), app_r_path)
app_r = open(app_r_path).read()
for pkg in own:
    if in_sources(pkg):
        continue
    d = os.path.join(gen_r, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "R.java"), "w").write(app_r.replace(f"package {package};", f"package {pkg};", 1))
for pkg in done:
    if in_sources(pkg):
        os.remove(os.path.join(gen_r, *pkg.split("."), "R.java"))
log(f"R.java for {package} + {len(done)} library packages + {len(own)} own packages")
if aliased:
    log(f"{len(aliased)} library R fields have no resource after stripping: " + ", ".join(aliased[:8]) +
        (" ..." if len(aliased) > 8 else ""))

# ---------------------------------------------------------------- 5. Robolectric config
props_dir = os.path.join(build, "test-classes", "com", "android", "tools")
os.makedirs(props_dir, exist_ok=True)
with open(os.path.join(props_dir, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={manifest}\n")
    f.write(f"android_resource_apk={apk}\n")
    f.write(f"android_custom_package={package}\n")
log("resources apk:", apk)
