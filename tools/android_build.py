#!/usr/bin/env python3
"""Android steps of the Maven build (run in generate-sources, see pom.xml).

1. Puts the classes of each AAR dependency on the class path: classes.jar and libs/*.jar are
   unpacked into target/classes (test-only AARs into target/test-classes).
2. Links the resources with Debian's aapt2 against framework-res.apk: the libraries' res/ first,
   src/main/res last. Each resource that src/main/res defines is pinned (values/public.xml, written
   here) to the id that the given src/main/java/com/nortazo/tamarind/R.java has, and the build fails
   where aapt2's id differs.
3. Writes R classes for the libraries' packages, with the symbols of each AAR's R.txt only.
4. Writes com/android/tools/test_config.properties for Robolectric's binary resources.
"""
import os, re, shutil, subprocess, sys, zipfile

TARGET = os.path.abspath(sys.argv[1])
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
APP_PKG = 'com.nortazo.tamarind'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
GIVEN_R = os.path.join(ROOT, 'src/main/java/com/nortazo/tamarind/R.java')
APP_RES = os.path.join(ROOT, 'src/main/res')
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
AAR_DIR = os.path.join(TARGET, 'aar')
GEN_R = os.path.join(TARGET, 'generated-sources/android-r')


def classpath(name):
    with open(os.path.join(TARGET, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def unpack_jar(data, dest):
    with zipfile.ZipFile(data) as z:
        for n in z.namelist():
            if n.endswith('/') or n == 'module-info.class' or (n.startswith('META-INF/') and not n.endswith('.kotlin_module')):
                continue
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(z.read(n))


def explode(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(AAR_DIR, name)
    stamp = os.path.join(out, '.stamp-' + os.path.basename(classes_dir))
    if not os.path.exists(stamp):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jars = [os.path.join(out, 'classes.jar')]
        libs = os.path.join(out, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for j in jars:
            if os.path.exists(j):
                unpack_jar(j, classes_dir)
        open(stamp, 'w').close()
    return out


def run(cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.stderr.write(' '.join(cmd) + '\n' + r.stdout + r.stderr)
        sys.exit('aapt2 failed')


def given_ids():
    ids, typ = {}, None
    for line in open(GIVEN_R):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            typ = m.group(1)
        m = re.match(r'\s*public static final int (\w+) = (-?\d+);', line)
        if m and typ != 'styleable':
            ids[(typ, m.group(1))] = int(m.group(2)) & 0xffffffff
    return ids


def app_resources():
    """(type, name) of each resource defined in src/main/res."""
    found = set()
    for d in sorted(os.listdir(APP_RES)):
        typ = d.split('-')[0]
        for f in sorted(os.listdir(os.path.join(APP_RES, d))):
            path = os.path.join(APP_RES, d, f)
            if typ == 'values':
                text = open(path, encoding='utf-8').read()
                for m in re.finditer(r'<(\w[\w-]*)\s+[^>]*?name="([^"]+)"', text):
                    tag, name = m.groups()
                    if tag == 'item':
                        t = re.search(r'type="(\w+)"', m.group(0))
                        tag = t.group(1) if t else None
                    tag = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None,
                           'public': None, 'enum': None, 'flag': None}.get(tag, tag)
                    if tag:
                        found.add((tag, name))
            else:
                found.add((typ, f.split('.')[0]))
                if typ in ('layout', 'menu', 'navigation', 'xml'):
                    text = open(path, encoding='utf-8').read()
                    for m in re.finditer(r'@\+id/(\w+)', text):
                        found.add(('id', m.group(1)))
    return found


def main():
    os.makedirs(AAR_DIR, exist_ok=True)
    main_cp = classpath('classpath-main.txt')
    test_cp = classpath('classpath-test.txt')
    classes = os.path.join(TARGET, 'classes')
    test_classes = os.path.join(TARGET, 'test-classes')
    aar_classes = os.path.join(TARGET, 'aar-classes')
    aar_test_classes = os.path.join(TARGET, 'aar-test-classes')
    main_aars = [explode(a, aar_classes) for a in main_cp if a.endswith('.aar')]
    for a in test_cp:
        if a.endswith('.aar') and a not in main_cp:
            explode(a, aar_test_classes)
    shutil.copytree(aar_classes, classes, dirs_exist_ok=True)
    if os.path.isdir(aar_test_classes):
        shutil.copytree(aar_test_classes, test_classes, dirs_exist_ok=True)

    # Resources
    given = given_ids()
    defined = app_resources() if os.path.isdir(APP_RES) else set()
    pub_dir = os.path.join(TARGET, 'generated-res/public/values')
    os.makedirs(pub_dir, exist_ok=True)
    pinned = {}
    with open(os.path.join(pub_dir, 'public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for typ, name in sorted(defined):
            key = (typ, name.replace('.', '_'))
            if key in given:
                pinned[key] = given[key]
                f.write('  <public type="%s" name="%s" id="0x%08x" />\n' % (typ, name, given[key]))
        f.write('</resources>\n')

    flat = os.path.join(TARGET, 'aapt-flat')
    shutil.rmtree(flat, ignore_errors=True)
    os.makedirs(flat)
    res_args = []
    for i, out in enumerate(main_aars):
        res = os.path.join(out, 'res')
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        clean = os.path.join(out, 'res-clean')
        if not os.path.isdir(clean):
            shutil.copytree(res, clean)
            for d in os.listdir(clean):
                m = re.search(r'-v(\d+)$', d)
                if m and int(m.group(1)) >= 30:
                    shutil.rmtree(os.path.join(clean, d))
        z = os.path.join(flat, '%03d-%s.zip' % (i, os.path.basename(out)))
        run(['aapt2', 'compile', '--dir', clean, '-o', z])
        res_args += ['-R', z]
    for j, d in enumerate([APP_RES, os.path.dirname(pub_dir)]):
        if os.path.isdir(d) and os.listdir(d):
            z = os.path.join(flat, 'app-%d.zip' % j)
            run(['aapt2', 'compile', '--dir', d, '-o', z])
            res_args += ['-R', z]
    symbols = os.path.join(TARGET, 'R.txt')
    apk = os.path.join(TARGET, 'resources.ap_')
    run(['aapt2', 'link', '-I', FRAMEWORK, '--manifest', MANIFEST, '--auto-add-overlay',
         '-o', apk, '--output-text-symbols', symbols] + res_args)

    final = {}
    styleables = {}
    for line in open(symbols):
        parts = line.split(' ', 3)
        if parts[0] == 'int[]':
            styleables[parts[2]] = line.rstrip('\n')
        else:
            final[(parts[1], parts[2])] = line.rstrip('\n')
    bad = []
    for key, value in sorted(pinned.items()):
        line = final.get(key)
        got = int(line.split(' ')[3], 16) if line else None
        if got != value:
            bad.append('%s/%s: given 0x%08x, aapt2 %s' % (key[0], key[1], value, hex(got) if got else 'none'))
    if bad:
        sys.exit('resource ids differ from the given R.java:\n' + '\n'.join(bad))

    # R classes of the libraries' packages
    shutil.rmtree(GEN_R, ignore_errors=True)
    own = set()
    for dirpath, _, files in os.walk(os.path.join(ROOT, 'src/main/java')):
        if 'R.java' in files:
            own.add(os.path.relpath(dirpath, os.path.join(ROOT, 'src/main/java')).replace(os.sep, '.'))
    done = set()
    for out in main_aars:
        rtxt = os.path.join(out, 'R.txt')
        man = os.path.join(out, 'AndroidManifest.xml')
        if not os.path.exists(rtxt) or not os.path.exists(man):
            continue
        pkg = re.search(r'package="([^"]+)"', open(man).read()).group(1)
        if pkg in own or pkg in done:
            continue
        done.add(pkg)
        by_type = {}
        for line in open(rtxt):
            parts = line.split(' ', 3)
            if len(parts) < 3:
                continue
            if parts[0] == 'int[]':
                src = styleables.get(parts[2])
                if src:
                    by_type.setdefault('styleable', []).append('public static int[] %s = %s;' % (
                        parts[2], src.split(' ', 3)[3].replace('{ ', '{').strip() or '{}'))
            else:
                src = final.get((parts[1], parts[2]))
                if src:
                    by_type.setdefault(parts[1], []).append('public static int %s = %s;' % (parts[2], src.split(' ', 3)[3]))
        d = os.path.join(GEN_R, *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, 'R.java'), 'w') as f:
            f.write('package %s;\n\npublic final class R {\n' % pkg)
            for typ, lines in sorted(by_type.items()):
                f.write('  public static final class %s {\n' % typ)
                for l in lines:
                    f.write('    %s\n' % l)
                f.write('  }\n')
            f.write('}\n')

    # Robolectric's binary resources
    cfg = os.path.join(test_classes, 'com/android/tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' % (
            MANIFEST, apk, APP_PKG))


main()
