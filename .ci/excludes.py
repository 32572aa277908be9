#!/usr/bin/env python3
"""Finds which files of src/main/java compile against stubs/ and writes the rest into the pom's
exclusion list (between the BEGIN/END EXCLUDES markers). Compiles with javac until no file
has an error, dropping each file that has one. Usage: python3 .ci/excludes.py [--write | --errors OUT]
(default: only print; --write: rewrite the lists in pom.xml; --errors OUT: one pass over every file, javac's errors written to OUT)"""
import os, re, subprocess, sys, glob, tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "src/main/java")
STUBS = os.path.join(ROOT, "stubs/src/main/java")
TEST = os.path.join(ROOT, "src/test/java")


def java_home():
    return os.environ.get("JAVA_HOME") or sorted(glob.glob("/usr/lib/jvm/temurin-25-jdk-*"))[0]


def classpath():
    out = os.path.join(tempfile.gettempdir(), "lorvifen-cp.txt")
    subprocess.run(["mvn", "-q", "dependency:build-classpath", "-Dmdep.outputFile=" + out],
                   cwd=ROOT, check=True, env=dict(os.environ, JAVA_HOME=java_home()))
    return open(out).read().strip()


def sources(root):
    return sorted(os.path.join(d, f) for d, _, fs in os.walk(root) for f in fs if f.endswith(".java"))


def compile_errors(files, cp):
    with tempfile.TemporaryDirectory() as out:
        args = os.path.join(out, "args")
        with open(args, "w") as f:
            f.write("\n".join(files))
        r = subprocess.run([os.path.join(java_home(), "bin/javac"), "--release", "21", "-proc:none",
                            "-nowarn", "-Xmaxerrs", "100000", "-XDshould-stop.ifError=FLOW",
                            "-encoding", "UTF-8", "-cp", cp, "-d", out, "@" + args],
                           capture_output=True, text=True)
    bad = set(m.group(1) for m in re.finditer(r"^(/\S+\.java):\d+: error:", r.stderr, re.M))
    return bad, r.stderr


def main():
    cp = classpath()
    stubs = sources(STUBS) if os.path.isdir(STUBS) else []
    mod = [f for f in sources(SRC) if not re.search(r"\.\d+\.java$", f)]
    left = list(mod)
    if "--errors" in sys.argv:
        bad, err = compile_errors(stubs + left, cp)
        open(sys.argv[sys.argv.index("--errors") + 1], "w").write(err)
        print(f"{len(bad)} files with errors")
        return
    while True:
        bad, err = compile_errors(stubs + left, cp)
        if not bad:
            break
        stub_bad = [b for b in bad if b.startswith(STUBS)]
        if stub_bad:
            sys.stderr.write(err[-20000:])
            sys.exit("stubs do not compile: " + ", ".join(sorted(stub_bad)[:10]))
        left = [f for f in left if f not in bad]
        print(f"dropped {len(bad)}, {len(left)} left", file=sys.stderr)
    excluded = sorted(os.path.relpath(f, SRC) for f in sources(SRC) if f not in set(left))
    tests = sources(TEST) if os.path.isdir(TEST) else []
    test_left = list(tests)
    jars = cp
    while test_left:
        bad, _ = compile_errors(stubs + left + test_left, jars)
        if not bad:
            break
        test_left = [f for f in test_left if f not in bad]
    test_excluded = sorted(os.path.relpath(f, TEST) for f in tests if f not in set(test_left))
    print(f"tests compiling: {len(test_left)} of {len(tests)}")
    print(f"compiles: {len(left)} of {len(mod)}; excluded: {len(excluded)}")
    pom = os.path.join(ROOT, "pom.xml")
    text = open(pom).read()
    block = "".join(f"            <exclude>{e}</exclude>\n" for e in excluded)
    new = re.sub(r"(<!-- BEGIN EXCLUDES[^\n]*\n)(.*?)(\s*<!-- END EXCLUDES -->)",
                 lambda m: m.group(1) + block + m.group(3).lstrip("\n").rjust(0), text, flags=re.S)
    tblock = "".join(f"            <testExclude>{e}</testExclude>\n" for e in test_excluded)
    new = re.sub(r"(<!-- BEGIN TEST EXCLUDES[^\n]*\n)(.*?)(\s*<!-- END TEST EXCLUDES -->)",
                 lambda m: m.group(1) + tblock + m.group(3).lstrip("\n"), new, flags=re.S)
    if "--write" not in sys.argv:
        return
    open(pom, "w").write(new)


if __name__ == "__main__":
    main()
