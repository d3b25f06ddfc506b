#!/usr/bin/env python3
"""Android steps Maven has no plugin for (see ../shared/android-deps/README.md).

Unpacks the AARs that dependency:copy-dependencies left in target/aars/{main,test} onto the class
paths, compiles the app's and the libraries' resources with Debian's aapt into one resource apk,
keeps the libraries' R classes as generated sources (the app's committed R.java stays) and tells
Robolectric where the manifest and resources are.
Usage: android.py <target dir>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
LSTAR = 0x01010647


def unpack_jar(data, dest):
    """Unzips a jar's bytes into dest, keeping META-INF/*.kotlin_module, skipping the manifest."""
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for n in z.namelist():
            if n.endswith('/') or n == 'META-INF/MANIFEST.MF':
                continue
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(z.read(n))


def unpack_aars(kind, classes_dir, skip=()):
    """Puts each AAR's classes on a class path; returns {aar name: (its res dir or None, package)}."""
    found = {}
    for aar in sorted(glob.glob(os.path.join(target, 'aars', kind, '*.aar'))):
        name = os.path.basename(aar)[:-4]
        if name in skip:
            continue
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            for jar in [n for n in names if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]:
                unpack_jar(z.read(jar), classes_dir)
            pkg = re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode()
            res = None
            if any(n.startswith('res/') and not n.endswith('/') for n in names):
                res = os.path.join(target, 'aar-res', name)
                shutil.rmtree(res, ignore_errors=True)
                for n in names:
                    if n.startswith('res/') and not n.endswith('/'):
                        out = os.path.join(res, n[4:])
                        os.makedirs(os.path.dirname(out), exist_ok=True)
                        text = z.read(n)
                        if n.endswith('.xml'):
                            # aapt v1 knows neither aapt2's <id name="x"/> shorthand nor API 31's lStar.
                            text = re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item type="id" name="\1"/>', text)
                            text = re.sub(rb'\s*<item name="android:lStar">[^<]*</item>', b'', text)
                            text = re.sub(rb'\s*android:lStar="[^"]*"', b'', text)
                            text = re.sub(rb'\s*<attr name="android:lStar"\s*/>', b'', text)
                        with open(out, 'wb') as f:
                            f.write(text)
        found[name] = (res, pkg)
    return found


def put_back_lstar(java):
    """Adds android:lStar back into the ColorStateListItem styleable that aapt wrote without it."""
    m = re.search(r'public static (final )?int\[\] ColorStateListItem\s*=\s*\{([^}]*)\};', java)
    if not m:
        return java
    attrs = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
    old = list(attrs)
    attrs = sorted(attrs + [LSTAR])
    java = java.replace(m.group(0), 'public static %sint[] ColorStateListItem = { %s };' % (
        m.group(1) or '', ', '.join('0x%08x' % a for a in attrs)))

    def reindex(mi):
        return '%s = %d;' % (mi.group(1), attrs.index(old[int(mi.group(2))]))
    java = re.sub(r'(public static (?:final )?int ColorStateListItem_\w+)\s*=\s*(\d+);', reindex, java)
    return java.replace('public static int ColorStateListItem_alpha',
                        'public static int ColorStateListItem_android_lStar = %d;\n        public static int ColorStateListItem_alpha'
                        % attrs.index(LSTAR), 1)


main = unpack_aars('main', os.path.join(target, 'classes'))
test = unpack_aars('test', os.path.join(target, 'test-classes'), skip=main)
libs = dict(main, **test)

gen = os.path.join(target, 'aapt-gen')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', manifest,
       '-I', FRAMEWORK, '-S', os.path.join(base, 'src/main/res')]
for res, _ in libs.values():
    if res:
        cmd += ['-S', res]
packages = sorted({pkg for _, pkg in libs.values()} - {'com.garronex.wx'})
cmd += ['--extra-packages', ':'.join(packages), '-J', gen, '-F', os.path.join(target, 'resources.ap_')]
subprocess.run(cmd, check=True)

rdir = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(rdir, ignore_errors=True)
for r in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
    rel = os.path.relpath(r, gen)
    if rel == os.path.join('com', 'garronex', 'wx', 'R.java'):
        continue  # the committed R.java stays; public.xml gives aapt the same values
    out = os.path.join(rdir, rel)
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(r) as f:
        java = put_back_lstar(f.read())
    with open(out, 'w') as f:
        f.write(java)

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.garronex.wx\n'
            % (manifest, os.path.join(target, 'resources.ap_')))
