/*
 * Runs inside Maven (gmavenplus-plugin, goal execute, phase generate-sources; that goal resolves test-scope
 * dependencies first, so project.artifacts is complete here).
 *
 * 1. Unpacks every dependency of type "aar" to target/aars/<groupId>/<artifactId>/ (classes.jar, res/,
 *    AndroidManifest.xml, R.txt) and re-points the Maven artifact at its classes.jar with an artifact handler
 *    that is "added to classpath". Every later mojo (kotlin compile, javac, surefire) then sees each AAR's
 *    classes.jar on its compile/test class path exactly where the .aar would have been.
 * 2. Copies each AAR's res/ to target/android/res/<groupId>_<artifactId>/, leaving out what the Android 10
 *    framework-res.apk cannot link (see sanitize()), compiles it with aapt2 and links everything with the app's
 *    res into target/android/resources.ap_ (binary resource table Robolectric loads) and R.java for the app
 *    package plus every AAR package that has an R.txt with symbols (--extra-packages).
 */
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def log = { String m -> println "[android] " + m }
def prop = { String k, String d -> project.properties.getProperty(k, d) }
File target = new File(project.build.directory)
File aarRoot = new File(target, 'aars')
File androidDir = new File(target, 'android')
File genDir = new File(target, 'generated-sources/aapt')
String aapt2 = prop('android.aapt2', 'aapt2')
String frameworkRes = prop('android.framework.res', '/usr/share/android-framework-res/framework-res.apk')
File manifest = new File(project.basedir, prop('android.manifest', 'src/main/AndroidManifest.xml'))
File appRes = new File(project.basedir, prop('android.res', 'src/main/res'))

def run = { List<String> cmd ->
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor() != 0) throw new IllegalStateException("command failed: ${cmd.join(' ')}\n${out}")
    out
}

// ---------- 0. main sources: each .kt file under src/main/java but those named in build.excluded.sources ----------
// (files of other versions stay in the repository, out of the build; no .java file of main is left to compile)
File mainJava = new File(project.build.sourceDirectory)
def excluded = prop('build.excluded.sources', '').split(',')*.trim().findAll { it }.collect { new File(project.basedir, it).canonicalFile }
project.compileSourceRoots.remove(mainJava.path)
mainJava.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (f.name.endsWith('.kt') && !(f.canonicalFile in excluded)) project.addCompileSourceRoot(f.path)
}

// ---------- 1. unpack AARs, put classes.jar on the class path ----------
def handler = new DefaultArtifactHandler('aar')
handler.extension = 'jar'; handler.language = 'java'; handler.addedToClasspath = true
def libs = []   // [id, dir, pkg, symbols, coords]
def extraJars = []  // jars shipped inside AARs (libs/*.jar), added as extra class path entries
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { a ->
    File dir = new File(aarRoot, "${a.groupId}/${a.artifactId}")
    File stamp = new File(dir, '.unpacked-from')
    String src = a.file.absolutePath + ':' + a.file.lastModified()
    if (!stamp.exists() || stamp.text != src) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().each { e ->
                if (e.directory) return
                String n = e.name
                if (n == 'classes.jar' || n == 'AndroidManifest.xml' || n == 'R.txt' || n.startsWith('res/') || (n.startsWith('libs/') && n.endsWith('.jar'))) {
                    File f = new File(dir, n); f.parentFile.mkdirs()
                    z.getInputStream(e).withCloseable { f.bytes = it.bytes }
                }
            }
        }
        stamp.text = src
    }
    File classes = new File(dir, 'classes.jar')
    if (!classes.exists()) throw new IllegalStateException("${a.id}: AAR without classes.jar")
    a.file = classes
    a.artifactHandler = handler
    if (new File(dir, 'libs').isDirectory()) new File(dir, 'libs').eachFileMatch(~/.*\.jar/) { j ->
        def x = new DefaultArtifact(a.groupId, a.artifactId + '-libs-' + j.name - '.jar', a.version, a.scope, 'jar', null, handler)
        x.file = j
        extraJars << x
    }
    String pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    File rtxt = new File(dir, 'R.txt')
    libs << [id: "${a.groupId}_${a.artifactId}", dir: dir, pkg: pkg, symbols: rtxt.exists() && rtxt.length() > 0,
             coords: "${a.groupId}:${a.artifactId}".toString()]
}
if (extraJars) {
    // project.artifacts is re-derived from the resolved set before every later mojo: add the jars there
    project.resolvedArtifacts = new LinkedHashSet(project.artifacts + extraJars)
}
log "${libs.size()} AARs on the class path as classes.jar (+ ${extraJars.size()} libs/*.jar: ${extraJars*.artifactId.join(', ')})"

// ---------- manifest: app manifest + the <application> children of selected AAR manifests ----------
// (there is no manifest merger; Robolectric needs e.g. ui-test-manifest's ComponentActivity for createComposeRule())
String appPackage = prop('android.package', null)
String merged = manifest.getText('UTF-8')
prop('android.merge.manifests', '').split(',')*.trim().findAll { it }.each { ga ->
    def l = libs.find { it.coords == ga }
    if (!l) throw new IllegalStateException("android.merge.manifests: ${ga} is not an AAR dependency")
    def m = new File(l.dir, 'AndroidManifest.xml').getText('UTF-8') =~ /(?s)<application[^>]*>(.*)<\/application>/
    if (m.find()) {
        merged = merged.replace('</application>', "<!-- from ${ga} -->" + m.group(1).replace('${applicationId}', appPackage) + '</application>')
        log "merged <application> entries of ${ga} into the manifest"
    }
}
androidDir.mkdirs()
File mergedManifest = new File(androidDir, 'AndroidManifest.xml')
mergedManifest.setText(merged, 'UTF-8')

// ---------- 2. resources ----------
// symbols of the framework-res.apk we link against (API 29)
Set<String> fw = new HashSet<>()   // filled below, only when aapt2 has to run
def unknownRefs = { String text ->
    def bad = [] as Set
    (text =~ /@\+?android:(\w+)\/([\w.]+)/).each { all, t, n -> if (!fw.contains("$t/$n".toString()) && t != 'id') bad << "@android:$t/$n" }
    (text =~ /\bname="android:(\w+)"/).each { all, n -> if (!fw.contains("attr/$n".toString())) bad << "android:$n" }
    (text =~ /\sandroid:(\w+)=/).each { all, n -> if (!fw.contains("attr/$n".toString())) bad << "android:$n" }
    bad
}
// Copy a library's res/ leaving out what an API-29 framework cannot resolve:
//  * a qualified directory (e.g. values-v31) whose files use newer android: symbols is dropped whole
//    (Robolectric then falls back to the unqualified resources);
//  * in unqualified directories, a single <attr name="android:X"/> line inside a declare-styleable is dropped
//    (e.g. androidx.core's ColorStateListItem_android_lStar); anything else fails the build.
def sanitize = { File from, File to, String id ->
    from.eachDir { d ->
        def bad = [] as Set
        d.eachFileRecurse(groovy.io.FileType.FILES) { f -> if (f.name.endsWith('.xml')) bad.addAll(unknownRefs(f.getText('UTF-8'))) }
        if (bad && d.name.contains('-')) { log "dropping ${id}/res/${d.name} (uses ${bad.sort().join(', ')})"; return }
        File outDir = new File(to, d.name); outDir.mkdirs()
        d.eachFile(groovy.io.FileType.FILES) { f ->
            if (!f.name.endsWith('.xml')) { new File(outDir, f.name).bytes = f.bytes; return }
            String t = f.getText('UTF-8')
            if (unknownRefs(t)) {
                def kept = t.readLines().findAll { line ->
                    def u = unknownRefs(line)
                    if (u && line.trim() ==~ /<attr name="android:\w+"\s*\/>/) { log "dropping line from ${id}/res/${d.name}/${f.name}: ${line.trim()}"; return false }
                    if (u) throw new IllegalStateException("${id}/res/${d.name}/${f.name}: cannot link against API 29 framework: ${u}")
                    true
                }
                t = kept.join('\n')
            }
            new File(outDir, f.name).setText(t, 'UTF-8')
        }
    }
}
File apk = new File(androidDir, 'resources.ap_')
// up-to-date check: skip aapt2 when no input changed since the last run
def inputs = [manifest, new File(project.basedir, 'pom.xml'), new File(project.basedir, 'build/android-aars.groovy')] +
             libs.collect { new File(it.dir, '.unpacked-from') }
appRes.eachFileRecurse(groovy.io.FileType.FILES) { inputs << it }
String fingerprint = inputs.collect { it.path + '@' + it.lastModified() }.join('\n') + '\n' + merged
File fpFile = new File(androidDir, 'inputs.fingerprint')
if (apk.exists() && genDir.exists() && fpFile.exists() && fpFile.text == fingerprint) {
    project.addCompileSourceRoot(genDir.path)
    log "resources up to date (${apk})"
    return
}
fpFile.delete()
run([aapt2, 'dump', 'resources', frameworkRes]).eachLine { l ->
    def m = l =~ /^\s+resource 0x01\w+ (?:android:)?(\S+)/
    if (m.find()) fw << m.group(1)
}
File resOut = new File(androidDir, 'res'); File flat = new File(androidDir, 'compiled')
resOut.deleteDir(); flat.deleteDir(); genDir.deleteDir()
resOut.mkdirs(); flat.mkdirs(); genDir.mkdirs()
def overlays = []
libs.each { l ->
    File res = new File(l.dir, 'res')
    if (!res.exists()) return
    File clean = new File(resOut, l.id)
    sanitize(res, clean, l.id)
    File z = new File(flat, l.id + '.zip')
    run([aapt2, 'compile', '--dir', clean.path, '-o', z.path])
    overlays << z
}
File appZ = new File(flat, 'app.zip')
run([aapt2, 'compile', '--dir', appRes.path, '-o', appZ.path])
overlays << appZ
def extra = libs.findAll { it.symbols }.collect { it.pkg }.unique()
def link = [aapt2, 'link', '-o', apk.path, '-I', frameworkRes, '--manifest', mergedManifest.path,
            '--java', genDir.path, '--auto-add-overlay', '--extra-packages', extra.join(':')]
overlays.each { link += ['-R', it.path] }
log "aapt2 link ... (${overlays.size()} compiled resource sets, R for ${extra.size() + 1} packages)"
new File(androidDir, 'aapt2-link.cmd').text = link.join(' \\\n  ') + '\n'
run(link)
fpFile.text = fingerprint
project.addCompileSourceRoot(genDir.path)
log "wrote ${apk} and R.java under ${genDir}"
