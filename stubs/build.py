#!/usr/bin/env python3
"""Build step for the web stand-in (stubs/java/stubs/WebStandIn.java), run by Maven before the tests.

Makes target/web from stubs/web: a folder whose name ends in ".zip" becomes that zip file, a file
"NAME.sql" becomes the SQLite database NAME, a file "NAME.copy-of" holding a path on this machine
(absolute, or from the project's folder) becomes a copy of that file named NAME, every other file is
copied. Also makes the stand-in's
self-signed certificate (target/stub-keystore.p12) and the trust store that holds it
(target/stub-truststore.p12).
"""
import os, shutil, sqlite3, subprocess, sys, zipfile

src, target = sys.argv[1], sys.argv[2]
out = os.path.join(target, "web")
shutil.rmtree(out, ignore_errors=True)


def build(path, dest):
    name = os.path.basename(path)
    if os.path.isdir(path) and name.endswith(".zip"):
        with zipfile.ZipFile(dest, "w", zipfile.ZIP_DEFLATED) as z:
            for base, _, files in os.walk(path):
                for f in sorted(files):
                    full = os.path.join(base, f)
                    tmp = os.path.join(target, "stub-entry")
                    if f.endswith(".sql"):
                        make_db(full, tmp)
                        z.write(tmp, os.path.relpath(full, path)[:-4])
                        os.remove(tmp)
                    else:
                        z.write(full, os.path.relpath(full, path))
    elif os.path.isdir(path):
        os.makedirs(dest, exist_ok=True)
        for child in sorted(os.listdir(path)):
            build(os.path.join(path, child), os.path.join(dest, child))
    elif name.endswith(".sql"):
        make_db(path, dest[:-4])
    elif name.endswith(".copy-of"):
        with open(path, encoding="utf-8") as f:
            shutil.copyfile(f.read().strip(), dest[:-len(".copy-of")])
    else:
        shutil.copyfile(path, dest)


def make_db(sql, dest):
    if os.path.exists(dest):
        os.remove(dest)
    with sqlite3.connect(dest) as db, open(sql, encoding="utf-8") as f:
        db.executescript(f.read())


build(src, out)

keystore = os.path.join(target, "stub-keystore.p12")
truststore = os.path.join(target, "stub-truststore.p12")
if not os.path.exists(truststore):
    cert = os.path.join(target, "stub.crt")
    hosts = ["www.aozora.gr.jp", "downloads.example", "files.example", "localhost"]
    common = ["-storetype", "PKCS12", "-storepass", "changeit"]
    subprocess.run(["keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=www.aozora.gr.jp", "-keystore", keystore,
                    "-ext", "SAN=" + ",".join("dns:" + h for h in hosts) + ",ip:127.0.0.1"] + common, check=True)
    subprocess.run(["keytool", "-exportcert", "-alias", "stub", "-keystore", keystore, "-file", cert] + common, check=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert,
                    "-keystore", truststore] + common, check=True)
