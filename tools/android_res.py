#!/usr/bin/env python3
"""Build step run by Maven at generate-sources (see pom.xml).

Maven puts no AAR on a class path and has no Android resource step, so this script:
1. unpacks each AAR's classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes);
2. copies each AAR's res/, rewriting what Debian's aapt (API 29) rejects;
3. runs aapt once over the app's res and the libraries' res: R.java for the app and every library
   package, and target/resources.apk;
4. writes Robolectric's test_config.properties so that tests see that manifest, apk and assets.
Usage: android_res.py <target dir>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP_PACKAGE = 'de.geomobile.tourinfo'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1])
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
APP_RES = os.path.join(ROOT, 'src/main/res')
ASSETS = os.path.join(ROOT, 'src/main/assets')


def unpack_classes(aar, classes_dir):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                jar = os.path.join(TARGET, 'aar-jars', os.path.basename(aar) + '-' + name.replace('/', '_'))
                os.makedirs(os.path.dirname(jar), exist_ok=True)
                with open(jar, 'wb') as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    j.extractall(classes_dir)


ID_TAG = re.compile(r'<id\s+name="([^"]+)"\s*/>')
PERCENT_DIMEN = re.compile(r'<dimen\s+name="([^"]+)">\s*([\d.]+%)\s*</dimen>')
STYLEABLE = re.compile(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', re.S)
ATTR = re.compile(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?(/>|>.*?</attr>)', re.S)
ATTR_TAG = re.compile(r'<attr\b[^>]*>')


def fix_styleable(match):
    seen, body = set(), match.group(2)

    def keep_first(m):
        if m.group(1) in seen:
            return ''
        seen.add(m.group(1))
        return m.group(0)
    return match.group(1) + ATTR.sub(keep_first, body) + match.group(3)


def fix_values(text):
    text = ID_TAG.sub(r'<item type="id" name="\1"/>', text)
    text = PERCENT_DIMEN.sub(r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = ATTR_TAG.sub(lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0))
                        if 'name="android:' in m.group(0) else m.group(0), text)
    return STYLEABLE.sub(fix_styleable, text)


def copy_res(src, dst):
    """Copies a library's res/, leaving out API 30+ folders and rewriting what aapt 29 rejects."""
    for folder in sorted(os.listdir(src)):
        if re.search(r'-v(3\d|[4-9]\d)\b', folder):
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            out = os.path.join(dst, folder, name)
            if name.endswith('.xml'):
                text = open(path, encoding='utf-8').read()
                if folder.startswith('values'):
                    text = fix_values(text)
                else:
                    text = text.replace('"@id/', '"@+id/')
                open(out, 'w', encoding='utf-8').write(text)
            else:
                shutil.copyfile(path, out)


def main():
    stamp_file = os.path.join(TARGET, 'aars', '.unpacked')
    aars = '\n'.join(sorted(os.listdir(os.path.join(TARGET, 'aars', 'main'))))
    # Unpacked again whenever the list of AARs changes.
    stamp = stamp_file if os.path.exists(stamp_file) and open(stamp_file).read() == aars else '/nonexistent'
    res_dirs, packages = [], []
    lib_res_root = os.path.join(TARGET, 'aar-res')
    for kind, classes in (('main', 'classes'), ('test', 'test-classes')):
        folder = os.path.join(TARGET, 'aars', kind)
        if not os.path.isdir(folder):
            continue
        for aar in sorted(os.listdir(folder)):
            path = os.path.join(folder, aar)
            if not os.path.exists(stamp):
                unpack_classes(path, os.path.join(TARGET, classes))
            if kind != 'main':
                continue
            with zipfile.ZipFile(path) as z:
                manifest = z.read('AndroidManifest.xml').decode('utf-8')
                package = re.search(r'package="([^"]+)"', manifest).group(1)
                has_res = any(n.startswith('res/') and not n.endswith('/') for n in z.namelist())
                out = os.path.join(lib_res_root, aar[:-4])
                if has_res and not os.path.exists(stamp):
                    tmp = os.path.join(TARGET, 'aar-x', aar[:-4])
                    shutil.rmtree(tmp, ignore_errors=True)
                    z.extractall(tmp, [n for n in z.namelist() if n.startswith('res/')])
                    shutil.rmtree(out, ignore_errors=True)
                    copy_res(os.path.join(tmp, 'res'), out)
            if has_res:
                res_dirs.append(out)
                if package not in packages:
                    packages.append(package)
    open(stamp_file, 'w').write(aars)

    r_dir = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK]
    if os.path.isdir(APP_RES):
        command += ['-S', APP_RES]
    for res in res_dirs:
        command += ['-S', res]
    if os.path.isdir(ASSETS):
        command += ['-A', ASSETS]
    command += ['-J', r_dir, '--custom-package', APP_PACKAGE, '--extra-packages', ':'.join(packages),
                '-F', os.path.join(TARGET, 'resources.apk')]
    subprocess.run(command, check=True)

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n'
                'android_custom_package=%s\n' % (MANIFEST, ASSETS, os.path.join(TARGET, 'resources.apk'),
                                                 APP_PACKAGE))


if __name__ == '__main__':
    main()
