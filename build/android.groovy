// Android build steps that Maven lacks, run by gmavenplus at generate-sources:
// unpacks every resolved AAR (classes onto the class path, res for aapt), compiles the resources
// with Debian's aapt into R.java and a resource package, and tells Robolectric where they are.
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def base = project.basedir
def props = project.properties

def unzip = { File zip, File into, Closure wanted ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory && wanted(it.name) }.each { e ->
            def out = new File(into, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { o -> o << z.getInputStream(e) }
        }
    }
}

// aapt 1 reads neither <id name="x"/> nor a format on a redeclared android: attribute.
def patchRes = { File res ->
    res.eachDirMatch(~/values.*/) { dir ->
        dir.eachFileMatch(~/.*\.xml/) { f ->
            def text = f.text
            def fixed = text.replaceAll(/<id name=/, '<item type="id" name=')
                    .replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                    .replaceAll(/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
            if (fixed != text) f.text = fixed
        }
    }
}

def resDirs = [new File(base, 'src/main/res'), new File(props['capacitor.dir'], 'res'), new File(props['analytics.dir'], 'res')]
// Packages whose code reads its own R; cardview and coordinatorlayout keep their committed R.java.
def packages = ['ch.sbb.spc', 'ch.tpg.swisspass.swisspassplugin', 'com.getcapacitor.android'] as LinkedHashSet
def committedR = ['androidx.cardview', 'androidx.coordinatorlayout']

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aars/${a.groupId}-${a.artifactId}")
    if (!dir.exists()) {
        unzip(a.file, dir) { true }
        def classes = new File(target, a.scope == 'test' ? 'test-classes' : 'classes')
        def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.toList() ?: [])
        jars.findAll { it.name.endsWith('.jar') && it.exists() }.each { unzip(it, classes) { !it.endsWith('MANIFEST.MF') } }
        def res = new File(dir, 'res')
        if (res.exists()) patchRes(res)
    }
    def res = new File(dir, 'res')
    if (res.exists() && a.scope != 'test') {
        resDirs << res
        def pkg = new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/
        if (pkg.find() && !(pkg.group(1) in committedR)) packages << pkg.group(1)
    }
}

def assets = new File(target, 'assets')
assets.mkdirs()
[new File(base, 'src/main/assets'), new File(props['capacitor.dir'], 'assets')].findAll { it.exists() }.each { src ->
    src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def out = new File(assets, src.toPath().relativize(f.toPath()).toString())
        out.parentFile.mkdirs()
        out.bytes = f.bytes
    }
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', props['android.framework'], '-J', rDir.path, '-F', apk.path, '-A', assets.path,
           '--extra-packages', packages.join(':')]
resDirs.findAll { it.exists() }.each { cmd += ['-S', it.path] }
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=ch.tpg.boldor
"""

// The stand-ins' HTTPS certificate (made here, never committed), a trust store holding it, and a
// hosts file that points the host names of the code's settings at this machine.
def stubs = new File(props['stubs.dir'])
def hostNames = ['login-test.travelcard.example', 'login-int.travelcard.example', 'login.travelcard.example',
                 'www-test.travelcard.example', 'www-int.travelcard.example', 'www.travelcard.example',
                 'spm-novaproxy-dev.app.railway.example', 'spm-novaproxy-int.app.railway.example',
                 'spm-novaproxy.app.railway.example']
def keytool = { List args ->
    def p = ([System.getProperty('java.home') + '/bin/keytool'] + args).execute()
    def out = new StringBuffer()
    p.consumeProcessOutput(out, out)
    if (p.waitFor() != 0) throw new RuntimeException("keytool failed:\n" + out)
}
def serverStore = new File(stubs, 'standin.p12')
if (!serverStore.exists()) {
    stubs.mkdirs()
    def cert = new File(stubs, 'standin.cer')
    keytool(['-genkeypair', '-alias', 'standin', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
             '-dname', 'CN=stand-in', '-ext', 'SAN=' + hostNames.collect { "dns:$it" }.join(','),
             '-storetype', 'PKCS12', '-keystore', serverStore.path, '-storepass', 'standin', '-keypass', 'standin'])
    keytool(['-exportcert', '-alias', 'standin', '-keystore', serverStore.path, '-storepass', 'standin', '-file', cert.path])
    keytool(['-importcert', '-noprompt', '-alias', 'standin', '-file', cert.path, '-storetype', 'PKCS12',
             '-keystore', new File(stubs, 'truststore.p12').path, '-storepass', 'standin'])
}
new File(stubs, 'hosts').text = '127.0.0.1 localhost ' + hostNames.join(' ') + '\n'
