// Runs in Maven's initialize phase (gmavenplus): Maven puts no AAR on a class path, so each
// resolved AAR is unpacked under target/aars and its artifact is pointed at its classes.jar;
// then aapt packages the app's resources with every AAR's, writing the libraries' R classes.
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def jar = new DefaultArtifactHandler('jar')
jar.addedToClasspath = true
jar.extension = 'jar'
jar.language = 'java'

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

def resDirs = []
def packages = []
def extra = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aars/${a.groupId}.${a.artifactId}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) unzip(a.file, dir)
    def classes = new File(dir, 'classes.jar')
    a.file = classes
    a.artifactHandler = jar
    def libs = new File(dir, 'libs')
    if (libs.directory) libs.eachFileMatch(~/.*\.jar/) { f ->
        def x = new DefaultArtifact(a.groupId, a.artifactId + '-' + f.name - '.jar', a.version, a.scope, 'jar', null, jar)
        x.file = f
        extra << x
    }
    packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    def res = new File(dir, 'res')
    if (res.directory) {
        // aapt v1 rejects AGP 8's <id name="x"/> shorthand in values XML.
        def copy = new File(target, "aar-res/${a.groupId}.${a.artifactId}")
        res.eachFileRecurse { f ->
            if (f.file) {
                def out = new File(copy, f.path.substring(res.path.length()))
                out.parentFile.mkdirs()
                if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml'))
                    out.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                else out.bytes = f.bytes
            }
        }
        resDirs << copy
    }
}
project.artifacts.addAll(extra)

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
new File(target, 'assets').mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', "${project.basedir}/src/main/AndroidManifest.xml",
           '-S', "${project.basedir}/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-I', new File(target, 'android-all-14.jar').path, '-J', rDir.path,
        '-F', new File(target, 'resources.ap_').path, '--extra-packages', packages.unique().join(':')]
def p = cmd.execute()
def err = new StringBuffer()
p.consumeProcessErrorStream(err)
p.inputStream.text
if (p.waitFor() != 0) throw new RuntimeException('aapt failed: ' + err)
// The app's own R.java is committed with fixed ids; aapt's copy of it is dropped.
new File(rDir, 'com/jaltenex/store/R.java').delete()
project.addCompileSourceRoot(rDir.path)

// Robolectric's binary resources mode reads these from the test class path.
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=${new File(target, 'resources.ap_').path}
android_merged_manifest=${project.basedir}/src/main/AndroidManifest.xml
android_merged_assets=${new File(target, 'assets').path}
android_custom_package=com.jaltenex.store
"""
