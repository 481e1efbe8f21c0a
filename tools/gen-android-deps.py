#!/usr/bin/env python3
"""Flatten the AndroidX / Google / Compose dependency graph the way Gradle would
(highest requested version wins), and write it into pom.xml between the markers
    <!-- BEGIN generated android deps -->  ...  <!-- END generated android deps -->

Why: Maven cannot resolve Android graphs by itself:
  * many POMs (e.g. com.google.android.material, some androidx) name an AAR
    dependency without <type>aar</type>, so Maven looks for a .jar that does not exist;
  * Maven's "nearest wins" picks too-old versions where Gradle picks the highest.
So every android artifact is listed explicitly with the right <type> and with
<exclusions>*</exclusions>; pure-Java/Kotlin jars (kotlinx, guava, jspecify, ...)
are listed too, but keep their normal transitive resolution.

Usage: python3 tools/gen-android-deps.py android-deps.txt main-pom.xml [test-pom.xml]
(test-only artifacts go into test-pom.xml, default: main-pom.xml)
android-deps.txt: one root "group:artifact:version" per line (# comments),
optionally "!group:artifact" to drop an artifact, "=group:artifact:version" to force one.
Needs mvn on PATH (downloads POMs into ~/.m2 with `mvn dependency:resolve`).
"""
import os, re, subprocess, sys, tempfile

M2 = os.path.expanduser("~/.m2/repository")
ANDROID_GROUPS = ("androidx.", "com.google.android.material", "io.coil-kt", "org.osmdroid", "com.google.accompanist",
                  "com.jakewharton.timber", "com.android.volley", "com.google.firebase", "com.google.android.gms",
                  "com.google.android.datatransport", "io.reactivex.rxjava2", "dev.chrisbanes")
# artifacts whose versions the pom manages itself (Kotlin toolchain)
SKIP_DEFAULT = {"org.jetbrains.kotlin:kotlin-stdlib", "org.jetbrains.kotlin:kotlin-stdlib-jdk7",
                "org.jetbrains.kotlin:kotlin-stdlib-jdk8", "org.jetbrains.kotlin:kotlin-stdlib-common",
                "org.jetbrains.kotlin:kotlin-bom"}


def dropped(ga, drop):
    return ga in drop or ga.split(":")[0] + ":*" in drop


def is_android(g):
    return g.startswith(ANDROID_GROUPS)


def vkey(v):
    # 1.2.3 > 1.2.3-rc01 > 1.2.3-beta02 > 1.2.3-alpha01
    m = re.match(r"([0-9.]+)(.*)", v)
    nums = tuple(int(x) for x in m.group(1).strip(".").split(".") if x) if m else (0,)
    q = (m.group(2) if m else v).lower()
    rank = 3
    for i, t in enumerate(("alpha", "beta", "rc")):
        if t in q:
            rank = i
    n = re.findall(r"\d+", q)
    return nums + (0,) * (6 - len(nums)), rank, int(n[0]) if n else 0


def pom_path(g, a, v):
    return f"{M2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"


def fetch_poms(gavs):
    missing = [x for x in gavs if not os.path.exists(pom_path(*x))]
    if not missing:
        return
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v in missing)
    pom = ("<project xmlns='http://maven.apache.org/POM/4.0.0'><modelVersion>4.0.0</modelVersion>"
           "<groupId>tmp</groupId><artifactId>pomfetch</artifactId><version>1</version>"
           f"<packaging>pom</packaging><dependencies>{deps}</dependencies></project>")
    with tempfile.TemporaryDirectory() as d:
        open(os.path.join(d, "pom.xml"), "w").write(pom)
        r = subprocess.run(["mvn", "-B", "-q", "dependency:resolve"], cwd=d,
                           stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
        if r.returncode:
            print(r.stdout[-3000:], file=sys.stderr)
            # fall back one by one so that one bad coordinate does not stop all
            for g, a, v in missing:
                subprocess.run(["mvn", "-B", "-q", "dependency:get", "-Dtransitive=false",
                                f"-Dartifact={g}:{a}:{v}:pom"], stdout=subprocess.DEVNULL)


def tag(s, t):
    m = re.search(rf"<{t}>\s*(.*?)\s*</{t}>", s, re.S)
    return m.group(1) if m else None


_pom_cache = {}
MISSING = set()


def read_pom(g, a, v):
    key = (g, a, v)
    if key in _pom_cache:
        return _pom_cache[key]
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        raise SystemExit(f"POM not found: {g}:{a}:{v}")
    s = open(p, encoding="utf-8").read()
    s = re.sub(r"<!--.*?-->", "", s, flags=re.S)
    props = {k: val.strip() for k, val in re.findall(r"<([\w.\-]+)>([^<]*)</\1>",
                                                    tag(s, "properties") or "")}
    props["project.version"] = v
    packaging = tag(re.sub(r"<(parent|dependencies|dependencyManagement|build|profiles)>.*?</\1>", "",
                           s, flags=re.S), "packaging") or "jar"
    body = re.sub(r"<dependencyManagement>.*?</dependencyManagement>", "", s, flags=re.S)
    body = re.sub(r"<(build|profiles)>.*?</\1>", "", body, flags=re.S)
    cons = []  # Gradle constraints are published as <dependencyManagement> entries
    dm = tag(s, "dependencyManagement") or ""
    for d in re.findall(r"<dependency>(.*?)</dependency>", dm, re.S):
        if tag(d, "scope") == "import":
            continue
        dv = tag(d, "version")
        if dv and "$" not in dv:
            cons.append((tag(d, "groupId"), tag(d, "artifactId"), dv.strip("[]()").split(",")[0].strip()))
    deps = []
    for d in re.findall(r"<dependency>(.*?)</dependency>", body, re.S):
        d = re.sub(r"<exclusions>.*?</exclusions>", "", d, flags=re.S)
        dg, da, dv = tag(d, "groupId"), tag(d, "artifactId"), tag(d, "version")
        scope, typ, opt = tag(d, "scope") or "compile", tag(d, "type"), tag(d, "optional")
        if scope not in ("compile", "runtime") or opt == "true" or typ == "pom":
            continue
        if dv:
            dv = re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), dv)
            if dv.startswith(("[", "(")):  # ranges: androidx uses [x] for "exactly x"
                dv = dv.strip("[]()").split(",")[0].strip()
        deps.append((dg, da, dv, typ))
    _pom_cache[key] = (packaging, deps, cons)
    return _pom_cache[key]


def main():
    roots_file, pom_file = sys.argv[1], sys.argv[2]
    test_pom_file = sys.argv[3] if len(sys.argv) > 3 else pom_file
    roots, test_roots, drop, force = [], [], set(SKIP_DEFAULT), {}
    for line in open(roots_file):
        line = line.split("#")[0].strip()
        if not line:
            continue
        if line.startswith("!"):
            drop.add(line[1:])
        elif line.startswith("="):
            g, a, v = line[1:].split(":")
            force[f"{g}:{a}"] = v
        elif line.startswith("test "):
            test_roots.append(tuple(line[5:].strip().split(":")[:3]))
        else:
            roots.append(tuple(line.split(":")[:3]))
    main_roots = roots
    roots = roots + test_roots

    while True:  # fixpoint: re-walk the graph with the current selection
        requested = {}
        edges = {}
        stack = list(roots)
        for g, a, v in roots:
            requested.setdefault(f"{g}:{a}", set()).add(v)
        sel = {}
        constraints = {}
        changed = True
        while changed:
            changed = False
            sel = {ga: force.get(ga, max([x for x in vs | constraints.get(ga, set())
                                              if (ga, x) not in MISSING] or vs, key=vkey))
                   for ga, vs in requested.items()}
            allsel = [(ga.split(":")[0], ga.split(":")[1], v) for ga, v in sel.items() if not dropped(ga, drop)]
            fetch_poms(allsel)
            bad = [(g, a, v) for g, a, v in allsel if not os.path.exists(pom_path(g, a, v))]
            if bad:  # e.g. a constraint naming a version that was never published
                MISSING.update((f"{g}:{a}", v) for g, a, v in bad)
                for g, a, v in bad:  # no requested version is served: leave the artifact out
                    if all((f"{g}:{a}", x) in MISSING for x in requested[f"{g}:{a}"] | constraints.get(f"{g}:{a}", set())):
                        print(f"not served, left out: {g}:{a}", file=sys.stderr)
                        drop.add(f"{g}:{a}")
                changed = True
                continue
            rootnames = {f"{r[0]}:{r[1]}" for r in roots}
            todo = [(g, a, v) for g, a, v in allsel
                    if is_android(g) or f"{g}:{a}" in rootnames or read_pom(g, a, v)[0] == "aar"]
            for g, a, v in todo:
                packaging, deps, cons = read_pom(g, a, v)
                edges[f"{g}:{a}"] = [f"{dg}:{da}" for dg, da, dv, t in deps]
                for cg, ca, cv in cons:
                    cs = constraints.setdefault(f"{cg}:{ca}", set())
                    if cv not in cs:
                        cs.add(cv)
                        changed = changed or f"{cg}:{ca}" in requested
                for dg, da, dv, t in deps:
                    if dv is None:
                        continue
                    s = requested.setdefault(f"{dg}:{da}", set())
                    if dv not in s:
                        s.add(dv)
                        changed = True
        break

    # reachable set from roots under the final selection (drops stale edges)
    reach, order = set(), []

    def visit(ga):
        if ga in reach or dropped(ga, drop) or ga not in sel:
            return
        reach.add(ga)
        for d in edges.get(ga, []):
            visit(d)
        order.append(ga)
    for g, a, v in main_roots:
        visit(f"{g}:{a}")
    main_reach = set(reach)
    for g, a, v in test_roots:
        visit(f"{g}:{a}")
    order.reverse()  # dependents before their dependencies (aapt -S precedence order)

    fetch_poms([(ga.split(":")[0], ga.split(":")[1], sel[ga]) for ga in order])
    out, test_out, aars = [], [], []
    for ga in order:
        g, a = ga.split(":")
        v = sel[ga]
        packaging, deps, cons = read_pom(g, a, v)
        dep_names = {f"{dg}:{da}" for dg, da, _, _ in deps}
        # Kotlin-multiplatform root (e.g. androidx.compose.ui:ui -> ui-android,
        # androidx.annotation:annotation -> annotation-jvm): the platform artifact carries
        # the classes, the root is only a redirect, skip it.
        if f"{g}:{a}-android" in dep_names or f"{g}:{a}-jvm" in dep_names:
            continue
        typ = "aar" if packaging == "aar" else "jar"
        if typ == "aar":
            aars.append(f"{g}:{a}:{v}")
        excl = ("\n      <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                "</exclusion></exclusions>") if is_android(g) else ""
        t = "\n      <type>aar</type>" if typ == "aar" else ""
        sc = "" if ga in main_reach else "\n      <scope>test</scope>"
        (out if ga in main_reach else test_out).append(f"    <dependency>\n      <groupId>{g}</groupId>\n      <artifactId>{a}</artifactId>\n"
                   f"      <version>{v}</version>{t}{sc}{excl}\n    </dependency>")
    def write(path, marker, items):
        pom = open(path).read()
        b, e = f"<!-- BEGIN generated {marker} -->", f"<!-- END generated {marker} -->"
        i, j = pom.index(b) + len(b), pom.index(e)
        open(path, "w").write(pom[:i] + "\n" + "\n".join(items) + "\n    " + pom[j:])
    if test_pom_file == pom_file:
        write(pom_file, "android deps", out + test_out)
    else:
        write(pom_file, "android deps", out)
        write(test_pom_file, "android test deps", test_out)
    print(f"{len(out)} main + {len(test_out)} test artifacts ({len(aars)} AARs) written", file=sys.stderr)


if __name__ == "__main__":
    main()
