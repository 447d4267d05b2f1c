#!/usr/bin/env python3
"""Finds the part files that compile and writes the others into program/pom.xml's compiler <excludes>.

Run from the project's root after `mvn -B package -DskipTests` has built the relocated and stub modules
(and with `mvn -q -f program/pom.xml dependency:build-classpath -Dmdep.outputFile=target/cp.txt` done once).
It compiles every NNN_*/src/main/java file in one javac run without a source path, drops the files that have
errors, and repeats until the rest compiles; a file left out is then named by no file in the build.
"""
import glob, os, re, subprocess, sys

ROOT = os.getcwd()
WORK = os.path.join(ROOT, 'program', 'target', 'excludes')
EXPORTS = ['java.base/sun.net.www.protocol.http', 'java.base/sun.security.action',
           'java.base/sun.security.provider', 'java.rmi/sun.rmi.registry']


def part_files():
    files = []
    for src in sorted(glob.glob(ROOT + '/[0-9][0-9][0-9]_*/src/main/java')):
        for dirpath, _, names in os.walk(src):
            files += [os.path.join(dirpath, n) for n in names if n.endswith('.java')]
    return files


def closure(files, classpath):
    keep = set(files)
    os.makedirs(WORK, exist_ok=True)
    while True:
        with open(WORK + '/files.txt', 'w') as f:
            f.write('\n'.join(sorted(keep)))
        args = ['javac', '-J-Xmx5g', '-proc:none', '-nowarn', '-encoding', 'UTF-8', '-Xmaxerrs', '1000000',
                '-XDshould-stop.ifError=FLOW', '-implicit:none', '-sourcepath', '', '-cp', classpath,
                '-d', WORK + '/classes']
        for e in EXPORTS:
            args += ['--add-exports', e + '=ALL-UNNAMED']
        result = subprocess.run(args + ['@' + WORK + '/files.txt'], capture_output=True, text=True)
        bad = set(re.findall(r'^(/[^\n:]+\.java):\d+: error:', result.stderr, re.M))
        print('files', len(keep), 'with errors', len(bad), flush=True)
        if result.returncode != 0 and not bad:
            sys.exit(result.stderr[-3000:])
        if not bad:
            return keep
        keep -= bad


def patterns(files, keep):
    rel = lambda p: re.sub(r'^.*?/\d{3}_[^/]+/src/main/java/', '', p)
    kept = {rel(p) for p in keep}
    dropped = {rel(p) for p in files if p not in keep}
    kept_dirs = set()
    for k in kept:
        d = os.path.dirname(k)
        while True:
            kept_dirs.add(d)
            if not d:
                break
            d = os.path.dirname(d)
    out = set()
    for f in dropped:
        d, top = os.path.dirname(f), None
        while d:
            if d not in kept_dirs:
                top = d
            d = os.path.dirname(d)
        if top:
            out.add(top + '/**')
        elif any(os.path.dirname(k) == os.path.dirname(f) for k in kept):
            out.add(f)
        else:
            out.add(os.path.dirname(f) + '/*.java')
    return sorted(out)


def main():
    with open(ROOT + '/program/target/cp.txt') as f:
        classpath = ':'.join([ROOT + '/relocated/target/relocated-1.0-SNAPSHOT.jar',
                              ROOT + '/relocated-xstream/target/relocated-xstream-1.0-SNAPSHOT.jar',
                              ROOT + '/stubs/target/classes', f.read().strip()])
    files = part_files()
    lines = patterns(files, closure(files, classpath))
    pom = ROOT + '/program/pom.xml'
    with open(pom) as f:
        text = f.read()
    body = '\n'.join('            <exclude>%s</exclude>' % l for l in lines)
    text = re.sub(r'(<excludes>\n).*?(\n\s*</excludes>)', lambda m: m.group(1) + body + m.group(2), text, flags=re.S)
    with open(pom, 'w') as f:
        f.write(text)
    print('excluded patterns', len(lines))


main()
